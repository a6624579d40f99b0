/*
 * Drives the edit form for a virtual-team role. On each bind it lays out fields and toolbar
 * buttons by open status: new, edit as "modify", edit as "change", or view. Before enable,
 * disable, change, modify and change-confirm it checks the role's stored enable value. After a
 * save or state operation succeeds it writes history records inside a transaction and rebinds the
 * form in view status. Custom parameters on the form show parameter carry state from one operation
 * to the next bind: pkId, isSetModifyView, isBillListHyperLink, nodeType and nodeId. Field changes
 * keep dependent values in step: a chosen team sets the start-date minimum, the next index and the
 * parent role.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRolesHelper;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamRoleConstants;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @description : 虚拟团队角色编辑页
 */
public class VirtTeamRoleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Written to only by doChangeConfirm, which logs the exception before rolling back.
     */
    private static Log logger = LogFactory.getLog(VirtTeamRoleEdit.class);

    /**
     * 虚拟团队信息模型
     */
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();

    /**
     * Control key of the attachment panel. The change, modify and save-and-new paths enable it,
     * and the list-opened lookup view disables it.
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * Callback id passed with the primary-role confirmations. confirmCallBack acts only on replies
     * that carry this id.
     */
    public static final String CONFIRM_DUTYERS = "confirm_dutypers";

    public static final String CHANGE = "change";

    /**
     * Picks the layout from the show-parameter status. ADDNEW also fills defaults, EDIT splits
     * into modify or change views, VIEW goes to setLookupView, and any other status leaves the
     * form as designed.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        switch (status) {
            case ADDNEW:
                setAddNewView();
                initNewData();
                break;
            case EDIT:
                // afterDoOperation sets this flag to true only for donothing_modify. If it is
                // false or absent, EDIT falls to the change view, so an EDIT open without the flag
                // shows the change layout.
                Boolean isSetModifyView = (Boolean)this.getView().getFormShowParameter().getCustomParam("isSetModifyView");
                if (isSetModifyView != null && isSetModifyView) {
                    setModifyView();
                } else {
                    setChangeView();
                }
                break;
            case VIEW:
                setLookupView();
                break;
            default:
                break;
        }

    }

    /**
     * Sends each state operation to its validator. A validator stops the operation by calling
     * setCancel(true) on the args. Change and change-confirm share validateChange, so both require
     * an enabled role.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_enable":
                validateEnable(args);
                break;
            case "donothing_disable":
                validateDisable(args);
                break;
            case "donothing_change":
                validateChange(args);
                break;
            case "donothing_modify":
                validateModify(args);
                break;
            case "donothing_changeconfirm":
                validateChange(args);
                break;
            default:
                break;
        }
    }

    /**
     * 禁用的时候校验：
     * 1.主负责人角色不能被禁用；
     * 2.只有启用状态能被禁用
     *
     * @param args
     */
    private void validateDisable(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isDutyper = dataEntity.getBoolean("isdutypers");
        if (isDutyper) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("主负责人角色不能被禁用", "VirtteamRolesList_15", "hrmp-hbos-formplugin"));
            args.setCancel(true);
        }
        // The state is read from the database, not from the form. A page opened before another
        // user changed the role is therefore still judged on its current stored value.
        String virtteamRoleEnable = getVirtteamRoleEnable(dataEntity);
        if (virtteamRoleEnable.equals("0")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据已为禁用状态！", "VirtteamRolesList_16", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        } else if (virtteamRoleEnable.equals("2")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("只有已启用的数据才能操作禁用！", "VirtteamRolesList_17", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        }
    }

    /**
     * Looks up the stored enable value by the form's primary key. The role must already exist in
     * the roles entity, because the result of queryOne is used without a null check.
     */
    private String getVirtteamRoleEnable(DynamicObject dataEntity) {
        HRBaseServiceHelper virtteamRoleHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        DynamicObject roleEnable = virtteamRoleHelper.queryOne("enable",dataEntity.getPkValue());
        String enable = roleEnable.getString("enable");
        return enable;
    }

    /**
     * 启用的时候校验：
     * 1.虚拟团队启用状态；
     * 2.已启用的数据不能再启用
     *
     * @param args
     */
    private void validateEnable(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long virtteamId = dataEntity.getLong("virtteamid.id");
        if (!isVirtTeamEnabled(virtteamId)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("所属虚拟团队被禁用,角色无法启用", "VirtteamRolesList_13", "hrmp-hbos-formplugin"));
            args.setCancel(true);
        }
        String virtteamRoleEnable = getVirtteamRoleEnable(dataEntity);
        if (virtteamRoleEnable.equals("1")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据为已启用状态！", "VirtteamRolesList_14", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        }
    }

    /**
     * 修改的时候校验，已启用或已禁用的数据不能修改
     *
     * @param args
     */
    private void validateModify(BeforeDoOperationEventArgs args) {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String virtteamRoleEnable = getVirtteamRoleEnable(dataEntity);
        if (virtteamRoleEnable.equals("1")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据为已启用状态！", "VirtteamRolesList_14", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        }
        if (virtteamRoleEnable.equals("0")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据已为禁用状态！", "VirtteamRolesList_16", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        }
    }


    /**
     * 变更的时候校验
     * 1.只有启用的数据能变更
     *
     * @param args
     */
    private void validateChange(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String virtteamRoleEnable = getVirtteamRoleEnable(dataEntity);
        if (!virtteamRoleEnable.equals("1")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("仅支持已启用数据变更", "VirtteamRolesList_2", "hrmp-hbos-formplugin"));
            this.getView().updateView();
            args.setCancel(true);
        }
    }

    /**
     * Sets the start date to today. When the form was opened from a tree node of type orgTeam, it
     * also pre-fills the team and the next index. A node of any other type returns early, so
     * neither the index nor the date limits are set. With no nodeType at all, only the date limits
     * are applied.
     */
    private void initNewData() {
        Date currentDate = getCurrentDate();
        this.getModel().setValue("startdate", currentDate);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object virtteamId = null;
        Object nodeType = parameter.getCustomParam("nodeType");
        if (null != nodeType) {
            if (!HRStringUtils.equals("orgTeam", nodeType.toString())) {
                this.getModel().setDataChanged(false);
                return;
            }
            // nodeId holds the team id. afterDoOperation puts it there for save-and-new, so the
            // next new role stays in the same team.
            virtteamId = parameter.getCustomParam("nodeId");
            if (isVirtTeamEnabled(virtteamId)) {
                this.getModel().setValue("virtteamid", virtteamId);
            }
        }
        // The index is computed whenever nodeId was supplied, even when the team was not enabled
        // and so was not placed in virtteamid.
        if (null != virtteamId) {
            setIndex(Long.valueOf(virtteamId.toString()));
        }
        initDateControl();
        // Clears the dirty flag so the defaults just written do not count as user edits.
        this.getModel().setDataChanged(false);
    }
    
    

    /**
     * Bounds the start-date picker. The maximum is today. The minimum is the team's establishment
     * date. For a saved role the minimum becomes the start date on the history row with the newest
     * createtime, when that date is later than the establishment date or the role has no team.
     * Example: team established on day 10, history start on day 40, minimum day 40. With a history
     * start on day 5 the minimum stays day 10.
     */
    private void initDateControl() {
        DateEdit dateEdit = (DateEdit) this.getControl("startdate");
        dateEdit.setMaxDate(getCurrentDate());
        long virtteamId = this.getModel().getDataEntity().getLong("virtteamid.id");
        Date establishDate = null;
        // A zero id means no team is chosen, so the establishment-date minimum is skipped.
        if (virtteamId != 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
            QFilter idQfilter = new QFilter("id", "=", virtteamId);
            DynamicObject virtteamBase = helper.queryOne("establishmentdate", new QFilter[] {idQfilter});
            establishDate = virtteamBase.getDate("establishmentdate");
            dateEdit.setMinDate(establishDate);
        }
        long id = this.getModel().getDataEntity().getLong("id");

        // A zero id marks an unsaved role, which has no history rows to consult. A saved role must
        // have at least one history row, because the query result is used without a null check.
        if (id != 0) {
            HRBaseServiceHelper baseServiceHelper =
                new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesHisPage());
            QFilter qfilter = new QFilter("bo", "=", id);
            DynamicObject oldestVirtteamRole =
                baseServiceHelper.queryOne("startdate", new QFilter[] {qfilter}, "createtime desc");
            if (establishDate == null
                || HRDateTimeUtils.dayAfter(oldestVirtteamRole.getDate("startdate"), establishDate)) {
                dateEdit.setMinDate(oldestVirtteamRole.getDate("startdate"));
            }
        }
    }

    /**
     * Locks the number field when an enabled coding rule exists in bos_coderule for the roles
     * entity, and leaves it editable when none exists.
     */
    private void numberConfig() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_coderule");
        QFilter qFilter = new QFilter("bizobjectid", "=", virtTeamInfoModel.getVirtTeamRolesPage());
        qFilter.and("enable", "=", "1");
        boolean codeRuleExistFlag = serviceHelper.isExists(qFilter);
        this.getView().setEnable(!codeRuleExistFlag, "number");
    }

    /**
     * Returns true only when a team row with this id exists and its enable is "1". A missing or
     * non-enabled team gives false.
     */
    private boolean isVirtTeamEnabled(Object virtTeamId) {
        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "=", virtTeamId);
        DynamicObject virtTeamDy =
            serviceHelper.queryOne("id", new QFilter[] {enableFilter, idFilter});
        if (virtTeamDy == null) {
            return false;
        }
        return true;
    }

    /**
     * Reads the highest index among the team's roles (top 1 of index descending) and proposes the
     * next one. Example: a highest index of 41 sets 42, while 999999 stays 999999. If the team has
     * no roles, index is left as it is. The try-with-resources closes the DataSet.
     */
    private void setIndex(Long virtteamId) {
        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        QFilter virtteamIdQfilter = new QFilter("virtteamid", "=", virtteamId);
        try (DataSet dataSet =
            serviceHelper.queryDataSet("VirtTeamRoleEdit.setIndex", "index",
                new QFilter[] {virtteamIdQfilter}, " index desc ").top(1)) {
            if (dataSet.hasNext()) {
                Integer index = dataSet.next().getInteger("index");
                if (index == 999999) {
                    this.getModel().setValue("index", 999999);
                } else {
                    this.getModel().setValue("index", index + 1);
                }
            }
        }
    }

    /**
     * Turns the current moment into yyyy-MM-dd text and parses it back with
     * HRDateTimeUtils.parseDate, so the result keeps only the day in that text. Returns null if
     * parsing throws ParseException.
     */
    private Date getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new role has no state yet, so all state buttons, the change fields, the end date and the
     * right container are hidden. The number field's editability then follows numberConfig.
     */
    private void setAddNewView() {
        this.getView().setVisible(Boolean.FALSE, "changeoper");
        this.getView().setVisible(Boolean.FALSE, "changedesc");
        this.getView().setVisible(Boolean.FALSE, "bar_enable");
        this.getView().setVisible(Boolean.FALSE, "bar_disable");
        this.getView().setVisible(Boolean.FALSE, "bar_modify");
        this.getView().setVisible(Boolean.FALSE, "bar_change");
        this.getView().setVisible(Boolean.FALSE, "bar_changeconfirm");
        this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        this.getView().setVisible(Boolean.FALSE, "enddate");
        this.numberConfig();
    }

    /**
     * Routes each field change to its dependent logic. For virtteamid the primary-role
     * confirmation runs first, before parent, start-date minimum and index are filled from the new
     * team.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "number":
                checkExistNumber();
                break;
            case "isdutypers":
                checkExistIsDutyers();
                break;
            case "rolestypeid":
                clearDutyper();
                break;
            case "virtteamid":
                checkThisVirtTeamExistIsDutyers(e);
                setDataWhenChangeVirtteam(e);
                break;
            default:
                break;
        }
    }

    /**
     * The index is read from the model after the change. A cleared team gives id 0 and skips
     * setIndex, leaving the previous index.
     */
    private void setDataWhenChangeVirtteam(PropertyChangedArgs e) {
        setParent(e);
        setStartDate(e);
        long id = this.getModel().getDataEntity().getLong("virtteamid.id");
        if (id != 0) {
            setIndex(id);
        }
    }

    /**
     * Only the role type equal to WorkRolesConstants.ROLETYPE_CHARGE may keep isdutypers.
     * Switching to any other type clears the flag.
     */
    private void clearDutyper() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long rolestypeid = dataEntity.getLong("rolestypeid.id");
        if (rolestypeid != WorkRolesConstants.ROLETYPE_CHARGE) {
            this.getModel().setValue("isdutypers", Boolean.FALSE);
        }
    }

    /**
     * For a non-primary role, sets parentid to the new team's current primary-duty role. Primary
     * roles are skipped, matching confirmCallBack, which clears their parent. If the team has no
     * primary role, parentid keeps its old value.
     */
    private void setParent(PropertyChangedArgs e) {
        boolean isDutypers = this.getModel().getDataEntity().getBoolean("isdutypers");
        if (isDutypers) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read. Its new value is the selected team object, or null
        // when the field is cleared.
        Object newValue = changeSet[0].getNewValue();
        if (null == newValue) {
            return;
        }
        DynamicObject virtteam = (DynamicObject) newValue;
        Long virtteamId = virtteam.getLong("id");
        HRBaseServiceHelper rolesHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        QFilter dutyersQfilter = new QFilter("virtteamid", "=", virtteamId)
            .and(new QFilter("isdutypers", "=", Boolean.TRUE));
        DynamicObject dutyerRole = rolesHelper.queryOne("id", dutyersQfilter);
        if (null != dutyerRole) {
            this.getModel().setValue("parentid", dutyerRole.getLong("id"));
        }
    }

    /**
     * Runs when isdutypers is ticked on a role with a team. It asks for confirmation only if some
     * other role in that team is already primary. The id != filter stops the role's own stored row
     * from counting; for an unsaved role the id is 0, which matches no real row.
     */
    private void checkExistIsDutyers() {
        boolean isDutypers = this.getModel().getDataEntity().getBoolean("isdutypers");
        if (!isDutypers) {
            return;
        }
        DynamicObject virtteam = this.getModel().getDataEntity().getDynamicObject("virtteamid");
        if (null == virtteam) {
            return;
        }
        long id = this.getModel().getDataEntity().getLong("id");
        QFilter isExistDutyersQfilter = new QFilter("virtteamid", "=", virtteam.getLong("id"))
            .and(new QFilter("isdutypers", "=", Boolean.TRUE))
            .and(new QFilter("id", "!=", id));
        HRBaseServiceHelper rolesHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        boolean exists = rolesHelper.isExists(isExistDutyersQfilter);
        if (exists) {
            String loadKDString =
                ResManager.loadKDString("您正在操作的角色会替代默认负责人成为本虚拟团队的主负责角色,是否继续？", "VirtTeamRoleEdit_4",
                    "hrmp-hbos-formplugin");
            this.getView()
                .showConfirm(loadKDString, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRM_DUTYERS, this));
        }
    }

    /**
     * Same check as checkExistIsDutyers, but the team is taken from the change event's new value.
     * It fires when the team changes while isdutypers is already ticked.
     */
    private void checkThisVirtTeamExistIsDutyers(PropertyChangedArgs e) {
        boolean isDutypers = this.getModel().getDataEntity().getBoolean("isdutypers");
        if (!isDutypers) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if (null == newValue) {
            return;
        }
        DynamicObject virtteam = (DynamicObject) newValue;

        long id = this.getModel().getDataEntity().getLong("id");
        QFilter isExistDutyersQfilter = new QFilter("virtteamid", "=", virtteam.getLong("id"))
            .and(new QFilter("isdutypers", "=", Boolean.TRUE))
            .and(new QFilter("id", "!=", id));
        HRBaseServiceHelper rolesHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        boolean exists = rolesHelper.isExists(isExistDutyersQfilter);
        if (exists) {
            String loadKDString =
                ResManager.loadKDString("您正在操作的角色会替代默认负责角色成为本虚拟团队的主负责角色,是否继续？", "VirtTeamRoleEdit_4",
                    "hrmp-hbos-formplugin");
            this.getView()
                .showConfirm(loadKDString, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRM_DUTYERS, this));
        }
    }

    /**
     * Sets only the start-date minimum, to the new team's establishment date. The history-based
     * minimum from initDateControl is not recomputed here. A cleared team returns at once and
     * keeps the previous minimum.
     */
    private void setStartDate(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if (null == newValue) {
            return;
        }
        DynamicObject virtteam = (DynamicObject) newValue;
        Long virtteamId = virtteam.getLong("id");
        DateEdit dateEdit = (DateEdit) this.getControl("startdate");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        QFilter idQfilter = new QFilter("id", "=", virtteamId);
        DynamicObject virtteamBase = helper.queryOne("establishmentdate", new QFilter[] {idQfilter});
        Date establishDate = virtteamBase.getDate("establishmentdate");
        dateEdit.setMinDate(establishDate);
    }


    /**
     * Answering Yes keeps the role primary and clears parentid. Any other answer unticks
     * isdutypers, so the existing primary role is kept.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_DUTYERS.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("parentid", null);
            } else {
                this.getModel().setValue("isdutypers", Boolean.FALSE);
            }
        }
    }

    /**
     * Warns when another role already uses the typed number, excluding this role's own id. It only
     * notifies and does not cancel anything. getCurRole looks roles up by number, so duplicates
     * affect which row it returns.
     */
    private void checkExistNumber() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String number = dataEntity.getString("number");
        HRBaseServiceHelper rolesHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        QFilter numberQfilter = new QFilter("number", "=", number);
        Long id = dataEntity.getLong("id");
        if (null != id) {
            QFilter idQfilter = new QFilter("id", "!=", id);
            numberQfilter.and(idQfilter);
        }
        boolean exists = rolesHelper.isExists(numberQfilter);
        if (exists) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("编码值重复，请重新填写", "VirtTeamRoleEdit_6", "hrmp-hbos-formplugin"));
        }
    }

    /**
     * Runs follow-up work only when the operation reported success. A validator cancellation or a
     * failed operation leaves the form untouched here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if (null != operationResult && operationResult.isSuccess()) {
            switch (operateKey) {
                case "saveandnew":
                case "save":
                    saveVirtteamRole();
                    FormOperate operate = (FormOperate)args.getSource();
                    // For "save and new", the attachment panel is re-enabled and the new role that
                    // follows opens for the same team, whose next index initNewData computes.
                    boolean containsVariable = operate.getOption().containsVariable("orioperationkey");
                    // The second test catches a save whose option variable orioperationkey names
                    // saveandnew as the operation that started it.
                    if ("saveandnew".equals(operateKey) || containsVariable && operate.getOption().getVariableValue("orioperationkey").equals("saveandnew")) {
                        this.getView().setEnable(true, ATTACHMENTPANELAP);
                        Long virtteamId = this.getModel().getDataEntity().getLong("virtteamid.id");
                        // These parameters are set after saveVirtteamRole has already rebound the
                        // form in VIEW status, so they shape the next new-record bind rather than
                        // the current one.
                        this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
                        this.getView().getFormShowParameter().setCustomParam("nodeType", "orgTeam");
                        this.getView().getFormShowParameter().setCustomParam("nodeId", virtteamId);
                        // Clearing pkId makes the next save follow the first-save branch of
                        // saveVirtteamRole, which calls historyNew.
                        this.getView().getFormShowParameter().setCustomParam("pkId", null);
                    }
                    break;
                case "donothing_change":
                    // updateView rebinds the form. beforeBindData then sees EDIT with the flag
                    // false and shows the change layout.
                    this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                    this.getView().getFormShowParameter().setCustomParam("isSetModifyView", false);
                    this.getView().updateView();
                    break;
                case "donothing_modify":
                    // With the flag true, the rebind in beforeBindData selects setModifyView.
                    this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                    this.getView().getFormShowParameter().setCustomParam("isSetModifyView", true);
                    this.getView().updateView();
                    break;
                case "donothing_enable":
                    doEnable();
                    break;
                case "donothing_disable":
                    doDisable();
                    break;
                case "donothing_changeconfirm":
                    doChangeConfirm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares a change. The date limits are recomputed, the change fields and the confirm button
     * are shown, and save, save-and-new and modify are hidden. The number is locked, changeoper is
     * preset to 1020 and changedesc is cleared. Resetting the dirty flag keeps these presets from
     * counting as edits.
     */
    private void setChangeView() {
        initDateControl();
        this.getView().setEnable(Boolean.TRUE, ATTACHMENTPANELAP);
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.TRUE, "changeoper");
        this.getView().setVisible(Boolean.TRUE, "changedesc");
        this.getView().setVisible(Boolean.TRUE, "bar_changeconfirm");
        this.getView().setVisible(Boolean.FALSE, "bar_save");
        this.getView().setVisible(Boolean.FALSE, "bar_saveandnew");
        this.getView().setVisible(Boolean.FALSE, "bar_modify");
        this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        this.getView().setVisible(Boolean.FALSE, "enddate");
        this.getView().setEnable(Boolean.FALSE, "number");
        this.getModel().setValue("changeoper", Integer.valueOf(1020));
        this.getModel().setValue("changedesc", null);
        this.getModel().setDataChanged(false);
    }

    /**
     * Opens a stored role for direct editing through save. The change and state buttons are
     * hidden, and the number follows the coding-rule check in numberConfig.
     */
    private void setModifyView() {
        this.getView().setEnable(Boolean.TRUE, ATTACHMENTPANELAP);
        this.getView().setVisible(Boolean.FALSE, "bar_modify");
        this.getView().setVisible(Boolean.FALSE, "bar_change");
        this.getView().setVisible(Boolean.TRUE, "bar_save");
        this.getView().setVisible(Boolean.FALSE, "bar_saveandnew");
        this.getView().setVisible(Boolean.FALSE, "bar_changeconfirm");
        this.getView().setVisible(Boolean.FALSE, "changeoper");
        this.getView().setVisible(Boolean.FALSE, "changedesc");
        this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        this.numberConfig();
        this.getModel().setDataChanged(false);
    }

    /**
     * Commits a change in one transaction. It sets enable to "1", builds an event of kind "3" and
     * a history model keyed on startdate, and demotes other primary roles when this one is
     * primary. It then saves and applies the history, writes the matching work-role history, syncs
     * duty work roles and applies the business-object history. Any exception is logged and
     * rethrown after marking rollback, and the handle closes in finally.
     */
    private void doChangeConfirm() {
        SingleEntityHistoryFacade historyFacade =
            new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(virtTeamInfoModel), "id");
        ArrayList<HistoryObjectInfoMdoel> historyObjectInfoMdoels = Lists.newArrayListWithExpectedSize(1);
        DynamicObject modifyEntity = this.getModel().getDataEntity();
        modifyEntity.set("enable", "1");
        TXHandle txHandle = TX.required();
        try {
            Date now = new Date();
            Map<Long, DynamicObject> dynamicObjectMap = Maps.newHashMapWithExpectedSize(1);
            DynamicObject event =
                VirtTeamRolesHelper.genEventObj(modifyEntity, now, "3",
                    virtTeamInfoModel);
            // The map links the event id to the changed role, and is the input updateDutyWorkRoles
            // uses to sync duty work roles by startdate.
            dynamicObjectMap.put(event.getLong("id"), modifyEntity);
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, modifyEntity, "startdate");
            historyObjectInfoMdoels.add(model);
            // Other primary roles are demoted before this role's own history is saved, all within
            // the same transaction.
            if (modifyEntity.getBoolean("isdutypers")) {
                updateOldDutyer(now, modifyEntity, historyFacade);
            }
            historyFacade.batchSaveAndEffectDataHis(historyObjectInfoMdoels);
            DynamicObject changeWorkRole = VirtTeamRolesHelper.changeWorkRole(modifyEntity, virtTeamInfoModel);
            WorkRoleServiceHelper.saveWorkRolesHis("3", new DynamicObject[] {changeWorkRole});
            DutyWorkRolesSynFacade.updateDutyWorkRoles(VirtTeamRoleConstants.TEAM_TYPE_ID,
                VirtTeamRoleConstants.ORG_TYPE_ID, dynamicObjectMap, "startdate");
            // Set before the final rebind so setLookupView takes the list-opened branch, which
            // shows the state buttons.
            this.getView().getFormShowParameter().setCustomParam("isBillListHyperLink", Boolean.TRUE);
            historyFacade.batchModifyAndEffectBoDataHis(historyObjectInfoMdoels);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // Notification, list refresh and the switch to VIEW happen only after the transaction has
        // closed without an exception.
        this.getView().showSuccessNotification(
            ResManager.loadKDString("变更成功", "VirtTeamRoleEdit_7", "hrmp-hbos-formplugin"));
        refreshParentView();
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
    }

    /**
     * Refreshes the opening list, if any, so it shows the new state. A parent that is not a list,
     * or no parent, is left alone.
     */
    private void refreshParentView() {
        // 刷新父视图-立即更新
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof IListView) {
            IListView listView = (IListView)this.getView().getParentView();
            listView.refresh();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * The role id comes from pkId when this page saved or opened with one. Otherwise it is found
     * by number through getCurRole. The model's enable is then set to "1" so the rebound view
     * matches the stored state.
     */
    private void doEnable() {
        ArrayList<Long> idList = Lists.newArrayListWithExpectedSize(1);
        final Object pkObj = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkObj == null) {
            DynamicObject curRole = getCurRole();
            idList.add(curRole.getLong("id"));
        } else {
            // The cast needs pkId to hold a Long. saveVirtteamRole stores the boxed result of
            // getLong, which meets this.
            idList.add((Long)pkObj);
        }
        VirtTeamRolesHelper virtteamRolesHelper = new VirtTeamRolesHelper();
        virtteamRolesHelper.batchEnable(idList, virtTeamInfoModel);
        this.getModel().setValue("enable", "1");
        this.getView().getFormShowParameter().setCustomParam("isBillListHyperLink", Boolean.TRUE);
        this.getView().showSuccessNotification(
            ResManager.loadKDString("启用成功", "VirtTeamRoleEdit_9", "hrmp-hbos-formplugin"));
        refreshParentView();
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
    }

    /**
     * Mirrors doEnable. It calls batchDiscard and sets the model's enable to "0", so setLookupView
     * shows only the enable button afterwards.
     */
    private void doDisable() {
        ArrayList<Long> idList = Lists.newArrayListWithExpectedSize(1);
        final Object pkObj = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkObj == null) {
            DynamicObject curRole = getCurRole();
            idList.add(curRole.getLong("id"));
        } else {
            idList.add((Long)pkObj);
        }
        VirtTeamRolesHelper virtteamRolesHelper = new VirtTeamRolesHelper();
        virtteamRolesHelper.batchDiscard(idList, virtTeamInfoModel);
        this.getModel().setValue("enable", "0");
        this.getView().getFormShowParameter().setCustomParam("isBillListHyperLink", Boolean.TRUE);
        this.getView().showSuccessNotification(
            ResManager.loadKDString("禁用成功", "VirtTeamRoleEdit_10", "hrmp-hbos-formplugin"));
        refreshParentView();
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
    }

    /**
     * Registers this plugin as the F7 listener of the team field so beforeF7Select can shape the
     * team picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit virtteamEdit = (BasedataEdit)this.getView().getControl("virtteamid");
        virtteamEdit.addBeforeF7SelectListener(this);

    }

    /**
     * Opens the team picker as a 900x600 modal lookup list using the team query list and F7 form
     * from virtTeamInfoModel.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String feildKey = arg.getProperty().getName();
        if ("virtteamid".equals(feildKey)) {
            ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.setBillFormId(virtTeamInfoModel.getVirtTeamQueryList());
            showParameter.setFormId(virtTeamInfoModel.getVirtTeamF7());
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("900px");
            cssValue.setHeight("600px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setLookUp(true);
            showParameter.setShowTitle(false);
            // Overrides the earlier setMultiSelect(true), so the picker opens with single
            // selection.
            showParameter.setMultiSelect(false);
            List<Long> orgIdList = getPermOrgs();
            // Team choices are limited to enabled teams whose administrative org is one the current
            // user is permitted to see.
            QFilter qFilter = new QFilter("belongadminorg.id", "in", orgIdList);
            showParameter.getListFilterParameter().setFilter(qFilter.and(new QFilter("enable", "in", new String[] {"1"})));
        }
    }

    /**
     * Returns the org ids the current user may access. The first call asks the hbss IHBSSService
     * method getOrgListFromPermFiles and caches the list as JSON under permorgids in the page
     * cache. Later calls read from the cache. An empty cached string counts as not cached.
     */
    private List<Long> getPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> orgIds;
        String orgIdsString = this.getPageCache().get("permorgids");
        if (HRStringUtils.isEmpty(orgIdsString)) {
            orgIds = (List<Long>)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "getOrgListFromPermFiles", new Object[] {userId});
            this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        } else {
            orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        }
        return orgIds;
    }

    /**
     * pkId tells a first save from a later one. Without it the role is new, so historyNew runs and
     * the new id is stored in pkId. Every later save from this page then goes through historySave.
     */
    private void saveVirtteamRole() {
        final Object pkObj = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkObj == null) {
            historyNew();
            this.getView().getFormShowParameter().setCustomParam("pkId", this.getModel().getDataEntity().getLong("id"));
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "VirtTeamRoleEdit_12", "hrmp-hbos-formplugin"));
        } else {
            historySave();
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "VirtTeamRoleEdit_12", "hrmp-hbos-formplugin"));
        }
        this.getView().getFormShowParameter().setCustomParam("isBillListHyperLink", Boolean.TRUE);
        refreshParentView();
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
    }

    /**
     * When the form was opened from the list or after an operation (isBillListHyperLink), the
     * toolbar follows the stored enable value. "2" shows modify and enable, "1" shows change and
     * disable, and any other value shows only enable. Otherwise the view is read-only with every
     * action button hidden.
     */
    private void setLookupView() {
        Boolean isBillListHyperLink =
            (Boolean)this.getView().getFormShowParameter().getCustomParam("isBillListHyperLink");
        if (null != isBillListHyperLink && isBillListHyperLink) {
            // A non-null currentObjectPKId hides the title panel. The change fields and confirm
            // button are hidden in every state of this branch.
            Object virtteamId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            if (null != virtteamId) {
                this.getView().setVisible(Boolean.FALSE, "titleapanel");
            }
            this.getView().setEnable(Boolean.FALSE, ATTACHMENTPANELAP);
            DynamicObject curRole = getCurRole();
            String curEnable = curRole.getString("enable");
            if (curEnable.equals("2")) {
                this.getView().setVisible(Boolean.TRUE, "bar_modify");
                this.getView().setVisible(Boolean.TRUE, "bar_enable");
                this.getView().setVisible(Boolean.FALSE, "bar_disable");
                this.getView().setVisible(Boolean.FALSE, "bar_change");
                this.getView().setVisible(Boolean.FALSE, "enddate");
            } else if (curEnable.equals("1")) {
                this.getView().setVisible(Boolean.TRUE, "bar_change");
                this.getView().setVisible(Boolean.TRUE, "bar_disable");
                this.getView().setVisible(Boolean.FALSE, "bar_enable");
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
                this.getView().setVisible(Boolean.FALSE, "enddate");
            } else {
                this.getView().setVisible(Boolean.TRUE, "bar_enable");
                this.getView().setVisible(Boolean.FALSE, "bar_disable");
                this.getView().setVisible(Boolean.FALSE, "bar_change");
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
            }
            this.getView().setVisible(Boolean.FALSE, "changeoper");
            this.getView().setVisible(Boolean.FALSE, "changedesc");
            this.getView().setVisible(Boolean.FALSE, "bar_changeconfirm");
            this.getModel().setDataChanged(false);
            return;
        } else {
            this.getView().setVisible(false, "bar_save");
            this.getView().setVisible(Boolean.FALSE, "bar_saveandnew");
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
            this.getView().setVisible(Boolean.FALSE, "bar_change");
            this.getView().setVisible(Boolean.FALSE, "bar_disable");
            this.getView().setVisible(Boolean.FALSE, "bar_enable");
            this.getView().setVisible(Boolean.FALSE, "bar_changeconfirm");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap18");
            this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        }
    }

    /**
     * Looks the role up by number, not by id, and loads only id and enable. It returns null when
     * no role has the number, and an arbitrary match when several do.
     */
    private DynamicObject getCurRole() {
        HRBaseServiceHelper roleHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        String number = this.getModel().getDataEntity().getString("number");
        DynamicObject curRole = roleHelper.queryOne("id,enable", new QFilter("number", "=", number));
        return curRole;
    }

    /**
     * Saves an edit of a stored role as an event of kind "3" in one transaction. If the role is
     * primary, other primary roles in its team are demoted first. The business-object history is
     * then modified and applied. On an exception the transaction is marked for rollback and the
     * exception rethrown.
     */
    private void historySave() {
        Date now = new Date();
        TXHandle txHandle = TX.required();
        try {
            DynamicObject modifyRole = this.getModel().getDataEntity();
            DynamicObject modifyEventObj =
                VirtTeamRolesHelper.genEventObj(modifyRole, now, "3",
                    virtTeamInfoModel);
            SingleEntityHistoryFacade modifyHistoryFacade = new SingleEntityHistoryFacade(
                VirtTeamRolesHelper.getVirtteamRoleModel(virtTeamInfoModel), "id");
            if (modifyRole.getBoolean("isdutypers")) {
                updateOldDutyer(now, modifyRole, modifyHistoryFacade);
            }
            HistoryObjectInfoMdoel modifyModel = new HistoryObjectInfoMdoel(modifyEventObj, modifyRole, "startdate");
            ArrayList<HistoryObjectInfoMdoel> modelList = Lists.newArrayListWithExpectedSize(1);
            modelList.add(modifyModel);
            modifyHistoryFacade.batchModifyAndEffectBoDataHis(modelList);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Creates a new role in one transaction. enable is set to "2" and status to "C" before any
     * history is written, so the stored row starts in the state that validateModify accepts. The
     * event is of kind "2". Other primary roles are demoted first when the new role is primary.
     */
    private void historyNew() {
        Date now = new Date();
        TXHandle txHandle = TX.required();
        try {
            DynamicObject newRole = this.getModel().getDataEntity();
            newRole.set("enable", "2");
            newRole.set("status", "C");
            SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(
                VirtTeamRolesHelper.getVirtteamRoleModel(virtTeamInfoModel), "id");

            if (newRole.getBoolean("isdutypers")) {
                updateOldDutyer(now, newRole, historyFacade);
            }
            DynamicObject newRoleEventObj = VirtTeamRolesHelper.genEventObj(newRole, now,
                "2", virtTeamInfoModel);
            HistoryObjectInfoMdoel newModel = new HistoryObjectInfoMdoel(newRoleEventObj, newRole, "startdate");
            ArrayList<HistoryObjectInfoMdoel> newModelList = Lists.newArrayListWithExpectedSize(1);
            newModelList.add(newModel);
            historyFacade.batchSaveAndEffectBoDataHis(newModelList);

        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }


    /**
     * Loads every role of the same team that is marked primary, with all history fields. Each one
     * whose number differs from the given role's is unticked and gets an event of kind "3". The
     * matching role is skipped so it is not demoted. The demotions are saved in one batch on the
     * caller's facade, inside the transaction each caller has already opened. With no other
     * primary roles, nothing is written.
     */
    private void updateOldDutyer(Date now, DynamicObject role, SingleEntityHistoryFacade historyFacade) {
        HRBaseServiceHelper rolesHelper =
            new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        Long virtteamId = role.getLong("virtteamid.id");
        QFilter DutyersQfilter = new QFilter("virtteamid", "=", virtteamId)
            .and(new QFilter("isdutypers", "=", Boolean.TRUE));
        String fieldStr = HistoryEntityUtils.getFieldsNamesString(virtTeamInfoModel.getVirtTeamRolesPage());
        DynamicObject[] oldDutyers = rolesHelper.query(fieldStr, new QFilter[] {DutyersQfilter});
        ArrayList<HistoryObjectInfoMdoel> oldModelList = Lists.newArrayListWithExpectedSize(1);
        if (null != oldDutyers && !(oldDutyers.length <= 0)) {
            for (DynamicObject oldDutyer : oldDutyers) {
                if (!(oldDutyer.getString("number").equals(role.getString("number")))) {
                    oldDutyer.set("isdutypers", Boolean.FALSE);
                    DynamicObject oldRoleEventObj = VirtTeamRolesHelper.genEventObj(oldDutyer, now,
                        "3", virtTeamInfoModel);
                    HistoryObjectInfoMdoel modifyModel =
                        new HistoryObjectInfoMdoel(oldRoleEventObj, oldDutyer, "startdate");
                    oldModelList.add(modifyModel);
                }
            }
            if (oldModelList.size() > 0) {
                historyFacade.batchSaveAndEffectDataHis(oldModelList);
            }
        }
    }

}
