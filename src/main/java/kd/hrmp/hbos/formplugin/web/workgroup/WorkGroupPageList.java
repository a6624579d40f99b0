/*
 * Runs a work-group list page, scoped to one owning organization or team whose id and entity type
 * come in as custom show parameters. The model of page and form numbers is loaded in initialize
 * and read by nearly every other method, so initialize must run first. Row clicks open the group
 * page, and "donothing" opens group-member tabs. The new, delete, enable and disable operations
 * pass an owner-enabled check and then per-row status checks before the helper changes data. Mixed
 * batches go to a confirmation form, whose chosen rows come back through handleResult.
 */
package kd.hrmp.hbos.formplugin.web.workgroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 工作小组列表插件类
 */
public class WorkGroupPageList extends HRDataBaseList {

    /**
     * Starting capacity for the id lists built below; the lists still grow if more rows are
     * selected.
     */
    private static final int LIST_DEFAULT_CAPACITY = 10;

    /**
     * Callback id that links the single-row delete confirmation to confirmCallBack; both places
     * must use the same value.
     */
    private static final String DELETEWORKGROUP = "deleteWorkGroup";

    /**
     * Holds the form and page numbers used to open pages and query data; it is null until
     * initialize runs.
     */
    private WorkGroupPageInfoModel workGroupPageInfoModel;

    /**
     * 初始化界面列表的表单信息
     */
    private void initWorkGroupPageInfo(WorkGroupPageInfoModel workGroupPageInfoModel) {
        this.workGroupPageInfoModel = workGroupPageInfoModel;
    }

    /**
     * 返回表格参数模型
     *
     * @return 返回表格参数模型
     */
    protected WorkGroupPageInfoModel getWorkGroupPageInfo() {
        // Protected so a subclass can supply other page numbers; by default the model comes from
        // WorkGroupHelper.getDefaultModel.
        return WorkGroupHelper.getDefaultModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after super.initialize so the model is ready before filter and event handlers read
        // it.
        initWorkGroupPageInfo(this.getWorkGroupPageInfo());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The owner id arrives as a string custom parameter and may be absent when the list is
        // opened on its own.
        String orgTeamId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // With no owner id the list keeps the base filter and default order, so all groups the
        // base filter allows are shown.
        if (HRStringUtils.isEmpty(orgTeamId)) {
            return;
        }
        // Long.valueOf throws NumberFormatException if the parameter is not numeric, so callers
        // must pass a plain number string.
        e.getQFilters().add(new QFilter("adminorg.id", "=", Long.valueOf(orgTeamId)));
        // Sorts by enable status descending, then by start date with the newest first.
        e.setOrderBy("enable desc,startdate desc");
    }

    /**
     * 1. 取消默认行为2. 更改为打开工作小组页面
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancels the default open so that only the custom page below opens.
        evt.setCancel(true);
        // The selected row's string form is parsed as the primary key, so it must be a plain
        // number.
        String pkIdStr = evt.getCurrentListSelectedRow().toString();
        Long pkId = Long.valueOf(pkIdStr);
        showRelationPage(pkId);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        // The focused row's key is cast to Long and unboxed, which needs a non-null numeric key.
        long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        showRelationPage(pkId);
    }

    /**
     * 打开关联的页面
     */
    private void showRelationPage(Long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        // The group is opened in a modal dialog; no close callback is set, so the list is not
        // refreshed when the dialog closes.
        showParameter.setFormId(workGroupPageInfoModel.getWorkgroupPageNumber());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //工作小组已禁用或所属组织/团队未启用时为查看状态,否则为编辑状态
        DynamicObject group = WorkGroupHelper.getGroupByGroupId(pkId);
        // A group whose enable is "0" always opens read-only. Otherwise the owner's status
        // decides: a group with "1" under an owner whose enable is "0" also opens in VIEW.
        if (HRStringUtils.equals(group.getString("enable"), "0")) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else if (checkBelongOrgIsEnable()) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }

