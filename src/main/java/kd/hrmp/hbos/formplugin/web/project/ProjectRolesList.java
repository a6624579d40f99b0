/*
 * Drives a project-role list page: it adapts buttons, filters and sort order to two custom
 * parameters, the entity type id and the current project or team id, and routes list operations to
 * enable, disable, delete and change-history handling. beforeDoOperation records each operation
 * key in the list's show parameter, and beforeShowBill later reads that key to set the status,
 * source and caption of the bill form it opens. Enable, disable and delete either act at once,
 * open a confirm box, or open a summary form that reports fitting and non-fitting rows. The
 * callbacks re-query and recount the rows before writing, so stale selections are rejected. Every
 * query, update and delete is routed through projectRoleInfoModel, which initialize fills from the
 * overridable getProjectRoleInfo.
 */
package kd.hrmp.hbos.formplugin.web.project;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterColumn;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.business.service.model.FormShowParameterModel;
import kd.hrmp.hbos.common.constants.ProjectRolesConstants;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * 项目角色列表插件
 */
public class ProjectRolesList extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(ProjectRolesList.class);


    /**
     * 操作缓存key
     */
    public static final String OPERATE_KEY = "operateKey";

    /**
     * 动态缓存key
     */
    public static final String DYNAMICS = "dynamics";

    /**
     * 未指定实体类型时需要显示的操作按钮
     */
    private static final String[] OPERATEBUTTONS = {"tblnew", "delete", "doenable", "change", "baritemap", "tblrefresh", "tblclose", "dodisable"};

    /**
     * Shared by all queries, updates, history writes and work-role syncs in this class; initialize
     * replaces this default instance with whatever getProjectRoleInfo returns, so a subclass can
     * point the whole list at other pages by overriding that method.
     */
    protected ProjectRoleInfoModel projectRoleInfoModel = new ProjectRoleInfoModel();

    // 初始化角色信息
    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel) {
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    // 获取角色信息,可覆盖
    protected ProjectRoleInfoModel getProjectRoleInfo() {
        // Base version returns a fresh default model; subclasses override it to supply different
        // page numbers, and initialize calls it once per plugin instance.
        return new ProjectRoleInfoModel();
    }


    @Override
    public void initialize() {
        // The base initialization runs first, and only then is the role model swapped in, so later
        // event handlers all see the overridden model.
        super.initialize();
        // 初始化角色信息
        initProjectRoleInfo(getProjectRoleInfo());
    }


    /**
     * Runs before the list binds data and fixes which toolbar buttons are shown for the two ways
     * this list is opened.
     */
    public void beforeBindData(EventObject e) {
        // Order matters: setButtonStatue hides buttons first, and the block below can then show
        // OPERATEBUTTONS again, so with no entity type id those buttons end up visible even when a
        // current project or team id is present.
        setButtonStatue();
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        // Without an entity type id the view is put into edit status and the full operation button
        // set, including dodisable, is made visible.
        if (entityId == null) {
            getView().setStatus(OperationStatus.EDIT);
            // 显示操作按钮
            getView().setVisible(Boolean.TRUE, OPERATEBUTTONS);
        }
    }

    /**
     * Chooses visibility from whether a current project or team id was passed; with none, export
     * and query are hidden, and with one, the editing buttons are hidden because the list is then
     * scoped to a single team.
     */
    private void setButtonStatue() {
        // 当前项目或团队的ID
        Object currentObjectPKId = this.getView().getFormShowParameter()
                .getCustomParam("currentObjectPKId");
        // 未指定当前项目或团队
        if (null == currentObjectPKId) {
            this.getView().setVisible(false, new String[]{"exportlist"});//导出隐藏
            this.getView().setVisible(false, new String[]{"refresh2"});//查询隐藏
        } else {
            // Seven buttons are hidden in this branch; dodisable is not among them.
            this.getView().setVisible(false, new String[]{"tblnew"});//新增隐藏
            this.getView().setVisible(false, new String[]{"delete"});//删除隐藏
            this.getView().setVisible(false, new String[]{"doenable"});//启用隐藏
            this.getView().setVisible(false, new String[]{"change"});//变更隐藏
            this.getView().setVisible(false, new String[]{"baritemap"});//更多隐藏
            this.getView().setVisible(false, new String[]{"tblrefresh"});//刷新隐藏
            this.getView().setVisible(false, new String[]{"tblclose"});//关闭隐藏

        }
    }

    /**
     * 过滤初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Only when an entity type id is present does the enable filter column get a default value
        // of "1", so such lists open showing rows with that enable code.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (entityId != null) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if ("enable".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValues(new Object[]{"1"});
                }
            }
        }
        // Exactly one common filter column is dropped: the role type name when no team is given,
        // or the team name when the list is already limited to one team by setFilter.
        Object currentObjectPKId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // 未指定当前项目或团队
        if (null == currentObjectPKId) {
            removeCommonFilterColumns(args, "rolestype.name");
        } else {
            removeCommonFilterColumns(args, "projteam.name");
        }
    }

    // 删除过滤字段，未找到时删除第一个
    private void removeCommonFilterColumns(FilterContainerInitArgs args, String name) {
        // Looks up the column by field name and removes it; if the name is not found, index stays
        // 0 and the first column is removed instead. Example: columns [number, projteam.name,
        // enable] with name "projteam.name" removes index 1, while a name missing from the list
        // removes "number". An empty column list makes remove(0) throw IndexOutOfBoundsException.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        int index = 0;
        for (int i = 0; i < commonFilterColumns.size(); i++) {
            if (commonFilterColumns.get(i).getFieldName().equals(name)) {
                index = i;
                break;
            }
        }
        commonFilterColumns.remove(index);
    }


    /**
     * 设置过滤
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorting enable descending as a string puts code "2" rows first, then "1", then "0";
        // setDefaultValue shows these as pending, enabled and disabled.
        e.setOrderBy("enable desc, index asc, number asc");
        Object currentObjectPKId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if (null != currentObjectPKId) {
            // When a current project or team id is passed, the query is limited to roles whose
            // team id equals it, on top of the filters the base class added.
            QFilter idFilter = new QFilter("projteam.id", "=", currentObjectPKId);
            e.getQFilters().add(idFilter);
        }
    }


    /**
     * 在未操作数据库之前，这里写自定义的业务逻辑
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The operation key is written to the list's show parameter on every operation so
        // beforeShowBill and the summary forms can tell which action opened them.
        FormOperate source = (FormOperate) e.getSource();
        String opKey = source.getOperateKey();
        this.getView().getFormShowParameter().setCustomParam(OPERATE_KEY, opKey);
        // A change operation is cancelled when checkModifyEdit reports a problem (several rows, or
        // a row not in enable code "1"); the check already shows the message.
        if ("modifyedit".equals(opKey) && this.checkModifyEdit(null, opKey)) {
            e.setCancel(true);
            return;
        }
        switch (opKey) {
            case "doenable":
                // 必须选中数据
                boolean result = validateSelectRow(e);
                if (result) {
                    // Enable and disable share doEnable, which branches on the key; neither runs
                    // when validateSelectRow has already cancelled for an empty selection.
                    this.doEnable(e, opKey);
                }
                break;
            case "dodisable":
                // 必须选中数据
                boolean result2 = validateSelectRow(e);
                if (result2) {
                    this.doEnable(e, opKey);
                }
                break;
            case "changeresult":
                this.openChangeResult(e);
                break;
            case "donothing_delete":
                // 必须选中数据
                boolean del_result = validateSelectRow(e);
                if (del_result) {
                    // doDelete always cancels the platform operation itself and does the delete
                    // through a confirm box or summary form.
                    this.doDelete(e, opKey);
                }
                break;
            case "new":
                // The key is stored again and the case falls through to default, which does
                // nothing more.
                this.getView().getFormShowParameter().setCustomParam(OPERATE_KEY, opKey);
            default:
                break;
        }
    }

    /**
     * 校验必须选中数据
     */
    private boolean validateSelectRow(BeforeDoOperationEventArgs args) {
        // Treats a null or empty selection alike: it shows a tip, cancels the operation and
        // returns false so the caller skips its handler.
        IListView view = (IListView) this.getView();
        if (null == view.getSelectedRows() || 0 == view.getSelectedRows().size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "VirtTeamQueryListPlugin_1", "hrmp-hbos-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    // 变更校验
    private boolean checkModifyEdit(Modify modify, String opKey) {
        //获取选中数据
        ListSelectedRowCollection selectedRows = this.getOwnView().getSelectedRows();
        // Returns true to block the change: more than one selected row is rejected here, so the
        // loop below sees at most one row.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("变更操作仅支持单选", "ProjectTeamQueryListPlugin_4", "hrmp-hbos-formplugin"));
            return true;
        }
        // With no selection the loop does not run and false is returned, so the change is not
        // blocked by this check.
        for (int i = 0; i < selectedRows.size(); i++) {
            QFilter idFilter = new QFilter("id", "in", Long.valueOf(selectedRows.get(i).toString()));//ID
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesPageNumber());
            DynamicObject[] query = hrBaseServiceHelper.query("enable,name", new QFilter[]{idFilter});
            // A row that no longer exists is skipped rather than blocking, so a vanished single
            // row also yields false.
            if (query == null || query.length == 0) {
                continue;
            }
            String enable = query[0].getString("enable");
            // Only the literal enable code "1" may be changed; null or any other code blocks the
            // change.
            if (!Objects.equals(enable, "1")) {
                this.getView().showTipNotification(ResManager.loadKDString("变更操作仅支持变更启用数据", "ProjectTeamQueryListPlugin_5", "hrmp-hbos-formplugin"));   //已启用数据 才能变更
                return true;
            }
        }
        return false;
    }


    /**
     * 在操作数据库之后，这里做一些自定义的事情
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the donothing_delete operation is handled here, and the list refreshes only when
        // its option carries the ignorewarn variable.
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof Donothing) {
            Donothing operation = (Donothing) source;
            String opKey = operation.getOperateKey();
            OperateOption option = operation.getOption();
            if (opKey.equals("donothing_delete")) {
                if (option.containsVariable("ignorewarn")) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }


    /**
     * 提示框 确认回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles just the confirm box registered by doDelete under callback id "delete"; any
        // other id, and any answer but Yes, does nothing here.
        super.confirmCallBack(messageBoxClosedEvent);
        if (!StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())) {
            return;
        }
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Delete and history removal run in one transaction, so a failure in either rolls back
            // both.
            TXHandle txHandle = TX.required();
            try {
                //获取选中行
                ListSelectedRowCollection selectedRows = this.getOwnView().getSelectedRows();
                List<Long> rowsIdsList = ProjectRolesServiceHelper.getRowsIdsList(selectedRows);    //获取选中行的主键
                String selectFields = "id, number, name, rolestype.name, isdutypers, projteam.name, project.name, superroles.name, enable, source, issyspreset";
                DynamicObject[] datas = ProjectRolesServiceHelper.queryByIds(selectFields, rowsIdsList, this.projectRoleInfoModel);     //获取选中行的主键以及其他字段信息
                // The rows are re-read because they may have changed between the confirm box and
                // the answer.
                if (datas == null || datas.length == 0) {     //数据被删除
                    this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                    return;
                }
                // Counts rows still pending (UNCREATE code); the delete goes ahead only if that
                // count equals the number of selected ids. Example: 3 selected, 1 enabled
                // meanwhile gives 2 against 3, so nothing is deleted and the user is told to
                // refresh.
                int canDeleteCount = 0;
                for (DynamicObject dyn : datas) {   //获取可以删除多少条 业务状态
                    String enable = dyn.getString("enable");
                    if (BusinessStateEnum.UNCREATE.getCode().equals(enable)) {
                        canDeleteCount++;   //业务状态为待启用的数量
                    }
                }
                if (rowsIdsList.size() != canDeleteCount) {     //数据已被修改
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                    return;
                }
                // Rows are removed by primary key, and then their history records are physically
                // deleted by the same ids.
                ProjectRolesServiceHelper.delete(selectedRows.getPrimaryKeyValues(), this.projectRoleInfoModel);   //根据 ID 来删除
                // 删除历史数据
                ProjectRolesEventServiceHelper.batchPhysicalDeletionDataHis(ProjectRolesServiceHelper.getRowsIdsList(selectedRows), this.projectRoleInfoModel);
                this.getView().invokeOperation("refresh");
            } catch (Exception e) {
                logger.error(e);
                // Marks the transaction for rollback before rethrowing so the close in finally
                // discards every write.
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
            // Shown only after the transaction closes without error; the early returns inside the
            // try skip it, and their finally closes the handle without marking rollback.
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "ProjectTeamTreeList_4", "hrmp-hbos-formplugin"));
            return;
        }

    }

    /**
     * 删除
     *
     * @param e
     * @param operType
     */
    private void doDelete(BeforeDoOperationEventArgs e, String operType) {
        // Validates the selection, then either asks for a plain confirmation or opens a summary
        // form listing which rows can be deleted.
        List<Long> enableDynamics = null;     //动态数据集合
        int allRows = 0;
        int enableRows = 0;
        //获取选中行
        e.setCancel(true);
        ListSelectedRowCollection selectedRows = this.getOwnView().getSelectedRows();
        Set<Long> ids = ProjectRolesServiceHelper.getRowsIds(selectedRows);
        String selectFields = "id, number, name, rolestype.name, isdutypers, projteam.name, project.name, superroles.name, enable, source, issyspreset";
        DynamicObject[] datas = ProjectRolesServiceHelper.queryByIds(selectFields, ids, this.projectRoleInfoModel);     //获取选中行的ID  以及其他字段信息
        //数据被删除
        if (datas == null || datas.length == 0) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
            return;
        }
        // 系统预置数据不能被删
        if (ProjectRolesServiceHelper.checkSource(datas, "2")) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("不可删除系统预置数据", "ProjectRolesList_0", "hrmp-hbos-formplugin"));
            return;
        }
        // 只能删除待启用的数据
        if (ProjectRolesServiceHelper.checkSourceAndEnableDelete(datas, "1", BusinessStateEnum.UNCREATE.getCode())) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("只能删除待启用的数据！", "ProjectRolesList_1", "hrmp-hbos-formplugin"));
            return;
        }
        // 直接弹窗确认
        if (ProjectRolesServiceHelper.checkSourceAndEnable(datas, "1", BusinessStateEnum.UNCREATE.getCode())) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);  // 注册回调
            this.getView().showConfirm(ResManager.loadKDString("确认删除?", "ProjectRolesList_2", "hrmp-hbos-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
            return;
        }
        // Reached only when none of the checks above returned; the summary form gets the ids of
        // rows that fit along with counts of the whole selection.
        enableDynamics = this.getDeleteRows(datas, operType);
        allRows = selectedRows.size();
        enableRows = enableDynamics.size();
        Map<String, Object> params = new HashMap<>();
        params.put(ProjectRolesList.OPERATE_KEY, operType);
        params.put(ProjectRolesList.DYNAMICS, enableDynamics);
        FormShowParameterModel parameterModel = new FormShowParameterModel(this, operType, params);
        // Example: 5 selected rows of which 3 are source "1" and pending give allnum 5, fitnum 3
        // and nofitnum 2.
        parameterModel.setAllnum(String.valueOf(allRows));  // 选中的总行
        parameterModel.setFitnum(String.valueOf(enableRows));  // 符合条件的行
        parameterModel.setNofitnum(String.valueOf(allRows - enableRows));  // 不符合条件的行
        // Names the public method the summary form calls back with the params map;
        // confirmCallBackDelete reads OPERATE_KEY and DYNAMICS from it.
        parameterModel.setMethodName("confirmCallBackDelete");  //确认删除回调
        // The header and export rows let the summary form export the selected data under column
        // names chosen for the operation.
        parameterModel.setHeadData(ProjectRolesServiceHelper.getHeadData(ProjectRolesServiceHelper.getExportFields(), ProjectRolesServiceHelper.getExportFieldsName(operType)));   //导出 字段 名
        parameterModel.setExportData(ProjectRolesServiceHelper.getExportData(datas, ProjectRolesServiceHelper.getExportFields(), operType));
        parameterModel.setExcelName(ProjectRolesServiceHelper.getExportName(operType));  //导出文件名
        FormShowParameter formShowParameter = ProjectRolesServiceHelper.getFormShowParameter(parameterModel, this.projectRoleInfoModel);
        e.setCancel(true);
        this.getView().showForm(formShowParameter);

        return;
    }

    /**
     * Keeps only rows whose source is "1" and whose enable code is the pending (UNCREATE) code,
     * returning their ids in data order.
     */
    private List<Long> getDeleteRows(DynamicObject[] datas, String operType) {
        List<Long> result = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            if (datas[i].getString("source").equals("1") && datas[i].getString("enable").equals(BusinessStateEnum.UNCREATE.getCode())) {   //来源为1且业务状态为待启用的行
                result.add(Long.valueOf(datas[i].getLong("id")));
            }
        }
        return result;
    }

    /**
     * 打开变更履历列表
     */
    private void openChangeResult(BeforeDoOperationEventArgs e) {
        // Opens the change-history list in a new main tab, passing the selected primary keys as
        // the pkIds custom parameter and this list's page id as parent.
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        String pageId = this.getView().getPageId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setParentFormId(pageId);
        parameter.setCustomParam("pkIds", pkIds);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillFormId(this.projectRoleInfoModel.getRoleschaQueryList());
        this.getView().showForm(parameter);
    }


    /**
     * 启用、禁用
     *
     * @param e
     */
    private void doEnable(BeforeDoOperationEventArgs e, String operType) {
        //获取选中行
        ListSelectedRowCollection selectedRows = this.getOwnView().getSelectedRows();
        // Rows are re-read by id so each decision below uses current enable values rather than the
        // list's cached display.
        Set<Long> ids = ProjectRolesServiceHelper.getRowsIds(selectedRows);
        DynamicObject[] doSelectedRows = ProjectRolesServiceHelper.getDynamicObjectArrayByIds(ids, this.projectRoleInfoModel);
        // 主负责人不支持禁用
        if (ProjectRolesServiceHelper.checkIsDutypers(doSelectedRows) && operType.equals("dodisable")) {  // 是主负责人 并且是禁用 情况
            this.getView().showErrorNotification(ResManager.loadKDString("主负责人不支持禁用，您可设置新负责人替换当前负责人。", "ProjectRolesViesPlugin_3", "hrmp-hbos-formplugin"));
            return;
        }
        try {
            // An empty result means the selected rows were deleted meanwhile; the operation is
            // cancelled.
            if (null == doSelectedRows || doSelectedRows.length == 0) {
                e.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                return;
            }
            DynamicObject[] oldDatas = null;
            // First branch that applies wins: for enable, when any of these helper checks passes,
            // work-role data is built before the enable value changes, then the rows are set to
            // ENABLE and saved at once.
            if (operType.equals("doenable") && (
                    ProjectRolesServiceHelper.checkEnable(doSelectedRows, BusinessStateEnum.UNCREATE.getCode()) || ProjectRolesServiceHelper.checkEnable(doSelectedRows, BusinessStateEnum.DISABLE.getCode()) || ProjectRolesServiceHelper.checkEnable2(doSelectedRows) == 0)
            ) {
                // 构建工作角色数据
                oldDatas = ProjectRolesServiceHelper.createWorkRole(doSelectedRows, this.projectRoleInfoModel);
                ProjectRolesServiceHelper.updateDynamicFieldValue(doSelectedRows, "enable", BusinessStateEnum.ENABLE.getCode());    //更新字段值
                // Persists history, entity and work-role changes in one transaction; the success
                // tip and refresh only run if that call does not throw.
                this.doEnableUpdate(doSelectedRows, oldDatas, operType, this.getView());
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功！", "ProjectRolesList_3", "hrmp-hbos-formplugin"));
                this.getView().invokeOperation("refresh");
                return;
            }
            //已启用的数据不能启用
            if (operType.equals("doenable") && (
                    ProjectRolesServiceHelper.checkEnable2(doSelectedRows) == 1
            )
            ) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已为启用状态！", "ProjectRolesList_4", "hrmp-hbos-formplugin"));
                return;
            }
            // Disable goes ahead directly only when the helper check for ENABLE passes; no
            // work-role data is built, so null is passed as old data.
            if (operType.equals("dodisable") && (
                    ProjectRolesServiceHelper.checkEnable(doSelectedRows, BusinessStateEnum.ENABLE.getCode())
            )
            ) {
                ProjectRolesServiceHelper.updateDynamicFieldValue(doSelectedRows, "enable", BusinessStateEnum.DISABLE.getCode());
                this.doEnableUpdate(doSelectedRows, null, operType, this.getView());
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功！", "ProjectRolesList_5", "hrmp-hbos-formplugin"));
                this.getView().invokeOperation("refresh");
                return;
            }
            //已禁用的数据不能禁用
            if (operType.equals("dodisable") && (
                    ProjectRolesServiceHelper.checkEnable(doSelectedRows, BusinessStateEnum.DISABLE.getCode())
            )
            ) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已为禁用状态！", "ProjectRolesList_6", "hrmp-hbos-formplugin"));
                return;
            }
            //待启用的数据不能禁用
            if (operType.equals("dodisable") && (
                    ProjectRolesServiceHelper.checkEnable(doSelectedRows, BusinessStateEnum.UNCREATE.getCode())
            )
            ) {
                this.getView().showErrorNotification(ResManager.loadKDString("只有已启用的数据才能操作禁用！", "ProjectRolesList_7", "hrmp-hbos-formplugin"));
                return;
            }

            // Any selection that fell through the checks above is shown in a summary form with
            // counts of fitting and non-fitting rows. Example: disabling 4 rows of which 1 is
            // enabled gives allnum 4, fitnum 1, nofitnum 3.
            List<Long> enableDynamics = this.getEnableRows(doSelectedRows, operType);
            int allRows = selectedRows.size();  // 选中的总数
            int enableRows = enableDynamics.size();   //选中合规的总数
            Map<String, Object> params = new HashMap<>();
            params.put(ProjectRolesList.OPERATE_KEY, operType);
            params.put(ProjectRolesList.DYNAMICS, enableDynamics);
            FormShowParameterModel parameterModel = new FormShowParameterModel(this, operType, params);
            parameterModel.setAllnum(String.valueOf(allRows));  // 选中的总行
            parameterModel.setFitnum(String.valueOf(enableRows));   // 符合条件的行
            parameterModel.setNofitnum(String.valueOf(allRows - enableRows));   // 不符合条件的行
            parameterModel.setHeadData(ProjectRolesServiceHelper.getHeadData(ProjectRolesServiceHelper.getExportFields(), ProjectRolesServiceHelper.getExportFieldsName(operType)));
            parameterModel.setExportData(ProjectRolesServiceHelper.getExportData(doSelectedRows, ProjectRolesServiceHelper.getExportFields(), operType));
            parameterModel.setExcelName(ProjectRolesServiceHelper.getExportName(operType));
            FormShowParameter formShowParameter = ProjectRolesServiceHelper.getFormShowParameter(parameterModel, this.projectRoleInfoModel);
            this.getView().showForm(formShowParameter);
        } catch (Exception e1) {
            logger.error(e1);
            throw e1;
        }
    }


    /**
     * Picks the ids each operation can act on: enabled rows for dodisable, and pending or disabled
     * rows for doenable; any other key returns an empty list.
     */
    private List<Long> getEnableRows(DynamicObject[] doSelectedRows, String field) {
        List<Long> result = new ArrayList<>();
        for (int i = 0; i < doSelectedRows.length; i++) {
            if (field.equals("dodisable") && doSelectedRows[i].getString("enable").equals(BusinessStateEnum.ENABLE.getCode())) {
                result.add(Long.valueOf(doSelectedRows[i].getLong("id")));
            } else if (field.equals("doenable") && (doSelectedRows[i].getString("enable").equals(BusinessStateEnum.UNCREATE.getCode()) || doSelectedRows[i].getString("enable").equals(BusinessStateEnum.DISABLE.getCode()))) {
                result.add(Long.valueOf(doSelectedRows[i].getLong("id")));
            }
        }
        return result;
    }

    /***
     * 单据数据启用、禁用操作的回调
     * @param object
     * @param view
     */
    public void confirmCallBackEnable(Object object, IFormView view) {
        // Called with the summary form's JSON, whose OPERATE_KEY and DYNAMICS hold the operation
        // and the fitting ids; the rows are re-read before any write.
        JSONObject json = (JSONObject) object;
        String operateKey = json.getString(ProjectRolesList.OPERATE_KEY);       //获取操作的关键词
        List<Long> ids = (List<Long>) json.get(ProjectRolesList.DYNAMICS);      // 获取动态值 list
        DynamicObject[] doSelectedRows = ProjectRolesServiceHelper.getDynamicObjectArrayByIds(ids, this.projectRoleInfoModel);
        if (doSelectedRows == null || doSelectedRows.length == 0) {
            // This plugin may have no view of its own when the call comes from the summary form,
            // so the message goes to the passed view's parent and sendFormAction pushes it to the
            // client.
            if (this.getView() == null) {
                view.getParentView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。",
                        "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                view.sendFormAction(view.getParentView());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。",
                        "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
            }
            return;
        }
        // Pending and disabled rows count as enableable, enabled rows as disableable; rows with
        // other codes count toward neither.
        int canEnbaleCount = 0;
        int canDisEnbaleCount = 0;
        for (DynamicObject dyn : doSelectedRows) {
            String enable = dyn.getString("enable");
            if (BusinessStateEnum.UNCREATE.getCode().equals(enable) ||
                    BusinessStateEnum.DISABLE.getCode().equals(enable)) {
                canEnbaleCount++;
            } else if (BusinessStateEnum.ENABLE.getCode().equals(enable)) {
                canDisEnbaleCount++;
            }
        }
        boolean modifyFlag = false;
        // The action runs only when every id still fits. Example: enabling 3 ids where one has
        // become enabled meanwhile gives 2 against 3, so modifyFlag is set and nothing is written.
        if ("doenable".equals(operateKey)) {
            if (ids.size() != canEnbaleCount) {
                modifyFlag = true;
            }
        } else if ("dodisable".equals(operateKey)) {
            if (ids.size() != canDisEnbaleCount) {
                modifyFlag = true;
            }
        }
        if (modifyFlag) {
            if (this.getView() == null) {
                view.getParentView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                view.sendFormAction(view.getParentView());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
            }
            return;
        }
        DynamicObject[] oldDatas = null;

        // Work-role data is built before the enable value is changed, matching the direct enable
        // path in doEnable.
        if ("doenable".equals(operateKey)) {
            // 启用时构建工作角色数据
            oldDatas = ProjectRolesServiceHelper.createWorkRole(doSelectedRows, this.projectRoleInfoModel);
        }

        if ("doenable".equals(operateKey)) {
            // 更新字段
            ProjectRolesServiceHelper.updateDynamicFieldValue(doSelectedRows, "enable", BusinessStateEnum.ENABLE.getCode());
        } else if ("dodisable".equals(operateKey)) {
            // 更新字段
            ProjectRolesServiceHelper.updateDynamicFieldValue(doSelectedRows, "enable", BusinessStateEnum.DISABLE.getCode());
        }
        // The passed view is used for the refresh because this plugin's own view may be absent in
        // this callback.
        this.doEnableUpdate(doSelectedRows, oldDatas, operateKey, view);
        view.invokeOperation("refresh");
    }


    /**
     * Writes history first, then saves the rows, then syncs work roles, all inside one transaction
     * so any failure rolls back every step.
     */
    private void doEnableUpdate(DynamicObject[] doSelectedRows, DynamicObject[] oldDatas, String operateKey, IFormView view) {
        TXHandle txHandle = TX.required();
        try {
            // 1.变更履历
            // 2.保存单据
            Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>();
            // Fills dynamicObjectMap as a side effect; that map is what the work-role sync below
            // receives on enable.
            List<HistoryObjectInfoMdoel> historyMdoels = ProjectRolesEventServiceHelper.getHistoryMdoels(operateKey, doSelectedRows, dynamicObjectMap, this.projectRoleInfoModel);
            ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(this.projectRoleInfoModel.getProjectRolesHisPageNumber(), historyMdoels, this.projectRoleInfoModel);
            //实体保存
            ProjectRolesServiceHelper.update(doSelectedRows, this.projectRoleInfoModel);
            // Any key other than doenable, including null, takes the disable branch and updates
            // work roles as disabled.
            if (null != operateKey && operateKey.equals("doenable")) {
                // 启用时同步工作组与工作角色
                DutyWorkRolesSynFacade.addNewDutyWorkRoles(ProjectRolesServiceHelper.getTeamType(), ProjectRolesServiceHelper.getOrgType(), dynamicObjectMap, "startdate");
                ProjectRolesServiceHelper.saveWorkRole(oldDatas, operateKey);
            } else {
                // 禁用时更新工作角色
                ProjectRolesServiceHelper.saveWorkRoleDisable(doSelectedRows, operateKey, projectRoleInfoModel);

            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }


    /***
     * 单据数据删除的回调
     *
     * @param object
     * @param view
     */
    public void confirmCallBackDelete(Object object, IFormView view) {
        // Returns silently when the DYNAMICS entry is missing or empty, so a summary form with no
        // fitting rows deletes nothing.
        JSONObject json = (JSONObject) object;
        if (null == json.getString(ProjectRolesList.DYNAMICS)) {
            return;
        }
        if (null == (List<Long>) json.get(ProjectRolesList.DYNAMICS) || ((List<Long>) json.get(ProjectRolesList.DYNAMICS)).size() <= 0) {
            return;
        }
        // Delete and history removal share one transaction; an exception marks rollback and is
        // rethrown.
        TXHandle txHandle = TX.required();
        try {
            //获取选中行
            List<Long> ids = (List<Long>) json.get(ProjectRolesList.DYNAMICS);
            String selectFields = "id, number, name, rolestype.name, isdutypers, projteam.name, project.name, superroles.name, enable, source, issyspreset";
            DynamicObject[] datas = ProjectRolesServiceHelper.queryByIds(selectFields, ids, this.projectRoleInfoModel);     //获取选中行的ID  以及其他字段信息
            if (datas == null || datas.length == 0) {   //数据被删除
                if (this.getView() == null) {
                    view.getParentView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                    view.sendFormAction(view.getParentView());
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                return;
            }
            // Same recheck as confirmCallBack: every id must still be pending, otherwise nothing
            // is deleted and the user is told to refresh.
            int canDeleteCount = 0;
            for (DynamicObject dyn : datas) {   //获取可以删除多少条 业务状态
                String enable = dyn.getString("enable");
                if (BusinessStateEnum.UNCREATE.getCode().equals(enable)) {
                    canDeleteCount++;   //业务状态为待启用的数量
                }
            }
            if (ids.size() != canDeleteCount) {     //数据已被修改
                if (this.getView() == null) {
                    view.getParentView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                    view.sendFormAction(view.getParentView());
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                return;
            }
            // The ids list is turned into an Object array as the primary keys to delete, and its
            // history records are then physically removed.
            ProjectRolesServiceHelper.delete(ids.toArray(), this.projectRoleInfoModel);   //根据 ID 来删除
            ProjectRolesEventServiceHelper.batchPhysicalDeletionDataHis(ids, this.projectRoleInfoModel);  //删除历史数据
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Reacts when a child form closes; its return data must be a map holding a JSONObject
        // under "parameters", otherwise nothing happens.
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnDatas = (Map) closedCallBackEvent.getReturnData();
        if (null == returnDatas) {
            return;
        }
        JSONObject object = (JSONObject) returnDatas.get("parameters");
        if (object == null) {
            return;
        }

        String operateKey = object.getString(ProjectRolesList.OPERATE_KEY);
        // && binds tighter than ||, so enable and disable always refresh, while delete refreshes
        // only when its DYNAMICS list is non-empty.
        if ("dodisable".equals(operateKey)            //禁用弹窗button操作
                || "doenable".equals(operateKey)      //启用弹窗button操作
                || "donothing_delete".equals(operateKey) && ((List) object.get(ProjectRolesList.DYNAMICS)).size() > 0   //删除数据
        ) {
            this.getView().invokeOperation("refresh");
        }


    }

    /**
     * 在打开单据界面前，加载单据内容时触发
     *
     * @param event
     */
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        // Prepares the bill form opened from this list, using the operation key that
        // beforeDoOperation stored on the list's own show parameter.
        BillShowParameter showParameter = event.getParameter();
        ListView source = (ListView) event.getSource();
        FormShowParameter formShowParameter = source.getFormShowParameter();
        if (null != formShowParameter.getCustomParam(ProjectRolesList.OPERATE_KEY)) {
            String customParam = (String) formShowParameter.getCustomParam(ProjectRolesList.OPERATE_KEY);
            // modify sets status value TWO and source "modify"; modifyedit sets status value ONE,
            // source "modifyedit" and a caption; new sets only the source.
            if (customParam.equals("modify")) {       //修改
                showParameter.setStatusValue(ProjectRolesConstants.TWO);
                showParameter.setCustomParam("source", "modify");
            } else if (customParam.equals("modifyedit")) {      //变更
                showParameter.setStatusValue(ProjectRolesConstants.ONE);
                showParameter.setCustomParam("source", "modifyedit");
                setShowParameterCaption(showParameter);    //设置弹窗名
            } else if ("new".equals(customParam)) {  //新增
                showParameter.setCustomParam("source", "new");
            }
        }
        //根据关联页面查询实体类型
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitytype");
        QFilter qFilter = new QFilter("relatepageinfo", "=", projectRoleInfoModel.getProjRoleRelInfoPageNumber());
        DynamicObject entityType = helper.queryOne("id", qFilter.toArray());
        if (entityType != null) {
            showParameter.setCustomParam("hbss_entitytype_id", entityType.getString("id"));
        }
        // This reads the id passed to the list itself, not the one just set on showParameter; the
        // flag is true only for ids "1230" and "1150" and false otherwise, including when no id
        // was passed.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        if (HRStringUtils.equals(entityId, "1230") || HRStringUtils.equals(entityId, "1150")) {
            showParameter.setCustomParam("isrelatepanelset", true);
        }else{
            showParameter.setCustomParam("isrelatepanelset", false);
        }
    }

    /**
     * 设置弹窗的名字
     *
     * @param showParameter
     */
    private void setShowParameterCaption(BillShowParameter showParameter) {
        //获取选中数据
        ListSelectedRowCollection selectedRows = this.getOwnView().getSelectedRows();
        // Mirrors checkModifyEdit: with several rows, a missing row, or an enable code other than
        // "1", the default caption is kept.
        if (selectedRows.size() > 1) {
            return;
        }
        for (int i = 0; i < selectedRows.size(); i++) {
            QFilter idFilter = new QFilter("id", "in", Long.valueOf(selectedRows.get(i).toString()));//ID
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(this.projectRoleInfoModel.getProjectRolesPageNumber());
            DynamicObject[] query = hrBaseServiceHelper.query("enable,name", new QFilter[]{idFilter});
            if (query == null || query.length == 0) {
                continue;
            }
            String enable = query[0].getString("enable");
            if (!Objects.equals(enable, "1")) {
                return;
            }
            // Example: one enabled row named Lead gives the caption prefix followed by Lead.
            showParameter.setCaption(ResManager.loadKDString("变更项目角色-", "ProjectRolesList_8", "hrmp-hbos-formplugin") + query[0].getString("name"));
        }
    }


    /**
     * 业务状态 枚举值处理
     *
     * @param e 数据包装事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only the enable column gets a custom display value; every other column keeps the base
        // formatting.
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // A new buffer per cell keeps display text from one row from leaking into the next.
        StringBuffer stringBuilder = new StringBuffer();
        switch (fieldKey) {
            case "enable":
                this.setDefaultValue(e, stringBuilder);
                break;
            default:
        }
    }

    /**
     * 获取列表视图
     *
     * @return
     */
    private IListView getOwnView() {
        // The cast assumes this plugin is attached to a list view, which every selection lookup in
        // this class relies on.
        return (IListView) this.getView();
    }


    /**
     * 设置业务状态的显示值
     *
     * @param e
     * @param stringBuffer
     */
    private void setDefaultValue(PackageDataEvent e, StringBuffer stringBuffer) {
        // The enable value is trimmed and mapped to the matching business-state text. Any other
        // value leaves the buffer empty, so an empty display value is set. A null enable throws
        // here.
        String calstatus = e.getRowData().getString("enable").trim();    //获取这一行的 业务状态的值
        // Codes "0", "1" and "2" map to the disabled, enabled and pending state names
        // respectively.
        switch (calstatus) {
            case "0":
                stringBuffer.append(String.format("%s", BusinessStateEnum.DISABLE.getName()));
                break;
            case "1":
                stringBuffer.append(String.format("%s", BusinessStateEnum.ENABLE.getName()));
                break;
            case "2":
                stringBuffer.append(String.format("%s", BusinessStateEnum.UNCREATE.getName()));
                break;
            default:
        }
        e.setFormatValue(stringBuffer); //显示值
    }

    /**
     * The empty body means a double click on a row triggers no handling from this plugin and no
     * call to the base class.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 屏蔽双击行的默认处理
    }
}
