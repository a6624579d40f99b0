/*
 * Drives the work-role edit form through its whole life. On create it fills in the org, the source
 * type, a generated number and a parent role; on load it restores the reporting parent and may
 * lock the form into view mode. The workRolesPageInfoModel stored in initialize supplies the
 * entity numbers and form ids that load, bind, parent-role lookup and both F7 lists read, so
 * initialize must run first. Field changes keep parentrole, parentorg and mainpeoincharge
 * consistent. F7 clicks on parentrole and adminorg open modal filtered lists whose closed
 * callbacks write the picked key back. Several handlers save the dirty flag first and restore it
 * afterwards, so defaults set by code do not count as user edits; beforeDoOperation relies on this
 * to block empty saves.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * Registers itself as the before-F7 listener on two base-data fields, so the single beforeF7Select
 * handler receives events from both parentrole and adminorg and branches on the property name.
 */
public class WorkRolesPageEidt extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * The handlers that read the parent view log and swallow their exceptions here instead of
     * letting the form fail.
     */
    private static Log logger = LogFactory.getLog(WorkRolesPageEidt.class);

    /**
     * 保存变更
     */
    private static final String KEY_BTN_SAVECHANGE = "savechange";
    /**
     * 工作角色页面变量
     **/
    private WorkRolesPageInfoModel workRolesPageInfoModel;

    /**
     * Every later lookup of form ids and entity numbers reads this field, so it stays null until
     * initialize has run.
     */
    private void initWorkRolesPageInfo(WorkRolesPageInfoModel workRolesPageInfoModel) {
        this.workRolesPageInfoModel = workRolesPageInfoModel;
    }

    /**
     * Returns a fresh default model on each call; since the method is protected and non-final, a
     * subclass can return a different model, and initialize keeps whatever comes back.
     */
    protected WorkRolesPageInfoModel getWorkRolesPageInfo() {
        return new WorkRolesPageInfoModel();
    }

    /**
     * 初始化WorkRolesPageInfoModel
     **/
    @Override
    public void initialize() {
        super.initialize();
        initWorkRolesPageInfo(this.getWorkRolesPageInfo());
    }

    /**
     * 监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are cast to BasedataEdit, so each key must name a base-data control on the
        // form for registration to work.
        BasedataEdit parentEdit = this.getView().getControl("parentrole");
        parentEdit.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
    }

    /**
     * 设置标题
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        // The localized resource string replaces any caption the caller put on the show parameter.
        showParameter.setCaption(ResManager.loadKDString("工作角色", "WorkRolesPageEdit_4", "hrmp-hbos-formplugin"));
    }

    /**
     * 新增的时候，设置管理组织,和归属单据类型
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A failure reading the parent view is logged and leaves the org id empty; number
        // generation and the parent role still run.
        String currentOrgId = "";
        // Reading the parent view's custom param can fail, for example when there is no parent
        // view or the value is not a String; the catch only logs, so currentOrgId stays empty.
        try {
            //获取主界面 当前选中的组织id
            currentOrgId = (String) getView().getParentView()
                    .getFormShowParameter()
                    .getCustomParam("currentObjectPKId");
        } catch (Exception ex) {
            logger.error(ex);
        }
        //设置组织 和 归属单据 字段
        if (!HRStringUtils.isEmpty(currentOrgId)) {
            // With an org id from the parent, setPageView writes orgType 1010 and rolesourcetype
            // 1050, and because orgType is 1010 it also fills adminorg with that id and disables
            // the field.
            setPageView(currentOrgId, "1010", "1050");
        }

        // An adminorg passed in this form's own show parameter is written after the value above,
        // so it overrides the org taken from the parent view.
        String adminOrgId = (String) getView().getFormShowParameter().getCustomParam("adminorg");
        if (!HRStringUtils.isEmpty(adminOrgId)) {
            getModel().setValue("adminorg", adminOrgId);
            // The permission model is bound to adminorg after the value is set, so
            // setFieldByAdminPerm applies admin-org permission handling to the filled field.
            AdminOrgPermModel orgPermModel = new AdminOrgPermModel(getView(), "adminorg");
            HRCommonFilterTool.setFieldByAdminPerm(orgPermModel);
        }

        //设置角色编号
        String number = NumberGenerater.getInstance().generaterNextNumber(new Date(), "ROLES");
        getModel().setValue("number", number);
        //设置上级管理工作角色
        setParentRoleByMainCharge();
    }

    /**
     * 加载数据后，设置汇报关系中 上级工作角色和汇报关系
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // The dirty flag is captured before super and before the setValue calls below, so filling
        // in derived values can be undone in the dirty state afterwards.
        boolean isChanged = this.getView().getModel().getDataChanged();
        super.afterLoadData(e);
        //获取汇报关系数据包
        DynamicObject reportingRelation = getReportRelation();
        if (reportingRelation != null) {
            this.getModel().setValue("parentrole", reportingRelation.get("parent.id"));
            // parentorg prefers the relation's parentadmin; when that is null it falls back to the
            // parent role's own adminorg. Example: parentadmin null and a parent role whose
            // adminorg is 42 gives parentorg 42; with no parent either, parentorg is set to null.
            Object parentOrg = reportingRelation.get("parentadmin.id");
            if (parentOrg == null && reportingRelation.getDynamicObject("parent") != null) {
                parentOrg = reportingRelation.getDynamicObject("parent").get("adminorg");
            }
            this.getModel().setValue("parentorg", parentOrg);
        }
        // The flag is cleared only if the record was clean before loading, so derived values don't
        // make an unchanged record look edited, while real pending changes stay flagged.
        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }
        //归属单据类型为1010或存在变更记录时，界面只可查看
        String roleSourceType = getModel().getDataEntity().getString("rolesourcetype.id");
        // Either condition locks the form: source type 1010, or at least one row in
        // hbos_workrolesrefred whose oldrole is this record's id.
        if (HRStringUtils.equals("1010", roleSourceType)
                || isExistsModifyRecord(getModel().getDataEntity().getLong("id"))) {
            getView().setStatus(OperationStatus.VIEW);
        }
        String enable = (String) getView().getModel().getValue("enable");
        // Any enable value other than "2", including null, relabels startdate with the
        // change-effective-date caption.
        if (!"2".equals(enable)) {
            //变更生效日期
            DateEdit startdateEdit = (DateEdit) getView().getControl("startdate");
            startdateEdit.setCaption(new LocaleString(ResManager.loadKDString("变更生效日期", "WorkRolesPageEdit_5", "hrmp-hbos-formplugin")));
        }
        //当页面状态为不可用，页面状态为VIEW
        if ("0".equals(enable)) {
            // This check is independent of the source-type check above; each can only move the
            // form into view status, never back out of it.
            getView().setStatus(OperationStatus.VIEW);
        }
        // Caches the loaded mainpeoincharge as text; propertyChanged reads it back with
        // Boolean.valueOf to restore the original value when startdate moves before the cutoff.
        getPageCache().put("isMain", getView().getModel().getValue("mainpeoincharge").toString());

    }

    /**
     * 操作之前,保存已有数据时标记为更新；数据无变更时取消保存和保存变更
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The flag is read after super.beforeDoOperation, so it reflects edits up to the moment
        // the operation starts.
        boolean changed = this.getView().getModel().getDataChanged();
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // isUpdate "1" is passed as an operation variable only when the record already has a
            // nonzero id, so the save operation can tell an update from a first save.
            if (isPkIdGen()) {
                operate.getOption().setVariableValue("isUpdate", "1");
            }
        }
        // Both save and savechange are cancelled with a tip when nothing changed. For example,
        // opening a record and pressing save at once is blocked, because afterLoadData and
        // setTeamType restore the clean flag after writing defaults.
        if (!changed && (KEY_BTN_SAVECHANGE.equals(operateKey) || "save".equals(operateKey))) {
            this.getView().showTipNotification(ResManager.loadKDString("无信息变更，请确认", "WorkRolesPageEdit_0", "hrmp-hbos-formplugin"));
            e.cancel = true;
        }
    }

    /**
     * 保存变更之后，存在isCancel变量时重置数据变更状态
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if (KEY_BTN_SAVECHANGE.equals(operateKey)) {
            // Only when the savechange operation has set the isCancel variable is the dirty flag
            // cleared, so a later save on the same view is blocked again until the user edits
            // something.
            if (operate.getOption().containsVariable("isCancel")) {
                getView().getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 监控数据包是否生成
     */
    private boolean isPkIdGen() {
        Long pkId = getModel().getDataEntity().getLong("id");
        // Returns true only for a nonzero id; a null or 0 id means the data package has not been
        // given a key yet.
        return null == pkId || pkId.equals(0L) ? false : true;
    }

    /**
     * 页面加载完成后  团队类型进行赋值
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String enable = (String) getView().getModel().getValue("enable");

        // Exactly one of btnchange and btnsave stays visible: enable "2" keeps save, and every
        // other value, including null, keeps save-change.
        if ("2".equals(enable)) {
            //enable为2时，隐藏保存变更
            getView().setVisible(false, "btnchange");
        } else {
            //否则隐藏保存
            getView().setVisible(false, "btnsave");
        }

        Date startDate = (Date) getView().getModel().getValue("startdate");
        // getNowOneDate is the cutoff. With enable "1" and a start date before it, mainpeoincharge
        // is locked; otherwise it is re-enabled, so binding always sets the field's enabled state
        // explicitly.
        if ("1".equals(enable) && startDate != null && startDate.before(WorkRoleServiceHelper.getNowOneDate())) {
            //变更生效日期早于当前日期时，主要负责人不能改
            getView().setEnable(false, "mainpeoincharge");
        } else {
            getView().setEnable(true, "mainpeoincharge");
        }

        // setTeamType runs last, so its dirty-flag snapshot and reset cover the defaults it
        // writes.
        setTeamType();
    }

    /**
     * 字段监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "parentrole")) {
            // Clearing parentrole also clears parentorg, and choosing a role copies that role's
            // adminorg id, so the two fields stay paired.
            DynamicObject parentRole = (DynamicObject) this.getModel().getValue("parentrole");
            if (parentRole != null) {
                this.getModel().setValue("parentorg", parentRole.get("adminorg.id"));
            } else {
                this.getModel().setValue("parentorg", null);
            }
        } else if (HRStringUtils.equals(propertyName, "roletype")) {
            DynamicObject roleType = (DynamicObject) this.getModel().getValue("roletype");
            if (roleType == null) {
                return;
            }
            // Any role type other than ROLETYPE_CHARGE forces mainpeoincharge off. The early
            // return above for a null role type skips nothing, since the later checks test other
            // property names.
            if (!WorkRolesConstants.ROLETYPE_CHARGE.equals(roleType.getLong("id"))) {
                this.getModel().setValue("mainpeoincharge", false);
            }
        }
        if (HRStringUtils.equals(propertyName, "adminorg")) {
            // Changing adminorg recalculates the parent role from the new org, which discards any
            // parent the user picked by hand.
            setParentRoleByMainCharge();
        }
        //变更日期发生变化时
        if (HRStringUtils.equals(propertyName, "startdate")) {
            String enable = (String) getView().getModel().getValue("enable");
            Date startDate = (Date) getView().getModel().getValue("startdate");
            // Uses the same cutoff as afterBindData. When the new date falls before it, the field
            // is locked and reset to the value cached at load. Example: loaded false, the user
            // ticks it, then sets a past date, and it reverts to false.
            if ("1".equals(enable) && startDate != null && startDate.before(WorkRoleServiceHelper.getNowOneDate())) {
                //变更生效日期早于当前日期时，主要负责人不能改，恢复为原值
                getView().setEnable(false, "mainpeoincharge");
                getView().getModel().setValue("mainpeoincharge", Boolean.valueOf(getPageCache().get("isMain")));
            } else {
                getView().setEnable(true, "mainpeoincharge");
            }
        }


    }

    /**
     * 设置分类
     */
    private void setTeamType() {
        boolean isChanged = this.getView().getModel().getDataChanged();
        String teamType = "";
        String orgType = "";
        // If setDefaultParam or reading the parent view throws, the method logs and returns
        // without writing any defaults or restoring the dirty flag.
        try {
            // 加载从页面关联侧边栏传来的默认参数
            setDefaultParam();
            teamType = (String) getView().getParentView().getFormShowParameter().getCustomParam("teamType");
            orgType = (String) getView().getParentView().getFormShowParameter().getCustomParam("orgType");
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return;
        }
        String orgTypeName = getOrgTypeName(orgType);
        String teamTypeName = getTeamTypeName(teamType);
        // teamtypetxt is written only when a team type name resolves, and the org type name is
        // appended after "_" only when it is non-empty. Example: teamType "1010" with orgType
        // "1020" gives the admin-org label, "_", then the project-team label; orgType "1010" gives
        // the admin-org label alone.
        if (!HRStringUtils.isEmpty(teamTypeName)) {
            this.getModel().setValue("teamtypetxt", teamTypeName + (!HRStringUtils.isEmpty(orgTypeName) ? "_" + orgTypeName : ""));
        }
        if (getModel().getValue("teamtype") == null) {
            // Parent params fill teamtype and orgType only while the field is still null, falling
            // back to 1010 when the param is empty, so values already loaded or set by
            // setPageModelTepy win.
            this.getModel().setValue("teamtype", HRStringUtils.isEmpty(teamType) ? "1010" : teamType);
        }
        if (getModel().getValue("orgType") == null) {
            getModel().setValue("orgType", HRStringUtils.isEmpty(orgType) ? "1010" : orgType);
        }
        // 设置归属单据类型默认值
        if (getModel().getValue("rolesourcetype") == null) {
            getModel().setValue("rolesourcetype", "1050");
        }
        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }

    }

    /**
     * 设置默认参数
     */
    private void setDefaultParam() {
        // 获取侧边栏页面关联
        String relatePage = (String) getView().getParentView().getFormShowParameter().getCustomParam("currentRelatePage");
        // 获取侧边栏页面所有单据编码
        Map<String, String> sidebarPageNumberMap = workRolesPageInfoModel.getSidebarPageNumber();
        // Only the map's keys, the sidebar page numbers, are used; they are copied into a list to
        // match the helper's parameter. This is called only inside setTeamType's try, so a missing
        // parent view surfaces as the exception caught there.
        setPageModelTepy(relatePage, new ArrayList<String>(sidebarPageNumberMap.keySet()));

    }


    /**
     * 设置页面tepy
     *
     * @param relatePage              关联页面
     * @param sidebarPageNumberKeyset 所有侧边栏页面编码的key值集合
     */
    private void setPageModelTepy(String relatePage, List<String> sidebarPageNumberKeyset) {
        //关联页面属于侧边栏页面时，设置默认团队类型和归属表单

        if (null != relatePage && sidebarPageNumberKeyset.contains(relatePage)) {
            //teamtype和orgType为空时，默认设置为1010
            if (getModel().getValue("teamtype") == null) {
                // Reached only when relatePage is non-null and is one of the sidebar page numbers;
                // fields that already hold a value are left alone.
                this.getModel().setValue("teamtype", "1010");
            }
            if (getModel().getValue("orgType") == null) {
                this.getModel().setValue("orgType", "1010");
            }
        }
    }

    /**
     * 设置上级工作角色
     */
    private void setParentRoleByMainCharge() {
        //先清除上级工作角色
        this.getModel().setValue("parentrole", null);
        //主要负责人
        Boolean mainCharge = (Boolean) this.getModel().getValue("mainpeoincharge");
        //管理组织id
        String adminOrgId = "";
        /**
         * 判断表头是否存在管理组织，如果不存在查询表单参数界面管理组织
         */
        if (HRStringUtils.isEmpty(adminOrgId)) {
            // parentrole has already been cleared, so every early return below leaves the record
            // with no parent role. The header adminorg takes precedence over the show-parameter
            // value.
            DynamicObject adminOrg = (DynamicObject) getModel().getValue("adminorg");
            if (adminOrg != null) {
                //获取单据头管理组织
                adminOrgId = adminOrg.getString("id");
            } else {
                adminOrgId = (String) getView().getFormShowParameter().getCustomParam("adminorg");
            }
        }
        /**
         * 如果 单据头 和 表单参数管理组织 都不存在  查询主界面 当前选中的组织id
         */
        if (HRStringUtils.isEmpty(adminOrgId)) {
            try {
                adminOrgId = (String) getView().getParentView()
                        .getFormShowParameter()
                        .getCustomParam("currentObjectPKId");
            } catch (Exception ex) {
                // A failure reading the parent view ends the method after logging, again leaving
                // parentrole empty.
                logger.error(ex.getMessage());
                return;
            }
        }

        //如果前面获取的组织id均为空 那么就没必要赋值上级角色
        if (HRStringUtils.isEmpty(adminOrgId)) {
            return;
        }

        /**
         * 判断是否为主要负责人
         */
        if (mainCharge) {
            /**
             * 如果是  判断管理组织id是否等于根id 如果等于根id 不需要赋值
             */
            if (HRStringUtils.equals(adminOrgId, "100000")) {
                return;
            }
            /**
             * 如果不是 通过组织id 查询上级组织id 如果不为空  将值赋给管理组织id
             */
            DynamicObject parentOrg = AdminOrgBusinesServiceHelper.getParentOrgByOrgId(Long.valueOf(adminOrgId));
            // A main-charge role looks one level up: the org's parent id replaces adminOrgId, so
            // the search finds the main-charge role of the parent org. If no parent row comes
            // back, the same org is searched; if the row's parent.id is empty, the check below
            // skips the search.
            if (parentOrg != null) {
                adminOrgId = parentOrg.getString("parent.id");
            }
        }

        /**
         * 判断管理组织id是否为空 如果为空 就不赋值  如果不为空 通过管理组织 查询该组织下主要负责人的工作角色
         */
        if (!HRStringUtils.isEmpty(adminOrgId)) {
            // The lookup uses the work-role entity number from the page model. Only a non-null
            // result writes both parentrole and parentorg, so a miss leaves both cleared.
            DynamicObject parentRoleDyn = WorkRoleServiceHelper.getMainChargeRoleByOrgId(Long.valueOf(adminOrgId), workRolesPageInfoModel.getWorkRolesPageNumber());

            //查询到的管理组织下主要负责人不为空时，将工作角色和其管理组织id分别赋值给上级工作角色和上级管理组织
            if (parentRoleDyn != null) {
                Long parentRoleId = parentRoleDyn.getLong("id");
                Long parentOrgId = parentRoleDyn.getLong("adminorg.id");
                getModel().setValue("parentrole", parentRoleId);
                getModel().setValue("parentorg", parentOrgId);
            }

        }

    }

    /**
     * 新建的时候设置管理组织和归属单据类型
     * 设置页面视图
     *
     * @param currentId      id
     * @param orgType        管理组织
     * @param roleSourceType 归属单据类型
     */
    private void setPageView(String currentId, String orgType, String roleSourceType) {
        // orgType and rolesourcetype are always written. adminorg is filled and locked only for
        // orgType 1010, the only value afterCreateNewData passes.
        this.getModel().setValue("orgType", orgType);
        this.getModel().setValue("rolesourcetype", roleSourceType);
        if (HRStringUtils.equals(orgType, "1010")) {
            this.getView().setEnable(false, "adminorg");
            this.getModel().setValue("adminorg", currentId);
        }
    }

    /**
     * 数据之前F7选择
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        BasedataEdit source = (BasedataEdit) e.getSource();
        //上级工作角色列表过滤
        if (HRStringUtils.equals(fieldKey, "parentrole")) {
            // Only when isF7Click is true is the default lookup cancelled and the custom list
            // opened; otherwise the event is left uncancelled.
            if (source.isF7Click()) {
                e.setCancel(true);
                showParentRole(dataEntity);
            }
        }
        //管理组织列表过滤
        if (HRStringUtils.equals(fieldKey, "adminorg")) {
            if (source.isF7Click()) {
                e.setCancel(true);
                showAdminOrg(dataEntity);
            }
        }
    }

    /**
     * 展示上级工作角色界面
     *
     * @param dataEntity
     */
    private void showParentRole(DynamicObject dataEntity) {
        String type = dataEntity.getString("orgType.id");
        ListShowParameter parameter = new ListShowParameter();
        Long id = (Long) getModel().getValue("id");
        // A record whose id value is null gets no list, because the id is needed for the
        // self-exclusion filter below.
        if (id == null) {
            return;
        }
        //排除当前工作角色
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", id));

        //过滤启用工作角色
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        //过滤当前工作角色所属分类
        parameter.getListFilterParameter().getQFilters().add(new QFilter("teamtype.id", "=", dataEntity.getLong("teamtype.id")));
        //过滤当前工作角色团队类型
        parameter.getListFilterParameter().getQFilters().add(new QFilter("orgType.id", "=", dataEntity.getLong("orgType.id")));
        parameter.setCloseCallBack(new CloseCallBack(this, "changeParentRole"));
        this.setParameter(dataEntity, parameter);
        // The orgType id picks which pair of bill and list form ids opens. 1030 and 1020 each map
        // to their own pair, and any other value, including null, opens the admin-org role forms.
        if ("1030".equals(type)) {
            parameter.setBillFormId(this.workRolesPageInfoModel.getVirtualTeamRoleBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getVirtualTeamRoleFormId());
        } else if ("1020".equals(type)) {
            parameter.setBillFormId(this.workRolesPageInfoModel.getProjectTeamRoleBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getProjectTeamRoleFormId());
        } else {
            parameter.setBillFormId(this.workRolesPageInfoModel.getAdminOrgRoleBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getAdminOrgRoleFormId());
        }
        getView().showForm(parameter);
    }

    /**
     * 展示管理组织界面
     *
     * @param dataEntity
     */
    private void showAdminOrg(DynamicObject dataEntity) {
        String type = dataEntity.getString("orgType.id");
        ListShowParameter parameter = new ListShowParameter();
        // Uses the same orgType dispatch as showParentRole but opens the org forms, with only the
        // enabled filter and the changeAdminOrg callback.
        parameter.setCloseCallBack(new CloseCallBack(this, "changeAdminOrg"));
        //是否查询可用组织
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        this.setParameter(dataEntity, parameter);
        if ("1030".equals(type)) {
            parameter.setBillFormId(this.workRolesPageInfoModel.getVirtualTeamBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getVirtualTeamFormId());
        } else if ("1020".equals(type)) {
            parameter.setBillFormId(this.workRolesPageInfoModel.getProjectTeamBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getProjectTeamFormId());
        } else {
            parameter.setBillFormId(this.workRolesPageInfoModel.getAdminOrgBillFormId());
            parameter.setFormId(this.workRolesPageInfoModel.getAdminOrgFormId());
        }
        getView().showForm(parameter);
    }

    /**
     * 设置基础F7选择参数
     *
     * @param dataEntity
     * @param parameter
     */
    private void setParameter(DynamicObject dataEntity, ListShowParameter parameter) {
        // teamtype, orgType and the parent's sourceTypeId are passed as custom params to the
        // opened list; sourceTypeId is null when there is no parent view.
        parameter.setCustomParam("teamtype", dataEntity.getString("teamtype.id"));
        parameter.setCustomParam("orgType", dataEntity.getString("orgType.id"));
        parameter.setCustomParam("sourceTypeId", getView().getParentView() == null ? null : getView().getParentView().getFormShowParameter().getCustomParam("sourceTypeId"));
        StyleCss formConfig = new StyleCss();
        // The list opens as a fixed 960 by 580 px modal with single select and rights filtering;
        // single select is why closedCallBack reads only row 0.
        formConfig.setWidth("960px");
        formConfig.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(formConfig);
        //单选
        parameter.setMultiSelect(false);
        //是否显示标题
        parameter.setShowTitle(false);
        //带权限过滤
        parameter.setHasRight(true);
        //启动查看
        parameter.setLookUp(true);
        //界面样式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    /**
     * 过滤选择后的回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (actionId.equals("changeAdminOrg")) {
            // The return data is cast to a row collection. A null or empty selection, as after
            // closing without picking, leaves adminorg unchanged.
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
            if (selectRowColl != null && selectRowColl.size() > 0) {
                getModel().setValue("adminorg", selectRowColl.get(0).getPrimaryKeyValue());
            }
        }

        if (actionId.equals("changeParentRole")) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
            if (selectRowColl != null && selectRowColl.size() > 0) {
                // The parent role is handled the same way: only the first selected row's primary
                // key is written, and an empty return changes nothing.
                getModel().setValue("parentrole", selectRowColl.get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * 获取团队分类名称
     *
     * @param id
     * @return 名称
     */
    private String getTeamTypeName(String id) {
        // Falls back to the teamtype field when id is empty. Example: id "1010" returns the
        // localized admin-org label without a query; id "5" is looked up in hbss_teamtype and
        // returns that row's name, or null when nothing matches.
        if (HRStringUtils.isEmpty(id)) {
            DynamicObject teamType = (DynamicObject) getModel().getValue("teamtype");
            if (teamType == null) {
                return null;
            } else {
                id = teamType.getString("id");
            }
        }

        if ("1010".equals(id)) {
            return ResManager.loadKDString("行政组织", "WorkRolesPageEdit_1", "hrmp-hbos-formplugin");
        } else {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_teamtype");
            DynamicObject teamType = helper.queryOne("name", id);
            if (teamType != null) {
                return teamType.getString("name");
            }
        }
        return null;
    }

    /**
     * 获取团队类型名称
     *
     * @param id
     * @return 名称
     */
    private String getOrgTypeName(String id) {
        if (HRStringUtils.isEmpty(id)) {
            DynamicObject orgType = (DynamicObject) getModel().getValue("orgType");
            if (orgType == null) {
                return null;
            }
            id = orgType.getString("id");
        }
        // 1010 maps to an empty string rather than null, so setTeamType appends no suffix. Unknown
        // ids return null, which also adds no suffix.
        if ("1010".equals(id)) {
            return "";
        } else if ("1020".equals(id)) {
            return ResManager.loadKDString("项目团队", "WorkRolesPageEdit_2", "hrmp-hbos-formplugin");
        } else if ("1030".equals(id)) {
            return ResManager.loadKDString("虚拟团队", "WorkRolesPageEdit_3", "hrmp-hbos-formplugin");
        } else {
            return null;
        }
    }

    /**
     * 获取汇报关系数据包
     *
     * @return
     */
    private DynamicObject getReportRelation() {
        // 查询汇报关关系实体工具类
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(workRolesPageInfoModel.getRelationPageNumber());
        //过滤ID
        QFilter roleF = new QFilter("role", "=", getModel().getValue("id"));
        //过滤状态
        QFilter enableF = new QFilter("enable", "=", getModel().getValue("enable"));
        //过滤汇报关系
        QFilter reportingtype = new QFilter("reportingtype", "=", "1010");
        //查询字段
        String selectFields = "parent, parentadmin, enable";
        // Selects this role's relations with the same enable value and reportingtype 1010, newest
        // createtime first. Only the first row is returned, so older relations are ignored.
        DynamicObject[] relations = serviceHelper.query(selectFields, new QFilter[]{roleF, enableF, reportingtype}, "createtime desc");
        //汇报关关系
        if (relations != null && relations.length > 0) {
            return relations[0];
        }
        return null;
    }

    /**
     * 判断是否存在修改记录
     */
    private boolean isExistsModifyRecord(long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
        QFilter roleF = new QFilter("oldrole", "=", roleId);
        // Three fields are fetched, but only whether any row exists is used; a single matching
        // record is enough to make the form view-only.
        DynamicObject[] records = serviceHelper.queryOriginalArray("oldrole,newrole,startdate", new QFilter[]{roleF});
        if (records != null && records.length > 0) {
            return true;
        }
        return false;
    }
}