    /**
     * 检查所属组织或团队是否启用
     */
    private Boolean checkBelongOrgIsEnable() {
        // Reads the same custom parameters as setFilter; the entity type chooses which owner page
        // number is queried.
        String orgTeamId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        String entityType = (String) getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        String enable;
        if (!HRStringUtils.isEmpty(orgTeamId)) {
            String selectFields = "enable";
            QFilter idFilter = new QFilter("id", "=", orgTeamId);
            // Entity types in WorkGroupHelper.entityTypes query the adminorg page, "1150" queries
            // the projteambase page and "1160" queries the virtteambase page. Any other type skips
            // the check.
            if (WorkGroupHelper.entityTypes.contains(entityType)) {
                enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getAdminorgPageNumber());
                // Any value other than "1" counts as not enabled.
                if (!HRStringUtils.equals(enable, "1")) {
                    return Boolean.FALSE;
                }
            } else if (HRStringUtils.equals(entityType, "1150")) {
                enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getProjteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    return Boolean.FALSE;
                }
            } else if (HRStringUtils.equals(entityType, "1160")) {
                enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getVirtteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    return Boolean.FALSE;
                }
            }
        }
        // Also reached when there is no owner id or the entity type matches no branch, so those
        // cases allow editing.
        return Boolean.TRUE;
    }

    /**
     * Hides the row operation column for entity types outside WorkGroupHelper.entityTypes.
     */
    public void beforeBindData(EventObject e) {
        String entityType = (String) getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (!WorkGroupHelper.entityTypes.contains(entityType))
            getView().setVisible(Boolean.FALSE, "listoperationcolumnap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = getView();
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // Only new, enable_donothing and disable_donothing refresh here. Delete refreshes from
        // handleOp or confirmCallBack instead.
        switch (operateKey) {
            case "new":
            case "enable_donothing":
            case "disable_donothing":
                // 新增/启用/禁用之后直接刷新列表
                view.invokeOperation("refresh");
                break;
            default:
        }
    }

    /**
     * 获取列表的已选记录主键集合
     *
     * @return 已勾选行主键集合
     */
    private ListSelectedRowCollection getSelectRowData() {
        // The cast holds only while this plugin is bound to a list view.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        return selectedRows;
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // "donothing" opens member tabs for the selected rows. "new" only needs an enabled owner,
        // and on failure the check cancels it. The three *_donothing keys run the owner check and
        // then checkAndHandle with the plain operation name.
        switch (operateKey) {
            case "donothing":
                openRelationList(args.getListSelectedData());
                break;
            case "new":
                checkParentIsEnable("new", args);
                break;
            case "delete_donothing":
                // A false result means args is already cancelled and an error is shown, so the
                // status checks and data changes are skipped.
                if (checkParentIsEnable("delete", args))
                    checkAndHandle("delete");
                break;
            case "enable_donothing":
                if (checkParentIsEnable("enable", args))
                    checkAndHandle("enable");
                break;
            case "disable_donothing":
                if (checkParentIsEnable("disable", args)) {
                    checkAndHandle("disable");
                }
                break;
            default:
        }
    }

    /**
     * 检查所属组织或团队是否启用
     */
    private Boolean checkParentIsEnable(String opType, BeforeDoOperationEventArgs args) {
        // Same owner lookup as checkBelongOrgIsEnable, but a disabled owner produces an error
        // notification and cancels the operation. The %s in each message is filled with
        // getMsgType's text; for example opType "enable" appends the localized "cannot enable"
        // phrase.
        String orgTeamId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if (!HRStringUtils.isEmpty(orgTeamId)) {
            String entityType = (String) getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
            String selectFields = "enable";
            QFilter idFilter = new QFilter("id", "=", orgTeamId);
            if (WorkGroupHelper.entityTypes.contains(entityType)) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getAdminorgPageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("工作小组所属行政组织未启用，%s", "WorkGroupPageList_10",
                            "hrmp-hbos-formplugin", new Object[0]), getMsgType(opType)));
                    args.setCancel(Boolean.TRUE);
                    return Boolean.FALSE;
                }
            } else if (HRStringUtils.equals(entityType, "1150")) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getProjteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("工作小组所属项目团队未启用或已解散，%s", "WorkGroupPageList_11",
                                    "hrmp-hbos-formplugin", new Object[0]),
                            getMsgType(opType)));
                    args.setCancel(Boolean.TRUE);
                    return Boolean.FALSE;
                }
            } else if (HRStringUtils.equals(entityType, "1160")) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter, workGroupPageInfoModel.getVirtteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("工作小组所属虚拟团队未启用或已解散，%s", "WorkGroupPageList_12",
                                    "hrmp-hbos-formplugin", new Object[0]),
                            getMsgType(opType)));
                    args.setCancel(Boolean.TRUE);
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Maps the operation name to a localized phrase; any unknown name gives an empty string,
     * leaving the message without its ending.
     */
    private String getMsgType(String opType) {
        String msg = "";
        if (HRStringUtils.equals(opType, "new")) {
            msg = ResManager.loadKDString("不可新增", "WorkGroupPageList_13",
                    "hrmp-hbos-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(opType, "enable")) {
            msg = ResManager.loadKDString("不可启用", "WorkGroupPageList_14",
                    "hrmp-hbos-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(opType, "disable")) {
            msg = ResManager.loadKDString("不可禁用", "WorkGroupPageList_15",
                    "hrmp-hbos-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(opType, "delete")) {
            msg = ResManager.loadKDString("不可删除", "WorkGroupPageList_16",
                    "hrmp-hbos-formplugin", new Object[0]);
        }
        return msg;
    }


    /**
     * 点击工作小组，跳转至工作小组人员页面
     */
    private void openRelationList(ListSelectedRowCollection groupColl) {
        // Opens one new main tab per selected row, so selecting three groups opens three tabs.
        // Each key is cast to Long.
        for (ListSelectedRow group : groupColl) {
            Long groupId = (Long) group.getPrimaryKeyValue();
            String name = group.getName();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId(workGroupPageInfoModel.getGrouppersonFormPageNumber());
            // The member page receives the group id under the "workgroup" parameter and uses the
            // row name as its caption.
            formShowParameter.setCustomParam("workgroup", groupId);
            formShowParameter.setCaption(name);
            formShowParameter.setShowTitle(true);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 校验所选数据的状态后执行操作，单条删除时需先确认
     */
    private void checkAndHandle(String op) {
        // Selected keys are queried again for id, name and enable, so the checks use stored status
        // rather than grid cells.
        DynamicObjectCollection selectedRows = getSelectedRowsInfo();
        // An empty selection only shows an error.
        if (selectedRows.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "WorkGroupPageList_4",
                    "hrmp-hbos-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() == 1) {
            String enable = ((DynamicObject) selectedRows.get(0)).getString("enable");
            // For one row, a failed status check has already shown its message, so nothing more
            // runs.
            if (handleEnableStatus(op, enable)) return;
            if (HRStringUtils.equals("delete", op)) {
                // A single delete waits for user confirmation; the deletion itself happens in
                // confirmCallBack on Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETEWORKGROUP, this);
                this.getView().showConfirm(ResManager.loadKDString("确认删除？", "WorkGroupPageList_5", "hrmp-hbos-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                // A single enable or disable runs at once without confirmation.
                List<Long> ids = new ArrayList<>(LIST_DEFAULT_CAPACITY);
                DynamicObject selectedObject = (DynamicObject) selectedRows.get(0);
                ids.add(selectedObject.getLong("id"));
                handleOp(op, ids);
            }
        } else handleBatchSelectOp(op, selectedRows);
    }

    private void handleBatchSelectOp(String op, DynamicObjectCollection selectedRows) {
        // WorkGroupHelper.checkSatus splits the rows for this operation: the left list holds rows
        // that qualify, the right list holds rows that do not.
        Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> handleResultList = WorkGroupHelper.checkSatus(selectedRows, op);
        ArrayList<DynamicObject> canList = handleResultList.getLeft();
        ArrayList<DynamicObject> notCanList = handleResultList.getRight();
        if (canList.size() == 0) {
            // When no row qualifies, the message is chosen from the first rejected row only. For
            // example, with disable on rows whose status is "2", "0", "0", only the
            // awaiting-enable message appears.
            String enable = notCanList.get(0).getString("enable");
            String tip = "";
            switch (op) {
                case "delete":
                    tip = ResManager.loadKDString("只能删除【待启用】的数据", "WorkGroupPageList_3",
                            "hrmp-hbos-formplugin", new Object[0]);
                    break;
                case "enable":
                    tip = ResManager.loadKDString("数据已为启用状态", "WorkGroupPageList_1",
                            "hrmp-hbos-formplugin", new Object[0]);
                    break;
                case "disable":
                    if (enable.equals("2")) {
                        tip = ResManager.loadKDString("【待启用】数据不能禁用", "WorkGroupPageList_2",
                                "hrmp-hbos-formplugin", new Object[0]);
                    } else {
                        tip = ResManager.loadKDString("数据已为禁用状态", "WorkGroupPageList_0",
                                "hrmp-hbos-formplugin", new Object[0]);
                    }
                    break;
                default:
            }
            this.getView().showErrorNotification(tip);
            return;
        }
        // If every row qualifies, the operation runs directly. A mix of qualifying and rejected
        // rows opens the confirmation form instead.
        if (notCanList.size() == 0) {
            List<Long> ids = new ArrayList<>(LIST_DEFAULT_CAPACITY);
            canList.stream().forEach(dyc -> {
                Long id = dyc.getLong("id");
                ids.add(id);
            });
            handleOp(op, ids);
        } else showForm(handleResultList, op);
    }

    /**
     * 校验数据状态，不满足操作条件时提示并返回true
     */
    private Boolean handleEnableStatus(String op, String enable) {
        // An empty tip means the row may proceed. Going by the messages, "2" is awaiting enable,
        // "1" is enabled and "0" is disabled.
        String tip = "";
        switch (op) {
            case "delete":
                // Delete is allowed only for "2". Enable rejects only "1", so "0" and "2" may be
                // enabled. Disable rejects both "0" and "2".
                if (!enable.equals("2")) {
                    tip = ResManager.loadKDString("只能删除【待启用】的数据", "WorkGroupPageList_3",
                            "hrmp-hbos-formplugin", new Object[0]);
                }
                break;
            case "enable":
                if (enable.equals("1")) {
                    tip = ResManager.loadKDString("数据已为启用状态", "WorkGroupPageList_1",
                            "hrmp-hbos-formplugin", new Object[0]);
                }
                break;
            case "disable":
                if (enable.equals("0")) {
                    tip = ResManager.loadKDString("数据已为禁用状态", "WorkGroupPageList_0",
                            "hrmp-hbos-formplugin", new Object[0]);
                } else if (enable.equals("2")) {
                    tip = ResManager.loadKDString("【待启用】数据不能禁用", "WorkGroupPageList_2",
                            "hrmp-hbos-formplugin", new Object[0]);
                }
            default:
        }
        // Returns TRUE when the caller must stop, after the message has been shown.
        if ("".equals(tip)) return Boolean.FALSE;
        this.getView().showErrorNotification(tip);
        return Boolean.TRUE;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on this dialog's callback id with a Yes result; Cancel leaves the data
        // unchanged.
        if (StringUtils.equals(DELETEWORKGROUP, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The selection is read again at callback time and its first row is deleted, so the
            // selection must still be the confirmed row.
            DynamicObject selectedObject = (DynamicObject) getSelectedRowsInfo().get(0);
            List<Long> ids = new ArrayList<>(LIST_DEFAULT_CAPACITY);
            ids.add(selectedObject.getLong("id"));
            handleOp("delete", ids);
            this.getView().invokeOperation("refresh");
        }
    }

    private void showForm(Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> selectedRows, String operType) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(workGroupPageInfoModel.getOperConfirmPageNumber());
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        // Counts are passed as strings. For example, five selected rows with three qualifying give
        // allnum "5", fitnum "3" and nofitnum "2".
        baseShowParameter.setCustomParam("allnum", selectedRows.getLeft().size() + selectedRows.getRight().size() + "");
        baseShowParameter.setCustomParam("fitnum", selectedRows.getLeft().size() + "");
        baseShowParameter.setCustomParam("nofitnum", selectedRows.getRight().size() + "");
        baseShowParameter.setCustomParam("opertype", operType);
        baseShowParameter.setCustomParam("operation", ResManager.loadKDString("工作小组", "WorkGroupPageList_6",
                "hrmp-hbos-formplugin", new Object[0]));
        // Passes this class name and the method name handleResult with the qualifying rows, so
        // that handleResult receives those rows and the confirmation view.
        baseShowParameter.setCustomParam("classname", "kd.hrmp.hbos.formplugin.web.workgroup.WorkGroupPageList");
        baseShowParameter.setCustomParam("methodname", "handleResult");
        baseShowParameter.setCustomParam("parameters", selectedRows.getLeft());
        baseShowParameter.setCustomParam("show_btn_exportexcel", false);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The list refreshes whenever the confirmation form closes, whether or not anything was
        // changed.
        if (actionId.equals("callback")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理操作确认界面返回的信息
     *
     * @param o           传入信息
     * @param formView    表单视图
     */
    public void handleResult(Object o, IFormView formView) {
        // Each element of the array is converted to a JSONObject and its "id" is read as a Long.
        // The operation type comes from the "opertype" parameter that showForm gave the
        // confirmation form.
        List<Long> ids = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        JSONArray jsonArray = (JSONArray) o;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(object);
            Long Id = jsonObject.getLong("id");
            ids.add(Id);
        }
        String opType = (String) formView.getFormShowParameter().getCustomParam("opertype");
        handleReturnOp(opType, ids, formView);
    }

    private DynamicObjectCollection getSelectedRowsInfo() {
        ListSelectedRowCollection selectedRows = getSelectRowData();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // The work-group page number serves as the entity to query, and the selected primary keys
        // form the "in" filter.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(workGroupPageInfoModel.getWorkgroupPageNumber());
        QFilter[] filters = {new QFilter("id", "in", ids)};
        String selectProperties = "id,name,enable";
        return helper.queryOriginalCollection(selectProperties, filters);
    }

    public void handleOp(String operateType, List<Long> ids) {
        // The helper call, notification and refresh all run in a TX.required handle. Any exception
        // marks it for rollback and is not rethrown, and close in finally ends the transaction
        // either way.
        TXHandle txHandle = TX.required();
        try {
            switch (operateType) {
                case "delete":
                    WorkGroupHelper.deleteWorkGroupByIds(ids);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WorkGroupPageList_7",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "enable":
                    WorkGroupHelper.handleWorkGroupByType(ids, operateType);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功", "WorkGroupPageList_8",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "disable":
                    WorkGroupHelper.handleWorkGroupByType(ids, operateType);
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "WorkGroupPageList_9",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                default:
            }
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Same as handleOp, but it runs from the confirmation form, so the success message goes to
     * that form's parent view.
     */
    public void handleReturnOp(String operateType, List<Long> ids, IFormView formView) {
        TXHandle txHandle = TX.required();
        try {
            switch (operateType) {
                case "delete":
                    WorkGroupHelper.deleteWorkGroupByIds(ids);
                    formView.getParentView().showSuccessNotification(ResManager.loadKDString("删除成功", "WorkGroupPageList_7",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "enable":
                    WorkGroupHelper.handleWorkGroupByType(ids, operateType);
                    formView.getParentView().showSuccessNotification(ResManager.loadKDString("启用成功", "WorkGroupPageList_8",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "disable":
                    WorkGroupHelper.handleWorkGroupByType(ids, operateType);
                    formView.getParentView().showSuccessNotification(ResManager.loadKDString("禁用成功", "WorkGroupPageList_9",
                            "hrmp-hbos-formplugin", new Object[0]));
                    break;
                default:
            }
            // Sends the parent view's queued actions so the notification reaches the list page.
            formView.sendFormAction(formView.getParentView());
        } catch (Exception e) {
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }
}
