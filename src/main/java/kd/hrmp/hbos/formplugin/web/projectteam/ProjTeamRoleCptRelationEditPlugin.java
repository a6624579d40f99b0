/*
 * Edits a collaboration relation between a project team role and a parent work role, keeping
 * derived fields and checks in step with user input. initialize builds a ReportingRelationModel
 * whose entity number drives the duplicate lookup. registerListener makes this plugin the F7
 * listener for the team role, parent and reporting type fields. propertyChanged reacts to those
 * fields and to the effective date: it checks dates against the role start dates, warns about a
 * relation already stored in either direction, and copies organisation and position ids from the
 * chosen roles. The parent F7 is replaced by a modal work-role list whose pick returns through
 * closedCallBack, and the custom parameter "operationStatus", set on save and modify, tells
 * validateRelation when the form is only being viewed.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/**
 * Registers itself in setF7ClickListener as the BeforeF7SelectListener, so beforeF7Select receives
 * the F7 events of all three basedata fields it hooks.
 */
public class ProjTeamRoleCptRelationEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ProjTeamRoleCptRelationEditPlugin.class);

    /**
     * 需隐藏的操作按钮
     */
    private static String[] OPERATEBUTTONS = {"bar_modify", "bar_enable", "bar_disable"};

    /**
     * Model field keys shared by the getValue/setValue calls and by the switch cases in
     * propertyChanged and beforeF7Select; a case only fires when its key matches the form field
     * name exactly.
     */
    public static final String KEY_PROJTEAMROLE = "projteamrole";
    public static final String KEY_ROLE = "role";
    public static final String KEY_ADMINORG = "adminorg";
    public static final String KEY_POSITION = "position";
    public static final String KEY_REPORTINGTYPE = "reportingtype";
    public static final String KEY_STARTDATE = "enabledate";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_PARENTROLE = "parent";
    public static final String KEY_PARENTADMIN = "parentadmin";
    public static final String KEY_PARENTPOSITION = "parentposition";
    public static final String BAR_MODIFY = "bar_modify";
    public static final String BAR_CHANGE = "bar_change";


    /**
     * Set once in initialize and read later, so it must exist before any event uses it: its entity
     * number names the relation entity searched for duplicates, and it is passed on when a team
     * role is looked up from a work role.
     */
    private ReportingRelationModel projRelationPageInfoModel;

    @Override
    public void initialize() {
        super.initialize();
        // 初始化Model
        initProjRelationModelPageInfo(getReportingRelationModel());
    }

    @SuppressWarnings("checkstyle:HiddenField")
    private void initProjRelationModelPageInfo(ReportingRelationModel projRelationPageInfoModel) {
        this.projRelationPageInfoModel = projRelationPageInfoModel;
    }

    /**
     * 获取页面配置信息Model
     *
     * @return
     */
    protected ReportingRelationModel getReportingRelationModel() {
        // Being protected, this can be overridden to supply a different model; each initialize
        // call builds a new instance.
        return new ReportingRelationModel();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7选择监听
        setF7ClickListener();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // A failed date check cancels the save, and validateEffectDate has already shown the
            // error, so no extra message is raised here.
            case "save": // 保存时校验生效日期
                if (!validateEffectDate()) {
                    args.setCancel(true);
                }
                break;
            // The modify operation itself is cancelled; the form is switched to edit status
            // locally, and the custom parameter is set to EDIT so validateRelation no longer
            // returns early as it does for VIEW.
            case "modify":
                args.setCancel(true);
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().getFormShowParameter().setCustomParam("operationStatus", OperationStatus.EDIT);
                break;
            default:
                break;
        }

    }

    private void setF7ClickListener() {
        BasedataEdit projTeamRole = (BasedataEdit) this.getControl("projteamrole");
        BasedataEdit reportingType = (BasedataEdit) this.getControl("reportingtype");
        BasedataEdit parentRole = (BasedataEdit) this.getControl("parent");
        reportingType.addBeforeF7SelectListener(this);
        parentRole.addBeforeF7SelectListener(this);
        projTeamRole.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read; the date branch also takes its old value so
        // checkStartDate can restore it.
        Object value = e.getChangeSet()[0].getNewValue();
        Object oldValue;
        switch (propertyName) {
            case KEY_PROJTEAMROLE:
                // Both checks only show notifications here and revert nothing; the date rule is
                // enforced again when saving, in beforeDoOperation.
                validateEffectDate();
                validateRelation();
                // Fills role, adminorg and position from the new team role, or clears all three
                // when the field was emptied.
                setProjTeamRoleInfo((DynamicObject) value);
                break;
            case KEY_PARENTROLE:
                validateEffectDate();
                validateRelation();
                setParentRoleInfo((DynamicObject) value);
                // 设置父级的标题
                setParentCaptionByType((DynamicObject) value);
                break;
            case KEY_REPORTINGTYPE:
                validateRelation();
                break;
            case KEY_STARTDATE:
                // The date is checked against the role start dates first, then against the current
                // time, which may roll it back.
                validateEffectDate();
                oldValue = e.getChangeSet()[0].getOldValue();
                checkStartDate((Date) oldValue, (Date) value);
                break;
            default:
                break;
        }
    }

    private void validateRelation() {
        // 判断状态
        if ("VIEW".equals(this.getView().getFormShowParameter().getCustomParam("operationStatus"))) {
            return;
        }
        DynamicObject projTeamRole = (DynamicObject) this.getModel().getValue(KEY_PROJTEAMROLE);
        DynamicObject parentRole = (DynamicObject) this.getModel().getValue(KEY_PARENTROLE);
        DynamicObject reportingType = (DynamicObject) this.getModel().getValue(KEY_REPORTINGTYPE);
        // The check runs only once team role, parent and reporting type are all filled; with any
        // of them empty nothing happens.
        if (projTeamRole != null && parentRole != null && reportingType != null) {
            // The duplicate is keyed by the work role resolved from the team role, not by the team
            // role id itself, which matches the role field that setProjTeamRoleInfo fills.
            DynamicObject currentRole = ProjTeamRoleCptRelServiceHelper.getProjTeamWorkRoleInfo(projTeamRole.getLong("id"));

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projRelationPageInfoModel.getEntityNumber());
            String currentRoleId = currentRole.getString("id");
            String reportingTypeId = reportingType.getString("id");
            String cptRoleId = parentRole.getString("id");
            //判断是否存在重复的关系
            QFilter relationFilter = getRelationFilter(currentRoleId, reportingTypeId, cptRoleId);
            // A match only raises an error notification naming the reporting type; it neither
            // clears a field nor blocks saving.
            if (serviceHelper.isExists(relationFilter)) {
                String content = String.format(ResManager.loadKDString("角色类型为【%s】的已存在，请重新设置协作信息", "ProjTeamRoleCptRelationEditPlugin_1", "hrmp-hbos-formplugin", new Object[0]), reportingType.getString("name"));
                this.getView().showErrorNotification(content);
            }
            return;
        }
    }

    /**
     * Builds (role = current AND type AND parent = cpt) OR (parent = current AND type AND role =
     * cpt). Example: current 11, type 5 and cpt 22 match a stored row with role 11 and parent 22,
     * and also one with role 22 and parent 11, both of type 5. A relation entered the other way
     * round therefore counts as existing.
     */
    private QFilter getRelationFilter(String currentRoleId, String reportingTypeId, String cptRoleId) {
        QFilter relationFilter = new QFilter("role", "=", currentRoleId);
        relationFilter.and(new QFilter("reportingtype", "=", reportingTypeId));
        relationFilter.and(new QFilter("parent", "=", cptRoleId));
        //由于协作关系是双向的，这里判断相反的角色类型，父角色当成当前角色
        QFilter relationContraryFilter = new QFilter("parent", "=", currentRoleId);
        relationContraryFilter.and(new QFilter("reportingtype", "=", reportingTypeId));
        relationContraryFilter.and(new QFilter("role", "=", cptRoleId));
        return relationFilter.or(relationContraryFilter);
    }


    /**
     * Returns false after showing an error if the effective date comes before the team role's or
     * the parent role's start date. It returns true when either role or the effective date is
     * missing, or a start date is null.
     */
    private boolean validateEffectDate() {
        DynamicObject projTeamRole = (DynamicObject) this.getModel().getValue(KEY_PROJTEAMROLE);
        DynamicObject parentRole = (DynamicObject) this.getModel().getValue(KEY_PARENTROLE);
        if (projTeamRole != null && parentRole != null && this.getModel().getValue(KEY_STARTDATE) != null) {
            Date parentRoleDate = getDate(parentRole.getDate("startdate"));
            Date projTeamRoleDate = getDate(projTeamRole.getDate("startdate"));

            Date relationEffectDate = getDate((Date) this.getModel().getValue(KEY_STARTDATE));
            // A positive dateDiff is read as the relation date being earlier; all dates are
            // truncated to the day first, so the same day passes.
            if ((projTeamRoleDate != null && (HRDateTimeUtils.dateDiff(relationEffectDate, projTeamRoleDate) > 0L))
                    || (parentRoleDate != null && (HRDateTimeUtils.dateDiff(relationEffectDate, parentRoleDate) > 0L))) {
                this.getView().showErrorNotification(ResManager.loadKDString("协作关系生效日期不能早于角色生效日期", "ProjTeamRoleCptRelationEditPlugin_2", "hrmp-hbos-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Drops the time of day by formatting the date as yyyy-MM-dd and parsing it back with
     * HRDateTimeUtils.parseDate, so 15:30 on a day becomes that day with no time part. Null stays
     * null, and a parse failure is logged and also yields null, which makes validateEffectDate
     * skip the comparison for that role date.
     */
    public Date getDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(date));
        } catch (ParseException e) {
            logger.error(e);
            return null;
        }
    }


    /**
     * 校验日期
     *
     * @param preValue
     * @param value
     */
    private void checkStartDate(Date preValue, Date value) {

        // A date later than the current instant is rolled back to the previous value, which may be
        // null, and an error is shown. Null, past and present dates pass; for example, picking
        // tomorrow restores the earlier date.
        if (value != null && (value.after(new Date()))) {
            this.getModel().setValue(KEY_STARTDATE, preValue);
            this.getView().showErrorNotification(ResManager.loadKDString("不能选择当前时间以后的生效时间!", "ProjTeamRoleCptRelationEditPlugin_3", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    private void setProjTeamRoleInfo(DynamicObject projTeamRoleDyObj) {
        // An emptied team role clears role, adminorg and position, so no ids from the old
        // selection remain.
        if (projTeamRoleDyObj == null) {
            setProjTeamRoleInfoNull();
            return;
        }
        // The work role found for the team role supplies the role id and its adminorg and position
        // ids; if none is found, all three fields keep their previous values.
        DynamicObject projTeamWorkRoleInfo = ProjTeamRoleCptRelServiceHelper.getProjTeamWorkRoleInfo(projTeamRoleDyObj.getLong("id"));
        if (projTeamWorkRoleInfo != null) {
            this.getModel().setValue(KEY_ROLE, projTeamWorkRoleInfo.get("id"));
        }
        if (projTeamWorkRoleInfo != null) {
            this.getModel().setValue(KEY_ADMINORG, projTeamWorkRoleInfo.get("adminorg.id"));
            this.getModel().setValue(KEY_POSITION, projTeamWorkRoleInfo.get("position.id"));
        }
    }

    private void setParentRoleInfo(DynamicObject parentRoleDyObj) {
        if (parentRoleDyObj == null) {
            setParentRoleInfoNull();
            return;
        }
        // The parent's position and adminorg ids are read through dotted property paths and copied
        // into the parent-derived fields.
        this.getModel().setValue(KEY_PARENTPOSITION, parentRoleDyObj.getString("position.id"));
        this.getModel().setValue(KEY_PARENTADMIN, parentRoleDyObj.getString("adminorg.id"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "save":
                // SaveAndNew is excluded so the follow-up new record stays editable, and a failed
                // save leaves the form as it is. Otherwise the changed flag is cleared, the status
                // becomes VIEW, also recorded in the custom parameter read by validateRelation,
                // and refresh reloads the saved data.
                if (!(e.getSource() instanceof SaveAndNew) && e.getOperationResult().isSuccess()) {
                    this.getModel().setDataChanged(false);
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().getFormShowParameter().setCustomParam("operationStatus", "VIEW");
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filterList = new ArrayList<>();
        switch (key) {
            case KEY_PARENTROLE:
                BasedataEdit parentRole = (BasedataEdit) e.getSource();
                // Only a click on the F7 button is intercepted: the default lookup is cancelled
                // and the custom work-role list opens instead, while other F7 triggers keep the
                // default list.
                if (parentRole.isF7Click()) {
                    e.setCancel(true);
                    showFormByType();
                }
                break;
            case KEY_REPORTINGTYPE:
                // The allowed reporting types are read by direct SQL on the hbss route, collecting
                // the ids of org team types whose base data id equals the bound parameter.
                String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
                Object[] params = {"1020"};
                List<Long> ids = HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> list = new ArrayList<>(10);
                        while (rs.next()) {
                            list.add(rs.getLong("fid"));
                        }
                        return list;
                    }
                });
                // The list is limited to those ids with enable in "1", and a separate number
                // filter added to the same list keeps out type 1010_S.
                QFilter filter = new QFilter("id", "in", ids);
                filter.and(new QFilter("enable", "in", "1"));
                filterList.add(filter);
                //过滤管理名类型
                QFilter TypeFilter = new QFilter("number", "!=", "1010_S");
                filterList.add(TypeFilter);
                showParameter.setListFilterParameter(new ListFilterParameter(filterList, null));
                break;
            default:
                break;
        }
    }

    private void showFormByType() {
        // Opens hbss_workroles in the bos_listf7 list form as a 960x580 modal single-select lookup
        // without a title; the choice comes back to closedCallBack under the action id changerole.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "changerole"));
        StyleCss formConfig = new StyleCss();
        formConfig.setWidth("960px");
        formConfig.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(formConfig);
        // 选择数据
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        parameter.setLookUp(true);
        String billFormId;
        billFormId = "hbss_workroles";
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_listf7");
        DynamicObject workRole = (DynamicObject) this.getModel().getValue(KEY_ROLE);
        QFilter filter = null;
        // When a work role is already set, it is left out of the choices and only enabled roles
        // are listed, so the current role cannot be picked as its own parent.
        if (workRole != null) {
            filter = new QFilter("id", "!=", workRole.getString("id"));
        }
        if (filter != null) {
            filter.and(new QFilter(KEY_ENABLE, "=", "1"));
        }
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(filter);
        parameter.setListFilterParameter(new ListFilterParameter(filterList, null));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Only the changerole callback is handled. A null or empty selection leaves parent
        // untouched; otherwise the first row's primary key is written to parent.
        if (actionId.equals("changerole")) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
            if (selectRowColl != null && selectRowColl.size() > 0) {
                this.getModel().setValue("parent", selectRowColl.get(0).getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String entityType = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        // The entity type code passed by the opener picks the set-up. For 1210 and 1240 the
        // current object becomes the fixed work role and the team role field is locked. For 1150
        // and 1230 the modify, enable and disable buttons are hidden.
        if (HRStringUtils.equals(entityType, "1210") || HRStringUtils.equals(entityType, "1240")) {
            String currentObjectId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            // Requires currentObjectPKId to hold a numeric id string; Long.parseLong throws
            // otherwise.
            DynamicObject currentWorkRole = ProjTeamRoleCptRelServiceHelper.getProjTeamWorkRoleInfo(Long.parseLong(currentObjectId));
            this.getModel().setValue("role", currentWorkRole.get("id"));
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"projteamrole"});
        } else if (HRStringUtils.equals(entityType, "1150") || HRStringUtils.equals(entityType, "1230")) {
            this.getView().setVisible(Boolean.valueOf(false), OPERATEBUTTONS);
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_enable,bar_disable"});
        }
        // Parent and role are read after any role set above, so the derived team role and the
        // parent caption reflect it.
        Object parentRoleInfo = this.getModel().getValue("parent");
        Object currentRoleInfo = this.getModel().getValue("role");
        //根据工作角色带出项目团队角色
        setProjTeamRoleInfoByWorkRole(currentRoleInfo);
        setParentCaptionByType((DynamicObject) parentRoleInfo);
        //赋值后消除修改标志
        this.getModel().setDataChanged(Boolean.valueOf(false));

    }

    private void setProjTeamRoleInfoByWorkRole(Object currentRoleDyObj) {
        if (currentRoleDyObj == null) {
            return;
        }
        // Finds the team role from the work role's position id together with the page model, then
        // writes its id into projteamrole; a null role leaves the form unchanged.
        DynamicObject projTeamRoleInfo = ProjTeamRoleCptRelServiceHelper.getProjTeamRoleInfo(((DynamicObject) currentRoleDyObj).getLong("position.id"), this.projRelationPageInfoModel);
        this.getModel().setValue(KEY_PROJTEAMROLE, projTeamRoleInfo.getString("id"));
    }

    /**
     * Clears parent together with the two fields copied from it, keeping them consistent.
     */
    private void setParentRoleInfoNull() {
        this.getModel().setValue(KEY_PARENTROLE, null);
        this.getModel().setValue(KEY_PARENTADMIN, null);
        this.getModel().setValue(KEY_PARENTPOSITION, null);
    }

    private void setParentCaptionByType(DynamicObject parentRole) {
        // The field is made visible first so that every non-null parent ends with it shown; a null
        // parent resets the caption to the default text and hides the field again.
        this.getView().setVisible(Boolean.valueOf(true), new String[]{"parentposition"});
        BasedataEdit parentPosition = (BasedataEdit) this.getControl("parentposition");
        if (parentRole == null) {
            parentPosition.setCaption(new LocaleString(ResManager.loadKDString("所属职责分工角色", "ProjTeamRoleCptRelationEditPlugin_5", "hrmp-hbos-formplugin", new Object[0])));
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"parentposition"});
            return;
        }
        String parentRoleAdminorgId = parentRole.getString("adminorg.id");
        //如果上级角色管理名称为空，通过工作角色进行获取
        if (parentRoleAdminorgId == null) {
            // The fallback looks up the work role by the parent's id and takes its adminorg id.
            parentRoleAdminorgId = ProjTeamRoleCptRelServiceHelper.getWorkRoleInfo(parentRole.getLong("id")).getString("adminorg.id");
        }
        // The org team's type number picks the caption: 1010_S shows the post label, 1020_S the
        // project role label and 1030_S the virtual role label, and any other number keeps the
        // current caption.
        String number = ProjTeamRoleCptRelServiceHelper.getOrgTeamById(parentRoleAdminorgId).getString("orgtype.number");
        switch (number) {
            case "1010_S":
                parentPosition.setCaption(new LocaleString(ResManager.loadKDString("所属岗位", "ProjTeamRoleCptRelationEditPlugin_6", "hrmp-hbos-formplugin", new Object[0])));
                break;
            case "1020_S":
                parentPosition.setCaption(new LocaleString(ResManager.loadKDString("所属项目角色", "ProjTeamRoleCptRelationEditPlugin_7", "hrmp-hbos-formplugin", new Object[0])));
                break;
            case "1030_S":
                parentPosition.setCaption(new LocaleString(ResManager.loadKDString("所属虚拟角色", "ProjTeamRoleCptRelationEditPlugin_8", "hrmp-hbos-formplugin", new Object[0])));
                break;
            default:
                break;
        }


    }

    /**
     * Clears the three fields that setProjTeamRoleInfo copies from the team role's work role.
     */
    private void setProjTeamRoleInfoNull() {
        this.getModel().setValue(KEY_ROLE, null);
        this.getModel().setValue(KEY_ADMINORG, null);
        this.getModel().setValue(KEY_POSITION, null);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only a form opened for a new record gets the add-relation caption; other statuses keep
        // the caption they were opened with.
        if (e.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("新增角色协作关系", "ProjTeamRoleCptRelationEditPlugin_9", "hrmp-hbos-formplugin", new Object[0]));
        }
    }
}
