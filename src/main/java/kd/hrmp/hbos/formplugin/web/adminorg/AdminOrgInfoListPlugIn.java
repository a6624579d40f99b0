/*
 * Drives a tree-plus-list page of administrative organizations. Clicking a tree node filters the
 * bill list to that node and its subordinates, list rows open detail or type-selection forms, and
 * toolbar operations enable, disable, delete, create or import organizations from the base
 * organization tree. The page cache carries state between requests: the focused node's parent id,
 * the serialized permission filter and permitted org ids, and the filter checkbox values. A
 * wrapped list data provider fills processDataMap for each loaded page, and packageData then reads
 * it to format the leader column. Import runs through validOrgPattern, a modal tree picker,
 * closedCallBack and syncBaseOrgToHR, and ends with refreshPage.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.dataservice.AdminOrgDataServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.BaseOrgServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.formplugin.web.help.BaseOrgTreeParseHelper;
import kd.hrmp.hbos.formplugin.web.help.OrgTreeHelper;
import kd.hrmp.hbos.formplugin.web.userguide.help.AdminOrgUserGuideHelper;

/**
 * @Description 行政组织列表
 */
public class AdminOrgInfoListPlugIn extends HRHBOSAdminOrgQueryTreeList implements TabSelectListener, TreeNodeClickListener {
    /**
     * Used only by getSyncOrgIds, to log how many ids remain after filtering. The processDataMap
     * field below maps list row ids to main-charge person names for the page loaded most recently.
     */
    private static Log logger = LogFactory.getLog(AdminOrgInfoQueryListPlugin.class);
    /* 批加处理时数据缓存 */
    private Map<Long, String> processDataMap = new HashMap<Long, String>();
    /**
     * Supplies the bill form id, the related page id map and the history entity type used when
     * opening org forms and importing. It is set in initialize, so every handler that reads it
     * relies on initialize having run first.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    private void initAdminOrgPageInfo(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }

    /**
     * Factory hook called from initialize. It returns a fresh default model here, and because it
     * is protected a subclass can return a model with a different bill entity and page mapping.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo() {
        return new AdminOrgPageInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs during initialization so that adminOrgPageInfoModel is non-null before any
        // form-opening or import handler reads it.
        initAdminOrgPageInfo(getAdminOrgPageInfo());
    }

    /**
     * Cancels the platform's default double-click behaviour and instead opens the detail form of
     * the clicked row through clickRow.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        clickRow(evt.getRow());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView tv = this.getView().getControl("treeview");
        Map<String, Object> nodes = tv.getTreeState().getFocusNode();
        // A null focus node means the tree has no focus yet. In that case orgs under the fixed id
        // "100000" are imported silently, because syncBaseOrgToHR shows no notification for that
        // id and init suppresses the "nothing to import" message.
        if (nodes == null) {
            syncBaseOrgToHR("100000", true);
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page also loads the main-charge person
        // names for all of its row ids in one batch call, rather than one lookup per cell.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns early and leaves processDataMap holding the previous
                // page's names.
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Long> idList = new ArrayList<Long>();
                for (DynamicObject row : rows) {
                    idList.add(row.getLong("id"));
                }
                if (!idList.isEmpty()) {
                    // The map is replaced, not merged, so afterwards it covers only the ids of the
                    // current page.
                    processDataMap = AdminOrgDataServiceHelper.getMainChargePersonNameMap(idList);
                }
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (processDataMap == null)
            return;
        // Only the leadername column is rewritten. The row id keys into the map filled by the data
        // provider, and a missing or empty name leaves the platform's own formatted value in
        // place.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "leadername")) {
            Long rowId = (Long) e.getRowData().get("id");
            String names = processDataMap.get(rowId);
            if (!HRStringUtils.isEmpty(names)) {
                e.setFormatValue(names);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the tree filter button, the card edit button and the show-disabled checkbox
        // for clicks, and this plugin as the tree node click listener so that treeNodeClick below
        // runs.
        this.addClickListeners("btntreefilter");
        this.addClickListeners("btncardedit");
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
        this.addClickListeners("chkshowdisable");
    }

    /**
     * Refreshes the cached parentId of the focused tree node before dispatching. Only the tree
     * filter button has a branch here; the other registered keys fall through with no action.
     */
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        findParentNode();
        String nodeId = this.getPageCache().get("focusnodeid");
        findParentNode();
        if (nodeId == null) {
            nodeId = "0";
        }
        switch (c.getKey().toLowerCase()) {
            case "btntreefilter":
                showTreeFilterDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the filter dialog as a floating panel anchored to the filter button and passes it the
     * current checkbox values from the page cache. Whatever the dialog returns arrives in
     * closedCallBack under the action id treefilteroperation.
     */
    private void showTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        //设置弹出页面显示形式
        openStyle.setShowType(ShowType.Floating);
        //弹出页面位置
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        //设置Tab标识
        openStyle.setTargetKey("btntreefilter");
        //关闭回调事件
        formShowParameter.setCloseCallBack(genClosedCallBack(this, "treefilteroperation"));
        //页面标识
        formShowParameter.setFormId("hbos_orgtreefilterdialog");
        String chkShowDept = this.getPageCache().get("chkshowdept");
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        formShowParameter.setCustomParam("chkshowdept", chkShowDept);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Finds the selected row whose row key equals the clicked index and opens its edit form. If
     * the clicked row is not among the selected rows, nothing opens.
     */
    private void clickRow(int rowIndex) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection col = billList.getSelectedRows();
        if ((col != null) && (col.size() != 0)) {
            for (ListSelectedRow listRow : col) {
                if (rowIndex == listRow.getRowKey()) {
                    showAdminOrgInfoForm(listRow.getPrimaryKeyValue());
                    break;
                }
            }
        }
    }

