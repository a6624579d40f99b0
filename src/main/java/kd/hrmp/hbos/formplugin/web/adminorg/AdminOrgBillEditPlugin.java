/*
 * Drives the edit form of an administrative organization bill: it fills the model when the form
 * opens, reacts to field edits, and steers save, copy and modify operations. When the form binds,
 * afterBindData loads history data for an org id or number, defaults the dates, and shows panels,
 * captions and buttons by the org type's standard id. A copy passes values in two ways: as show
 * parameters of the new bill, and through a PageCache under the fixed id "defmanagestaratgy".
 * setPageCache writes that cache before the copy and setDataFromPageCache reads it in the new
 * form. The parent field's F7 list is narrowed by org type, and for a saved org its sub-org ids
 * are excluded. initialize must run first, because adminOrgPageInfoModel supplies the form and
 * entity ids that most paths read.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.his.HBOSOrgHistoryEntityFieldValueConverter;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.formplugin.web.adminorg.his.utils.AdminOrgBillUtils;

/**
 * The plugin registers itself as the before-F7 listener of the parent field, so beforeF7Select
 * below narrows the parent list.
 */
public class AdminOrgBillEditPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * Key of the parent org field. It is used as the model property, the control key and the
     * show-parameter name that a copied or new bill reads back.
     */
    private static final String KEY_PARENT = "parent";
    private static final Log logger = LogFactory.getLog(AdminOrgBillEditPlugin.class);

    public static final String ATTACHMENTPANELAP = "attachmentpanel";
    /**
     * Set once in initialize from getAdminOrgPageInfo. It supplies the bill form id, the type
     * selector form id, the relate page id map, the history entity type id and the org page
     * number, so any path that reads it depends on initialize having run.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    @Override
    public void initialize() {
        super.initialize();
        initAdminOrgPageInfo(this.getAdminOrgPageInfo());
    }

    private void initAdminOrgPageInfo(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }

    /**
     * Hook that returns a default model. A subclass can override it to point the same logic at
     * other forms and entities.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo() {
        return new AdminOrgPageInfoModel();
    }

    /**
     * The cast assumes the parent control is a base data edit. The label click listener feeds
     * click, which offers to switch the org type.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);// 关联上级组织F7事件
        BasedataEdit parentEdit = (BasedataEdit)this.getView().getControl(KEY_PARENT);
        parentEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("lblswaporgtype");
    }

    /**
     * Save and saveandnew first pass the cached org id and check the credit code. donothing_modify
     * only switches to edit status and is cancelled. Copy-like operations reset the show
     * parameter, and copy itself opens a new bill instead of running. Finally the readonlyMain
     * flag and the edit status are updated unless the flag is already "true".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = (AbstractOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // Any key other than the two save keys lands in this branch. Only donothing_modify stops
        // early here; all other keys fall through to the copy checks.
        if (!HRStringUtils.equals(operateKey, "save") && !HRStringUtils.equals("saveandnew", operateKey)) {
            if (HRStringUtils.equals("donothing_modify", operateKey)) {
                this.getView().setStatus(OperationStatus.EDIT);
                e.setCancel(true);
                return;
            }
        } else {
            this.setOPOrgId(operate);
            // A failed credit code check cancels the save before any data is written.
            if (!AdminOrgBillUtils.validateUniformsocialcreditcode(this.getModel(), this.getView())) {
                e.setCancel(true);
                return;
            }
        }

        // The instanceof test also catches an operation whose class is SaveAndNew even when its
        // key is neither of the two strings.
        if (HRStringUtils.equals("copy", operateKey) || HRStringUtils.equals("saveandnew", operateKey)
            || (Object)operate instanceof SaveAndNew) {
            // The values are cached first so the next form can read them. The show parameter is
            // then reset to pk 0 with the type id kept, so the form reopens as a new bill of the
            // same type.
            this.setPageCache();
            this.setShowParameter();// 清空主数据id，并将行政组织类别id放入显示参数中
        }

        if (HRStringUtils.equals("copy", operateKey)) {
            // The platform copy is cancelled and copyOrgInfo closes this view and opens a new bill
            // instead. The steps below still run on the closing view.
            e.setCancel(true);
            // 打开新的组织变更单
            this.copyOrgInfo();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Once a save has set readonlyMain to "true", later operations leave both the flag and the
        // view status as they are. For example, an "edit" after a save does not switch the view to
        // edit status here.
        if ("true".equals(formShowParameter.getCustomParam("readonlyMain"))) {
            return;
        }
        this.showReadonlyMain(operateKey, formShowParameter);
        this.setViewEditStatus(operateKey);
    }

    /**
     * Passes the org id cached on this page as the "adminorg" operation variable, but only while
     * the bill has no adminorg of its own. For example, cache "123" with adminorg 0 sets the
     * variable to "123". A blank cache value or a positive adminorg sets nothing.
     */
    private void setOPOrgId(AbstractOperate operate) {
        String orgIdStr = this.getPageCache().get("orgId");
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        long orgIdLong = HistoryEntityUtils.getDynamicObjectFieldId(dataEntity, "adminorg");
        if (StringUtils.isNotBlank(orgIdStr) && orgIdLong <= 0L) {
            operate.getOption().setVariableValue("adminorg", orgIdStr);
        }

    }

    private void setViewEditStatus(String operateKey) {
        if (HRStringUtils.equals(operateKey, "edit")) {
            this.getView().setStatus(OperationStatus.EDIT);
        }

    }

    /**
     * Only the "save" key sets "true"; every other key, saveandnew included, sets "false".
     * afterBindData reads this flag to show the right panel and the modify and copy buttons.
     */
    private void showReadonlyMain(String operateKey, FormShowParameter formShowParameter) {
        if (HRStringUtils.equals(operateKey, "save")) {
            formShowParameter.setCustomParam("readonlyMain", "true");
        } else {
            formShowParameter.setCustomParam("readonlyMain", "false");
        }

    }

    /**
     * Sets pk id 0 and clears orgId so the reloaded form binds as a new bill and does not load
     * history for the old org. The type id is kept as a string in adminOrgTypeId, which
     * setAdminOrgType writes back into the model when the form binds.
     */
    private void setShowParameter() {
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        billShowParameter.setPkId(0L);
        billShowParameter.setCustomParam("orgId", null);
        Object type = this.getModel().getValue("adminorgtype");
        Long typeId = 0L;
        // The model may hold either the base data object or a raw id, so both forms are handled.
        if (type instanceof DynamicObject) {
            typeId = ((DynamicObject)type).getLong("id");
        } else {
            typeId = (Long)type;
        }

        billShowParameter.setCustomParam("adminOrgTypeId", typeId.toString());
    }

    /**
     * Builds the show parameter of a new bill that opens in a main tab under this view's parent.
     * It carries the parent id, the type id, the layer, the establishment date and the index, plus
     * the orgallowed and copy flags. The strategy and the addresses travel separately through
     * setPageCache.
     */
    private void copyOrgInfo() {
        Object type = this.getModel().getValue("adminorgtype");
        Long typeId = 0L;
        if (type instanceof DynamicObject) {
            typeId = ((DynamicObject)type).getLong("id");
        } else {
            typeId = (Long)type;
        }

        Object parent = this.getModel().getValue("parent");
        Long parentId = 0L;
        if (parent instanceof DynamicObject) {
            parentId = ((DynamicObject)parent).getLong("id");
        } else {
            parentId = (Long)parent;
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(adminOrgPageInfoModel.getBillEntityNumber());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
        formShowParameter.setCustomParam("parent", parentId);
        formShowParameter.setCustomParam("listPageId", this.getView().getParentView().getPageId());
        formShowParameter.setCustomParam("adminOrgTypeId", typeId.toString());
        // The helper gets the type id and the relate page id map together with the show parameter,
        // so it can set the bill's entity type by type id.
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById(String.valueOf(typeId), formShowParameter,
            adminOrgPageInfoModel.getRelatePageIdMap());

        // orgallowed makes afterCreateNewData in the new bill load and apply the parent id. copy
        // makes setCopyValue apply the layer, date and index and then read the page cache.
        formShowParameter.setCustomParam("orgallowed", Boolean.TRUE);
        formShowParameter.setCustomParam("copy", Boolean.TRUE);
        Object adminorglayer = this.getModel().getValue("adminorglayer");
        Long adminOrgLayerId = 0L;
        if (adminorglayer instanceof DynamicObject) {
            adminOrgLayerId = ((DynamicObject)adminorglayer).getLong("id");
        } else {
            adminOrgLayerId = (Long)adminorglayer;
        }

        formShowParameter.setCustomParam("adminorglayer", adminOrgLayerId);
        Date establishmentdate = (Date)this.getModel().getValue("establishmentdate");
        formShowParameter.setCustomParam("establishmentdate", establishmentdate);
        Integer integer = (Integer)this.getModel().getValue("index");
        formShowParameter.setCustomParam("index", integer);
        IDataModel model = this.getModel();
        // The model is marked unchanged before close, so closing this view does not count the
        // copied values as pending edits.
        model.setDataChanged(false);
        this.getView().close();
        // The order is close, show the new form on the parent view, then send the queued actions
        // to the parent view so both take effect.
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * This uses the fixed page id "defmanagestaratgy" rather than this page's cache, so
     * setDataFromPageCache on the next form can read the values: the strategy and the addresses.
     * Only the zh_CN address text is stored.
     */
    private void setPageCache() {
        PageCache pageCache = new PageCache("defmanagestaratgy");
        IDataModel model = this.getModel();
        // The copy takes this bill's own strategy (none when it shows none), not one an earlier copy
        // on the org form left.
        pageCache.put("stratgytype", (String)model.getValue("stratgytype"));
        // An empty reference is stored as null rather than skipped.
        for (String key : new String[] {"hrbu", "inheritedorg", "sourceorg"}) {
            DynamicObject ref = (DynamicObject)model.getValue(key);
            pageCache.put(key, ref == null ? null : ref.getString("id"));
        }
        OrmLocaleValue businessAddress = (OrmLocaleValue)model.getValue("businessaddress");
        // A null business address or map address is not written at all.
        if (businessAddress != null) {
            pageCache.put("businessaddress", businessAddress.getLocaleValue_zh_CN());
        }

        String mapaddress = (String)model.getValue("mapaddress");
        if (mapaddress != null) {
            pageCache.put("mapaddress", mapaddress);
        }

    }

    /**
     * On a new bill, a parent passed by parameter is applied when orgallowed is set, the city is
     * taken from the parent, and the change fields get their starting values: change operation,
     * effect status, the current user as trace person, and the localized change text.
     */
    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("orgallowed") != null) {
            String parentId = this.getOrgParentIdFromShowParameter();
            // A missing parameter (null), an empty string or "0" all mean there is no parent to
            // load.
            if (!"0".equals(parentId) && !HRStringUtils.isEmpty(parentId)) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbos_adminorg");
                String selectProperties = "id,name,number,enable,status";
                // 通过主表ID查询行政组织动态对象（实际操作转化后的基础资料entity）
                DynamicObject parentDynObj =
                    hrBaseServiceHelper.generateDynamicObject("hbos_adminorg", parentId, selectProperties);
                // Only a parent whose enable value is "1" is set. For any other value the parent
                // field and the company stay empty.
                if ("1".equals(parentDynObj.getString("enable"))) {
                    this.getModel().setValue(KEY_PARENT, parentDynObj.getLong("id"));
                    // After the parent is set, the admin permission filter is applied to the
                    // parent field, and the company is derived from the parent.
                    AdminOrgPermModel orgPermModel = new AdminOrgPermModel(this.getView(), KEY_PARENT);
                    HRCommonFilterTool.setFieldByAdminPerm(orgPermModel);
                    this.setCompany(parentDynObj);
                }
            }
        }
        // This step runs for every new bill. Here the parent's city overwrites the city field,
        // whereas changeParent fills it only when it is empty.
        DynamicObject parent = (DynamicObject)this.getModel().getValue(KEY_PARENT);
        if (parent != null) {
            DynamicObject city = parent.getDynamicObject("city");
            if (city != null) {
                this.getModel().setValue("city", city.getLong("id"));
            }
        }
        this.getModel().setValue("changeoper", 1010L);
        this.getModel().setValue("effectstatus", "1");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        this.getModel().setValue("tracepeople", userId);
        this.getModel().setValue("changedesc", ResManager.loadKDString("组织新增", "AdminOrgChangeBillEdit_8",
            "hrmp-hbos-formplugin", new Object[0]));

    }

    /**
     * Returns null when the show parameter has no parent entry; the caller treats null like an
     * empty id.
     */
    private String getOrgParentIdFromShowParameter() {
        String parentId = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam(KEY_PARENT) != null) {
            parentId = formShowParameter.getCustomParam(KEY_PARENT).toString();
        }

        return parentId;
    }

    public void click(EventObject evt) {
        if (evt.getSource() instanceof Label) {
            Label label = (Label)evt.getSource();
            String labelName = label.getKey();
            switch (labelName) {
                case "lblswaporgtype":
                    // The confirm dialog is shown only while the bill id is still 0. A saved bill
                    // ignores the click.
                    if ("0".equals(this.getView().getModel().getValue("id").toString())) {
                        ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener("callBackId", this);
                        this.getView()
                            .showConfirm(
                                ResManager.loadKDString("切换行政组织类型后，当前填写的内容将会被清空，是否继续？",
                                    "AdminOrgInfoEditPlugIn_3", "hrmp-hbos-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Handles the "callBackId" confirm raised in click. On a Yes result this bill closes without a
     * change prompt and the type selector opens modally in addnew status. It receives the parent
     * id, this bill's form id and the relate page id map, so a bill of the new type can be opened
     * with the same parent.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getCallBackId().equals("callBackId")) {
            int result = e.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(adminOrgPageInfoModel.getAdminSelectorgtype());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
                DynamicObject adminOrgDynamicObj = this.getView().getModel().getDataEntity();
                DynamicObject parentAdminOrgDynObj = (DynamicObject)adminOrgDynamicObj.get(KEY_PARENT);
                formShowParameter.setCustomParam(KEY_PARENT,
                    parentAdminOrgDynObj == null ? null : parentAdminOrgDynObj.getString("id"));
                formShowParameter.setCustomParam("adminorgbillnumber", this.getView().getFormShowParameter().getFormId());
                formShowParameter.setCustomParam("relatepageidmap", adminOrgPageInfoModel.getRelatePageIdMap());
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
                this.getView().getParentView().showForm(formShowParameter);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

    }

    /**
     * The order matters. The type is set first, because the history load, the panels and the
     * filters read it. History data is loaded next, then the dates are defaulted, then panels and
     * buttons are shown. An addnew form stops after the copy values; other forms also set buttons,
     * the map address and the parent lock, and finally reset the change flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setAdminOrgType();
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // orgId is read as a string; afterDoOperation stores it as a string after a save.
        String orgId = (String)this.getView().getFormShowParameter().getCustomParam("orgId");
        String effectDateStr = (String)this.getView().getFormShowParameter().getCustomParam("effectDate");
        // setPageModelValue runs before the dated load below. When both orgId and effectDate are
        // present, it takes its number lookup branch first, and the dated load then overwrites the
        // model with the version effective on that date.
        this.setPageModelValue(orgId, effectDateStr);
        boolean fromOrgViewInfo = false;
        // An org id together with an effect date means a dated view of an existing org.
        // fromOrgViewInfo then hides the copy, modify and change buttons further down.
        if (!HRStringUtils.isEmpty(orgId) && Objects.nonNull(effectDateStr)) {
            try {
                HBOSOrgHistoryEntityFieldValueConverter
                    .getInstance(adminOrgPageInfoModel.getHisEntityTypeId(), "adminorg")
                    .assembleHistoryDynamicObjectToDataModle(this.getModel(), Long.valueOf(orgId),
                        HRDateTimeUtils.parseDate(effectDateStr));
                this.setAdminOrgStatus(orgId);
                fromOrgViewInfo = true;
            } catch (Exception ex) {
                // Any parse or load failure is rethrown unchecked, which ends the bind.
                throw new RuntimeException(ex);
            }
        }

        Date establishmentdate = (Date)this.getModel().getValue("establishmentdate");
        if (establishmentdate == null) {
            // Formatting to yyyy-MM-dd and parsing back gives today at midnight, with the time of
            // day dropped. The parse uses the same pattern as the format, so the catch only logs.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 设置日期格式
            String prepareString = sdf.format(new Date());
            try {
                Date date = sdf.parse(prepareString);
                this.getModel().setValue("establishmentdate", date);
            } catch (ParseException e1) {
                logger.error(e1);
            }
        }

        Date effdt = (Date)this.getModel().getValue("effdt");
        if (effdt != null) {
            MainEntityType type = this.getModel().getDataEntityType();
            // Not every entity type bound to this plugin has effectdate or effdts, so each
            // property is checked before effdt is copied into it.
            if (!ObjectUtils.isEmpty(type.getProperty("effectdate"))) {
                this.getModel().setValue("effectdate", effdt);
            }

            if (!ObjectUtils.isEmpty(type.getProperty("effdts"))) {
                this.getModel().setValue("effdts", effdt);
            }
        }

        // The standard type id is read through the dotted path. A value that matches no block
        // hides every panel listed in PageBlockIdentify and leaves the captions as they are.
        String orgTypeId = this.getModel().getDataEntity().getString("adminorgtype.adminorgtypest.id");
        this.whenOrgtypeChanged(orgTypeId);
        boolean isVisible = false;
        // The right panel and the modify and copy buttons are visible only when readonlyMain is
        // "true", which means after a save.
        if ("true".equals(billShowParameter.getCustomParam("readonlyMain"))) {
            isVisible = true;
        }

        IFormView view = this.getView();
        view.setVisible(isVisible, new String[] {"flexpanelrightcontainer"});
        view.setVisible(isVisible, new String[] {"bar_modify"});
        view.setVisible(isVisible, new String[] {"bar_copy"});
        String viewStatus = billShowParameter.getStatus().name();
        // A new bill always hides the right panel. A copy takes the copied values; then it returns
        // before the button and address logic below, and before data-changed is reset.
        if (HRStringUtils.equals(viewStatus, OperationStatus.ADDNEW.name())) {
            // A new bill always hides the right panel, whatever readonlyMain says.
            isVisible = false;
            view.setVisible(isVisible, new String[] {"flexpanelrightcontainer"});
            this.setCopyValue();
            return;
        }
        // The strategy type panel follows the same readonlyMain rule, but is only handled for
        // bills that are not new.
        view.setVisible(isVisible, new String[] {"flexpanelapstratgytype"});
        this.setButtonVisable();
        if (fromOrgViewInfo) {
            AdminOrgBillUtils.hideControls(this.getView(), "bar_copy", "bar_modify", "bar_viewresult",
                "bar_orgchange", "bar_viewchangered");
        }

        this.setCopyValue();
        IDataModel iDataModel = this.getModel();
        // The map address mirrors the business address text. A null address becomes an empty
        // string.
        String businessAddress = Objects.toString(iDataModel.getValue("businessaddress"), "");
        iDataModel.setValue("mapaddress", businessAddress);
        // 设置上级行政组织是否可编辑
        this.setParentEditEnable(billShowParameter);
        // Resetting the flag keeps the values set during the bind from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Picks the org to load. An orgId without an effect date loads that org's current history
     * data. In every other case, the org is found by the bill's number in the org page entity, if
     * the number is set. Either way the found id goes to the page cache as currentObjectPKId and
     * the status is refreshed. For example, number "A01" with row id 5 caches "5".
     */
    private void setPageModelValue(String orgId, String effectDateStr) {
        if (!HRStringUtils.isEmpty(orgId) && Objects.isNull(effectDateStr)) {
            this.getPageCache().put("currentObjectPKId", orgId);
            HBOSOrgHistoryEntityFieldValueConverter
                .getInstance(adminOrgPageInfoModel.getHisEntityTypeId(), "adminorg")
                .assembleHistoryDynamicObjectToDataModle(this.getModel(), Long.valueOf(orgId));
            this.setAdminOrgStatus(orgId);
        } else {
            String number = (String)this.getModel().getValue("number");
            if (!HRStringUtils.isEmpty(number)) {
                QFilter numberFilter = new QFilter("number", "=", number);
                HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminOrgPageNumber());
                DynamicObject dyn = serviceHelper.queryOriginalOne("id", new QFilter[] {numberFilter});
                if (dyn != null) {
                    Long dynId = dyn.getLong("id");
                    this.getPageCache().put("currentObjectPKId", dynId.toString());
                    HBOSOrgHistoryEntityFieldValueConverter
                        .getInstance(adminOrgPageInfoModel.getHisEntityTypeId(), "adminorg")
                        .assembleHistoryDynamicObjectToDataModle(this.getModel(), dynId);
                    this.setAdminOrgStatus(dynId.toString());
                }
            }

        }
    }

    /**
     * The org id 100000 locks the parent field on row 0, and any other id unlocks it. The same id
     * is used as the tree root node in the saveandnew path.
     */
    private void setParentEditEnable(BillShowParameter billShowParameter) {
        Long orgId = (Long)HistoryEntityUtils.getDynamicObjectFieldId(this.getModel().getDataEntity(), "adminorg");
        if (orgId != null) {
            BasedataEdit parentOrgEditField;
            if (orgId.equals(100000L)) {
                parentOrgEditField = (BasedataEdit)this.getView().getControl(KEY_PARENT);
                parentOrgEditField.setEnable(KEY_PARENT, false, 0);
            } else {
                parentOrgEditField = (BasedataEdit)this.getView().getControl(KEY_PARENT);
                parentOrgEditField.setEnable(KEY_PARENT, true, 0);
            }

        }
    }

    /**
     * Writes the type id from the show parameter into the model. setShowParameter and copyOrgInfo
     * are the code here that sets this parameter.
     */
    private void setAdminOrgType() {
        String adminOrgTypeId = (String)this.getView().getFormShowParameter().getCustomParam("adminOrgTypeId");
        this.getModel().setValue("adminorgtype", adminOrgTypeId);
    }

    /**
     * Acts only in forms opened by copyOrgInfo, which sets the copy flag. It applies the layer,
     * the establishment date and the index from the parameters, then the strategy and the
     * addresses from the shared page cache.
     */
    private void setCopyValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (this.getView().getFormShowParameter().getCustomParam("copy") != null) {
            this.getModel().setValue("adminorglayer", formShowParameter.getCustomParam("adminorglayer"));
            this.getModel().setValue("establishmentdate", formShowParameter.getCustomParam("establishmentdate"));
            this.getModel().setValue("index", formShowParameter.getCustomParam("index"));
            this.setDataFromPageCache();
        }

    }

    /**
     * Reads the status from "haos_adminorg" by id. When no row is found the status field keeps its
     * value. A non-numeric orgId makes Long.valueOf throw.
     */
    private void setAdminOrgStatus(String orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(orgId));
        DynamicObject dyn = serviceHelper.queryOriginalOne("status", new QFilter[] {idFilter});
        if (dyn != null) {
            this.getModel().setValue("status", dyn.get("status"));
        }

    }

    /**
     * An enable value of "2" or an empty one shows modify and hides org change and change record.
     * Any other value does the reverse; for example, "1" shows org change and change record and
     * hides modify.
     */
    private void setButtonVisable() {
        String enable = (String)this.getModel().getValue("enable");
        if (HRStringUtils.equals(enable, "2")) {
            this.getView().setVisible(true, new String[] {"bar_modify"});
            this.getView().setVisible(false, new String[] {"bar_orgchange"});
            this.getView().setVisible(false, new String[] {"bar_viewchangered"});
        } else if (HRStringUtils.isEmpty(enable)) {
            this.getView().setVisible(true, new String[] {"bar_modify"});
            this.getView().setVisible(false, new String[] {"bar_orgchange"});
            this.getView().setVisible(false, new String[] {"bar_viewchangered"});
        } else {
            this.getView().setVisible(false, new String[] {"bar_modify"});
            this.getView().setVisible(true, new String[] {"bar_orgchange"});
            this.getView().setVisible(true, new String[] {"bar_viewchangered"});
        }

    }

    /**
     * Changes to the establishment date only count in addnew status. A null date clears effdt, a
     * future date is rejected and cleared, and any other date is copied into effdt. A future effdt
     * is cleared as well. Parent, name and credit code changes are passed to their handlers.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("establishmentdate".equals(propertyName)
            && this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            if (this.getModel().getValue("establishmentdate") == null) {
                this.getView().getModel().setValue("effdt", this.getView().getModel().getValue("establishmentdate"));
            } else {
                Date establishmentDate = (Date)this.getModel().getValue("establishmentdate");
                // The error text says the date may not be later than today, so this branch handles
                // a date after the current day.
                if (HRDateTimeUtils.dayBefore(new Date(), establishmentDate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("成立日期不能晚于当前日期", "AdminOrgInfoEditPlugIn_4",
                        "hrmp-hbos-formplugin", new Object[0]));
                    this.getModel().setValue("establishmentdate", "");
                } else {
                    this.getView().getModel().setValue("effdt", establishmentDate);
                }
            }
        } else if (HRStringUtils.equals(propertyName, "effdt")) {
            Date establishmentDate = (Date)this.getModel().getValue("effdt");
            if (establishmentDate != null && HRDateTimeUtils.dayBefore(new Date(), establishmentDate)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("生效日期不能晚于当前日期", "AdminOrgInfoEditPlugIn_16", "hrmp-hbos-formplugin", new Object[0]));
                this.getModel().setValue("effdt", "");
            }
        } else if (KEY_PARENT.equals(propertyName)) {
            this.changeParent();
        } else if ("name".equals(propertyName)) {
            this.changeName();
        } else if ("uniformsocialcreditcode".equals(propertyName)) {
            // The result of the check is not used here. On save, beforeDoOperation cancels the
            // operation when the same check returns false.
            AdminOrgBillUtils.validateUniformsocialcreditcode(this.getModel(), this.getView());
        }

    }

    /**
     * For standard types 1010 and 1020 the company name on row 0 follows the org name. Other
     * types, or an empty type, leave it unchanged.
     */
    private void changeName() {
        DynamicObject type = (DynamicObject)this.getModel().getValue("adminorgtype");
        if (type != null) {
            String typestd = type.getString("adminorgtypest.id");
            if (HRStringUtils.equals(typestd, "1010") || HRStringUtils.equals(typestd, "1020")) {
                this.getModel().setValue("companyname", this.getModel().getValue("name").toString(), 0);
            }

        }
    }

    /**
     * The company is always derived from the new parent. The city is taken from the parent only on
     * an unsaved bill (id 0) whose city is still empty.
     */
    private void changeParent() {
        DynamicObject parentDy = (DynamicObject)this.getModel().getValue(KEY_PARENT);
        this.setCompany(parentDy);
        Long id = (Long)this.getModel().getValue("id");
        if (id.equals(0L)) {
            DynamicObject parent = (DynamicObject)this.getModel().getValue(KEY_PARENT);
            if (parent != null) {
                DynamicObject city = parent.getDynamicObject("city");
                DynamicObject oldCity = (DynamicObject)this.getModel().getValue("city");
                if (city != null && oldCity == null) {
                    this.getModel().setValue("city", city.getLong("id"));
                }
            }
        }

    }

    /**
     * Looks up the parent's type standard number and company. If the parent's number is 1010_S or
     * 1020_S, the parent itself becomes the company. Otherwise the parent's own company is copied.
     * For example, a parent with id 77 and type 1020_S sets company 77. A null parent changes
     * nothing.
     */
    private void setCompany(DynamicObject parentDy) {
        IDataModel model = this.getModel();
        if (parentDy == null) {
            return;
        }
        String companyKey = "company";
        QFilter filter = new QFilter("id", "=", parentDy.getLong("id"));
        DynamicObject orgTypeDy = QueryServiceHelper.queryOne("hbos_adminorg",
            "adminorgtype.adminorgtypest.number, company.id", new QFilter[] {filter});
        String stdNumber = orgTypeDy.getString("adminorgtype.adminorgtypest.number");
        if (!"1010_S".equals(stdNumber) && !"1020_S".equals(stdNumber)) {
            Long companyId = orgTypeDy.getLong("company.id");
            model.setValue(companyKey, companyId);
        } else if (parentDy != null) {
            model.setValue(companyKey, parentDy.getLong("id"));
        }
    }

    /**
     * copy reapplies the cached values. A plain save stores the adminorg id as the orgId
     * parameter, which the next bind reads, while save-and-new clears orgId in both the page cache
     * and the parameter. saveandnew may reset the list's org tree.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        DynamicObject currentOrgDynObj;
        switch (e.getOperateKey()) {
            case "copy":
                this.setDataFromPageCache();
                break;
            case "save":
                if (e.getSource() instanceof SaveAndNew) {
                    this.getPageCache().put("orgId", "");
                    this.getView().getFormShowParameter().setCustomParam("orgId", "");
                } else {
                    currentOrgDynObj = this.getModel().getDataEntity();
                    // If adminorg is absent, orgId becomes an empty string, which afterBindData
                    // treats as no org.
                    Long orgId = currentOrgDynObj.getLong("adminorg");
                    this.getView().getFormShowParameter().setCustomParam("orgId",
                        orgId != null ? orgId.toString() : "");
                }
                break;
            case "saveandnew":
                BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
                String listPageId = (String)baseShowParameter.getCustomParam("listPageId");
                // The list page id was set by copyOrgInfo. If that list view is not found, nothing
                // happens.
                IListView iListView = (IListView)this.getView().getView(listPageId);
                if (iListView != null) {
                    currentOrgDynObj = this.getModel().getDataEntity();
                    baseShowParameter.setPkId(currentOrgDynObj.getLong("id"));
                    ITreeListView adminOrgTreeView = iListView.getTreeListView();
                    String nodeId = iListView.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
                    // A focused node means the tree already has a selection, so it is left as it
                    // is.
                    if (!HRStringUtils.isEmpty(nodeId)) {
                        return;
                    }

                    // With no focus, the tree is cleared and rebuilt as one root "100000" named
                    // after this org in the current locale, and the change is sent to the parent
                    // view.
                    String rootNodeName = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
                    TreeNode root = new TreeNode((String)null, "100000", rootNodeName);
                    adminOrgTreeView.getTreeView().deleteAllNodes();
                    adminOrgTreeView.getTreeView().addNode(root);
                    adminOrgTreeView.getTreeModel().setCurrentNodeId(root.getId());
                    this.getView().sendFormAction(this.getView().getParentView());
                }
        }

    }

    /**
     * Reads the cache that setPageCache filled on the copied form. hrbu, inheritedorg and
     * sourceorg are applied only when the strategy type is "3", and only if the cached id is
     * non-empty. The two addresses are always written, even when they are null.
     */
    private void setDataFromPageCache() {
        PageCache pageCache = new PageCache("defmanagestaratgy");
        String stratgyTypes = pageCache.get("stratgytype");
        this.getModel().setValue("stratgytype", stratgyTypes);
        if (HRStringUtils.equals(stratgyTypes, "3")) {
            String hrbu = pageCache.get("hrbu");
            String inheritedorg = pageCache.get("inheritedorg");
            String sourceorg = pageCache.get("sourceorg");
            if (!HRStringUtils.isEmpty(hrbu)) {
                this.getModel().setValue("hrbu", Long.valueOf(hrbu));
            }

            if (!HRStringUtils.isEmpty(inheritedorg)) {
                this.getModel().setValue("inheritedorg", Long.valueOf(inheritedorg));
            }

            if (!HRStringUtils.isEmpty(sourceorg)) {
                this.getModel().setValue("sourceorg", Long.valueOf(sourceorg));
            }
        }

        String businessaddress = pageCache.get("businessaddress");
        String mapaddress = pageCache.get("mapaddress");
        this.getModel().setValue("businessaddress", businessaddress);
        this.getModel().setValue("mapaddress", mapaddress);
    }

    /**
     * For an org loaded from the database with a non-zero id, the parent list gets the
     * existing-org type filter, and the ids getSubAdminOrgList returns for this org are excluded.
     * A new org gets only the new-org type filter. In both cases the approved and used flags are
     * switched off on the list.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (KEY_PARENT.equals(fieldKey)) {
            Long adminOrgId = (Long)this.getModel().getValue("id");
            boolean isFromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (adminOrgId != null && adminOrgId != 0L && isFromDatabase) {
                QFilter qFilter = this.getParentFilter(false);
                List<Long> orgIds = new ArrayList<>();
                orgIds = AdminOrgBusinesServiceHelper.getSubAdminOrgList(adminOrgId.toString());
                QFilter idFilter = new QFilter("id", "not in", orgIds);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.setShowUsed(false);
                if (qFilter != null) {
                    // setFilter sets the type filter on the list first; the exclusion of sub-org
                    // ids is then added to the list's filters.
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }

                showParameter.getListFilterParameter().getQFilters().add(idFilter);
            } else {
                QFilter qFilter = this.getParentFilter(true);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.setShowUsed(false);
                if (qFilter != null) {
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }

    }

    /**
     * Maps this bill's standard type to the parent types allowed. 1010 allows 1010 and 1030. 1030
     * allows 1010, 1020, 1030 and 1040. 1020 allows 1010, 1020 and 1030. 1040 on an existing org
     * uses the department filter. A new 1040, or any other type, returns null, so no type filter
     * is set.
     */
    private QFilter getParentFilter(Boolean isNew) {
        DynamicObject d = (DynamicObject)this.getModel().getValue("adminorgtype");
        FormShowParameter formShowParameters = this.getView().getFormShowParameter();
        // The adminorgtypest parameter is set to "1040" on every call, even when the type is empty
        // and null is returned.
        formShowParameters.setCustomParam("adminorgtypest", "1040");
        if (d == null) {
            return null;
        } else {
            String orgType = d.getString("adminorgtypest.id");
            List<String> filters = new ArrayList<>();
            if (orgType.equals("1010")) {
                filters.add("1010");
                filters.add("1030");
            } else if (orgType.equals("1030")) {
                filters.add("1010");
                filters.add("1030");
                filters.add("1020");
                filters.add("1040");
            } else if (orgType.equals("1020")) {
                filters.add("1010");
                filters.add("1030");
                filters.add("1020");
            } else if (orgType.equals("1040") && !isNew) {
                return this.getDepartmentFilter();
            }

            if (filters.size() == 0) {
                return null;
            } else {
                return new QFilter("adminorgtype.adminorgtypest.id", "in", filters);
            }
        }
    }

    private QFilter getDepartmentFilter() {
        String parentLongNumber = this.getParentLongNumber();
        // The filter keeps structure rows whose long number starts with the ancestor's long
        // number. For example, prefix P gives "P%". An empty prefix gives "%", which does not
        // narrow the rows.
        QFilter longNumberFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
        QFilter[] filters = new QFilter[] {longNumberFilter};
        DynamicObjectCollection dyColl =
            HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters, (String)null);
        List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
        int size = dyColl.size();

        // The org ids of all matching rows form the "id in" filter.
        for (int i = 0; i < size; ++i) {
            ids.add(dyColl.get(i).getLong("adminorg"));
        }

        return new QFilter("id", "in", ids);
    }

    /**
     * Starts from the company field, not the parent, and returns "" when the company or its id is
     * empty. It walks up through orgs of standard number 1040 by number and parent until it
     * reaches an org of another type. It returns that org's long number from hbos_adminstruct, or
     * "" with a warning when a lookup finds nothing.
     */
    private String getParentLongNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentId = "";
        if (formShowParameter.getCustomParam(KEY_PARENT) != null) {
            parentId = formShowParameter.getCustomParam(KEY_PARENT).toString();
        }

        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if (company == null) {
            return "";
        } else {
            parentId = company.getString("id");
            if (HRStringUtils.isEmpty(parentId)) {
                return "";
            } else {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbos_adminorg");
                String selectProperties = "adminorgtype.adminorgtypest.number,number";
                DynamicObject parent =
                    hrBaseServiceHelper.generateDynamicObject("hbos_adminorg", parentId, selectProperties);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
                QFilter numberFilter = new QFilter("number", "=", parent.getString("number"));
                DynamicObject orgDynObj;

                // 向上查找，直到找到非部门类型的组织
                for (orgDynObj = serviceHelper.queryOne("adminorgtype.adminorgtypest.number,parent",
                    new QFilter[] {numberFilter}); orgDynObj != null
                    && "1040".equals(orgDynObj.getString("adminorgtype.adminorgtypest.number")); orgDynObj =
                        serviceHelper.queryOne("adminorgtype.adminorgtypest.number,parent", new QFilter[] {numberFilter})) {
                    // Each step replaces the number filter with the parent's number. For example,
                    // company C of type 1040 under P of type 1020 queries C, moves to P, finds
                    // 1020 and stops at P.
                    parent = orgDynObj.getDynamicObject("parent");
                    numberFilter = new QFilter("number", "=", parent.getString("number"));
                }

                serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
                if (orgDynObj == null) {
                    logger.warn("orgDynObj is null!!!");
                    return "";
                } else {
                    QFilter idFilter = new QFilter("adminorg.id", "=", orgDynObj.getString("id"));
                    DynamicObject orgStructDynObject = serviceHelper.queryOne("longnumber", new QFilter[] {idFilter});
                    return orgStructDynObject.getString("longnumber");
                }
            }
        }
    }

    /**
     * Captions first, then every block in declaration order. Each block is shown when its type
     * list contains the id and hidden otherwise. The control key is the constant name in lower
     * case, so FS_ORGINFOCOM drives "fs_orginfocom", which is shown only for 1010 and 1020.
     */
    private void whenOrgtypeChanged(String orgTypeId) {
        this.changeBaseInfoNameTextName(orgTypeId);
        Stream.of(AdminOrgBillEditPlugin.PageBlockIdentify.values()).forEachOrdered((particialPage) -> {
            if (particialPage.matchByOrgTypeId(orgTypeId)) {
                this.setPanelsVisible(true, particialPage.name().toLowerCase());
            } else {
                this.setPanelsVisible(false, particialPage.name().toLowerCase());
            }

        });
    }

    /**
     * The varargs array goes to setVisible as a whole; Optional only skips a null array.
     */
    private void setPanelsVisible(boolean visible, String... panels) {
        Optional.ofNullable(panels).ifPresent((panel) -> {
            this.getView().setVisible(visible, panel);
        });
    }

    /**
     * Sets the name and number captions for types 1040, 1010, 1020 and 1030. An empty id or any
     * other id leaves the captions as they are.
     */
    private void changeBaseInfoNameTextName(String orgTypeId) {
        if (!HRStringUtils.isEmpty(orgTypeId)) {
            TextEdit nameTextEdit = (TextEdit)this.getView().getControl("name");
            TextEdit numberEdit = (TextEdit)this.getView().getControl("number");
            switch (orgTypeId) {
                case "1040":
                    nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("部门名称",
                        "AdminOrgChangeBillEdit_3", "hrmp-hbos-formplugin", new Object[0])));
                    numberEdit.setCaption(new LocaleString(ResManager.loadKDString("部门编码",
                        "AdminOrgChangeBillEdit_11", "hrmp-hbos-formplugin", new Object[0])));
                    break;
                case "1010":
                    nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("集团名称",
                        "AdminOrgChangeBillEdit_2", "hrmp-hbos-formplugin", new Object[0])));
                    numberEdit.setCaption(new LocaleString(ResManager.loadKDString("集团编码",
                        "AdminOrgChangeBillEdit_12", "hrmp-hbos-formplugin", new Object[0])));
                    break;
                case "1020":
                    nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("公司名称",
                        "AdminOrgChangeBillEdit_1", "hrmp-hbos-formplugin", new Object[0])));
                    numberEdit.setCaption(new LocaleString(ResManager.loadKDString("公司编码",
                        "AdminOrgChangeBillEdit_13", "hrmp-hbos-formplugin", new Object[0])));
                    break;
                case "1030":
                    nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("区域名称",
                        "AdminOrgChangeBillEdit_9", "hrmp-hbos-formplugin", new Object[0])));
                    numberEdit.setCaption(new LocaleString(ResManager.loadKDString("区域编码",
                        "AdminOrgChangeBillEdit_14", "hrmp-hbos-formplugin", new Object[0])));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Each constant names a panel by its lower-cased name and lists the standard type ids for
     * which it is shown. The _P constants carry the same lists as their base constants.
     */
    enum PageBlockIdentify {
        FS_BASEINFO(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ADMINSTRUCT(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ORGINFODEFSTRATGY(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ORGINFOCOM(new String[] {"1010", "1020"}),
        FS_ORGINFODEP(new String[] {"1040"}),
        FS_ORGINFOGROUP(new String[] {"1010"}),
        FS_ORGINFOCONTACT(new String[] {"1010", "1020", "1030", "1040"}),
        FS_BASEINFO_P(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ADMINSTRUCT_P(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ORGINFODEFSTRATGY_P(new String[] {"1010", "1020", "1030", "1040"}),
        FS_ORGINFOCOM_P(new String[] {"1010", "1020"}),
        FS_ORGINFODEP_P(new String[] {"1040"}),
        FS_ORGINFOGROUP_P(new String[] {"1010"}),
        FS_ORGINFOCONTACT_P(new String[] {"1010", "1020", "1030", "1040"});

        private String[] orgTypeIdArr;

        PageBlockIdentify(String... orgTypeIdArr) {
            this.orgTypeIdArr = orgTypeIdArr;
        }

        /**
         * Matching is exact string equality, so a null or unlisted id matches no constant.
         */
        public boolean matchByOrgTypeId(String orgTypeId) {
            return Arrays.stream(this.orgTypeIdArr).anyMatch((typId) -> {
                return Objects.equals(typId, orgTypeId);
            });
        }
    }
}
