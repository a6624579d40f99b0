// Stand-in for the platform: an open list (or tree list) of an entity; filters, reads and packages its rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final ListShowParameter listParameter;
    private final TreeListView treeListView;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    /** The values the user chose for filter-panel fields; a field not chosen filters by its column's default values. */
    private final Map<String, Object[]> filterValues = new LinkedHashMap<>();
    private List<QFilter> filters = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public ListView(ListShowParameter showParameter, FormMeta meta, List<String> pluginNames) {
        super(showParameter, meta, pluginNames);
        this.listParameter = showParameter;
        this.treeListView = meta.isTreeList() ? new TreeListView() : null;
    }

    @Override
    protected boolean isListView() {
        return true;
    }

    private String entity() {
        return meta.getEntity();
    }

    public void fireList(Consumer<IListPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        }
    }

    private void fireTree(Consumer<ITreeListPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ITreeListPlugin) {
                event.accept((ITreeListPlugin) p);
            }
        }
    }

    /**
     * After the form events: the tree (initializeTree), beforeBindData (on first opening no node is focused yet),
     * the root focused, afterBindData, the filter panel, then the rows.
     */
    @Override
    protected void bindData() {
        EventObject e = new EventObject(this);
        if (treeListView != null) {
            fireTree(p -> p.initializeTree(e));
        }
        fire(p -> p.beforeBindData(e));
        if (treeListView != null) {
            focusRoot();
        }
        fire(p -> p.afterBindData(e));
        initFilterContainer();
        refresh();
    }

    public void initializeTree() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.initializeTree(e));
        focusRoot();
    }

    private void focusRoot() {
        TreeNode root = treeListView.model.getRoot();
        if (root != null && treeListView.model.getCurrentNodeId() == null) {
            treeListView.model.setCurrentNodeId(root.getId());
        }
        if (root != null && treeListView.getTreeView().getTreeState().getFocusNode() == null) {
            treeListView.getTreeView().focusNode(root);
        }
    }

    private void initFilterContainer() {
        for (Map.Entry<String, String> f : meta.getFilters().entrySet()) {
            String field = f.getKey();
            CommonFilterColumn column = "basedata".equals(f.getValue()) ? new CommonBaseDataFilterColumn(field) : new CommonFilterColumn(field);
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity()).getProperty(head);
            if (p instanceof BasedataProp) {
                for (DynamicObject ref : ORM.create().load(((BasedataProp) p).getBaseEntityId(), null, null, 0)) {
                    column.getComboItems().add(new ComboItem(new LocaleString(ref.getString("name")), ref.getString("id")));
                }
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(args));
    }

    /** Reads the rows again: setFilter, the opening filters, the filter panel's values, the tree node filter, columns, provider, packageData. */
    @Override
    public void refresh() {
        SetFilterEvent se = new SetFilterEvent(this);
        fireList(p -> p.setFilter(se));
        List<QFilter> all = new ArrayList<>(se.getQFilters());
        all.addAll(se.getCustomQFilters());
        ListFilterParameter lfp = listParameter.getListFilterParameter();
        if (lfp.getFilter() != null) {
            all.add(lfp.getFilter());
        }
        all.addAll(lfp.getQFilters());
        for (FilterColumn c : filterColumns) {
            Object[] values = filterValues.containsKey(c.getFieldName()) ? filterValues.get(c.getFieldName()) : c.getDefaultValues();
            if (values != null && values.length > 0) {
                all.add(new QFilter(c.getFieldName(), "in", values));
            }
        }
        if (treeListView != null && treeListView.model.getCurrentNodeId() != null) {
            BuildTreeListFilterEvent be = new BuildTreeListFilterEvent(this, treeListView.model.getCurrentNodeId());
            // Cancel drops the platform's own node filter (none here); the plug-ins' filters stay.
            fireTree(p -> p.buildTreeListFilter(be));
            all.addAll(be.getQFilters());
        }
        all.removeIf(f -> f == null);
        filters = all;
        String orderBy = se.getOrderBy() != null ? se.getOrderBy() : lfp.getOrderBy();
        columns = new ArrayList<>();
        for (String c : meta.getColumns()) {
            columns.add(new ListColumn(c));
        }
        BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(ca));
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(pa));
        ListDataProvider provider = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();
        provider.configure(entity(), all, orderBy);
        // Reads every matching row in one go, with no paging, unlike the platform's list, which
        // reads one page of rows at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        cells.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> cell = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                Object v = row.get(c.getListFieldKey());
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
                PackageDataEvent pe = new PackageDataEvent(new AbstractColumnDesc(c.getListFieldKey()), row, i, v);
                fireList(p -> p.packageData(pe));
                cell.put(c.getListFieldKey(), pe.getFormatValue());
            }
            cells.add(cell);
        }
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("treeview".equals(key) && treeListView != null) {
            return new TreeView();
        }
        return super.newControl(key);
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    /** The list's own form number, as on the platform (bos_list when only the entity was named), not the entity it lists. */
    @Override
    public String getEntityId() {
        return listParameter.getFormId() != null ? listParameter.getFormId() : "bos_list";
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    /** The generic operations of a list on its selected rows (returndata: a lookup list returns them to its opener and closes). */
    @Override
    protected void doOperation(FormOperate op, OperationResult result) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : selectedRows) {
            pks.add(r.getPrimaryKeyValue());
        }
        switch (op.getOperateType()) {
            case "new":
            case "addnew":
                showBill(null, OperationStatus.ADDNEW);
                break;
            case "modify":
            case "edit":
                showBill(getFocusRowPkId(), OperationStatus.EDIT);
                break;
            case "view":
                showBill(getFocusRowPkId(), OperationStatus.VIEW);
                break;
            case "delete":
                ORM.create().delete(entity(), pks);
                result.getSuccessPkIds().addAll(pks);
                clearSelection();
                refresh();
                break;
            case "enable":
            case "disable":
                for (Object pk : pks) {
                    DynamicObject obj = ORM.create().loadSingle(entity(), pk);
                    obj.set("enable", "enable".equals(op.getOperateType()) ? "1" : "0");
                    ORM.create().save(obj);
                    result.getSuccessPkIds().add(pk);
                }
                refresh();
                break;
            case "refresh":
                refresh();
                break;
            case "returndata":
                closeWith(selectedRows());
                break;
            default:
                super.doOperation(op, result);
        }
    }

    /** Opens the form of a row (beforeShowBill first; a plug-in may change or cancel it). */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(l -> l.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    // ---- acting as a user ----

    /** Selects the rows of these primary keys (the first is the focused row). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    row.setRowKey(i);
                    row.setName(rows.get(i).getString("name"));
                    row.setNumber(rows.get(i).getString("number"));
                }
            }
            selectedRows.add(row);
        }
    }

    /** Expands a row: the plug-ins hear expandClick, then the expand form opens with the list's custom params (null when there is none). */
    public FormView expand(Object pk) {
        kd.bos.form.field.events.ListExpandEvent e = new kd.bos.form.field.events.ListExpandEvent(this, pk);
        fireList(l -> l.expandClick(e));
        if (meta.getExpandForm() == null) {
            return null;
        }
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId(meta.getExpandForm());
        p.setCustomParams(new java.util.HashMap<>(getFormShowParameter().getCustomParams()));
        p.getOpenStyle().setShowType(ShowType.InContainer);
        showForm(p);
        return lastShown();
    }

    public void rowClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(this, getCurrentSelectedRowInfo());
        Set<ListRowClickListener> listeners = new LinkedHashSet<>();
        fireList(listeners::add);
        listeners.addAll(control("billlistap", BillList.class).getListRowClickListeners());
        for (ListRowClickListener l : listeners) {
            l.listRowClick(e);
        }
    }

    /** Double-clicks a row: listRowDoubleClick, then (unless cancelled) its form opens for editing, or a picker picks it. */
    public void doubleClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(this, getCurrentSelectedRowInfo());
        fireList(p -> p.listRowDoubleClick(e));
        if (!e.isCancel()) {
            openOrPick(pk);
        }
    }

    /** Clicks the hyperlink of a cell: billListHyperLinkClick, then (unless cancelled) its form opens, or a picker picks it. */
    public void hyperlink(Object pk, String fieldName) {
        select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(control("billlistap", BillList.class), fieldName,
                getCurrentSelectedRowInfo().getRowKey()));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openOrPick(pk);
        }
    }

    private void openOrPick(Object pk) {
        if (listParameter.isLookUp()) {
            invokeOperation("returndata");
        } else {
            showBill(pk, OperationStatus.EDIT);
        }
    }

    /** Picks rows in a picker as the user confirms them (returndata): they return to the opener, and the picker closes. */
    public void pick(Object... pks) {
        select(pks);
        invokeOperation("returndata");
    }

    /** Chooses the values of a filter-panel field as the user does (none: every row), then reads the rows again. */
    public void filterBy(String fieldName, Object... values) {
        filterValues.put(fieldName, values);
        refresh();
    }

    /** Opens a picker of the filter panel (filterContainerBeforeF7Select); returns the filters plug-ins added. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    /** Clicks a tree node: it becomes current, plug-ins hear treeNodeClick, the rows are read again. */
    public void clickNode(String nodeId) {
        TreeNode node = treeListView.model.find(nodeId);
        String parentId = node == null ? null : node.getParentid();
        treeListView.model.setCurrentNodeId(nodeId);
        treeListView.getTreeView().focusNode(node == null ? new TreeNode(null, nodeId, null) : node);
        TreeNodeEvent e = new TreeNodeEvent(treeListView.getTreeView(), parentId, nodeId);
        Set<TreeNodeClickListener> listeners = new LinkedHashSet<>();
        fireTree(listeners::add);
        listeners.addAll(treeListView.getTreeView().getTreeNodeClickListeners());
        for (TreeNodeClickListener l : listeners) {
            l.treeNodeClick(e);
        }
        refresh();
    }

    /** Expands a tree node: plug-ins give its children (refreshNode), which replace the node's children. */
    public TreeNode expandNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeListView.getTreeView(), nodeId);
        fireTree(p -> p.refreshNode(e));
        TreeNode node = treeListView.model.find(nodeId);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
            node.setIsOpened(true);
        }
        return node;
    }

    // ---- what the list shows ----

    /** The rows read, as the store gave them. */
    public DynamicObjectCollection rows() {
        return rows;
    }

    /** The primary keys of the rows shown. */
    public List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            ids.add(r.getPkValue());
        }
        return ids;
    }

    /** The columns shown. */
    public List<IListColumn> columns() {
        return columns;
    }

    /** The cells shown, a map of column to shown value per row. */
    public List<Map<String, Object>> cells() {
        return Collections.unmodifiableList(cells);
    }

    /** The filters the rows were read with. */
    public List<QFilter> filters() {
        return filters;
    }

    public List<FilterColumn> filterColumns() {
        return filterColumns;
    }

    /** The tree of a tree list. */
    public class TreeListView implements ITreeListView {

        private final TreeListModel model = new TreeListModel(ListView.this);

        @Override
        public TreeView getTreeView() {
            return control("treeview", TreeView.class);
        }

        @Override
        public ITreeModel getTreeModel() {
            return model;
        }

        /**
         * The body is empty in this stub, so nothing is redrawn; on the platform, this call
         * refreshes the tree view the user sees.
         */
        @Override
        public void refreshTreeView() {
        }

        @Override
        public void refresh() {
            ListView.this.refresh();
        }

        @Override
        public void refreshTreeNode(String nodeId) {
            expandNode(nodeId);
        }
    }
}