    /**
     * Pre-checks toolbar items before their operations run. Delete, enable and disable are
     * cancelled when no row is selected, and import is cancelled when validOrgPattern reports
     * unmapped org patterns.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey().toLowerCase()) {
            case "tbldel":
                evt.setCancel(!isSelectedRow(false));
                break;
            case "tbldisable":
            case "tblenable":
                // Caches the focused node's parentId first, so that refreshNode can refocus the
                // parent if the focused node later has no structure record.
                findParentNode();
                evt.setCancel(!isSelectedRow(true));
                break;
            //同步行政组织
            case "sycnbaseorg":
                evt.setCancel(!validOrgPattern());
                break;
            case "tblrefresh":
                // Clearing these entries makes getPermFilter and getPermOrgs query again on their
                // next call instead of deserializing stale cached values.
                this.getPageCache().put("treeOrgIds", null);
                this.getPageCache().put("permorgids", null);
                this.getPageCache().put("permfilter", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Enable and disable reload only the list, from the first page. Delete resets the tree to
        // node "100000" through refreshPage. The two donothing operations open their follow-up
        // forms only when the operation result reports success.
        switch (e.getOperateKey()) {
            case "enable":
                refreshBillList();
                break;
            case "disable":
                refreshBillList();
                break;
            case "delete":
                refreshPage();
                break;
            case "donothing_tblnew":
                openAdminOrgInfoForm(e);
                break;
            //同步行政组织
            case "donothing_sycnbaseorg":
                showSyncBaseOrgTreeList(e);
                break;
            default:
                break;
        }
    }

    private void showSyncBaseOrgTreeList(AfterDoOperationEventArgs e) {
        if (e.getOperationResult().isSuccess()) {
            showSyncBaseOrgTreeList();
        }
    }

    private void openAdminOrgInfoForm(AfterDoOperationEventArgs e) {
        if (e.getOperationResult().isSuccess()) {
            showAdminOrgInfoForm(null);
        }
    }

    /**
     * 确认框关闭后，选择“是”时刷新列表
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Reloads the list only when the answer is Yes and the event comes from a list view; every
        // other confirmation is ignored.
        if (event.getResult() == MessageBoxResult.Yes && event.getSource() instanceof ListView) {
            refreshBillList();
        }
    }

    /**
     * Builds the current user's admin-org permission filter on the first call and caches it as
     * JSON under permfilter. Later calls deserialize the cached copy until tblrefresh clears it.
     */
    public QFilter getPermFilter() {
        String permFilterString = getPageCache().get("permfilter");
        QFilter permFilter = null;
        if (!HRStringUtils.isEmpty(permFilterString)) {
            permFilter = SerializationUtils.fromJsonString(permFilterString, QFilter.class);
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            permFilter = HRCommonFilterTool.getAllAdminPermFilter(userId, "in", "id");
            getPageCache().put("permfilter", SerializationUtils.toJsonString(permFilter));
        }
        return permFilter;
    }

