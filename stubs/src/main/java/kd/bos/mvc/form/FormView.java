// Stand-in for the platform: an open form; creates its plug-ins, fires their events and keeps what it shows for a test to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final AtomicLong PAGE_IDS = new AtomicLong();

    protected final FormShowParameter showParameter;
    protected final FormMeta meta;
    private final List<String> pluginNames;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    protected FormView parentView;
    private OperationStatus status;
    private IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<Object[]> actions = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private int acting;
    private boolean closeAsked;

    protected FormView(FormShowParameter showParameter, FormMeta meta, List<String> pluginNames) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.pluginNames = pluginNames;
    }

    // ---- opening ----

    /** Opens a form as the platform does: custom params through JSON, plug-ins created, events fired. */
    public static FormView open(FormShowParameter p, FormView parent) {
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        String pageId = "page" + PAGE_IDS.incrementAndGet();
        p.setPageId(pageId);
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            if (p.getParentFormId() == null) {
                p.setParentFormId(parent.getFormShowParameter().getFormId());
            }
        }
        FormView view = create(p);
        view.parentView = parent;
        view.pageCache = new PageCache(pageId);
        PAGES.put(pageId, view);
        if (!view.start()) {
            PAGES.remove(pageId);
            return view;
        }
        if (parent != null) {
            parent.shownForms.add(view);
        }
        if (p.getOpenStyle().getShowType() == ShowType.MainNewTabPage) {
            for (FormView v = parent; v != null; v = v.parentView) {
                Object tab = v.getControl("_submaintab_");
                if (tab instanceof Tab) {
                    ((Tab) tab).activeTab(pageId);
                    ((Tab) tab).updateTabName(pageId, p.getCaption());
                    break;
                }
            }
        }
        return view;
    }

    private static FormView create(FormShowParameter p) {
        if (!(p instanceof ListShowParameter)) {
            FormMeta meta = FormMeta.of(p.getFormId());
            if (meta.isList()) {
                ListShowParameter lp = new ListShowParameter();
                lp.setFormId(p.getFormId());
                lp.setCaption(p.getCaption());
                lp.setStatus(p.getStatus());
                lp.setPageId(p.getPageId());
                lp.setParentPageId(p.getParentPageId());
                lp.setParentFormId(p.getParentFormId());
                lp.setCustomParams(p.getCustomParams());
                lp.setCloseCallBack(p.getCloseCallBack());
                lp.setOpenStyle(p.getOpenStyle());
                lp.setBillFormId(meta.getEntity());
                return new kd.bos.mvc.list.ListView(lp, meta, meta.getPlugins());
            }
            if ("bill".equals(meta.getKind()) || "base".equals(meta.getKind())) {
                return new kd.bos.mvc.bill.BillView(p, meta, meta.getPlugins());
            }
            return new FormView(p, meta, meta.getPlugins());
        }
        ListShowParameter lp = (ListShowParameter) p;
        if (lp.getFormId() != null && FormMeta.of(lp.getFormId()).isList()) {
            FormMeta own = FormMeta.of(lp.getFormId());
            if (lp.getBillFormId() == null) {
                lp.setBillFormId(own.getEntity());
            }
            return new kd.bos.mvc.list.ListView(lp, own, own.getPlugins());
        }
        FormMeta bill = FormMeta.of(lp.getBillFormId());
        return new kd.bos.mvc.list.ListView(lp, bill, bill.getListPlugins());
    }

    /** Fires the opening events; false when a plug-in cancelled the opening. */
    protected boolean start() {
        model = new AbstractFormDataModel(meta.getDataType(isListView()), this::firePropertyChanged);
        status = showParameter.getStatus();
        for (String name : pluginNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (parentView != null && pre.getCancelMessage() != null) {
                parentView.messages.add("error: " + pre.getCancelMessage());
            }
            closed = true;
            return false;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        fire(p -> p.loadCustomControlMetas(metas));
        loadData();
        bindData();
        return true;
    }

    protected boolean isListView() {
        return false;
    }

    /** A new data object: createNewData, then afterCreateNewData. */
    protected void loadData() {
        model.beginInit();
        model.createNewData();
        BizDataEventArgs args = new BizDataEventArgs(this);
        fire(p -> p.createNewData(args));
        if (args.getDataEntity() != null) {
            model.setDataEntity((kd.bos.dataentity.entity.DynamicObject) args.getDataEntity());
        }
        model.endInit();
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of the key when the form declares it (metadata, a field, or the view's own), else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c != null) {
                register(key, c);
            }
        }
        return (T) c;
    }

    /** The control of the key, made of the expected class when the form does not declare it. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T control(String key, Class<T> expected) {
        Control c = getControl(key);
        if (c == null || !expected.isInstance(c)) {
            try {
                c = expected.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            register(key, c);
        }
        return (T) c;
    }

    private void register(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    /** Creates a declared control: by the form's metadata (a container with its items), by the field's kind, or the view's own. */
    protected Control newControl(String key) {
        Map<String, String> items = meta.getContainerItems(key);
        if (items != null) {
            kd.bos.form.container.Container container = new kd.bos.form.container.Container();
            items.forEach((itemKey, itemType) -> {
                Control item = instantiate(itemType);
                register(itemKey, item);
                container.getItems().add(item);
            });
            return container;
        }
        String type = meta.getControls().get(key);
        if (type != null) {
            return instantiate(type);
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof FieldProp) {
            switch (((FieldProp) p).getKind()) {
                case "combo":
                    return new kd.bos.form.field.ComboEdit();
                case "date":
                    return new kd.bos.form.field.DateEdit();
                case "text":
                case "mulilang":
                    return new kd.bos.form.field.TextEdit();
                default:
                    return new kd.bos.form.field.FieldEdit();
            }
        }
        return null;
    }

    /** A control of the type; a list embedded in a form ("BillList <entity>") lists the entity named after its type. */
    private static Control instantiate(String type) {
        String[] packages = { "", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list." };
        String[] parts = type.split(" ");
        for (String pkg : packages) {
            try {
                Control c = (Control) Class.forName(pkg + parts[0]).getDeclaredConstructor().newInstance();
                if (parts.length > 1) {
                    ((kd.bos.list.BillList) c).setEntityId(parts[1]);
                }
                return c;
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    /**
     * Messages are only added to a list that tests read through messages(); nothing reaches a
     * browser as it would on the platform.
     */
    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The detail argument is dropped in this stub, whereas the platform shows it in the error box
     * along with the message.
     */
    @Override
    public void showErrMessage(String message, String detail) {
        messages.add("errmessage: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add("result: " + result.getMessage());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * The confirm type is ignored and no box is shown. The box waits in confirms until
     * confirm(result) answers the most recent one.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        confirms.add(new Object[] { message, options, listener });
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, null);
    }

    /** Fires beforeDoOperation (a plug-in may cancel), runs the operation's server work (if any) and generic effect, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate op = FormOperate.create(key, meta.getOperationType(key), this, option);
        op.setListSelectedData(selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (meta.getService(key) != null) {
            try {
                ((kd.bos.mvc.OperationService) Class.forName(meta.getService(key)).getDeclaredConstructor().newInstance()).execute(op, this, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the service of " + key, e);
            }
        }
        if (result.isSuccess()) {
            doOperation(op, result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The generic effect of an operation on a plain form: "close" closes, "deleteentry" removes the selected rows of its entry grids, the rest do nothing. */
    protected void doOperation(FormOperate op, OperationResult result) {
        if ("close".equals(op.getOperateType())) {
            close();
        }
        if ("deleteentry".equals(op.getOperateType())) {
            meta.getControls().forEach((key, type) -> {
                if ("EntryGrid".equals(type)) {
                    model.deleteEntryRows(key, control(key, kd.bos.form.control.EntryGrid.class).getSelectRows());
                    control(key, kd.bos.form.control.EntryGrid.class).selectRows();
                }
            });
        }
    }

    /**
     * Closes the form: beforeClosed (a plug-in may cancel), then the opener hears closedCallBack. A close
     * asked for during a user's act (click, toolbar item, confirm) happens when the act ends, so data
     * returned after it still goes back.
     */
    @Override
    public void close() {
        if (acting > 0) {
            closeAsked = true;
            return;
        }
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        PAGES.remove(getPageId());
        if (parentView == null) {
            return;
        }
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack instanceof PickCallBack && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            BasedataEdit edit = parentView.control(callBack.getActionId(), BasedataEdit.class);
            edit.setF7Click(true);
            try {
                if (parentView.model.getDataEntityType().getProperty(callBack.getActionId()) != null) {
                    parentView.model.setValue(callBack.getActionId(), pk);
                } else {
                    parentView.model.setValue(callBack.getActionId(), pk, ((PickCallBack) callBack).row);
                }
            } finally {
                edit.setF7Click(false);
            }
        }
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            for (IFormPlugin p : new ArrayList<>(parentView.plugins)) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(event);
                }
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            control(key, Control.class).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            control(key, Control.class).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // The row argument is ignored in this stub, so the keys are enabled or locked for the
        // whole form. On the platform this locks them only on that entry row.
        setEnable(enable, keys);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Does nothing in this stub. On the platform updateView pushes the form's current data and
     * controls to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub. On the platform this refreshes the one control of the key on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub. On the platform it sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            // Client actions are only recorded as {name, value} pairs for actions() to return,
            // instead of being sent to the browser.
            return (T) (IClientViewProxy) (name, value) -> actions.add(new Object[] { name, value });
        }
        if (type == FormViewPluginProxy.class) {
            return (T) (isListView() ? new ListViewPluginProxy(this) : new FormViewPluginProxy(this));
        }
        throw new IllegalArgumentException("no service " + type);
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            register(c.getKey(), c);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        control(key, Control.class).getMetadata().putAll(metadata);
    }

    /**
     * The pageId argument is ignored, so the result is the app of this form's own data type,
     * whichever page is asked about.
     */
    @Override
    public String getServiceAppId(String pageId) {
        return meta.getDataType(isListView()).getAppId();
    }

    // ---- acting as a user (host and tests) ----

    private void act(Runnable act) {
        acting++;
        try {
            act.run();
        } finally {
            if (--acting == 0 && closeAsked) {
                closeAsked = false;
                close();
            }
        }
    }

    /** Clicks a control: its click listeners, then the operation the metadata binds to it. */
    public void click(String key) {
        act(() -> doClick(key));
    }

    private void doClick(String key) {
        Control c = control(key, Control.class);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new EventObject(c));
        }
        String op = meta.getToolbar().get(key);
        if (op != null) {
            invokeOperation(op);
        }
    }

    /**
     * Clicks an item of a toolbar: beforeItemClick (cancellable), itemClick, then its operation. A list's
     * plug-ins hear every toolbar, a form's plug-ins its main toolbar (tbmain).
     */
    public void itemClick(String toolbarKey, String itemKey) {
        act(() -> doItemClick(toolbarKey, itemKey));
    }

    private void doItemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = control(toolbarKey, Toolbar.class);
        String op = meta.getToolbar().get(itemKey);
        java.util.Set<ItemClickListener> listeners = new java.util.LinkedHashSet<>(toolbar.getItemClickListeners());
        boolean heard = isListView() || "tbmain".equals(toolbarKey);
        plugins.stream().filter(p -> heard && p instanceof ItemClickListener).forEach(p -> listeners.add((ItemClickListener) p));
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.itemClick(event);
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** Sets a value as the user types it (plug-ins hear propertyChanged). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** The host's close callback of a picker: the field (its action id) and row of the opener that the picked row fills. */
    private static final class PickCallBack extends CloseCallBack {

        private final int row;

        PickCallBack(String key, int row) {
            super(BasedataEdit.class.getName(), key);
            this.row = row;
        }
    }

    /**
     * Opens the picker of a reference field, as its F7 button does (beforeF7Select first); null when a listener
     * cancelled it. The picker's parameter carries the host's callback, so a plug-in that shows it itself still
     * gets the field filled.
     */
    public FormView f7(String key) {
        return f7(key, 0);
    }

    public FormView f7(String key, int row) {
        BasedataProp prop = (BasedataProp) model.getProperty(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop.getBaseEntityId());
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new PickCallBack(key, row));
        BasedataEdit edit = control(key, BasedataEdit.class);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, p, row);
        edit.setF7Click(true);
        try {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(event);
            }
        } finally {
            edit.setF7Click(false);
        }
        if (event.isCancel()) {
            return null;
        }
        return open(p, this);
    }

    /** Answers the last confirm shown (OK of an OK/Cancel box is Yes). */
    public void confirm(MessageBoxResult result) {
        act(() -> doConfirm(result));
    }

    private void doConfirm(MessageBoxResult result) {
        Object[] box = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[2];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null && plugins.contains(listener.getPlugin())) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            fire(p -> p.confirmCallBack(event));
        }
    }

    /** Closes this form with data for its opener, as a user confirming it would. */
    public void closeWith(Object data) {
        returnDataToParent(data);
        close();
    }

    // ---- what the form shows ----

    /** Messages shown, each "kind: text" (error, tip, success, message, errmessage, confirm, result). */
    public List<String> messages() {
        return messages;
    }

    /** Forms opened from this one, in order. */
    public List<FormView> shownForms() {
        return shownForms;
    }

    /** The last form opened from this one. */
    public FormView lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** Actions sent to the browser, each {name, value}. */
    public List<Object[]> actions() {
        return actions;
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public static void resetPages() {
        PAGES.clear();
        PAGE_IDS.set(0);
    }
}
