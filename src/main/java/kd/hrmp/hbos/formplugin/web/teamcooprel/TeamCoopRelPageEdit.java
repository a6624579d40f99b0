/*
 * Backs the edit page for a team cooperation relation opened from a parent view. Before binding,
 * it loads the organization whose id the parent passes as currentObjectPKId into the org field,
 * caps the start date at today and sets whether the modify button is visible. Choosing the
 * cooperating team replaces the standard lookup with a modal chooser. That chooser's close
 * callback writes the chosen record's id, number, localized name, enable state and dates into the
 * model through OrgTeamCoopRelServiceHelper. After operations the page moves between view and edit
 * status, and the modify button follows that status and the record's enable value.
 */
package kd.hrmp.hbos.formplugin.web.teamcooprel;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.teamcooprel.OrgTeamCoopRelServiceHelper;

public class TeamCoopRelPageEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TeamCoopRelPageEdit.class);
    private static final String ORGTYPE = "hbss_orgtype";

    /**
     * Toolbar control that dealPageButton shows only for records in view status whose enable value
     * is "2".
     */
    private final static String BTN_MODIFY = "barmodify";
    /**
     * Operation key that afterDoOperation answers by switching the page to edit status without
     * checking the operation result.
     */
    private final static String OP_MODIFY = "modify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit teamSeqEdit = (BasedataEdit) this.getView().getControl("cooporgteamid");
        teamSeqEdit.addBeforeF7SelectListener(this);

        BasedataEdit teamTypeSeqEdit = (BasedataEdit) this.getView().getControl("coopreltypeid");
        teamTypeSeqEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
            if (HRStringUtils.equals(fieldKey, "cooporgteamid")) {
                BasedataEdit data = (BasedataEdit)evt.getSource();
                // Only a click on the F7 button is replaced: cancelling the event stops the
                // standard list, and showForm opens the team chooser instead.
                if(data.isF7Click()){
                    evt.setCancel(true);
                    showForm();
                }
            }
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        //关联组织数据
        DynamicObject orgRelateDynObj = model.getDataEntity(true);

        String currentOrgId = "";
        try{
            // Reads from the parent view's show parameters. If that throws (for example, when
            // there is no parent view), the error is logged and the method returns here, so the
            // start date cap and the button visibility are skipped.
            currentOrgId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId");
        }catch (Exception ex){
            logger.error(ex.getMessage());
            return;
        }
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(currentOrgId));
        BasedataProp basedataProp = (BasedataProp)this.getModel().getProperty("org");
        String name = basedataProp.getBaseEntityId();
        // The org field's base entity id names the entity to query, so the lookup follows whatever
        // entity the field is bound to.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        DynamicObject adminOrgDynObj = serviceHelper.queryOne(idFilterArray);
        // When no organization matches the id, the org field is left as it was; otherwise the
        // value is set on the data entity directly and the cache is updated after it.
        if(!ObjectUtils.isEmpty(adminOrgDynObj)){
            orgRelateDynObj.set("org", adminOrgDynObj);
            model.updateCache();
        }

        DateEdit control = (DateEdit) this.getView().getControl("startdate");
        // Dates after the current moment cannot be picked as the start date.
        control.setMaxDate(new Date());

        // 按钮栏状态处理
        dealPageButton();
    }

    /**
     * Opens hbos_teamdatachoose modally. The callback id given here is the one closedCallBack
     * routes to orgTeamDataChooseClosedCallBack.
     */
    void showForm() {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("hbos_teamdatachoose");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "orgTeamDataChooseClosedCallBack"));
        getView().showForm(baseShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject coopData = this.getModel().getDataEntity(true).getDynamicObject("cooporgteamid");

        if(!ObjectUtils.isEmpty(coopData)){
			Long coopId = coopData.getLong("id");
            // Only a team that has an org type gets its details rendered, and the type's id, not
            // its number, is passed as the type string.
            DynamicObject orgType = coopData.getDynamicObject("orgtype");
            if(!ObjectUtils.isEmpty(orgType)){
				String typeNumber = orgType.get("id").toString();
				OrgTeamCoopRelServiceHelper.renderInfoByType(this.getModel(),typeNumber, coopId);
			}
        }

        // Clears the changed flag so that values written during binding and rendering are not
        // treated as user edits.
        this.getModel().setDataChanged(false);
    }

    private void dealPageButton() {
        DynamicObject data = getView().getModel().getDataEntity(true);
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();

        // 状态为2且处于查看状态时，才显示修改按钮
        if(StringUtils.equals(data.getString("enable"), "2") && operationStatus == OperationStatus.VIEW) {
            getView().setVisible(Boolean.TRUE, BTN_MODIFY);
        }else{
            getView().setVisible(Boolean.FALSE, BTN_MODIFY);
        }

    }

    /**
     *
     * @param status 状态 VIEW：查看，EDIT：修改，ADDNEW：新增
     */
    private void changeModifyState(OperationStatus status){
        // The status is set on both the show parameter and the view. dealPageButton reads it from
        // the show parameter, so it must be set before that call.
        this.getView().getFormShowParameter().setStatus(status);
        this.getView().setStatus(status);

        dealPageButton();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "donothing_save":
                // After a successful save the changed flag is cleared and the page returns to view
                // status; a failed save leaves the page as it was.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().getModel().setDataChanged(false);
                    changeModifyState(OperationStatus.VIEW);
                }
                break;
            case "donothing_enable_form":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().getModel().setDataChanged(false);
                    changeModifyState(OperationStatus.VIEW);
                    //刷新当前单据
                    this.getView().invokeOperation("refresh");
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",  "TeamCoopRelPageList_1", "hrmp-hbos-formplugin", new Object[0]));
                }
                break;
            case "donothing_disable_form":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().getModel().setDataChanged(false);
                    changeModifyState(OperationStatus.VIEW);
                    //刷新当前单据
                    this.getView().invokeOperation("refresh");
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功",  "TeamCoopRelPageList_3", "hrmp-hbos-formplugin", new Object[0]));
                }
                break;
            case "donothing_save_new":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("新增成功",  "TeamCoopRelPageList_11", "hrmp-hbos-formplugin", new Object[0]));
                    // After a save-and-new, the page runs the new operation to start a blank
                    // entry.
                    this.getView().invokeOperation("new");
                }
                break;
            case OP_MODIFY:
                changeModifyState(OperationStatus.EDIT);
                break;
        }
    }

    /**
     * 弹窗回调事件
     * @param closedCallBackEvent 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the id orgTeamDataClosedCallBack. The chooser opened by showForm uses
        // orgTeamDataChooseClosedCallBack, which the second branch handles.
        if (StringUtils.equals("orgTeamDataClosedCallBack", closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

			// Only the first selected row is used, and the team is reloaded from hbss_orgteam by
			// its key; the field is filled only when that record exists, while the cache is
			// updated in every case.
			if (!ObjectUtils.isEmpty(data)) {
				ListSelectedRow row = data.get(0);
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_orgteam");
				DynamicObject orgteam = serviceHelper.queryOne((Object)row.getPrimaryKeyValue());
				if(!ObjectUtils.isEmpty(orgteam)){
					this.getModel().setValue("cooporgteamid", row.getPrimaryKeyValue());
					// The team's orgtype.id is read as a string and passed as the type key, the
					// same way afterBindData does it.
					OrgTeamCoopRelServiceHelper.renderInfoByType(this.getModel(), orgteam.getString("orgtype.id"), row.getPrimaryKeyValue());
				}
			}
			this.getModel().updateCache();
        } else if(StringUtils.equals("orgTeamDataChooseClosedCallBack", closedCallBackEvent.getActionId())){
            this.orgTeamDataChooseClosedCallBack(closedCallBackEvent);
        }
    }

    /**
     * Expects the chooser to return a single DynamicObject; an empty result leaves the model
     * untouched.
     */
    public void orgTeamDataChooseClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        DynamicObject data = (DynamicObject) closedCallBackEvent.getReturnData();
        if (!ObjectUtils.isEmpty(data)) {
            Object source = closedCallBackEvent.getSource();
            String alias = data.getDataEntityType().getAlias();
            Object number = data.get("number");
            OrmLocaleValue name = (OrmLocaleValue) data.get("name");
            Lang lang = RequestContext.get().getLang();
            String localdId = String.valueOf(lang.getLocale());
            // The name is looked up by the locale string of the request language, such as zh_CN,
            // and falls back to the en_US entry when that lookup is empty.
            String localName = name.get(localdId);
            localName = ObjectUtils.isEmpty(localName) ? name.get("en_US") : localName;
            Object enable = data.get("enable");

            // The id is set before any rendering, so the field holds the chosen team even when no
            // alias branch below matches.
            this.getModel().setValue("cooporgteamid", data.get("id"));

            // 按行政组织、项目、虚拟组织渲染
            if(StringUtils.containsIgnoreCase(alias, "adminorg")){
                OrgTeamCoopRelServiceHelper.renderCoopInfo(this.getModel(), number, localName, enable, data.get("establishmentdate"), data.get("disabledate"));
            }else if(StringUtils.containsIgnoreCase(alias, "pro")){
                OrgTeamCoopRelServiceHelper.renderCoopInfo(this.getModel(), number, localName, enable, data.get("startdate"), data.get("disabledate"));
            }else if(StringUtils.containsIgnoreCase(alias, "virt")){
                OrgTeamCoopRelServiceHelper.renderCoopInfo(this.getModel(), number, localName, enable, data.get("startdate"), data.get("disabledate"));
            }

            this.getModel().updateCache();
        }
    }

    /**
     * 查询组织类型
     * @param id 组织类型id
     * @return 组织类型
     */
    public DynamicObject queryTeamType(Long id) {
        // Loads only the id column of one org type, matched through an in filter holding the
        // single given id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_orgtype");
        QFilter idFilter = new QFilter("id", "in", id);
        return serviceHelper.queryOriginalOne("id", idFilter);
    }

}