    /**
     * Follows the same caching pattern as getPermFilter. The permitted org id list comes from a
     * remote HRMP service call on first use and is stored as JSON under permorgids.
     */
    @Override
    public List<Long> getPermOrgs() {
        List<Long> orgIds = new ArrayList<Long>();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String orgIdsString = getPageCache().get("permorgids");
        if (!HRStringUtils.isEmpty(orgIdsString)) {
            orgIds = (List<Long>) SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        } else {
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getAllOrgListFromPermFiles", new Object[]{userId});
            getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        }
        return orgIds;
    }

    public void refreshBillList() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Resets paging to the first page before reloading, so the list is shown from its start
        // after the rows change.
        billList.getEntryState().setCurrentPageIndex(0);
        billList.refresh();
    }

    /**
     * Reloads the tree from node "100000" and makes that node current and focused. It then fires a
     * node click for it so the list is rebuilt with that node's filter. If refreshNode returns
     * null, nothing is updated.
     */
    public void refreshPage() {
        getTreeModel().setCurrentNodeId("100000");
        TreeNode parentNode = getTreeModel().refreshNode("100000");
        if (parentNode != null) {
            this.getTreeListView().getTreeView().updateNode(parentNode);
            //如果需要，可以通过刷新节点后，重新定位节点到刷新节点的父节点上，同TreeNodeClick事件相关的业务逻辑将被执行
            this.getTreeListView().getTreeView().focusNode(parentNode);
            //关键--设置该参数可以重新定位
            this.getTreeListView().getTreeView().treeNodeClick((String) parentNode.getParentid(), (String) parentNode.getId());
        }
    }

    /**
     * When the node being refreshed no longer has a structure row, the refresh is redirected to
     * the cached parentId, and that parent is reloaded and focused. If no parent was cached, the
     * refresh is skipped entirely.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        if (this.hasNodes(nodeId)) {
            super.refreshNode(e);
        } else {
            String parentId = (String) this.getPageCache().get("parentId");
            if (!HRStringUtils.isEmpty(parentId)) {
                e.setNodeId(parentId);
                this.getTreeModel().setCurrentNodeId(parentId);
                TreeNode parentNode = getTreeModel().refreshNode(parentId);
                this.getTreeListView().getTreeView().updateNode(parentNode);
                this.getTreeListView().getTreeView().focusNode(parentNode);
                super.refreshNode(e);
            }
        }
    }

    /**
     * Queries the structure rows of this page's entity whose adminorg equals the node id. A single
     * match is enough for true.
     */
    private boolean hasNodes(String nodeId) {
        QFilter filter = new QFilter("adminorg.id", "=", nodeId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection nodeCollection = QueryServiceHelper.query(getEntityName(),
                "id", filters);
        if (nodeCollection.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks up the structure row of the focused node and caches its parent's id under parentId.
     * When no row exists, the earlier cached value stays, so parentId can still refer to a
     * previous focus.
     */
    private void findParentNode() {
        String nodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
        QFilter filter = new QFilter("adminorg.id", "=", nodeId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject parent = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("adminorg.parent", filters);
        if (parent != null) {
            String parentId = parent.getString("adminorg.parent.id");
            getPageCache().put("parentId", parentId);
        }
    }

    /**
     * A null key means creating a new org, which goes through the type-selection flow; any other
     * key opens that org's view form.
     */
    private void showAdminOrgInfoForm(Object structurePk) {
        if (structurePk == null) {
            showAdminOrgInfoAddForm();
        } else {
            showAdminOrgInfoEditForm(structurePk);
        }
    }

    /**
     * 判断需要引入的组织是否有对应的 业务组织类型，如果有，可以引入，如果没有，提示没有，不能引入
     */
    public boolean validOrgPattern() {
        // Collects distinct org pattern number-to-name pairs from all base orgs in view "01".
        // Entries missing either field are skipped, and duplicate numbers collapse into one map
        // entry.
        List<Long> baseOrgIds = OrgUnitServiceHelper.getAllOrg("01");
        QFilter viewFilters = new QFilter("view", "=", "01");
        QFilter idFilters = new QFilter("org.id", "in", baseOrgIds);
        DynamicObjectCollection allBaseOrgColl = BaseOrgServiceHelper.getBaseOrgstructColl(new QFilter[]{idFilters, viewFilters});
        Map<String, String> orgPatter = new HashMap<>();
        for (DynamicObject baseOrg : allBaseOrgColl) {
            String number = baseOrg.getString("org.orgpattern.number");
            String name = baseOrg.getString("org.orgpattern.name");
            if (number == null || name == null) {
                continue;
            }
            orgPatter.put(number, name);
        }
        // 组织全名拼接
        StringBuilder names = new StringBuilder();
        // Each pattern number that has no mapped admin org type adds its bracketed name to the
        // message. For example, with patterns P and Q and only P mapped, the message lists only Q
        // and the import is cancelled.
        Map<String, Long> orgTypesMap = BaseOrgServiceHelper.changeOrgpatternToOrgType();
        for (Map.Entry<String, String> orgPatternEntry : orgPatter.entrySet()) {
            String key = orgPatternEntry.getKey();
            if (orgTypesMap.get(key) == null) {
                names.append(" 【").append(orgPatternEntry.getValue()).append("】 ");
            }
        }
        // Shows one notification that names every unmapped pattern, then returns false. When no
        // base org has a pattern, the method returns true.
        if (names.length() > 0) {
            this.getView().showErrorNotification(names
                    + ResManager.loadKDString(" 的基础行政组织形态没有对应的行政组织类型，请在‘基础资料 — 组织类型’下新增对应关系后再试！", "AdminOrgInfoListPlugIn_5", "hrmp-hbos-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * Builds the tree of importable base orgs, serializes it to JSON as the treeNodes parameter of
     * a modal picker, and routes the ids the picker returns to closedCallBack under sycnbaseorg. A
     * null tree shows an error and opens nothing.
     */
    private void showSyncBaseOrgTreeList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbos_baseorgtreelist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(genClosedCallBack(this, "sycnbaseorg"));
        TreeNode treeNode = BaseOrgTreeParseHelper.getInstance().buildBaseOrgTreeNodes();
        if (treeNode == null) {
            getView().showErrorNotification(ResManager.loadKDString("没有可引入的组织！", "AdminOrgInfoListPlugIn_12", "hrmp-hbos-formplugin", new Object[0]));
            return;
        }
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        formShowParameter.getCustomParams().put("treeNodes", nodesJson);
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the org read-only in a new main tab. The structure row supplies the caption, the form
     * id and entity type taken from the page model, and the parent and leaf flags. If no structure
     * row matches, the caption, form id and these extra parameters are not set by this method.
     */
    private void showAdminOrgInfoEditForm(Object orgId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // 设置关闭回调事件
        formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.EDIT.name()));
        String orgIdString = orgId.toString();
        formShowParameter.setCustomParam("orgId", orgIdString);
        formShowParameter.setCustomParam("currentObjectPKId", orgIdString);
        formShowParameter.setCustomParam("listPageId", this.getView().getPageId());
        QFilter filter = new QFilter("adminorg", "=", orgId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject adminOrgDynObj = QueryServiceHelper.queryOne("hbos_adminstruct",
                "id,adminorg,adminorg.name,adminorg.adminorgtype.adminorgtypest.id,parent,isleaf,adminorg.status,adminorg.adminorgtype.name", filters);
        if (adminOrgDynObj != null) {
            Long adminorglayerStdId = (Long) adminOrgDynObj.get("adminorg.adminorgtype.adminorgtypest.id");
            formShowParameter = getSpecialFormShowParameterByOrgTypeId(formShowParameter, adminorglayerStdId, adminOrgDynObj.getString("adminorg.adminorgtype.name"), adminOrgDynObj.getString("adminorg.name"));
            formShowParameter.setCustomParam("parent", adminOrgDynObj.get("parent"));
            formShowParameter.setCustomParam("readonlyMain", "true");
            formShowParameter.setCustomParam("isleaf", adminOrgDynObj.get("isleaf"));
            // Orgs whose status is "C" or "B" get a close callback keyed VIEW instead of the EDIT
            // key set above.
            if (adminOrgDynObj.get("adminorg.status").equals("C") || adminOrgDynObj.get("adminorg.status").equals("B")) {
                formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.VIEW.name()));
            }
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Sets the caption to type, dash, name; for example, type Department and name Sales give
     * "Department - Sales". AdminOrgBusinesServiceHelper then picks the entity type from the type
     * standard id using the model's related page map.
     */
    private BillShowParameter getSpecialFormShowParameterByOrgTypeId(BillShowParameter formShowParameter, Long adminorglayerStdId, String type, String name) {
        formShowParameter.setCaption(type + " - " + name);
        formShowParameter.setFormId(adminOrgPageInfoModel.getBillEntityNumber());
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById(String.valueOf(adminorglayerStdId), formShowParameter, adminOrgPageInfoModel.getRelatePageIdMap());
        return formShowParameter;
    }

    /**
     * Only enabled org types with status "C" count. When any exist, the type-selection modal
     * receives the focused tree node as parent, plus the page model's mapping and this list's page
     * id. Otherwise the hbos_hasnoorgtype form opens, with its own callback id.
     */
    private void showAdminOrgInfoAddForm() {
        DynamicObject[] OrgTypes = getOrgTypeDys();
        if (OrgTypes != null && OrgTypes.length != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hbos_selectorgtype");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // 设置关闭回调事件
            formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.ADDNEW.name()));
            formShowParameter.setCustomParam("parent", treeListView.getTreeView().getTreeState().getFocusNodeId());
            formShowParameter.setCustomParam("relatepageidmap", adminOrgPageInfoModel.getRelatePageIdMap());
            formShowParameter.setCustomParam("adminorgbillnumber", adminOrgPageInfoModel.getBillEntityNumber());
            formShowParameter.setCustomParam("listPageId", this.getView().getPageId());
            this.getView().showForm(formShowParameter);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hbos_hasnoorgtype");
            formShowParameter.setStatus(OperationStatus.VIEW);
            // 设置关闭回调事件
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "hbos_hasnoorgtype"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object status = e.getReturnData();
        if ("A".equals(status)) {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("bos_list");
            formShowParameter.setBillFormId("hbos_adminorgtype");
            this.getView().showForm(formShowParameter);
        }
        if ("sycnbaseorg".equals(e.getActionId())) {
            String checkIds = (String) e.getReturnData();
            syncBaseOrgToHR(checkIds, false);
        }
        if ("treefilteroperation".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            this.getView().getFormShowParameter().getCustomParams().putAll((Map<String, Object>) e.getReturnData());
            this.initializeTree(e);
            this.treeListView.refresh();
        }
    }

    /**
     * Returns true only when a user-started import, meaning ids other than "100000", synchronizes
     * every remaining id. Orgs already present are filtered out first, and when none remain a user
     * import just reports that it is complete. The silent startup call with "100000" still runs
     * the sync, but shows nothing and returns false.
     */
    private boolean syncBaseOrgToHR(String checkIds, Boolean init) {
        if (HRStringUtils.isEmpty(checkIds)) {
            return false;
        }
        List<Long> syncOrgIds = getSyncOrgIds(checkIds);
        if (syncOrgIds == null || syncOrgIds.size() == 0) {
            if (!init) {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入完成！", "AdminOrgInfoListPlugIn_9", "hrmp-hbos-formplugin", new Object[0]));
            }
            return false;
        }
        List<String> unSyncOrgName = BaseOrgServiceHelper.syncBaseOrgToHRHis(syncOrgIds, adminOrgPageInfoModel.getBillEntityNumber(), adminOrgPageInfoModel.getHisEntityTypeId());
        // Failed org names are reported through buildSyncResultInfo. On full success a message is
        // shown and the tree is reset to the root through refreshPage, so the new nodes appear.
        if (!HRStringUtils.equals(checkIds, "100000") && syncOrgIds.size() != 0) {
            if (unSyncOrgName.size() > 0) {
                StringBuilder errorMessage = buildSyncResultInfo(syncOrgIds, unSyncOrgName);
                this.getView().showErrorNotification(errorMessage.toString());
                return false;
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入成功！", "AdminOrgInfoListPlugIn_9", "hrmp-hbos-formplugin", new Object[0]));
                refreshPage();
                return true;
            }
        }
        return false;
    }

    /**
     * Lists at most the first two failed names, then appends the localized continuation word. For
     * example, three failures out of five ids give two bracketed names, the continuation word, the
     * explanation and the partial-success suffix, since 5 > 3. If every id failed, a plain full
     * stop ends the message instead.
     */
    private StringBuilder buildSyncResultInfo(List<Long> syncOrgIds, List<String> unSyncOrgName) {
        StringBuilder errorMessage = new StringBuilder();
        for (int i = 0; i < unSyncOrgName.size(); i++) {
            if (i == 2) {
                errorMessage.append(ResManager.loadKDString("等", "AdminOrgInfoListPlugIn_6", "hrmp-hbos-formplugin", new Object[0]));
                break;
            }
            errorMessage.append('【').append(unSyncOrgName.get(i)).append('】');
        }
        errorMessage.append(ResManager.loadKDString("行政组织没有维护组织形态信息，请在“系统云-基础服务-行政组织”下补充完整", "AdminOrgInfoListPlugIn_7", "hrmp-hbos-formplugin", new Object[]{}));
        if (syncOrgIds.size() > unSyncOrgName.size()) {
            errorMessage.append(ResManager.loadKDString("，其余引入成功。", "AdminOrgInfoListPlugIn_8", "hrmp-hbos-formplugin", new Object[]{}));
        } else {
            errorMessage.append("。 ");
        }
        return errorMessage;
    }

    /**
     * Splits the id list on commas and keeps only ids not already under the HR tree of "100000".
     * An empty segment, if the split yields one, ends the loop, so later ids are ignored. A
     * non-numeric segment throws NumberFormatException from Long.valueOf.
     */
    private List<Long> getSyncOrgIds(String checkIds) {
        List<Long> syncOrgIds = new ArrayList<>();
        String[] orgIds = HRStringUtils.split(checkIds, ",");
        List<Long> hrOrgIds = AdminOrgBusinesServiceHelper.getSubAdminOrgList("100000");
        for (int i = 0; i < orgIds.length; i++) {
            String orgIdString = orgIds[i];
            if (HRStringUtils.isEmpty(orgIdString)) {
                break;
            }
            Long orgId = Long.valueOf(orgIdString);
            if (!hrOrgIds.contains(orgId)) {
                syncOrgIds.add(orgId);
            }
        }
        logger.info("syncOrgIds sizs is:" + syncOrgIds.size());
        return syncOrgIds;
    }

    /**
     * Both filters must hold: enable equal to "1" and status equal to "C". Null or an empty array
     * makes showAdminOrgInfoAddForm take its no-type branch.
     */
    private DynamicObject[] getOrgTypeDys() {
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("status", "=", "C");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
        DynamicObject[] results = serviceHelper.query(new QFilter[]{filter, filter2});
        return results;
    }

    private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * Shows a tip and returns false when the list has no selected row. Any selection, of one row
     * or several, returns true.
     */
    private boolean isSelectedRow(Boolean isMulit) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelect = billList.getSelectedRows();
        if ((listSelect == null) || (listSelect.size() == 0)) {
            getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据！", "AdminOrgInfoListPlugIn_10", "hrmp-hbos-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    public void tabSelected(TabSelectEvent evt) {

    }

    /**
     * Orders the list by the structure's sort code, then by its long number, with field paths
     * prefixed by the app id; for example, app id hbos gives
     * "hbos_adminstruct.sortcode,hbos_adminstruct.longnumber".
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        e.setOrderBy(appId + "_adminstruct.sortcode," + appId + "_adminstruct.longnumber");
    }


    private List<QFilter> getListFilterArrayByFilterParams(boolean isShowDepartment, boolean isShowDisable, boolean isShowUnUsing) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(20);

        if (!isShowUnUsing) {
            QFilter unUsingFilter = new QFilter("enable", "!=", "2");
            qFilters.add(unUsingFilter);
        }

        if (!isShowDepartment) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(Long.valueOf("1020"));
            idSet.add(Long.valueOf("1010"));
            idSet.add(Long.valueOf("1030"));
            QFilter companyTypeFilter = new QFilter("adminorgtype.adminorgtypest", "in", idSet);
            if (isShowDisable) {
                //按组织类型过滤，包含停用状态
                qFilters.add(companyTypeFilter);
            } else {
                //按组织类型过滤，但必须是非停用状态
                QFilter filterShowEnable = new QFilter("enable", "!=", "0");
                qFilters.add(companyTypeFilter);
                qFilters.add(filterShowEnable);
            }
        } else if (!isShowDisable) {
            //显示所有组织,但必须是非停用状态
            QFilter filterShowEnable = new QFilter("enable", "!=", "0");
            qFilters.add(filterShowEnable);
        }
        return qFilters;
    }


    /**
     * Restricts the list to the clicked node and its subordinates. The include-child checkbox
     * chooses between all descendants and direct children only, and disabled orgs are kept because
     * isIncludeFreeze returns true.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        QFilter subOrgFilter = this.getBillListFilter(e.getNodeId().toString());
        return subOrgFilter;
    }

    private QFilter getBillListFilter(String nodeId) {
        if (HRStringUtils.isEmpty(nodeId)) {
            return null;
        }
        // An empty node id yields no filter; otherwise the id must parse as a long. A node with no
        // matches yields an in-filter over an empty list.
        List<Long> subOrgList = this.getSubOrgId(Collections.singletonList(Long.valueOf(nodeId)), this.isIncludeGrand(), this.isIncludeFreeze());
        return new QFilter("id", "in", subOrgList);
    }

    private List<Long> getSubOrgId(List<Long> orgIds, boolean isIncludeGrand, boolean includeDisabled) {
        if (isIncludeGrand) {
            return  getSubOrgIdIncludeGrand(orgIds, includeDisabled);
        } else {
            return getSubAdminOrgListNotIncludeGrand(orgIds, includeDisabled);
        }
    }

    /**
     * Selects structure rows whose parent is one of the ids or whose adminorg is one of them, so
     * the result holds the nodes themselves plus their direct children. When includeDisabled is
     * false, rows whose adminorg.enable is "0" are dropped. Null or empty input returns an empty
     * list without querying.
     */
    public static List<Long> getSubAdminOrgListNotIncludeGrand(List<Long> orgIds, boolean includeDisabled) {
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter filter = new QFilter("parent", "in", orgIds);
            filter = filter.or(new QFilter("adminorg.id", "in", orgIds));
            QFilter[] filters;
            if (includeDisabled) {
                filters = new QFilter[]{filter};
            } else {
                QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
                filters = new QFilter[]{filter, enableFilter};
            }
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters, null);
            List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
            int size = dyColl.size();

            for(int i = 0; i < size; ++i) {
                ids.add(dyColl.get(i).getLong("adminorg"));
            }

            return ids;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Builds a like pattern from each node's structlongnumber plus "!%" and ORs it onto
     * orgIdFilter. For example, 1!5 gives 1!5!%, which matches 1!5!7 and 1!5!7!9 but not 1!50. The
     * nodes themselves match through the adminorg.id condition, and disabled orgs are dropped as
     * in the direct-children variant.
     */
    public static List<Long> getSubOrgIdIncludeGrand(List<Long> orgIds, Boolean includeDisabled) {
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
            DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("hbos_adminstruct").query("structlongnumber", orgIdFilter);
            if (focusNodeDys == null) {
                return new ArrayList<>();
            } else {
                for (DynamicObject focusNodeDy : focusNodeDys) {
                    String longNumber = (String)focusNodeDy.get("structlongnumber");
                    QFilter filter = new QFilter("structlongnumber", "like", (new StringBuilder()).append(longNumber).append("!").append("%").toString());
                    orgIdFilter.or(filter);
                }

                QFilter[] filters;
                if (includeDisabled) {
                    filters = new QFilter[]{orgIdFilter};
                } else {
                    QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
                    filters = new QFilter[]{orgIdFilter, enableFilter};
                }

                DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters, null);
                List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
                int size = dyColl.size();

                for(int i = 0; i < size; ++i) {
                    ids.add(dyColl.get(i).getLong("adminorg"));
                }

                return ids;
            }
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Public hook; returning true makes the node-click filter keep disabled orgs.
     */
    public Boolean isIncludeFreeze() {
        return true;
    }

    /**
     * Defaults to true while the checkbox value is null. Otherwise the value's string form is
     * parsed, so anything other than "true", ignoring case, means direct children only.
     */
    private Boolean isIncludeGrand() {
        Boolean isIncludeGrand = true;
        Object includeChild = this.getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeGrand = Boolean.valueOf(includeChild.toString());
        }
        return isIncludeGrand;
    }


    public void propertyChanged(PropertyChangedArgs e) {

        // Toggling include-child re-fires a click on the current tree node, so
        // buildNodeClickFilter runs again with the new setting. A blank current node id skips the
        // reload.
        if ("chkincludechild".equals(e.getProperty().getName())) {
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            if (StringUtils.isNotBlank(currentNodeId)) {
                this.treeListView.getTreeView().treeNodeClick("", currentNodeId.toString());
            }
        } else if ("chkshowdisable".equals(e.getProperty().getName())) {
            // Stores the new show-disabled flag in the form's custom parameters, where the filter
            // dialog values are also merged, and then refreshes the tree view.
            boolean isShowDisable = Boolean.parseBoolean(getModel().getValue("chkshowdisable").toString());
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            customParamMap.put("chkshowdisable", isShowDisable);
            this.treeListView.refresh();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        this.findParentNode();
        String orgId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
        String currentActiveTab = this.getPageCache().get("currentActiveTab");
        if ("tabpageorginfo".equals(currentActiveTab) && "0".equals(orgId)) {
            AdminOrgUserGuideHelper.adminOrgInitOverview(this.getView());
        }
    }

    /**
     * Intercepts only the hyperlink in the number column: that click is cancelled and routed
     * through clickRow like a double-click, while other hyperlink fields keep their default
     * behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
            clickRow(rowIndex);
        }
    }

    /**
     * Builds, without saving, a haos_defmanagestratgy object for the org, with the effective and
     * create times set to now, enable set to "1" and the current user as creator. A null
     * inheritedOrg or sourceOrg falls back to orgId; for example, arguments (10, bu, null, 20,
     * type) give inheritedorg 10 and sourceorg 20.
     */
    public static DynamicObject getDefStratgyDynamicObject(Long orgId, Long hrbu, Long inheritedOrg, Long sourceOrg, String stratgyType) {
        DynamicObject stratgy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_defmanagestratgy"));
        stratgy.set("adminorg", orgId);
        stratgy.set("effdt", new Date());
        stratgy.set("hrbu", hrbu);
        if (inheritedOrg != null) {
            stratgy.set("inheritedorg", inheritedOrg);
        } else {
            stratgy.set("inheritedorg", orgId);
        }
        if (sourceOrg != null) {
            stratgy.set("sourceorg", sourceOrg);
        } else {
            stratgy.set("sourceorg", orgId);
        }
        stratgy.set("stratgytype", stratgyType);
        stratgy.set("creator", UserServiceHelper.getCurrentUserId());
        stratgy.set("createtime", new Date());
        stratgy.set("enable", "1");
        return stratgy;
    }

    /**
     * Cancels the default single-click handling. When the clicked row's primary key differs from
     * the focused tree node, OrgTreeHelper locates and focuses that org in the tree; clicking the
     * row of the node that is already focused does nothing.
     */
    public void listRowClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        if (evt.getCurrentListSelectedRow() != null) {
            String rowPkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString();
            String focusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
            if (!rowPkId.equals(focusNodeId)) {
                OrgTreeHelper.searchTreeNode(rowPkId, this.getView(), treeListView, getOrgViewType());
            }
        }
    }

    /**
     * 获得列表界面展示组织架构类型
     */
    private String getOrgViewType() {
        String orgViewType = "";
        if (HRStringUtils.isEmpty(orgViewType)) {
            return orgViewType;
        }
        String orgViewTypeStr = this.getPageCache().get(this.getView().getPageId() + ".orgViewType");
        if (HRStringUtils.isEmpty(orgViewTypeStr)) {
            orgViewType = SerializationUtils.fromJsonString(orgViewTypeStr, String.class);
        }
        return orgViewType;
    }
}
