/*
 * Serves as the list page for team cooperation relations belonging to one organisation or team. It
 * limits rows to the object passed as currentObjectPKId, and limits the relation-type filter and
 * picker to types registered for the model's entity code. After a successful enable, disable or
 * delete toolbar operation, it reloads the selected rows from the database. When every selected
 * row shares one enable value, the helper is called directly. Otherwise a modal confirm form opens
 * with the rows split into fit and unfit groups, and the public enableOper, disableOper,
 * deleteOper and donothing methods take that form's parameters and view to finish the job.
 */
package kd.hrmp.hbos.formplugin.web.teamcooprel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.teamcooprel.OrgTeamCoopRelServiceHelper;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class TeamCoopRelPageList extends HRDataBaseList {

    /**
     * Supplies the model settings used throughout: entity code, org-team entity number, model
     * name, confirm form id and callback class name. It is fetched anew on each call rather than
     * cached in a field.
     */
    public TeamCoopRelPageInfoModel getModelInfo() {
        return TeamCoopRelHisService.getTeamCoopRelPageModel();
    }

    /**
     * Records exceptions caught by the enable, disable and delete paths; the user only sees a
     * generic failure notification.
     */
    private static final Log logger = LogFactory.getLog(TeamCoopRelPageList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
        String currentOrgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // Added to the filters the base class has already set, so only relations whose org matches
        // the current object are listed.
        QFilter filter = new QFilter("org.id", "=", Long.valueOf(currentOrgId));
        setfilterevent.getQFilters().add(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The entity code is bound as a parameter, and each returned fid becomes a string in the
        // allowed set.
        String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
        Object[] params = new Object[]{getModelInfo().getEntityCode()};
        Set<String> set = HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getString("fid"));
                }
                return set;
            }
        });

        // Only the common filter column on coopreltypeid.name is trimmed; every other column keeps
        // all its options.
        for (FilterColumn curFilterColumn : commonFilterColumns) {
            if ("coopreltypeid.name".equals(curFilterColumn.getFieldName())) {
                CommonBaseDataFilterColumn reportTypeNameColumn = (CommonBaseDataFilterColumn)curFilterColumn;
                // Removal goes through the iterator so the combo list can be changed while it is
                // walked. If the query returns no ids, every option is removed.
                Iterator<ComboItem> iterator = reportTypeNameColumn.getComboItems().iterator();
                while(iterator.hasNext()){
                    ComboItem item = iterator.next();
                    if (!set.contains(item.getValue())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals("coopreltypeid.id", fieldName)) {
            args.getQfilters().add(getFilter());
        }
    }

    /**
     * Runs the query for type ids whose base data id equals the entity code and wraps the
     * resulting string ids in an id-in filter.
     */
    private QFilter getFilter() {
        String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
        Object[] params = new Object[]{getModelInfo().getEntityCode()};
        Set<String> set = HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getString("fid"));
                }
                return set;
            }
        });
        QFilter filter = new QFilter("id", "in", set);
        return filter;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        // Relies on the selected row's string form being its numeric primary key; any other text
        // makes Long.valueOf throw.
        String pkIdStr = evt.getCurrentListSelectedRow().toString();
        Long pkId = Long.valueOf(pkIdStr);
        showRelationPage(pkId, OperationStatus.VIEW);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        // The focus row's key is cast straight to long, so it has to be a Long at runtime.
        long pkId = (long) ((BillList)args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        showRelationPage(pkId, OperationStatus.VIEW);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getOperationKey()) {
            case "new":
                // Cancels the click when checkAdd reports that the current object is not enabled.
                evt.setCancel(!this.checkAdd());
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A missing result is treated as success. Only a result that is present and unsuccessful
        // stops the handling.
        if (!ObjectUtils.isEmpty(result)) {
            if (!result.isSuccess()) {
                return;
            }
        }
        // Rows are re-read from the database so that enable and the other fields reflect stored
        // values, not what the list shows. An empty selection ends here.
        DynamicObject[] collection = getSelectedRowsInfo();
        if (ObjectUtils.isEmpty(collection)) {
            return;
        }
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_enable":
                this.doEnableOper(collection, "enable", false, false, "enableOper");
                break;
            case "donothing_disable":
                this.doDisableOper(collection, "disable", false, false, "disableOper");
                break;
            case "donothing_delete":
                this.doDeleteOper(collection, "delete", false, false, "deleteOper");
                break;
        }
    }

    /**
     * Loads the current object by the same currentObjectPKId parameter, from the org-team entity.
     * If no record is found, adding is allowed.
     */
    boolean checkAdd() {
        String currentOrgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getModelInfo().getOrgTeamEntityNumber());
        DynamicObject org = serviceHelper.queryOne(currentOrgId);
        if (!ObjectUtils.isEmpty(org)) {
            String enable = org.getString("enable");
            // Any enable value other than "1" blocks adding, and the message names the model twice
            // through the two %s placeholders.
            if (!StringUtils.equals(enable, "1")) {
                String massage = String.format(ResManager.loadKDString("只能给已启用的%s新增协作关系。请启用%s后，再操作。",
                        "TeamCoopRelPageList_13",
                        "hrmp-hbos-formplugin", new Object[0]), getModelInfo().getModelName(), getModelInfo().getModelName());
                this.getView().showErrorNotification(massage);
                return false;
            }
        }

        return true;
    }

    /**
     * Validates and enables the rows directly when they all share one enable value; a mixed
     * selection goes to the confirm form. The checks run in order, and the first failure shown
     * ends the whole batch, so none of the rows are enabled.
     */
    private void doEnableOper(DynamicObject[] dys, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName){
        IListView listview = (IListView)this.getView();
        String formId = listview.getBillFormId();
        String appId = listview.getFormShowParameter().getAppId();
        OrgTeamCoopRelServiceHelper helper = OrgTeamCoopRelServiceHelper.getInstance(appId, formId);
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys)) {
            // If the helper reports the rows already at enable "1", only a tip is shown.
            if (helper.checkEnableInfo(dys, "1")) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已为启用状态", "TeamCoopRelPageList_7",
                        "hrmp-hbos-formplugin", new Object[0]));
                return;
            }
            // Each row must pass three checks in this order: its own organisation is enabled, the
            // relation does not start before that organisation's establishment date, and the
            // cooperating organisation is valid.
            for (DynamicObject dyc : dys) {
                if (!helper.checkOrgInfo(dyc)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用", "TeamCoopRelPageList_12",
                            "hrmp-hbos-formplugin", new Object[0]));
                    return;
                }
                if (!helper.checkOrgValideDate(dyc, getModelInfo())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("生效日期不能早于当前%s成立日期", "TeamCoopRelPageList_15",
                            "hrmp-hbos-formplugin", new Object[0]), getModelInfo().getModelName()));
                    return;
                }
                // The result code is read as follows: 1 means the cooperating organisation is not
                // enabled, and 2 means the relation starts before the cooperating organisation
                // does. Any other value lets the loop go on.
                int result = helper.checkCoopValideInfo(dyc, getModelInfo());
                if (result == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("协作组织未启用", "TeamCoopRelPageList_14",
                            "hrmp-hbos-formplugin", new Object[0]));
                    return;
                }
                if (result == 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期不能早于协作组织生效日期", "TeamCoopRelPageList_16",
                            "hrmp-hbos-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // Reached only when every check passed. A failure inside enableOper is caught, logged and
        // reported as a failed enable, and the list is not refreshed.
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys)) {
            try {
                OrgTeamCoopRelServiceHelper.getInstance(appId, formId).enableOper(dys);
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("启用成功", "TeamCoopRelPageList_1", "hrmp-hbos-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("启用失败", "TeamCoopRelPageList_2", "hrmp-hbos-formplugin", new Object[0]));
                logger.error(e);
            }
            return;
        }
        // A mixed selection skips all the checks above and leaves the split into fit and unfit
        // rows to the helper inside showForm.
        this.showForm(dys, "enable", false, false, "enableOper");
    }

    /**
     * Reports whether all rows share the same enable value. A null or empty array counts as true,
     * and so does a single row. For example, values "1","1","0" return false at the third row. An
     * empty value is not compared with the next row; the next row's value simply becomes the one
     * compared from then on.
     */
    @SuppressWarnings("all")
    boolean judgeSameEnable(DynamicObject[] dys) {
        if (!ObjectUtils.isEmpty(dys)) {
            if (dys.length == 1) {
                return true;
            }
            String enable = "";
            for (DynamicObject data : dys) {
                String enableData = data.getString("enable");
                if (!ObjectUtils.isEmpty(enable)) {
                    if (!StringUtils.equals(enable, enableData)) {
                        return false;
                    }
                }
                enable = enableData;
            }
        }
        return true;
    }

    /**
     * Follows the same shape as doEnableOper. A uniform selection that is already disabled ("0")
     * or pending enable ("2") only gets a tip, any other uniform selection is disabled at once,
     * and a mixed selection goes to the confirm form.
     */
    private void doDisableOper(DynamicObject[] dys, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName){
        IListView listview = (IListView)this.getView();
        String formId = listview.getBillFormId();
        String appId = listview.getFormShowParameter().getAppId();
        OrgTeamCoopRelServiceHelper helper = OrgTeamCoopRelServiceHelper.getInstance(appId, formId);
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys)  && helper.checkEnableInfo(dys, "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态", "TeamCoopRelPageList_8",
                    "hrmp-hbos-formplugin", new Object[0]));
            return;
        }
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys) && helper.checkEnableInfo(dys, "2")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为待启用状态", "TeamCoopRelPageList_9",
                    "hrmp-hbos-formplugin", new Object[0]));
            return;
        }
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys)) {
            try {
                OrgTeamCoopRelServiceHelper.getInstance( appId, formId).disableOper(dys);
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "TeamCoopRelPageList_3", "hrmp-hbos-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("禁用失败", "TeamCoopRelPageList_4", "hrmp-hbos-formplugin", new Object[0]));
                logger.error(e);
            }
            return;
        }
        this.showForm(dys, "disable", false, false, "disableOper");
    }

    /**
     * Deletion of a uniform selection is allowed only when the helper confirms the rows are at
     * "2", pending enable. Any other uniform state is refused with an error, and a mixed selection
     * goes to the confirm form.
     */
    private void doDeleteOper(DynamicObject[] dys, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName){
        IListView listview = (IListView)this.getView();
        String formId = listview.getBillFormId();
        String appId = listview.getFormShowParameter().getAppId();
        OrgTeamCoopRelServiceHelper helper = OrgTeamCoopRelServiceHelper.getInstance(appId, formId);
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys) && !helper.checkEnableInfo(dys, "2")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能删除待启用的数据！", "TeamCoopRelPageList_10",
                    "hrmp-hbos-formplugin", new Object[0]));
            return;
        }
        if (!ObjectUtils.isEmpty(dys) && judgeSameEnable(dys)) {
            try {
                OrgTeamCoopRelServiceHelper.getInstance(appId, formId).deleteOper(dys);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "TeamCoopRelPageList_5", "hrmp-hbos-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "TeamCoopRelPageList_6", "hrmp-hbos-formplugin", new Object[0]));
                logger.error(e);
            }
            return;
        }
        this.showForm(dys, "delete", false, false, "deleteOper");
    }

    /**
     * Asks the helper to sort the rows into "fitnum" and "nofitnum" lists for the given operation.
     * It then opens the model's confirm form as a modal, passing the counts and the whole map. A
     * null or empty map opens nothing.
     */
    private void showForm(DynamicObject[] dys, String operType, boolean valideDateCoin, boolean inValideDateCoin, String methodName){
        IListView listview = (IListView)this.getView();
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = listview.getBillFormId();
        Map<String, List<DynamicObject>> map = OrgTeamCoopRelServiceHelper.getInstance(appId, formId).getDataNumInfo(dys, operType, getModelInfo());
        if (ObjectUtils.isEmpty(map)) {
            return;
        }
        String fitnum = "fitnum";
        String nofitnum = "nofitnum";
        // A missing group is treated as an empty list, so the counts never hit null.
        List<DynamicObject> fitList = map.get(fitnum) == null ? new ArrayList<>() : map.get(fitnum);
        List<DynamicObject> nofitList = map.get(nofitnum) == null ? new ArrayList<>() : map.get(nofitnum);
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(getModelInfo().getConfirmForm());
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        // The counts go as strings. For example, 3 fit rows and 2 unfit rows give allnum "5",
        // fitnum "3" and nofitnum "2".
        baseShowParameter.setCustomParam("allnum", fitList.size() + nofitList.size() + "");
        baseShowParameter.setCustomParam("fitnum", fitList.size() + "");
        baseShowParameter.setCustomParam("nofitnum", nofitList.size() + "");
        baseShowParameter.setCustomParam("opertype", operType);
        baseShowParameter.setCustomParam("isvalidedate", valideDateCoin);
        baseShowParameter.setCustomParam("show_btn_exportexcel", Boolean.FALSE);
        baseShowParameter.setCustomParam("isinvalidedate", inValideDateCoin);
        // classname and methodname tell the confirm form which class and method receive the
        // parameters. The method is one of the public enableOper, disableOper or deleteOper below.
        baseShowParameter.setCustomParam("classname", getModelInfo().getCallbackClassName());
        baseShowParameter.setCustomParam("methodname", methodName);
        // With no fit rows, the method is swapped for donothing so that confirming does not act on
        // any row.
        if (fitList.size() == 0) {
            baseShowParameter.setCustomParam("methodname", "donothing");
        }
        JSONObject object = new JSONObject();
        // The map is wrapped under "data", which is the key getFitData reads back when the confirm
        // form hands the parameters over.
        object.put("data", map);
        baseShowParameter.setCustomParam("parameters", object);
        baseShowParameter.setCustomParam("excelname",
                ResManager.loadKDString("导出表格", "TeamCoopRelPageList_0", "hrmp-hbos-formplugin", new Object[0]));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 获取选中行数据信息
     */
    private DynamicObject[] getSelectedRowsInfo(){
        // Takes only the primary keys of the selection and reloads the full rows through
        // getSourceData.
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] keyList = selectedRows.getPrimaryKeyValues();
        return getSourceData(listview.getBillFormId(), keyList);
    }

    /**
     * 根据主键列表查询对应数据
     */
    private DynamicObject[] getSourceData(String formId, Object[] keyList){
        // Fetches the listed fields for every id in the key array. enable is included because
        // judgeSameEnable and the helper checks read it.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "in", keyList);
        String selectProperties = "id,creator,createtime,modifier,"
                + "modifytime,description,org,coopreltypeid,startdate,enddate,enable,cooporgteamid,vid";
        return helper.query(selectProperties, filters);
    }

    /**
     * 启用
     */
    @SuppressWarnings("unchecked")
    public void enableOper(Object o, IFormView view) {
        // Joins the current transaction or starts one. Any exception marks it for rollback, and
        // finally always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            // The view passed in is the confirm form, and its parent is this list, which supplies
            // the bill form id and app id.
            IListView listview = (IListView)view.getParentView();
            String formId = listview.getBillFormId();
            String appId = listview.getFormShowParameter().getAppId();
            DynamicObject[] collection = null;
            // Any parameter that is not a JSONObject leaves collection null, so nothing is enabled
            // and no message is shown.
            if (o instanceof JSONObject) {
                collection = this.getFitData((JSONObject)o,view);
            }
            if (!ObjectUtils.isEmpty(collection)) {
                OrgTeamCoopRelServiceHelper.getInstance(appId, formId).enableOper(collection);
                // The refresh and the success message go to the parent list, not the confirm form.
                view.getParentView().invokeOperation("refresh");
                view.getParentView().showSuccessNotification(
                        ResManager.loadKDString("启用成功", "TeamCoopRelPageList_1", "hrmp-hbos-formplugin", new Object[0]));
                // Sends the actions queued on the parent list along with this view's response, so
                // the refresh and notification reach the list page.
                view.sendFormAction(view.getParentView());
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            view.getParentView().showErrorNotification(
                    ResManager.loadKDString("启用失败", "TeamCoopRelPageList_2", "hrmp-hbos-formplugin", new Object[0]));
            view.sendFormAction(view.getParentView());
        }finally {
            txHandle.close();
        }
    }

    /**
     * 禁用
     */
    @SuppressWarnings("unchecked")
    public void disableOper(Object o, IFormView view) {
        // Mirrors enableOper but calls the helper's disableOper, inside the same transaction and
        // rollback handling.
        TXHandle txHandle = TX.required();
        try {
            IListView listview = (IListView)view.getParentView();
            String formId = listview.getBillFormId();
            String appId = listview.getFormShowParameter().getAppId();
            DynamicObject[] collection = null;
            // Like enableOper, only a JSONObject parameter is turned into rows; anything else does
            // nothing.
            if (o instanceof JSONObject) {
                collection = this.getFitData((JSONObject)o, view);
            }
            if (!ObjectUtils.isEmpty(collection)) {
                OrgTeamCoopRelServiceHelper.getInstance(appId, formId).disableOper(collection);
                view.getParentView().invokeOperation("refresh");
                view.getParentView().showSuccessNotification(
                        ResManager.loadKDString("禁用成功", "TeamCoopRelPageList_3", "hrmp-hbos-formplugin", new Object[0]));
                view.sendFormAction(view.getParentView());
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            view.getParentView().showErrorNotification(
                    ResManager.loadKDString("禁用失败", "TeamCoopRelPageList_4", "hrmp-hbos-formplugin", new Object[0]));
            view.sendFormAction(view.getParentView());
        }
        finally {
            txHandle.close();
        }
    }

    /**
     * 删除
     */
    @SuppressWarnings("unchecked")
    public void deleteOper(Object o, IFormView view) {
        // Mirrors enableOper but calls the helper's deleteOper. An exception rolls back the
        // transaction and reports a failed delete on the parent list.
        TXHandle txHandle = TX.required();
        try {
            IListView listview = (IListView)view.getParentView();
            String formId = listview.getBillFormId();
            String appId = listview.getFormShowParameter().getAppId();
            DynamicObject[] collection = null;
            // Only the fit rows named in the parameters are deleted; the unfit rows are left
            // alone.
            if (o instanceof JSONObject) {
                collection = this.getFitData((JSONObject)o, view);
            }
            if (!ObjectUtils.isEmpty(collection)) {
                OrgTeamCoopRelServiceHelper.getInstance(appId, formId).deleteOper(collection);
                view.getParentView().invokeOperation("refresh");
                view.getParentView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "TeamCoopRelPageList_5", "hrmp-hbos-formplugin", new Object[0]));
               view.sendFormAction(view.getParentView());
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            view.getParentView().showErrorNotification(
                    ResManager.loadKDString("删除失败", "TeamCoopRelPageList_6", "hrmp-hbos-formplugin", new Object[0]));
            view.sendFormAction(view.getParentView());
        }finally {
            txHandle.close();
        }
    }

    /**
     * Named in place of the real method when showForm finds no fit rows, so confirming has no
     * effect.
     */
    public void donothing(Object object, IFormView view) {
    }

    @SuppressWarnings("unchecked")
    private DynamicObject[] getFitData(JSONObject parameters, IFormView view){
        // Relies on each map value being a JSONArray of JSONObjects, as it is once the parameters
        // have passed through JSON. A missing "fitnum" entry leaves list null, and the size call
        // then throws.
        Map<String, JSONArray> map = (Map<String, JSONArray>)parameters.get("data");
        JSONArray list = map.get("fitnum");
        IListView listview = (IListView)view.getParentView();
        String formId = listview.getBillFormId();
        List<Object> ketSet = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object key = list.getJSONObject(i).get("id");
            ketSet.add(key);
        }
        // The rows are reloaded rather than rebuilt from the JSON, so the helper gets full records
        // with the fields from getSourceData.
        DynamicObject[] collection = getSourceData(formId, ketSet.stream().toArray());
        return collection;
    }

    /**
     * Opens the list's bill form for one primary key on a new main-page tab in the given status.
     * Both callers pass VIEW.
     */
    private void showRelationPage(Long pkId, OperationStatus value) {
        String formId = ((IListView)getView()).getBillFormId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(value);
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }
}
