/*
 * Drives a list form of role collaboration relations tied to one current object, whose id arrives
 * as the custom parameter currentObjectPKId. It filters rows by org or work role, narrows the
 * reporting-type filters to ids from a direct SQL query, and opens a relation in view mode on
 * double-click or hyperlink. Enable, disable and delete are checked in beforeDoOperation. A single
 * row is written at once (delete only after a confirm box), while several rows are split by
 * ProjTeamRoleCptRelHelper.checkStatus and either written directly or sent to a modal confirm form
 * that is pointed back at dealRelations. The ReportingRelationModel set in initialize supplies
 * entity and form ids to most steps, so it must exist before any other handler runs.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;
import kd.hrmp.hbos.formplugin.web.help.ProjTeamRoleCptRelHelper;

public class ProjTeamRoleCptRelationListPlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(ProjTeamRoleCptRelationListPlugin.class);
    /**
     * Keys of the toolbar items that afterBindData makes visible for the two entity types it
     * handles.
     */
    private static final String[] OPERATEBUTTONS = new String[]{"new", "bar_delete", "bar_enable", "bar_disable"};
    /**
     * Named positions in the two-list result of checkStatus: element 0 holds the rows that pass
     * and element 1 the rows that fail, which is how the code below reads them with get(0) and
     * get(1).
     */
    public static final int INDEX_CAN = 0;
    public static final int INDEX_NOTCAN = 1;

    /**
     * Assigned once in initialize and read by validateTeam, skipNewRelationPage, checkEnable,
     * showForm and dealSingleRow, so it stays null until initialize has run.
     */
    private ReportingRelationModel projRelationPageInfoModel;

    public void initialize() {
        super.initialize();
        this.initProjRelationModelPageInfo(this.getReportingRelationModel());
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    private void initProjRelationModelPageInfo(ReportingRelationModel projRelationPageInfoModel) {
        this.projRelationPageInfoModel = projRelationPageInfoModel;
    }

    /**
     * A subclass that overrides this changes the role entity, detail form, confirm form and plugin
     * class name used everywhere in this list.
     */
    protected ReportingRelationModel getReportingRelationModel() {
        return new ReportingRelationModel();
    }

    /**
     * The three donothing_ keys get all their checks and writes from this plugin; "new" is
     * cancelled only when the current project role is found and not enabled.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch(operateKey) {
            case "donothing_enable":
                // validateSelectRow cancels the operation when nothing is selected, so the status
                // checks below always see at least one selected key.
                if (this.validateSelectRow(e)) {
                    this.checkEnable(e);
                }
                break;
            case "donothing_disable":
                if (this.validateSelectRow(e)) {
                    this.checkDisable(e);
                }
                break;
            case "donothing_delete":
                if (this.validateSelectRow(e)) {
                    this.checkDelete();
                }
                break;
            case "new":
                this.validateTeam(e);
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Enable and disable refresh here. Delete is left out because its single-row path
        // refreshes in confirmCallBack after the confirm box, and its multi-row path refreshes in
        // closedCallBack.
        if (args.getSource() instanceof Donothing && !args.getOperateKey().equals("donothing_delete")) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Returns true when the list has a selection. Otherwise it shows a tip, cancels the operation
     * and returns false.
     */
    private boolean validateSelectRow(BeforeDoOperationEventArgs args) {
        IListView view = (IListView)this.getView();
        if (null != view.getSelectedRows() && 0 != view.getSelectedRows().size()) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "VirtTeamQueryListPlugin_1", "hrmp-hbos-formplugin"));
            args.setCancel(true);
            return false;
        }
    }

    /**
     * Reads only id and enable of the current object from the model's role entity. If no record is
     * found, dyn is null and "new" goes ahead; only a found record whose enable is not "1" blocks
     * it.
     */
    private void validateTeam(BeforeDoOperationEventArgs e) {
        Object currentObjectId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projRelationPageInfoModel.getRoleEntity());
        String selectedFields = "id,enable";
        QFilter filter = new QFilter("id", "=", currentObjectId);
        DynamicObject dyn = serviceHelper.queryOriginalOne(selectedFields, new QFilter[]{filter});
        if (null != dyn && !"1".equals(dyn.getString("enable"))) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("只能给已启用的项目角色新增协作关系。请启用项目角色后，再操作", "ProjTeamRoleCptRelationListPlugin_17", "hrmp-hbos-formplugin"));
        }

    }

    /**
     * Trims the reportingtype.name common filter so its combo lists only the team types returned
     * by getReportTypeInfo. Other filter columns are left as they are.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Set<Long> set = this.getReportTypeInfo();
        Iterator iterator = commonFilterColumns.iterator();

        while(iterator.hasNext()) {
            FilterColumn curFilterColumn = (FilterColumn)iterator.next();
            if ("reportingtype.name".equals(curFilterColumn.getFieldName())) {
                CommonBaseDataFilterColumn reportTypeNameColumn = (CommonBaseDataFilterColumn)curFilterColumn;
                Iterator comboIterator = reportTypeNameColumn.getComboItems().iterator();

                while(comboIterator.hasNext()) {
                    ComboItem item = (ComboItem)comboIterator.next();
                    // Item values are string ids parsed as long. For example, an item with value
                    // "123" stays only if 123 came back from the query; a non-numeric value would
                    // make parseLong throw.
                    if (!set.contains(Long.parseLong((String)item.getValue()))) {
                        comboIterator.remove();
                    }
                }
            }
        }

    }

    /**
     * Applies the same id set to the F7 picker for reportingtype.id, so the picker and the combo
     * offer the same types.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (HRStringUtils.equals(args.getFieldName(), "reportingtype.id")) {
            Set<Long> reportType = this.getReportTypeInfo();
            args.addCustomQFilter(new QFilter("id", "in", new ArrayList(reportType)));
        }

    }

    // Ids of the team types registered under base data 1020.
    private Set<Long> getReportTypeInfo() {
        // Runs against the hbss route with the key passed as a string parameter, and reads only
        // the fid column.
        String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
        Object[] params = new Object[]{"1020"};
        Set<Long> set = (Set)HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<Set<Long>>() {
            public Set<Long> handle(ResultSet rs) throws Exception {
                // An empty result gives an empty set. filterContainerInit then removes every combo
                // item, and the F7 filter becomes an "in" over an empty list.
                Set<Long> set = new HashSet(16);

                while(rs.next()) {
                    set.add(rs.getLong("fid"));
                }

                return set;
            }
        });
        return set;
    }

    /**
     * For entity types other than the two listed, rows are limited by adminorg to the current
     * object. For those two, the current id must be a string; it is parsed as long and used to
     * find the work role, and rows are limited to that role.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object currentObjectId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        String entityType = (String)this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (!HRStringUtils.equals(entityType, "1210") && !HRStringUtils.equals(entityType, "1240")) {
            e.getQFilters().add(new QFilter("adminorg.id", "=", currentObjectId));
        } else {
            DynamicObject workRole = ProjTeamRoleCptRelServiceHelper.getProjTeamWorkRoleInfo(Long.parseLong((String)currentObjectId));
            if (workRole != null) {
                e.getQFilters().add(new QFilter("role.id", "=", workRole.getString("id")));
            } else {
                // With no work role found, a role.id filter against null is still added, so the
                // list is never left unfiltered for these entity types.
                e.getQFilters().add(new QFilter("role.id", "=", (Object)null));
            }
        }

        // Groups rows by reporting type name and shows the newest start date first within each
        // group.
        e.setOrderBy("reportingtype.name asc,startdate desc");
    }

    /**
     * Passes the current object id to the bill form every time. The entity type id is passed only
     * when it is one of the two listed values, so other types reach the form without it.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setCustomParam("currentObjectPKId", this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        String entityType = (String)this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (HRStringUtils.equals(entityType, "1210")) {
            e.getParameter().setCustomParam("hbss_entitytype_id", "1210");
        }

        if (HRStringUtils.equals(entityType, "1240")) {
            e.getParameter().setCustomParam("hbss_entitytype_id", "1240");
        }

    }

    /**
     * Cancels the default open and uses the row's primary key text as a long id, so both open
     * paths go through skipNewRelationPage.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        String pkIdStr = evt.getCurrentListSelectedRow().toString();
        Long pkId = Long.valueOf(pkIdStr);
        this.skipNewRelationPage(pkId);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The focused row's pk is unboxed to a primitive long here and boxed again when passed on.
        long pkId = (Long)((BillList)args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        args.setCancel(true);
        this.skipNewRelationPage(pkId);
    }

    /**
     * Reloads the relation before opening it, so a row deleted since the list loaded shows an
     * error instead of an empty form. The caption adds "-" and the project role name, found by
     * role.position.id, to the localized title.
     */
    private void skipNewRelationPage(Long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(this.projRelationPageInfoModel.getEntityNumber());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPkId(pkId);
        DynamicObject relation = ProjTeamRoleCptRelServiceHelper.getRelationsById(pkId, this.projRelationPageInfoModel);
        if (relation == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "ProjTeamRoleCptRelationListPlugin_18", "hrmp-hbos-formplugin"));
        } else {
            DynamicObject projTeamRole = ProjTeamRoleCptRelServiceHelper.getProjTeamRoleInfo(relation.getLong("role.position.id"), this.projRelationPageInfoModel);
            String projTeamRoleName = null;
            if (projTeamRole.getString("name") != null) {
                projTeamRoleName = "-" + projTeamRole.getString("name");
            }

            baseShowParameter.setCaption(ResManager.loadKDString("角色协作关系", "ProjTeamRoleCptRelationListPlugin_1", "hrmp-hbos-formplugin") + projTeamRoleName);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // The detail form receives this list's custom parameters, including currentObjectPKId
            // and the entity type id, and operationStatus is then set to VIEW on that map.
            baseShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            baseShowParameter.getCustomParams().put("operationStatus", OperationStatus.VIEW);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * Re-queries the selection first; an empty result means every selected row has been deleted
     * meanwhile. A single row is refused when its reporting type number is 1010_S, or when
     * checkStatus put it in no pass list. Otherwise a confirm box with callback id "delete" is
     * shown. Several rows always go to the confirm form, even if none may be deleted.
     */
    private void checkDelete() {
        String operType = "delete";
        DynamicObjectCollection selectedRows = this.getSelectedRowsInfo();
        if (selectedRows.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "ProjTeamRoleCptRelationListPlugin_18", "hrmp-hbos-formplugin"));
        } else {
            ArrayList<ArrayList<DynamicObject>> deleteList = ProjTeamRoleCptRelHelper.checkStatus(selectedRows, "delete");
            if (selectedRows.size() == 1) {
                if (HRStringUtils.equals(((DynamicObject)selectedRows.get(0)).getString("reportingtype.number"), "1010_S")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除隶属关系的协作关系", "ProjTeamRoleCptRelationListPlugin_2", "hrmp-hbos-formplugin"));
                } else if (((ArrayList)deleteList.get(0)).size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有待启用数据才能删除！", "ProjTeamRoleCptRelationListPlugin_3", "hrmp-hbos-formplugin"));
                } else {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operType, this);
                    this.getView().showConfirm(ResManager.loadKDString("确认删除?", "ProjTeamRoleCptRelationListPlugin_4", "hrmp-hbos-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
                }
            } else {
                this.showForm(deleteList, operType, false, false, "");
            }

        }
    }

    /**
     * Checks again after the user answers, since the data may have changed while the box was open.
     * The row count must still match the selection, and every row must still have enable "2", the
     * status the delete tip requires. Otherwise it shows an error and refreshes.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                IListView listview = (IListView)this.getView();
                ListSelectedRowCollection selectedRows = listview.getSelectedRows();
                DynamicObjectCollection selectedObjects = this.getSelectedRowsInfo();
                if (selectedRows.size() != selectedObjects.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已修改，请刷新后再试", "ProjTeamRoleCptRelationListPlugin_19", "hrmp-hbos-formplugin"));
                    this.getView().invokeOperation("refresh");
                    return;
                }

                Iterator objectIterator = selectedObjects.iterator();

                while(objectIterator.hasNext()) {
                    DynamicObject dyn = (DynamicObject)objectIterator.next();
                    if (!dyn.getString("enable").equals("2")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("数据已修改，请刷新后再试", "ProjTeamRoleCptRelationListPlugin_19", "hrmp-hbos-formplugin"));
                        this.getView().invokeOperation("refresh");
                        return;
                    }
                }

                List<Long> canDeleteIdList = new ArrayList(10);
                // Only the first object is deleted because this confirm box is raised only from
                // the single-row branch of checkDelete.
                canDeleteIdList.add(((DynamicObject)selectedObjects.get(0)).getLong("id"));
                this.dealSingleRow("delete", canDeleteIdList);
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * For one row, an already enabled row ("1") just gets a tip. Otherwise both the project role
     * found by role.position.id and the parent must have enable "1"; if not, the tip names both
     * and their status names. For several rows, nothing is written unless checkStatus rejected
     * none. In that case all passing ids are enabled in one call; otherwise the confirm form lists
     * both groups.
     */
    private void checkEnable(BeforeDoOperationEventArgs e) {
        String operType = "enable";
        DynamicObjectCollection selectedRows = this.getSelectedRowsInfo();
        if (selectedRows.size() == 0) {
            return;
        }

        ArrayList<ArrayList<DynamicObject>> enableList = ProjTeamRoleCptRelHelper.checkStatus(selectedRows, "enable");
        List<Long> canEnableIdList = new ArrayList(10);
        DynamicObject selectedObject;
        if (selectedRows.size() == 1) {
            DynamicObject selectedRow = (DynamicObject)selectedRows.get(0);
            // The role is looked up before the status check so its name and status are ready for
            // the refusal message below.
            DynamicObject projTeamRoleInfo = ProjTeamRoleCptRelServiceHelper.getProjTeamRoleInfo(selectedRow.getLong("role.position.id"), this.projRelationPageInfoModel);
            if (HRStringUtils.equals(selectedRow.getString("enable"), "1")) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为已启用状态", "ProjTeamRoleCptRelationListPlugin_5", "hrmp-hbos-formplugin"));
                return;
            }

            String parentEnable = selectedRow.getString("parent.enable");
            if (HRStringUtils.equals(projTeamRoleInfo.getString("enable"), "1") && HRStringUtils.equals(parentEnable, "1")) {
                selectedObject = (DynamicObject)selectedRows.get(0);
                canEnableIdList.add(selectedObject.getLong("id"));
                this.dealSingleRow("enable", canEnableIdList);
            } else {
                String content = String.format(ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试", "ProjTeamRoleCptRelationListPlugin_6", "hrmp-hbos-formplugin"), projTeamRoleInfo.getString("name"), ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(projTeamRoleInfo.getString("enable")), selectedRow.getString("parent.name"), ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable));
                this.getView().showTipNotification(content);
            }
        } else {
            List<DynamicObject> canEnableList = (List)enableList.get(0);
            if (((ArrayList)enableList.get(1)).size() == 0) {
                Iterator selectedObjects = canEnableList.iterator();

                while(selectedObjects.hasNext()) {
                    selectedObject = (DynamicObject)selectedObjects.next();
                    canEnableIdList.add(selectedObject.getLong("id"));
                }

                this.dealSingleRow("enable", canEnableIdList);
            } else {
                this.showForm(enableList, operType, false, false, "");
            }
        }

    }

    /**
     * For one row, status "2" gets the tip that only enabled data can be disabled, and "0" gets
     * the already-disabled tip. Any other value is disabled at once. Several rows follow the same
     * all-or-confirm rule as checkEnable.
     */
    private void checkDisable(BeforeDoOperationEventArgs e) {
        String operType = "disable";
        DynamicObjectCollection selectedRows = this.getSelectedRowsInfo();
        if (selectedRows.size() == 0) {
            return;
        }

        ArrayList<ArrayList<DynamicObject>> disableList = ProjTeamRoleCptRelHelper.checkStatus(selectedRows, "disable");
        List<Long> canDisableIdList = new ArrayList(10);
        if (selectedRows.size() == 1) {
            DynamicObject selectedObject = (DynamicObject)selectedRows.get(0);
            if (HRStringUtils.equals(selectedObject.getString("enable"), "2")) {
                this.getView().showTipNotification(ResManager.loadKDString("只有已启用数据才能禁用", "ProjTeamRoleCptRelationListPlugin_7", "hrmp-hbos-formplugin"));
                return;
            }

            if (HRStringUtils.equals(selectedObject.getString("enable"), "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为已禁用状态", "ProjTeamRoleCptRelationListPlugin_8", "hrmp-hbos-formplugin"));
                return;
            }

            canDisableIdList.add(selectedObject.getLong("id"));
            this.dealSingleRow("disable", canDisableIdList);
        } else {
            List<DynamicObject> canEnableList = (List)disableList.get(0);
            if (((ArrayList)disableList.get(1)).size() == 0) {
                Iterator canDisableIterator = canEnableList.iterator();

                while(canDisableIterator.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject)canDisableIterator.next();
                    canDisableIdList.add(dynamicObject.getLong("id"));
                }

                this.dealSingleRow("disable", canDisableIdList);
            } else {
                this.showForm(disableList, operType, false, false, "");
            }
        }

    }

    /**
     * Reloads the selected keys from hbos_projrolerelation with the fields the checks need,
     * including the role and parent status. The result can be shorter than the selection when rows
     * were deleted meanwhile, which checkDelete and confirmCallBack rely on to detect.
     */
    private DynamicObjectCollection getSelectedRowsInfo() {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] keyList = selectedRows.getPrimaryKeyValues();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_projrolerelation");
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyList)};
        String selectProperties = "id,enable,reportingtype.name,reportingtype.number,role.id,role.enable,role.position.id,parent.id,parent.name,parent.enable,parent.number";
        return helper.queryOriginalCollection(selectProperties, filters);
    }

    /**
     * Opens the model's confirm form as a modal with the counts as strings. For example, 3 passing
     * and 2 failing rows give allnum "5", fitnum "3" and nofitnum "2". The close callback
     * "callback" triggers closedCallBack, which refreshes the list.
     */
    private void showForm(ArrayList<ArrayList<DynamicObject>> selectedRows, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName) {
        int canSize = ((ArrayList)selectedRows.get(0)).size();
        int notCanSize = ((ArrayList)selectedRows.get(1)).size();
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(this.projRelationPageInfoModel.getOperConfirm());
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        baseShowParameter.setCustomParam("allnum", canSize + notCanSize + "");
        baseShowParameter.setCustomParam("fitnum", canSize + "");
        baseShowParameter.setCustomParam("nofitnum", notCanSize + "");
        baseShowParameter.setCustomParam("opertype", operType);
        baseShowParameter.setCustomParam("isvalidedate", valideDateCoin);
        baseShowParameter.setCustomParam("isinvalidedate", inValideDateCoin);
        // The confirm form is given this plugin's class name from the model and the name of the
        // method to call: dealRelations, or donothing when no row passes.
        baseShowParameter.setCustomParam("classname", this.projRelationPageInfoModel.getListPlugin());
        baseShowParameter.setCustomParam("methodname", "dealRelations");
        if (((ArrayList)selectedRows.get(0)).size() == 0) {
            baseShowParameter.setCustomParam("methodname", "donothing");
        }

        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("opertype", operType);
        // The raw two-list split and the model go in the parameters map; dealRelations later reads
        // this same map back as JSON.
        paramMap.put("data", selectedRows);
        paramMap.put("model", this.projRelationPageInfoModel);
        baseShowParameter.setCustomParam("parameters", paramMap);
        baseShowParameter.setCustomParam("excelname", ResManager.loadKDString("导出表格", "ProjTeamRoleCptRelationListPlugin_9", "hrmp-hbos-formplugin"));
        // Export rows come from a fresh query of the selection rather than from the split lists.
        baseShowParameter.setCustomParam("exportdatalist", ProjTeamRoleCptRelHelper.getExportData(operType, this.getSelectedRowsInfo(), this.projRelationPageInfoModel));
        baseShowParameter.setCustomParam("headdatalist", ProjTeamRoleCptRelHelper.getHeadData(operType));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Every child form closing triggers a refresh. The confirm form from showForm is the only form
     * opened here with a close callback.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Target method when no selected row qualifies, so confirming changes nothing.
     */
    public void donothing(Object o, IFormView formView) {
    }

    /**
     * Runs in a required transaction with o as the JSON form of the map built in showForm. It
     * collects ids from the pass list, reloads the relations with the model read back from JSON,
     * and stops if any row is missing or its status no longer fits. Results are shown on the
     * parent list. Any exception marks the transaction for rollback, and finally always closes it,
     * including on the early return.
     */
    public void dealRelations(Object o, IFormView formView) {
        String operateType = null;
        TXHandle txHandle = TX.required();

        try {
            List<Long> idList = new ArrayList(10);
            JSONObject parameters = (JSONObject)o;
            // data[0] is the pass list; each entry is turned into a JSONObject so its id can be
            // read as a Long.
            Iterator dataIterator = parameters.getJSONArray("data").getJSONArray(0).iterator();

            while(dataIterator.hasNext()) {
                Object dyn = dataIterator.next();
                JSONObject jsonObject = (JSONObject)JSONObject.toJSON(dyn);
                Long Id = jsonObject.getLong("id");
                idList.add(Id);
            }

            operateType = parameters.getString("opertype");
            ReportingRelationModel model = (ReportingRelationModel)parameters.getObject("model", ReportingRelationModel.class);
            DynamicObject[] relations = ProjTeamRoleCptRelServiceHelper.getRelationsById(idList, model);
            // For example, 3 ids with only 2 relations returned fails the length check, as does
            // any row that hasChanged flags for this operation.
            if (relations == null || relations.length != idList.size() || this.hasChanged(relations, operateType)) {
                formView.getParentView().showErrorNotification(ResManager.loadKDString("数据已修改，请刷新后再试", "ProjTeamRoleCptRelationListPlugin_19", "hrmp-hbos-formplugin"));
                // The notification is set on the parent view, and sendFormAction pushes it to the
                // client from this child form's request.
                formView.sendFormAction(formView.getParentView());
                return;
            }

            switch(operateType) {
                case "delete":
                    ProjTeamRoleCptRelServiceHelper.deleteRelations(idList, model);
                    break;
                case "enable":
                    ProjTeamRoleCptRelServiceHelper.enableRelations(idList, model);
                    break;
                case "disable":
                    ProjTeamRoleCptRelServiceHelper.disableRelations(idList, model);
            }

            formView.getParentView().showSuccessNotification(this.getOperateResultMessage(operateType, true));
            formView.sendFormAction(formView.getParentView());
        } catch (Exception ex) {
            logger.error(ex);
            txHandle.markRollback();
            formView.getParentView().showErrorNotification(this.getOperateResultMessage(operateType, false));
            formView.sendFormAction(formView.getParentView());
        } finally {
            txHandle.close();
        }

    }

    /**
     * Returns true as soon as any relation is already in the state the operation would produce or
     * forbid: enable finds a "1", disable finds a "0", delete finds anything other than "2". An
     * unknown operation type returns false.
     */
    private boolean hasChanged(DynamicObject[] relations, String operateType) {
        for (DynamicObject dyn : relations) {
            if ("enable".equals(operateType) && dyn.getString("enable").equals("1")) {
                return true;
            }

            if ("disable".equals(operateType) && dyn.getString("enable").equals("0")) {
                return true;
            }

            if ("delete".equals(operateType) && !dyn.getString("enable").equals("2")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Despite its name, this takes a list of ids. It serves the single-row paths and the multi-row
     * enable and disable paths when checkStatus rejected nothing. It uses the model field, writes
     * in one required transaction, and refreshes only on success.
     */
    public void dealSingleRow(String operateType, List<Long> ids) {
        TXHandle txHandle = TX.required();

        try {
            switch(operateType) {
                case "delete":
                    ProjTeamRoleCptRelServiceHelper.deleteRelations(ids, this.projRelationPageInfoModel);
                    break;
                case "enable":
                    ProjTeamRoleCptRelServiceHelper.enableRelations(ids, this.projRelationPageInfoModel);
                    break;
                case "disable":
                    ProjTeamRoleCptRelServiceHelper.disableRelations(ids, this.projRelationPageInfoModel);
            }

            this.getView().showSuccessNotification(this.getOperateResultMessage(operateType, true));
            this.getView().invokeOperation("refresh");
        } catch (Exception ex) {
            logger.error(ex);
            txHandle.markRollback();
            this.getView().showErrorNotification(this.getOperateResultMessage(operateType, false));
        } finally {
            txHandle.close();
        }

    }

    /**
     * Returns null when operateType is null, for example when dealRelations fails before reading
     * opertype, or when it is not one of the three handled values.
     */
    private String getOperateResultMessage(String operateType, boolean result) {
        String relustMessage = null;
        if (operateType != null) {
            if (result) {
                switch(operateType) {
                    case "delete":
                        relustMessage = ResManager.loadKDString("删除成功", "ProjTeamRoleCptRelationListPlugin_10", "hrmp-hbos-formplugin");
                        break;
                    case "enable":
                        relustMessage = ResManager.loadKDString("启用成功", "ProjTeamRoleCptRelationListPlugin_12", "hrmp-hbos-formplugin");
                        break;
                    case "disable":
                        relustMessage = ResManager.loadKDString("禁用成功", "ProjTeamRoleCptRelationListPlugin_14", "hrmp-hbos-formplugin");
                }
            } else {
                switch(operateType) {
                    case "delete":
                        relustMessage = ResManager.loadKDString("删除失败", "ProjTeamRoleCptRelationListPlugin_11", "hrmp-hbos-formplugin");
                        break;
                    case "enable":
                        relustMessage = ResManager.loadKDString("启用失败", "ProjTeamRoleCptRelationListPlugin_13", "hrmp-hbos-formplugin");
                        break;
                    case "disable":
                        relustMessage = ResManager.loadKDString("禁用失败", "ProjTeamRoleCptRelationListPlugin_15", "hrmp-hbos-formplugin");
                }
            }
        }

        return relustMessage;
    }

    /**
     * For the two entity types handled in setFilter, it switches the list to EDIT and shows the
     * four operation buttons. For any other type, button visibility stays as the form defines it.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (HRStringUtils.equals(entityId, "1240") || HRStringUtils.equals(entityId, "1210")) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, OPERATEBUTTONS);
        }

    }
}
