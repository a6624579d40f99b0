/*
 * Lists the collaboration relations of virtual team roles and lets users create, view, enable,
 * disable and delete them. setFilter limits the list to one work role or one admin org, using ids
 * taken from the form's custom parameters. For enable, disable and delete, the code loads the
 * selected rows and splits them into rows that pass and rows that fail. It then runs the change at
 * once, shows an error, or opens the hbos_oper_confirm modal and passes it this class's name and
 * the name of one of its public methods. Each data change runs in a required transaction that is
 * rolled back when an exception occurs.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamRoleCptRelationInfoModel;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.VirtTeamRoleCptRelHelper;

/**
 * 虚拟团队角色关系列表
 */
public class VirtTeamRoleCptRelationListPlugin extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(VirtTeamRoleCptRelationListPlugin.class);
    /**
     * Positions in the two-element list returned by VirtTeamRoleCptRelHelper.checkStatus: element
     * 0 holds the rows that can be processed and element 1 holds the rows that cannot.
     */
    public static final int INDEX_CAN = 0;
    public static final int INDEX_NOTCAN = 1;
    /**
     * Keys of the toolbar items that disableButton shows or hides.
     */
    public static final String TBLNEW = "tblnew";
    public static final String TBLDEL = "tbldel";
    public static final String BAR_ENABLE = "bar_enable";
    public static final String BAR_DISABLE = "bar_disable";
    /**
     * The new-relation page receives this key as true when it is opened from the new button.
     */
    public static final String ISNEW = "isNew";
    /**
     * Operation keys intercepted in beforeDoOperation.
     */
    public static final String DONOTHING_NEW = "donothing_new";
    public static final String DONOTHING_ENABLE = "donothing_enable";
    public static final String DONOTHING_DISABLE = "donothing_disable";
    public static final String DONOTHING_DELETE = "donothing_delete";
    public static final String ONE = "1";
    /**
     * Custom parameter that is set to VIEW when a relation is opened from its hyperlink.
     */
    public static final String OPERATIONSTATUS = "operationStatus";
    /**
     * Method names passed to the confirm form as "methodname". Each matches a public method of
     * this class that takes (Object, IFormView).
     */
    public final static String DELETERELATIONS = "deleteRelations";
    public final static String DEALRELATIONS = "dealRelations";
    public final static String DONOTHING = "donothing";
    /**
     * 当前业务实体类型
     */
    private String currentEntityType = "";
    /**
     * 当前数据id
     */
    private String currentObjectId = "";

    /**
     * Supplies the form ids that the pages and queries use, plus the attachment service used when
     * deleting.
     */
    private VirtTeamRoleCptRelationInfoModel model = new VirtTeamRoleCptRelationInfoModel();

    protected VirtTeamRoleCptRelationInfoModel getInfoModel() {
        return this.model;
    }

    /**
     * Reads the entity type id and the current object id from the custom parameters that opened
     * this list. setFilter and afterBindData call it before either field is used.
     */
    public void getPageValuable() {
        String enid = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        // A null entity type id throws on the switch; values other than "1220" and "1160" leave
        // currentEntityType unchanged.
        switch (enid) {
            case "1220":
                currentEntityType = "1220";
                break;
            case "1160":
                currentEntityType = "1160";
                break;
            default:
                break;
        }
        currentObjectId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
    }

    /**
     * Sets the list caption before the form opens.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("角色协作关系", "VirtTeamRoleCptRelationListPlugin_1", "hrmp-hbos-formplugin", new Object[]{}));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only the four donothing_* keys get custom handling. Any other operation goes on as the
        // base class handles it.
        switch (operateKey) {
            case DONOTHING_NEW: {
                // The operation is cancelled so that only the relation page opens. That page is
                // given the list's own custom parameters plus isNew=true.
                e.setCancel(true);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(this.getInfoModel().getPageVirtRoleRelation());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                showParameter.setCustomParam(ISNEW, Boolean.TRUE);
                this.getView().showForm(showParameter);
                break;
            }
            // Enable, disable and delete first require at least one selected row. If none is
            // selected, validateSelectRow cancels the operation and none of the check methods
            // runs.
            case DONOTHING_ENABLE:
                if (validateSelectRow(e))
                    checkEnable(e);
                break;
            case DONOTHING_DISABLE:
                if (validateSelectRow(e))
                    checkDisable(e);
                break;
            case DONOTHING_DELETE:
                if (validateSelectRow(e))
                    checkDelete();
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否选中数据
     *
     * @param args
     * @return true=已選中 false=未选中
     */
    private boolean validateSelectRow(BeforeDoOperationEventArgs args) {
        // Fails on both a null selection and an empty selection. In either case it shows a tip and
        // cancels the operation.
        IListView view = (IListView) this.getView();
        if (null == view.getSelectedRows() || 0 == view.getSelectedRows().size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "VirtTeamRoleCptRelationListPlugin_20", "hrmp-hbos-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        getPageValuable();
        // For the 1220 entity type, the list shows only relations whose role is the work role
        // found for currentObjectId. Any other entity type filters on the admin org id instead.
        // Long.parseLong throws if currentObjectId is missing or not numeric.
        if (HRStringUtils.equals(currentEntityType, "1220")) {
            /** 角色类型的虚拟团队，列表页只展示自己 */
            DynamicObject workRole = VirtTeamRoleCptRelServiceHelper.getVirtTeamWorkRoleInfo(Long.parseLong(currentObjectId));
            if (workRole == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到虚拟角色对应的工作角色", "VirtTeamRoleCptRelationListPlugin_0", "hrmp-hbos-formplugin", new Object[]{}));
                // When no work role is found, an always-false condition (1 != 1) keeps the list
                // empty while the error is shown.
                e.getQFilters().add(new QFilter("1", "!=", 1));
            } else {
                e.getQFilters().add(new QFilter("role.id", "=", workRole.getString("id")));
            }
        } else {
            e.getQFilters().add(new QFilter("adminorg.id", "=", currentObjectId));
        }
        /** 按报告类型排序,同一报告类型的，按开始日期倒序 */
        e.setOrderBy("reportingtype.name asc,startdate desc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The focused row's primary key is cast to Long. The default hyperlink action is cancelled
        // so that skipNewRelationPage opens the relation instead.
        long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        args.setCancel(true);
        skipNewRelationPage(pkId);
    }

    /**
     * Opens the relation page in a new main tab in VIEW status, carrying this list's custom
     * parameters plus operationStatus=VIEW.
     */
    private void skipNewRelationPage(Long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(this.getInfoModel().getPageVirtRoleRelation());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPkId(pkId);
        /** 动态设置标题 */
        DynamicObject relation = VirtTeamRoleCptRelServiceHelper.getRelationsById(pkId);
        // The caption is built from the virtual team role found by the relation's role position
        // id. Example: for a role named "A" the caption becomes the localized title followed by
        // "-A". When no role or name is found, the suffix stays empty.
        DynamicObject virtTeamRole = VirtTeamRoleCptRelServiceHelper.getVirtTeamRoleInfo(relation.getLong("role.position.id"), this.getInfoModel().getPageVirtteamroles());
        String virtTeamRoleName = "";
        if (virtTeamRole != null && virtTeamRole.getString("name") != null) {
            virtTeamRoleName = "-" + virtTeamRole.getString("name");
        }
        baseShowParameter.setCaption(ResManager.loadKDString("角色协作关系", "VirtTeamRoleCptRelationListPlugin_1", "hrmp-hbos-formplugin", new Object[]{}) + virtTeamRoleName);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        // This puts into the map returned by getCustomParams right after the list's parameters
        // were copied in. The result is that operationStatus sits alongside the inherited keys.
        baseShowParameter.getCustomParams().put(OPERATIONSTATUS, OperationStatus.VIEW);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Deleting a single row goes through a confirm box, and confirmCallBack then does the actual
     * delete. With several rows, the code deletes directly when all of them pass, shows an error
     * when none pass, and opens the confirm form when the result is mixed.
     */
    private void checkDelete() {
        // 可执行列表和不可执行列表
        // get selected rowsInfo
        DynamicObjectCollection selectedRows = getSelectedRowsInfo();
        // The rows are re-read from the database, so rows removed since selection are missing. If
        // none remain, nothing happens.
        if (selectedRows.size() == 0) {
            return;
        }

        ArrayList<ArrayList<DynamicObject>> deleteList = VirtTeamRoleCptRelHelper.checkStatus(selectedRows, "delete");
        List<Long> canDeleteIdList = new ArrayList<>(10);

        if (selectedRows.size() == 1) {
            // A single relation whose reporting type number is 1010_S is refused before the status
            // check runs.
            if (HRStringUtils.equals(selectedRows.get(0).getString("reportingtype.number"), "1010_S")) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除隶属关系的协作关系", "VirtTeamRoleCptRelationListPlugin_2", "hrmp-hbos-formplugin", new Object[]{}));
                return;
            }
            // For a single row, checkStatus decides deletability. An empty "can" list shows the
            // tip saying only pending data can be deleted.
            if (deleteList.get(INDEX_CAN).size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("只有待启用数据才能删除！", "VirtTeamRoleCptRelationListPlugin_3", "hrmp-hbos-formplugin", new Object[]{}));
                return;
            } else {
                // Callback id "delete" is what confirmCallBack matches on to carry out the
                // deletion.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
                this.getView().showConfirm(ResManager.loadKDString("确认删除?", "VirtTeamRoleCptRelationListPlugin_4", "hrmp-hbos-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
            }
        } else {
            List<DynamicObject> canDeleteList = deleteList.get(INDEX_CAN);
            // Example for a multi-row selection: 3 rows all passing gives ids [a,b,c] deleted at
            // once. 0 of 3 passing shows the delete-failed message. 2 of 3 passing opens the
            // confirm form.
            if (deleteList.get(INDEX_NOTCAN).size() == 0) {
                for (DynamicObject dynamicObject : canDeleteList) {
                    canDeleteIdList.add(dynamicObject.getLong("id"));
                }
                dealWithNoOperConfirm("delete", canDeleteIdList);
            } else if (canDeleteList.size() == 0) {
                // there is no data can delete
                this.getView().showErrorNotification(getOperateResultMessage("delete", false));
            } else {
                showFormOperConfirm(deleteList, "delete", false, false, "");
            }
        }

    }

    /**
     * For one row, the code does not use the checkStatus split. It checks the row's own enable
     * value, then the enable values of its role and parent, and enables directly when all of them
     * pass. For several rows it uses the same three-way split as delete.
     */
    private void checkEnable(BeforeDoOperationEventArgs e) {
        // 可执行列表和不可执行列表
        DynamicObjectCollection selectedRows = getSelectedRowsInfo();
        if (selectedRows.size() == 0) {
            return;
        }

        ArrayList<ArrayList<DynamicObject>> enableList = VirtTeamRoleCptRelHelper.checkStatus(selectedRows, "enable");
        List<Long> canEnableIdList = new ArrayList<>(10);
        // "1" is the value this code treats as already enabled, which matches the tip text.
        if (selectedRows.size() == 1) {
            DynamicObject selectedRow = (DynamicObject) selectedRows.get(0);
            // check the data status
            if (HRStringUtils.equals(selectedRow.getString("enable"), ONE)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为已启用状态", "VirtTeamRoleCptRelationListPlugin_5", "hrmp-hbos-formplugin", new Object[]{}));
                return;
            }
            // Both the role and the parent must have enable "1". Otherwise the tip names the
            // virtual team role and the parent together with their business status names, and
            // nothing is enabled.
            String roleEnable = selectedRow.getString("role.enable");
            String parentEnable = selectedRow.getString("parent.enable");
            if (!HRStringUtils.equals(roleEnable, ONE) || !HRStringUtils.equals(parentEnable, ONE)) {
                DynamicObject virtTeamRoleInfo = VirtTeamRoleCptRelServiceHelper.getVirtTeamRoleInfo(selectedRow.getLong("role.position.id"), this.getInfoModel().getPageVirtteamroles());
                // The virtual team role is looked up by the row's role position id, and its name
                // and enable value fill the first two placeholders. The parent's name and status
                // fill the last two.
                String[] params = new String[]{virtTeamRoleInfo.getString("name"), VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(virtTeamRoleInfo.getString("enable")), selectedRow.getString("parent.name"), VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable)};
                String content = String.format(ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试", "VirtTeamRoleCptRelationListPlugin_6", "hrmp-hbos-formplugin", new Object[]{}), params);
                this.getView().showTipNotification(content);
                return;
            } else {
                // no operateErrorMessage
                DynamicObject selectedObject = (DynamicObject) selectedRows.get(0);
                // A single row that passes every check is enabled with no confirm dialog.
                canEnableIdList.add(selectedObject.getLong("id"));
                dealWithNoOperConfirm("enable", canEnableIdList);
            }
        } else {
            // For several rows, the code runs directly when every row passes, shows the
            // enable-failed message when none pass, and opens the confirm form for a mixed result.
            List<DynamicObject> canEnableList = enableList.get(INDEX_CAN);
            if (enableList.get(INDEX_NOTCAN).size() == 0) {
                for (DynamicObject dynamicObject : canEnableList) {
                    canEnableIdList.add(dynamicObject.getLong("id"));
                }
                dealWithNoOperConfirm("enable", canEnableIdList);
            } else if (canEnableList.size() == 0) {
                // there is no data can enable
                this.getView().showErrorNotification(getOperateResultMessage("enable", false));
            } else {
                showFormOperConfirm(enableList, "enable", false, false, "");
            }
        }
    }

    /**
     * For one row, disabling is refused when enable is "2" or "0". Any other value is disabled
     * directly. For several rows it uses the checkStatus split in the same way as enable and
     * delete.
     */
    private void checkDisable(BeforeDoOperationEventArgs e) {
        // 可执行列表和不可执行列表
        DynamicObjectCollection selectedRows = getSelectedRowsInfo();
        if (selectedRows.size() == 0) {
            return;
        }

        ArrayList<ArrayList<DynamicObject>> disableList = VirtTeamRoleCptRelHelper.checkStatus(selectedRows, "disable");
        List<Long> canDisableIdList = new ArrayList<>(10);

        if (selectedRows.size() == 1) {
            DynamicObject selectedObject = (DynamicObject) selectedRows.get(0);
            if (HRStringUtils.equals(selectedObject.getString("enable"), "2") || HRStringUtils.equals(selectedObject.getString("enable"), "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("只有已启用数据才能禁用", "VirtTeamRoleCptRelationListPlugin_7", "hrmp-hbos-formplugin", new Object[]{}));
            } else {
                canDisableIdList.add(selectedObject.getLong("id"));
                dealWithNoOperConfirm("disable", canDisableIdList);
            }
        } else {
            // Rows from the "can" list are collected only when the "cannot" list is empty, so a
            // mixed result always goes to the confirm form.
            List<DynamicObject> canDisableList = disableList.get(INDEX_CAN);
            // 选中数据都可执行禁用
            if (disableList.get(INDEX_NOTCAN).size() == 0) {
                for (DynamicObject dynamicObject : canDisableList) {
                    canDisableIdList.add(dynamicObject.getLong("id"));
                }
                dealWithNoOperConfirm("disable", canDisableIdList);
            } else if (canDisableList.size() == 0) {
                // there is no data can disable
                this.getView().showErrorNotification(getOperateResultMessage("disable", false));
            } else {
                showFormOperConfirm(disableList, "disable", false, false, "");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the confirm box with callback id "delete" deletes. Every other confirm
        // result is left to the base class.
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            DynamicObjectCollection selectedObjects = getSelectedRowsInfo();
            // The selection is re-read before deleting. If the database returns fewer rows than
            // are selected, data has changed since the confirm was shown, so the list is refreshed
            // and nothing is deleted.
            if (selectedRows.size() != selectedObjects.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已修改，请刷新后再试", "ProjTeamRoleCptRelationListPlugin_19", "hrmp-hbos-formplugin", new Object[]{}));
                this.getView().invokeOperation("refresh");
                return;
            }

            // Only the first row is deleted here, since this confirm box opens only for a single
            // selected row in checkDelete.
            DynamicObject selectedObject = (DynamicObject) selectedObjects.get(0);
            List<Long> canDeleteIdList = new ArrayList<>(10);
            canDeleteIdList.add(selectedObject.getLong("id"));

            dealWithNoOperConfirm("delete", canDeleteIdList);
        }
    }

    /**
     * get selected data full info
     */
    private DynamicObjectCollection getSelectedRowsInfo() {
        // Queries the relation entity for the selected primary keys and returns the fields the
        // checks, messages and export rely on. Rows no longer in the database are simply absent,
        // which the size comparisons in confirmCallBack rely on.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] keyList = selectedRows.getPrimaryKeyValues();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getInfoModel().getPageVirtRoleRelation());
        QFilter[] filters = {new QFilter("id", "in", keyList)};
        String selectProperties = "id,enable,reportingtype.name,reportingtype.number,role.id,role.name,role.enable," + "role.position.id,parent.id,parent.name,parent.enable,parent.number,parent.adminorg.name";
        return helper.queryOriginalCollection(selectProperties, filters);
    }

    /**
     * 进入形态确认框，是否生效日期同生效，是否失效日期同失效，操作类型 delete、enable、disable方法等
     */
    private void showFormOperConfirm(ArrayList<ArrayList<DynamicObject>> selectedRows, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName) {
        // Example: 5 selected rows with 3 passing give allnum "5", fitnum "3" and nofitnum "2".
        // The counts are sent as strings.
        int canSize = selectedRows.get(INDEX_CAN).size();
        int notCanSize = selectedRows.get(INDEX_NOTCAN).size();
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("hbos_oper_confirm");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal triggers closedCallBack, which refreshes the list.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        baseShowParameter.setCustomParam("allnum", canSize + notCanSize + "");
        baseShowParameter.setCustomParam("fitnum", canSize + "");
        baseShowParameter.setCustomParam("nofitnum", notCanSize + "");
        baseShowParameter.setCustomParam("opertype", operType);
        baseShowParameter.setCustomParam("isvalidedate", valideDateCoin);
        baseShowParameter.setCustomParam("isinvalidedate", inValideDateCoin);
        // The confirm form receives this fully qualified class name together with "methodname".
        // The method name is deleteRelations for delete and dealRelations for enable or disable.
        baseShowParameter.setCustomParam("classname", "kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamRoleCptRelationListPlugin");
        switch (operType) {
            case "delete":
                baseShowParameter.setCustomParam("methodname", DELETERELATIONS);
                break;
            case "enable":
                baseShowParameter.setCustomParam("methodname", DEALRELATIONS);
                break;
            case "disable":
                baseShowParameter.setCustomParam("methodname", DEALRELATIONS);
                break;
            default:
                break;
        }
        // When the "can" list is empty, the method name is overridden to donothing, whatever the
        // operation type.
        if (selectedRows.get(INDEX_CAN).size() == 0) {
            baseShowParameter.setCustomParam("methodname", DONOTHING);
        }
        // paramMap holds both lists under "data". deleteRelations and dealRelations later read
        // element 0 of that array back as the ids to process.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("opertype", operType);
        paramMap.put("data", selectedRows);
        baseShowParameter.setCustomParam("parameters", paramMap);
        baseShowParameter.setCustomParam("excelname", ResManager.loadKDString("导出表格", "VirtTeamRoleCptRelationListPlugin_9", "hrmp-hbos-formplugin", new Object[]{}));
        // The export rows are built from a fresh query of every selected row, not from the split
        // lists.
        baseShowParameter.setCustomParam("exportdatalist", VirtTeamRoleCptRelHelper.getExportData(operType, getSelectedRowsInfo(), this.getInfoModel().getPageVirtteamroles()));
        baseShowParameter.setCustomParam("headdatalist", VirtTeamRoleCptRelHelper.getHeadData(operType));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Refreshes the list after any child form with a close callback is closed, without looking at
     * the callback id or the return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Called through reflection from the operation confirm form when there is nothing to execute.
     *
     * @param o        custom data passed to the confirm form
     * @param formView current form's iFormView object
     */
    public void donothing(Object o, IFormView formView) {
    }


    /**
     * delete relations
     *
     * @param o
     * @param formView
     */
    public void deleteRelations(Object o, IFormView formView) {
        // Reads the ids from element 0 of the "data" array in the JSON parameters and deletes
        // those relations, together with history and attachments, in one required transaction.
        // Messages are shown on the parent view of the given form view.
        TXHandle txHandle = TX.required();
        try {
            List<Long> idList = new ArrayList<>();
            JSONObject parameters = (JSONObject) o;
            // Each element is converted back to a JSONObject so that its "id" can be read as a
            // Long, whatever form the element arrives in.
            for (Object object : parameters.getJSONArray("data").getJSONArray(INDEX_CAN)) {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(object);
                Long Id = jsonObject.getLong("id");
                idList.add(Id);
            }
            VirtTeamRoleCptRelServiceHelper.deleteRelations(idList, this.getInfoModel().getPageVirtRoleRelationHis(), this.getInfoModel().getAttachService());

            formView.getParentView().showSuccessNotification(ResManager.loadKDString("删除成功", "VirtTeamRoleCptRelationListPlugin_10", "hrmp-hbos-formplugin", new Object[]{}));
            // Sends the pending form actions to the parent view so that its notification takes
            // effect, in both the success path and the failure path.
            formView.sendFormAction(formView.getParentView());
        } catch (Exception e) {
            logger.error(e);
            // Any exception marks the transaction for rollback. The finally block then closes the
            // handle, so a failed delete leaves no partial changes.
            txHandle.markRollback();
            formView.getParentView().showErrorNotification(ResManager.loadKDString("删除失败", "VirtTeamRoleCptRelationListPlugin_11", "hrmp-hbos-formplugin", new Object[]{}));
            formView.sendFormAction(formView.getParentView());
        } finally {
            txHandle.close();
        }
    }

    /**
     * Handles enable and disable coming back from the confirm form, using the ids in element 0 of
     * "data" and the "opertype" value. A delete value, or any other value, changes nothing but
     * still shows the success message for that type.
     */
    public void dealRelations(Object o, IFormView formView) {
        // operation status
        String operateType = "";
        // operateType is declared before the try block so that the catch block can build its
        // failure message. If the failure comes before opertype is read, the value is still "" and
        // getOperateResultMessage returns an empty message.
        TXHandle txHandle = TX.required();
        try {
            List<Long> idList = new ArrayList<>();
            JSONObject parameters = (JSONObject) o;
            for (Object object : parameters.getJSONArray("data").getJSONArray(INDEX_CAN)) {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(object);
                Long Id = jsonObject.getLong("id");
                idList.add(Id);
            }
            operateType = parameters.getString("opertype");
            switch (operateType) {
                case "enable":
                    VirtTeamRoleCptRelServiceHelper.enableRelations(idList, this.getInfoModel().getPageVirtRoleRelation());
                    break;
                case "disable":
                    VirtTeamRoleCptRelServiceHelper.disableRelations(idList, this.getInfoModel().getPageVirtRoleRelation());
                    break;
                case "delete":
                default:
                    break;
            }
            // operation success
            formView.getParentView().showSuccessNotification(getOperateResultMessage(operateType,true));
            formView.sendFormAction(formView.getParentView());
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            // operation fail
            formView.getParentView().showErrorNotification(getOperateResultMessage(operateType, false));
            formView.sendFormAction(formView.getParentView());
        } finally {
            txHandle.close();
        }
    }


    /**
     * deal with operation
     *
     * @param operateType
     * @param ids
     */
    public void dealWithNoOperConfirm(String operateType, List<Long> ids) {
        // Runs delete, enable or disable on the given ids inside one required transaction. On
        // success it shows a message and refreshes the list. On an exception it rolls back and
        // shows the failure message. An unknown operation type changes nothing and shows an empty
        // success message.
        TXHandle txHandle = TX.required();
        try {
            //delete with attached files
            switch (operateType) {
                case "delete":
                    VirtTeamRoleCptRelServiceHelper.deleteRelations(ids, this.getInfoModel().getPageVirtRoleRelationHis(), this.getInfoModel().getAttachService());
                    break;
                case "enable":
                    VirtTeamRoleCptRelServiceHelper.enableRelations(ids, this.getInfoModel().getPageVirtRoleRelation());
                    break;
                case "disable":
                    VirtTeamRoleCptRelServiceHelper.disableRelations(ids, this.getInfoModel().getPageVirtRoleRelation());
                    break;
                default:
                    break;
            }
            // operation success
            this.getView().showSuccessNotification(getOperateResultMessage(operateType,true));
            // The refresh happens only on success, so after a failure the list still shows the
            // rows as they were.
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            // operation fail
            this.getView().showErrorNotification(getOperateResultMessage(operateType,false));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Maps an operation type and an outcome to a localized message. Example: ("enable", false)
     * gives the enable-failed text. Any type other than delete, enable or disable leaves the
     * result as "".
     */
    private String getOperateResultMessage(String operateType, boolean result) {
        String relustMessage = "";
        if (result) {
            // operation success
            switch (operateType) {
                case "delete":
                    relustMessage = ResManager.loadKDString("删除成功", "VirtTeamRoleCptRelationListPlugin_10", "hrmp-hbos-formplugin", new Object[]{});
                    break;
                case "enable":
                    relustMessage = ResManager.loadKDString("启用成功", "VirtTeamRoleCptRelationListPlugin_12", "hrmp-hbos-formplugin", new Object[]{});
                    break;
                case "disable":
                    relustMessage = ResManager.loadKDString("禁用成功", "VirtTeamRoleCptRelationListPlugin_14", "hrmp-hbos-formplugin", new Object[]{});
                    break;
            }
        } else {
            // operation fail
            switch (operateType) {
                case "delete":
                    relustMessage = ResManager.loadKDString("删除失败", "VirtTeamRoleCptRelationListPlugin_11", "hrmp-hbos-formplugin", new Object[]{});
                    break;
                case "enable":
                    relustMessage = ResManager.loadKDString("启用失败", "VirtTeamRoleCptRelationListPlugin_13", "hrmp-hbos-formplugin", new Object[]{});
                    break;
                case "disable":
                    relustMessage = ResManager.loadKDString("禁用失败", "VirtTeamRoleCptRelationListPlugin_15", "hrmp-hbos-formplugin", new Object[]{});
                    break;
            }
        }
        return relustMessage;
    }

    @Override
    public void afterBindData(EventObject e) {
        // getPageValuable must run first, because currentEntityType decides whether the work role
        // is checked at all.
        getPageValuable();
        super.afterBindData(e);

        // This local variable hides the field of the same name and reads the same custom parameter
        // again.
        String currentObjectId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        DynamicObject entity = null;
        // Only the 1220 entity type is checked here. When its work role has enable "1",
        // disableButton(true) is called. When no work role is found, the same error as in
        // setFilter is shown.
        if (currentEntityType.equals("1220")) {
            entity = VirtTeamRoleCptRelServiceHelper.getVirtTeamWorkRoleInfo(Long.parseLong(currentObjectId));
            if (entity == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到虚拟角色对应的工作角色", "VirtTeamRoleCptRelationListPlugin_0", "hrmp-hbos-formplugin", new Object[]{}));
            } else if (ONE.equals(entity.getString("enable"))) {
                disableButton(true);
            }

        }
    }

    /**
     * Puts the view into EDIT status and sets the new, delete, enable and disable toolbar items to
     * the given visibility.
     */
    private void disableButton(boolean visible) {
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(visible, TBLNEW);
        this.getView().setVisible(visible, TBLDEL);
        this.getView().setVisible(visible, BAR_ENABLE);
        this.getView().setVisible(visible, BAR_DISABLE);
    }

}
