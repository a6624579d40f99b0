/*
 * Backs the edit form of a project role record: it shows and hides buttons and fields by the
 * "source" custom parameter, form status and the stored enable value, fills the superior role and
 * its project team from the chosen project team, and checks enable, disable, save and change
 * operations before they run. initialize must run first, because it stores the shared
 * ProjectRoleInfoModel that every helper call takes and the appId that uploads need. On binding,
 * setButtonStatue lays out the controls before data is bound, and afterBindData then gives a new
 * record its id and loads its attachments. Enable and disable write history and sync work roles
 * inside one transaction. Saves that make the role the main responsible role of a team that
 * already has one go through a confirmation dialog whose callback finishes the save.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * Registers itself in registerListener as the F7 listener of the projteam and superroles fields
 * and as the upload listener of the attachment panel, so those controls' events arrive here.
 */
public class ProjectRolesViesPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, UploadListener {
    private static final Log logger = LogFactory.getLog(ProjectRolesViesPlugin.class);

    /**
     * Key of the form custom parameter that checkIsDutypers writes (under the same literal text)
     * and that the dodisable branch of setButtonStatueChange reads back.
     */
    private static final String CANCEL_DISABLE = "cancelDisable";
    /**
     * These operation keys also serve as confirmation callback ids and, for savenew and
     * savechange, as the keys of the buttons that are shown or hidden.
     */
    private static final String SAVE = "save";
    private static final String SAVE_NEW = "savenew";
    private static final String SAVE_CHANGE = "savechange";
    /**
     * Control key of the attachment panel, also used as the attachment field key when attachments
     * are read for the record.
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Same text as ATTACHMENTPANELAP; used as the map key under which uploaded files are handed to
     * saveTempAttachments.
     */
    private static final String ATTACH_KEY = "attachmentpanelap";
    /**
     * Set once in initialize and passed to every ProjectRolesServiceHelper and
     * ProjectRolesEventServiceHelper call; it also supplies the list and tree form ids for the F7
     * dialogs and the entity numbers for ids and history.
     */
    private ProjectRoleInfoModel projectRoleInfoModel;

    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel) {
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    /**
     * Returns a new default model on each call; because it is protected, a subclass can override
     * it to supply a different ProjectRoleInfoModel.
     */
    protected ProjectRoleInfoModel getProjectRoleInfo() {
        return new ProjectRoleInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Kept for upload, which passes it to AttachmentServiceHelper.saveTempAttachments.
        this.appId = this.getModel().getDataEntityType().getAppId();
        this.initProjectRoleInfo(this.getProjectRoleInfo());
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Does not call super; all pre-binding work is the control layout in setButtonStatue.
        this.setButtonStatue(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /*第一次加载附件信息*/
        final String sourceValue = (String) this.getView().getFormShowParameter().getCustomParam("source");
        // getSource maps the parameter to 0, 1 or 2, e.g. "new" gives 0 and a missing parameter
        // gives 1.
        final int source = getSource(sourceValue);

        Long rolesId = this.getRolesId();
        // An id is generated only for the add-new source and only while the entity still has id 0,
        // so reopening an existing record keeps its id.
        if (OperationStatus.ADDNEW.getValue() == source && rolesId.longValue() == 0L) {
            // 新增时生成主键
            this.genRolesPkId();
            // Read again so the attachment lookup below uses the freshly generated id.
            rolesId = this.getRolesId();
        }
        // Attachments are stored against the entity number, record id and panel key; id 0 has
        // nothing stored, so the lookup is skipped.
        if (rolesId.longValue() != 0L) {
            final AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(ATTACHMENTPANELAP);
            final List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(HBOS_PROJECTROLES, rolesId, ATTACHMENTPANELAP);
            attachmentPanel.bindData(attachs);
        }
        this.initProjectTeam();

        // Clears the dirty flag so the id and project team written during binding do not count as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 产生工作角色ID
     */
    private void genRolesPkId() {

        // 产生ID
        final Long rolesPkId = this.genPkId(this.projectRoleInfoModel.getProjectRolesPageNumber());
        this.getModel().getDataEntity().set("id", rolesPkId);

    }

    /**
     * 项目组带入，或私有项目在新增状态
     */
    private void initProjectTeam() {
        // Only a non-empty projteam parameter from the opening form is applied; a missing or empty
        // one leaves the field as bound.
        final String projTeam = (String) this.getView().getFormShowParameter().getCustomParam("projteam");
        if (null != projTeam && projTeam.length() > 0) {
            // Setting the team through the model runs the projteam branch of propertyChanged,
            // which fills project and superior role.
            this.getModel().setValue("projteam", projTeam);
            this.getView().updateView("projteam");
            // The change operator and description fields are cleared after the team is set, so a
            // pre-filled team starts with empty change fields.
            this.getModel().setValue("changeopertemp", null);
            this.getModel().setValue("changedesctemp", null);
            return;
        }

    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取基础表格编辑控件
        final BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("projteam");
        basedataEdit.addBeforeF7SelectListener(this);
        final BasedataEdit superrolesEdit = (BasedataEdit) this.getView().getControl("superroles");
        superrolesEdit.addBeforeF7SelectListener(this);

        final AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(ATTACHMENTPANELAP);
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 基础编辑控件展开F7之前事件
     *
     * @param event
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        // The source is the edit control whose F7 was triggered, either projteam or superroles.
        BasedataEdit parentRole = (BasedataEdit) event.getSource();

        // Only a click on the F7 button is replaced by the custom dialog; other lookups keep the
        // platform default list.
        if (parentRole.isF7Click()) {
            // The default lookup is cancelled and the configured list form is opened instead
            // through showForm, reusing the event's show parameter.
            event.setCancel(true);
            String propertyName = event.getProperty().getName();
            if ("projteam".equals(propertyName)) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // The bill form id and tree form id come from the shared model, so the dialog
                // lists project teams as that model defines them.
                showParameter.setBillFormId(this.projectRoleInfoModel.getProjTeamQueryList());
                showParameter.setFormId(this.projectRoleInfoModel.getProjTeamTreeList());
                //显示在弹出的对话框中
                StyleCss formConfig = new StyleCss();
                formConfig.setWidth("960px");
                formConfig.setHeight("580px");
                showParameter.getOpenStyle().setInlineStyleCss(formConfig);
                // Only rows whose enable field equals "1" are offered.
                QFilter qFilter = new QFilter("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(showParameter);

            } else if ("superroles".equals(propertyName)) {
                // 上级工作角色
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // Same dialog setup as for projteam, but with the role list and tree forms, for
                // picking the superior role.
                showParameter.setBillFormId(this.projectRoleInfoModel.getProjRoleQueryList());
                showParameter.setFormId(this.projectRoleInfoModel.getProjRoleTreeList());

                StyleCss formConfig = new StyleCss();
                formConfig.setWidth("960px");
                formConfig.setHeight("580px");
                showParameter.getOpenStyle().setInlineStyleCss(formConfig);
                QFilter qFilter = new QFilter("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);

                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 操作校验前，参数为：BeforeDoOperationEventArgs
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Builds a one-element array of the current entity, loads its stored copy by id, and then
        // checks per operation key; a failed check cancels the operation and shows an error.
        super.beforeDoOperation(e);
        Object source = e.getSource();
        FormOperate operation = (FormOperate) source;
        String operateKey = operation.getOperateKey();
        DynamicObject[] dataEntity = {this.getModel().getDataEntity()};
        // The loop skips duplicate ids; with the single current entity the list holds exactly one
        // id.
        List<Long> roleIdList = new ArrayList<>(dataEntity.length);
        for (DynamicObject dyn : dataEntity) {
            Long id = dyn.getLong("id");
            if (!roleIdList.contains(id)) {
                roleIdList.add(id);
            }
        }
        // Null or empty means nothing is stored under this id, e.g. after the record was deleted
        // elsewhere.
        DynamicObject[] projectRolesInfoList = ProjectRolesServiceHelper.getProjectRolesInfoList(roleIdList,this.projectRoleInfoModel);
        String number = (String) this.getModel().getValue("number");
        switch (operateKey) {
            // 启用
            case "doenable":
                // Enable needs a stored record, and no stored row may already hold a value found
                // in the enabled code.
                if (projectRolesInfoList == null || projectRolesInfoList.length <= 0) {
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                    return;
                } else {
                    for (DynamicObject projectRolesInfo : projectRolesInfoList) {
                        String enable = projectRolesInfo.getString("enable");
                        if (BusinessStateEnum.ENABLE.getCode().contains(enable)) {
                            e.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("数据已为启用状态！", "ProjectRolesList_4", "hrmp-hbos-formplugin"));
                            return;
                        }
                    }
                }
                // createWorkRole gets the entity before its enable flag changes; the array it
                // returns is saved later in doEnableUpdate.
                DynamicObject[] oldDatas = ProjectRolesServiceHelper.createWorkRole(dataEntity, this.projectRoleInfoModel);
                ProjectRolesServiceHelper.updateDynamicFieldValue(dataEntity, "enable", BusinessStateEnum.ENABLE.getCode());
                // History and work-role sync run here, before the operation itself; an exception
                // in them propagates out of this handler.
                this.doEnableUpdate(dataEntity, oldDatas, operateKey);
                break;
            // 禁用
            case "dodisable":
                if (projectRolesInfoList == null || projectRolesInfoList.length <= 0) {
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
                    return;
                } else {
                    for (DynamicObject projectRolesInfo : projectRolesInfoList) {
                        String enable = projectRolesInfo.getString("enable");
                        if (BusinessStateEnum.DISABLE.getCode().contains(enable)) {
                            e.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("数据已为禁用状态！", "ProjectRolesList_6", "hrmp-hbos-formplugin"));
                            return;
                        }
                    }
                }
                // A main responsible role gets the message and returns early; checkIsDutypers also
                // records the flag that afterDoOperation uses to restore the view layout.
                if (this.checkIsDutypers(e)) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "主负责人不支持禁用，您可设置新负责人替换当前负责人。", "ProjectRolesViesPlugin_3", "hrmp-hbos-formplugin"));
                    return;
                }
                // Disable marks the in-memory entity with the disable code before history is
                // written.
                ProjectRolesServiceHelper.updateDynamicFieldValue(dataEntity, "enable", BusinessStateEnum.DISABLE.getCode());
                this.doEnableUpdate(dataEntity, null, operateKey);
                break;
            // Save-and-new: a stored copy must still be in the not-yet-created state, otherwise
            // the page is stale; with no stored copy, the state check is skipped.
            case SAVE_NEW:
                // 校验数据状态
                if (projectRolesInfoList != null && projectRolesInfoList.length > 0) {
                    for (DynamicObject projectRolesInfo : projectRolesInfoList) {
                        String enable = projectRolesInfo.getString("enable");
                        if (!BusinessStateEnum.UNCREATE.getCode().contains(enable)){
                            e.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                            return;
                        }
                    }
                }
                // The number must not contain Chinese characters, the same rule checkNumber
                // reports while editing.
                if (ProjectRolesServiceHelper.isContainChinese(number)){
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入英文、数字或特殊字符。", "ProjectRolesViesPlugin_2", "hrmp-hbos-formplugin"));
                    return;
                }
                // doSave either saves through the operation service or opens the main-role
                // confirmation.
                doSave(e, operateKey);
                break;
            // Plain save runs the same two checks but does not call doSave, so the platform's own
            // save proceeds.
            case SAVE:
                // 校验数据状态
                if (projectRolesInfoList != null && projectRolesInfoList.length > 0) {
                    for (DynamicObject projectRolesInfo : projectRolesInfoList) {
                        String enable = projectRolesInfo.getString("enable");
                        if (!BusinessStateEnum.UNCREATE.getCode().contains(enable)){
                            e.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4", "hrmp-hbos-opplugin"));
                            return;
                        }
                    }
                }
                if (ProjectRolesServiceHelper.isContainChinese(number)){
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入英文、数字或特殊字符。", "ProjectRolesViesPlugin_2", "hrmp-hbos-formplugin"));
                    return;
                }
                break;
            // Change runs no state check; it needs a valid number and a change operator before
            // doSave.
            case SAVE_CHANGE:
                if (ProjectRolesServiceHelper.isContainChinese(number)){
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入英文、数字或特殊字符。", "ProjectRolesViesPlugin_2", "hrmp-hbos-formplugin"));
                    return;
                }
                // checkNull shows its own message, so only the cancel is needed here.
                if (checkNull(e, "changeopertemp")) {
                    e.setCancel(true);
                    return;
                }
                this.doSave(e, operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * Only works for base data fields, because the control is cast to BasedataEdit; the message is
     * the field's localized display name followed by the not-empty text.
     */
    private boolean checkNull(BeforeDoOperationEventArgs e, String name) {
        final BasedataEdit control = (BasedataEdit) this.getControl(name);
        final BasedataProp property = (BasedataProp) control.getProperty();
        if (null == this.getModel().getValue(name)) {
            this
                    .getView()
                    .showErrorNotification(
                            property.getDisplayName().getLocaleValue() + ResManager.loadKDString("不允许为空。",
                                    "ProjectRolesViesPlugin_6", "hrmp-hbos-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Reached from the confirmation opened in doSave; the callback id is the operation key, so
        // only savenew and savechange are handled here.
        super.confirmCallBack(messageBoxClosedEvent);
        if ((StringUtils.equals(SAVE_NEW, messageBoxClosedEvent.getCallBackId())
                        || StringUtils.equals(SAVE_CHANGE, messageBoxClosedEvent.getCallBackId()))
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            // Finishes the save that doSave held back; failures were already shown by
            // doSaveServiceOP.
            final OperationResult opResult = this.doSaveServiceOP(messageBoxClosedEvent.getCallBackId());
            /* 保存失败 */
            if (opResult == null || !opResult.isSuccess()) {
                return;
            }

            // Switches to view status and refreshes before adjusting buttons, the same layout
            // doSave applies when it saves without confirmation.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().updateView();

            if (StringUtils.equals(SAVE_CHANGE, messageBoxClosedEvent.getCallBackId())) {
                /* 按钮显示 */
                this.getView().setVisible(true, "dodisable", "bar_modify");
                this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "update", "doenable");
                this.getView().setVisible(false, "changeopertemp");
                this.getView().setVisible(false, "changedesctemp");
                this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
            } else if (StringUtils.equals(SAVE_NEW, messageBoxClosedEvent.getCallBackId())) {
                /* 按钮显示 */
                this.getView().setVisible(true, "update", "doenable");
                this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "dodisable", "bar_modify");
                this.getView().setVisible(false, "changeopertemp");
                this.getView().setVisible(false, "changedesctemp");
                this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
            }
            // Cleared after the refresh so the saved state does not count as unsaved edits.
            this.getModel().setDataChanged(false);
            if (SAVE_NEW.equals(messageBoxClosedEvent.getCallBackId())) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功", "ProjectRolesViesPlugin_4", "hrmp-hbos-formplugin"));
            } else if (SAVE_CHANGE.equals(messageBoxClosedEvent.getCallBackId())) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("变更成功", "ProjectRolesViesPlugin_5", "hrmp-hbos-formplugin"));

            }
        }

    }

    /**
     * Always runs the "save" operation locally on the current entity; the real key (savenew or
     * savechange) travels in the option variable "operateKey". A failed result is shown here, and
     * callers stop on a null or unsuccessful result.
     */
    public OperationResult doSaveServiceOP(String operateKey) {
        final OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operateKey", operateKey);
        final OperationResult opResult = opImpl.localInvokeOperation("save",
                new DynamicObject[] {this.getModel().getDataEntity()}, operateOption);
        if (!opResult.isSuccess()) {
            this.getView().showOperationResult(opResult);
        }
        return opResult;
    }

    /**
     * 保存|保存并新增|变更 校验
     *
     * @param e
     * @param operateKey
     */
    private void doSave(BeforeDoOperationEventArgs e, String operateKey) {
        // If the role is flagged as main responsible and the team's current main role has another
        // id, asks for confirmation and stops; confirmCallBack then saves. Example: team main role
        // id 100, this role id 200, flag set gives the dialog; if this role is 100, it saves
        // directly.
        final DynamicObject dyn = this.getModel().getDataEntity();
        DynamicObject projTeam = dyn.getDynamicObject("projteam");
        DynamicObject projRoles = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(projTeam, this.projectRoleInfoModel);
        if ((boolean) this.getModel().getValue("isdutypers") && (projRoles != null && dyn.getLong("id") != projRoles.getLong("id"))) {
            // The operation key becomes the callback id, which confirmCallBack uses to pick its
            // branch.
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            this
                    .getView()
                    .showConfirm(
                            ResManager
                                    .loadKDString(
                                            "你正在操作的角色会替代原有角色成为本组织的主负责人角色，是否继续？",
                                            "ProjectRolesViesPlugin_7", "hrmp-hbos-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            return;
        }
        /*校验通过*/
        final OperationResult opResult = doSaveServiceOP(operateKey);
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        /*保存成功后，隐藏暂存按钮*/
        setVisibleOwn(false, SAVE_NEW);
        setVisibleOwn(false, "bar_modify");
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
        setVisibleOwn(true, "doenable");
        setVisibleOwn(true, "update");
        this.getModel().setDataChanged(false);
        // Save-and-new leaves update and enable visible; change leaves disable and modify visible
        // instead.
        if (SAVE_NEW.equals(operateKey)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(true, "update", "doenable");
            this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "dodisable", "bar_modify");
            this.getView().setVisible(false, "changeopertemp");
            this.getView().setVisible(false, "changedesctemp");
            this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "ProjectRolesViesPlugin_4", "hrmp-hbos-formplugin"));
        } else if (SAVE_CHANGE.equals(operateKey)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(true, "dodisable", "bar_modify");
            this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "update", "doenable");
            this.getView().setVisible(false, "changeopertemp");
            this.getView().setVisible(false, "changedesctemp");
            this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("变更成功", "ProjectRolesViesPlugin_5", "hrmp-hbos-formplugin"));
        }
    }

    /**
     * Returns true when isdutypers is set, and stores that value under CANCEL_DISABLE; when false,
     * the parameter is not written.
     */
    private boolean checkIsDutypers(BeforeDoOperationEventArgs e) {
        final Object value = this.getView().getModel().getValue("isdutypers");
        if ((null != value && (Boolean) value)) {
            this.getView().getFormShowParameter().setCustomParam("cancelDisable", value);
            return true;
        }
        return false;
    }

    /**
     * 启用、禁用时生成历史并同步工作角色
     *
     * @param doSelectedRows
     * @param oldDatas
     * @param operateKey
     */
    @SuppressWarnings("unchecked")
    private void doEnableUpdate(DynamicObject[] doSelectedRows,DynamicObject[] oldDatas, final String operateKey) {
        // Joins or opens a transaction; any exception marks it for rollback and is rethrown, and
        // the handle is closed in every case.
        TXHandle txHandle = TX.required();
        try {
            /**
             * 生成历史，并生效
             */
            Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>();
            List<HistoryObjectInfoMdoel> historyMdoels = ProjectRolesEventServiceHelper.getHistoryMdoels(operateKey, doSelectedRows, dynamicObjectMap, this.projectRoleInfoModel);
            // History rows are saved and made effective under the history entity number from the
            // shared model.
            ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(this.projectRoleInfoModel.getProjectRolesHisPageNumber(), historyMdoels, this.projectRoleInfoModel);
            /**
             * 生成工作角色
             */
            if (null != operateKey && operateKey.equals("doenable")) {
                // 创建新数据到工作角色
                DutyWorkRolesSynFacade.addNewDutyWorkRoles(ProjectRolesServiceHelper.getTeamType(), ProjectRolesServiceHelper.getOrgType(), dynamicObjectMap, "startdate");
                ProjectRolesServiceHelper.saveWorkRole(oldDatas, operateKey);
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功！", "ProjectRolesList_3", "hrmp-hbos-formplugin"));
            } else {
                // 禁用操作
                ProjectRolesServiceHelper.saveWorkRoleDisable(doSelectedRows, operateKey, this.projectRoleInfoModel);
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功！", "ProjectRolesList_5", "hrmp-hbos-formplugin"));
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 操作成功后，事件名，参数为：AfterDoOperationEventArgs
     *
     * @param e
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        // Per-key handling first, then attachments are rebound for every operation, then
        // setButtonStatueChange sets the final layout.
        final String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "modify":
                // Modify makes the change operator required, refills project and superior role
                // from stored values, and shows the change fields.
                this.initChangeMustInput();
                this.doMianProjRolesViewAndEdit();
                setVisibleOwn(true, "changeopertemp");
                setVisibleOwn(true, "changedesctemp");
                this.setVisibleOwn(false, "update");
                break;
            // Save, change, enable and disable keys only clear the dirty flag, and only when the
            // operation succeeded.
            case SAVE_NEW:
                this.setDataChanged(e);
                break;
            case SAVE_CHANGE:
                this.setDataChanged(e);
                break;
                case SAVE:
                this.setDataChanged(e);
                break;
            case "doenable":
                this.setDataChanged(e);
                break;
            case "dodisable":
                this.setDataChanged(e);
                break;
            case "close":
                break;
            default:
                break;
        }
        /*加载附件信息*/
        Long rolesId = this.getRolesId();
        // Id 0 means no record to read attachments for, so the panel is left as is.
        if (rolesId.longValue() != 0L) {
            final AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(ATTACHMENTPANELAP);
            final List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(HBOS_PROJECTROLES, rolesId, ATTACHMENTPANELAP);
            attachmentPanel.bindData(attachs);
        }
        this.setButtonStatueChange(e, operateKey);
    }

    private void setDataChanged(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // A missing or failed result leaves the dirty flag as it was.
        if (null != operationResult && operationResult.isSuccess()) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 变更栏，设置必录
     */
    private void initChangeMustInput() {
        // Marks the field required on the form; beforeDoOperation separately checks it for
        // savechange through checkNull.
        final BasedataEdit control = (BasedataEdit) this.getView().getControl("changeopertemp");
        control.setMustInput(true);
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        // Each field change refreshes the fields derived from it.
        switch (propertyName) {
            case "rolestype":
                // Role type decides whether isdutypers is shown.
                this.setIsDutypersEnable();
                break;
            // 项目团队
            case "projteam":
                // A new team refills project and superior role and rechecks the number.
                this.doMianProjRoles();
                this.checkNumber();
                break;
            // 开始日期
            case "startdate":
                this.validateEndDate(e);
                break;
            case "superroles":
                // The superior role's team is copied into projroles.
                this.changeSuperrolesProjTeam(e);
                break;
            case "number":
                this.checkNumber();
                break;
            case "isdutypers":
                // Unchecked takes the superior role from the main role of the own team; checked
                // takes it from the main role of the parent team.
                final boolean isdutypers = (boolean) this.getModel().getValue("isdutypers");
                if (! isdutypers) {
                    this.doMianProjRoles();
                } else {
                    this.doMianProjRolesParent(e);
                }
                break;
            default:
        }
    }

    private void changeSuperrolesProjTeam(PropertyChangedArgs e) {
        // projroles follows the superior role's team; a superior role without a team leaves
        // projroles unchanged, and clearing the superior role clears it.
        final DynamicObject superroles = this.getModel().getDataEntity().getDynamicObject("superroles");
        if (null != superroles) {
            DynamicObject superroleProjTeam = superroles.getDynamicObject("projteam");
            if (null != superroleProjTeam){
                this.getModel().setValue("projroles",superroleProjTeam);
            }
        } else {
            this.getModel().setValue("projroles", null);
        }

    }

    /**
     * 校验编码
     */
    private void checkNumber() {
        // Only notifies; the value stays, and saving is blocked later in beforeDoOperation.
        final String number = (String) this.getModel().getValue("number");
        if (ProjectRolesServiceHelper.isContainChinese(number)){
            this.getView().showErrorNotification(ResManager.loadKDString("请输入英文、数字或特殊字符。", "ProjectRolesViesPlugin_2", "hrmp-hbos-formplugin"));
        }
        final DynamicObject projteam = (DynamicObject) this.getModel().getValue("projteam");
        if (null != projteam && null != number) {
            return;
        }
    }

    /**
     * 校验开始日期
     *
     * @param e
     */
    private void validateEndDate(PropertyChangedArgs e) {
        // Only the first changed row is checked; clearing the date is accepted.
        ChangeData changeData = e.getChangeSet()[0];
        if (null == changeData.getNewValue()) {
            return;
        }
        Date disbanddate = (Date) changeData.getNewValue();
        // Compared with the current instant, not the day: a date of earlier today passes, while
        // tomorrow gives a positive difference and is rejected. Setting null afterwards re-enters
        // this method, which then returns at the null check.
        long diff = disbanddate.getTime() - System.currentTimeMillis();
        if (diff > 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择今天及以前的日期", "ProjectRolesViesPlugin_0", "hrmp-hbos-formplugin"));
            this.getModel().setValue("startdate", null);
        }

    }

    /**
     * 获取上级主角色
     *
     * @param e
     */
    private void doMianProjRolesParent(PropertyChangedArgs e) {
        // Looks up the parent team of the current team and uses that team's main role as superior
        // role; with no current team, null is passed on to the helper.
        DynamicObject projteam = (DynamicObject) this.getModel().getValue("projteam");
        DynamicObject parentProjTeam = null;
        if (null != projteam) {
            parentProjTeam = ProjectRolesServiceHelper.getParentProjTeamByProjId(projteam, this.projectRoleInfoModel);
        }
        final DynamicObject parentMianProjRoles = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(parentProjTeam, this.projectRoleInfoModel);
        // No main role found clears both superroles and projroles, unlike doMianProjRoles, which
        // leaves them untouched.
        if (null == parentMianProjRoles) {
            this.getModel().setValue("superroles", null);
            this.getModel().setValue("projroles", null);
            return;
        }
        // Set by id, letting the model resolve the base data row.
        this.getModel().setValue("superroles", parentMianProjRoles.getLong("id"));
        this.initProjRolesAndProjectTeam(parentMianProjRoles);
    }

    private void initProjRolesAndProjectTeam(DynamicObject parentMianProjRoles) {
        // Copies the given role's team id into projroles; a role without a team leaves projroles
        // unchanged.
        final DynamicObject projteam = parentMianProjRoles.getDynamicObject("projteam");
        if (null != projteam){
            this.getModel().setValue("projroles",projteam.getLong("id"));
        }
    }

    /**
     * 获取主角色
     */
    private void doMianProjRoles() {
        // Copies the team's project id, moves to the parent team (looked up by id) when isdutypers
        // is set, and uses that team's main role as superior. Example: with the flag set on team
        // B, whose parent is A, A's main role becomes superior; with no main role found,
        // superroles keeps its old value.
        DynamicObject projTeam = (DynamicObject) this.getModel().getValue("projteam");
        if (projTeam != null) {
            this.getModel().setValue("project", projTeam.get("project.id"));
            if ((boolean) this.getModel().getValue("isdutypers")){
                projTeam = ProjectRolesServiceHelper.getParentProjTeamByProjId(Long.valueOf(projTeam.getLong("id")),this.projectRoleInfoModel);
            }
            DynamicObject projRoles = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(projTeam , this.projectRoleInfoModel);
            if (null == projRoles){
                return;
            }
            this.getModel().setValue("superroles", projRoles.getLong("id"));
            this.initProjRolesAndProjectTeam(projRoles);
        }
    }

    private void doMianProjRolesViewAndEdit() {
        // Reapplies the stored superior role and its team without any lookup, so the saved
        // superior role is kept on view, edit and modify.
        DynamicObject projTeam = (DynamicObject) this.getModel().getValue("projteam");
        if (projTeam != null) {
            this.getModel().setValue("project", projTeam.get("project.id"));
            DynamicObject superroles = getModel().getDataEntity().getDynamicObject("superroles");
            if (null != superroles){
                this.getModel().setValue("superroles", superroles);
                DynamicObject superroleProjTeam = superroles.getDynamicObject("projteam");
                if (null != superroleProjTeam) {
                    this.getModel().setValue("projroles",superroleProjTeam);
                }
            }
        }
    }

    /**
     * 设置按钮显示 AfterDoOperation
     *
     * @param e
     * @param operateKey
     */
    private void setButtonStatueChange(final AfterDoOperationEventArgs e, final String operateKey) {
        // Final layout after an operation; save and unknown keys change nothing.
        switch (operateKey) {
            case "modify":
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                final String enable = this.getModel().getDataEntity().getString("enable");
                // Enable value "1", the same value the F7 dialogs filter on, opens change mode
                // with savechange; any other value opens save-and-new mode.
                if ("1".equals(enable)) {
                    this.getModel().setValue("changeopertemp", null);
                    this.getModel().setValue("changedesctemp", null);
                    this.getView().setVisible(true, "savechange");
                    this.getView().setVisible(false, "bar_saveandnew", SAVE_NEW, "bar_modify", "update", "dodisable",
                            "doenable");
                } else {
                    this.getView().setVisible(false, "changeopertemp");
                    this.getView().setVisible(false, "changedesctemp");
                    this.getView().setVisible(true, SAVE_NEW);
                    this.getView().setVisible(false, "bar_saveandnew", SAVE_CHANGE, "bar_modify", "update", "dodisable",
                            "doenable");
                }
                this.getView().setEnable(Boolean.valueOf(true), ATTACHMENTPANELAP);
                break;
            case "doenable":
                this.getView().setVisible(true, "dodisable", "bar_modify");
                this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "update", "doenable");
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                break;
            case "dodisable":
                // Set by checkIsDutypers when disable was tried on a main responsible role; the
                // view is restored to the enabled layout and the method returns.
                if (null != this.getView().getFormShowParameter().getCustomParam(CANCEL_DISABLE)
                        && (boolean) this.getView().getFormShowParameter().getCustomParam(CANCEL_DISABLE)) {
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().updateView();
                    this.getView().setVisible(true, "dodisable", "bar_modify");
                    this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "update", "doenable");
                    this.getView().setVisible(false, "changeopertemp");
                    this.getView().setVisible(false, "changedesctemp");
                    this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
                    return;
                }
                // After a normal disable only the enable button stays visible.
                this.getView().setVisible(true, "doenable");
                this.getView().setVisible(false, SAVE_NEW, "bar_saveandnew", SAVE_CHANGE, "bar_modify", "update",
                        "dodisable");
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                break;
            case SAVE:
            default:
                break;
        }
    }

    /**
     * 设置按钮显示 BeforeBindData
     *
     * @param e
     */
    private void setButtonStatue(final EventObject e) {
        // Attachment panel editing follows the status: off in view, on in edit, unchanged for
        // add-new.
        final String sourceValue = (String) this.getView().getFormShowParameter().getCustomParam("source");
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (! OperationStatus.ADDNEW.equals(status)) {
            if (OperationStatus.VIEW.equals(status)) {
                this.getView().setEnable(Boolean.valueOf(false), ATTACHMENTPANELAP);
            } else if (OperationStatus.EDIT.equals(status)) {
                this.getView().setEnable(Boolean.valueOf(true), ATTACHMENTPANELAP);
            }
        }
        this.setVisibleOwn(false, "changeopertemp");
        this.setVisibleOwn(false, "changedesctemp");
        this.setVisibleOwn(false, "savechange");
        this.setVisibleOwn(false, "isdutypers");
        this.setVisibleOwn(false, "bar_save");
        this.getView().setEnable(Boolean.valueOf(false), "projroles");
        this.getView().setEnable(Boolean.valueOf(false), "project");
        // 0 is add-new, 1 is view or modify, 2 is change; add-new returns early, so the two
        // hide-all rules below do not apply to it.
        final int source = this.getSource(sourceValue);
        final String enable = (String) this.getView().getModel().getValue("enable");
        if (0 == source) {
            // In add-new, isdutypers is visible and editable, but only for the matching role type.
            this.doIsDutypers(true, true);
            this.setVisibleOwn(false, "flexpanelrightcontainer");
            this.setVisibleOwn(false, "update");
            this.setVisibleOwn(false, "doenable");
            this.setVisibleOwn(false, "dodisable");
            return;
        } else if (1 == source) {
            this.setButtonStatueView(enable);
        } else {
            this.setButtonStatueEdit(enable);
        }
        final Object customParam = this.getView().getFormShowParameter().getCustomParam("isrelatepanelset");
        // A related-panel parameter set to true hides every operation button after the view or
        // change layout was applied.
        if (null != customParam && (boolean) customParam) {
            this.visibleAllButton();
        }
        // 无来源参数时隐藏全部按钮
        if (null == sourceValue) {
            this.visibleAllButton();
            this.setVisibleOwn(false, "flexpanelrightcontainer");

        }
    }

    /**
     * 全部按钮不显示
     */
    private void visibleAllButton() {
        // Hides the operation buttons only; fields and the attachment panel keep their state.
        this
                .getView()
                .setVisible(false, SAVE_NEW,"bar_saveandnew", SAVE_CHANGE, "bar_modify", "update", "dodisable", "doenable");
    }

    /**
     * 工作组变更状态栏
     *
     * @param enable
     */
    private void setButtonStatueEdit(final String enable) {
        // Change layout: isdutypers is first made visible and editable for the matching type, then
        // doIsDutypers makes it read-only.
        this.setIsDutypersEnable();
        this.doIsDutypers(true, false);
        this.setVisibleOwn(false, "dodisable");
        this.setVisibleOwn(false, "bar_modify");
        this.setVisibleOwn(false, "bar_saveandnew");
        this.setVisibleOwn(false, "bar_save");
        this.setVisibleOwn(true, "savechange");
        this.setVisibleOwn(true, "changeopertemp");
        this.setVisibleOwn(true, "changedesctemp");
        this.setVisibleOwn(false, "doenable");
        this.setVisibleOwn(false, SAVE_NEW);
        this.setVisibleOwn(false, "update");
        // The change operator becomes required, and both change fields start empty for every
        // change.
        this.initChangeMustInput();
        this.getModel().setValue("changeopertemp", null);
        this.getModel().setValue("changedesctemp", null);
        this.doMianProjRolesViewAndEdit();
    }

    /**
     * 查看状态增改禁
     *
     * @param enable
     */
    private void setButtonStatueView(final String enable) {
        // View layout; the stored enable value picks the buttons. Not-yet-created keeps update and
        // enable, enabled offers modify only, disabled hides modify, update and disable.
        this.setVisibleOwn(false, "bar_modify");
        this.setVisibleOwn(true, "update");
        this.setVisibleOwn(false, SAVE_NEW);
        this.doIsDutypers(true, false);
        this.doMianProjRolesViewAndEdit();
        if (enable.equals(BusinessStateEnum.UNCREATE.getCode())) {
            this.setVisibleOwn(false, "dodisable");
        } else if (enable.equals(BusinessStateEnum.ENABLE.getCode())) {
            this.setVisibleOwn(false, "doenable");
            this.setVisibleOwn(false, "update");
            this.setVisibleOwn(true, "bar_modify");
        } else if (enable.equals(BusinessStateEnum.DISABLE.getCode())) {
            this.setVisibleOwn(false, "dodisable");
            this.setVisibleOwn(false, "bar_modify");
            this.setVisibleOwn(false, "update");
        }
    }

    /**
     * 是否是主负责人控制
     *
     * @param enable    可见
     * @param isVisible 可编辑
     */
    private void doIsDutypers(final boolean enable, final boolean isVisible) {
        // Acts only for the role type with number "1010_S": the first argument drives visibility
        // and the second editability, despite their names. Other types leave isdutypers as
        // setButtonStatue left it, hidden.
        final DynamicObject rolestype = (DynamicObject) this.getModel().getValue("rolestype");
        if (null != rolestype && rolestype.getString("number").equals("1010_S")) {
            this.setVisibleOwn(enable, "isdutypers");
            this.getView().setEnable(Boolean.valueOf(isVisible), "isdutypers");
            return;
        }

    }

    /**
     * 0-新增；1-查看、修改；2-变更
     *
     * @param source
     * @return 参数
     */
    private int getSource(final String source) {
        // Example: "new" gives 0, null or "modify" gives 1, and any other text, such as "change",
        // gives 2.
        if ("new".equals(source)) {
            return 0;
        } else if (null == source || "modify".equals(source)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * 按角色类型控制是否主负责人字段的显示
     */
    private void setIsDutypersEnable() {
        // Same role-type test as doIsDutypers; other types or no type hide the field.
        final DynamicObject rolestype = (DynamicObject) this.getModel().getValue("rolestype");
        if (null != rolestype && rolestype.getString("number").equals("1010_S")) {
            this.setVisibleOwn(true, "isdutypers");
            this.getView().setEnable(Boolean.valueOf(true), "isdutypers");
        } else {
            this.setVisibleOwn(false, "isdutypers");
        }
    }

    /**
     * 设置单个控件是否可见
     *
     * @param visible
     * @param key
     */
    private void setVisibleOwn(final boolean visible, final String key) {
        // Single-control shorthand for the view's setVisible.
        this.getView().setVisible(visible, key);
    }

    /**
     * Filled in initialize from the entity type and used only by upload.
     */
    private String appId = null;

    /**
     * 上传事件
     *
     * @param evt
     */
    @Override
    public void upload(final UploadEvent evt) {
        // Each URL entry is a map describing one file; all entries go into one list under the
        // panel key and are saved as temporary attachments of the current record.
        UploadListener.super.upload(evt);
        final Object[] attachs = evt.getUrls();
        final List<Map<String, Object>> list = new ArrayList<>(attachs.length);
        final Map<String, Object> atts = new HashMap<>();
        for (int i = 0; i < attachs.length; i++) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        atts.put(ATTACH_KEY, list);

        final Long rolesId = this.getRolesId();
        // Uploads before the record has an id are not stored here.
        if (rolesId.longValue() != 0L) {
            try {
                AttachmentServiceHelper.saveTempAttachments(HBOS_PROJECTROLES, rolesId, this.appId, atts);
            } catch (KDException e1) {
                logger.error(e1);
                final String errMsg = ResManager.loadKDString("附件不支持该格式，请重新选择", "ProjTeamUploadPlugin_0",
                        "hrmp-hbos-formplugin");
                this.getView().showErrorNotification(errMsg);
                evt.setCancel(true);
            }
        }

    }

    /**
     * 删除事件
     *
     * @param evt
     */
    @Override
    public void remove(final UploadEvent evt) {
        // Removes the attachment by the uid of the first entry only; a record with id 0 skips
        // removal.
        UploadListener.super.remove(evt);
        final Object[] attachs = evt.getUrls();
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>) attachs[0];
        final Long rolesId = this.getRolesId();
        if (rolesId.longValue() != 0L) {
            AttachmentServiceHelper.remove(HBOS_PROJECTROLES, rolesId, map.get("uid"));
        }
    }

    /**
     * Entity number under which attachments are read, saved and removed.
     */
    private static final String HBOS_PROJECTROLES = "hbos_projectroles";

    /**
     * Returns 0 until afterBindData generates an id for a new record, and callers treat 0 as
     * having no record.
     */
    private Long getRolesId() {
        return this.getModel().getDataEntity().getLong("id");
    }

    /**
     * Asks the ORM for a new long id for the given entity number, here the role entity number from
     * the shared model.
     */
    private Long genPkId(final String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }

}
