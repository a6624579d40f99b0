/*
 * Shows a project role's name and number on a relation-info page and lets the user jump to the
 * same kind of page for another role. initialize stores a model built by an overridable factory,
 * and the later hooks read entity and list ids from it. The opener passes currentObjectPKId,
 * currentRelatePage and hbss_entitytype_id as custom parameters, and afterBindData loads the role
 * from the first one. Picking a role in the modal lookup list re-opens the page named by the
 * entity type, passes on the same three parameters, and closes this view, so each new tab repeats
 * the cycle.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.ProjectRoleRelateModel;

public class ProjectRoleRelateInfoPlugIn extends HRDynamicFormBasePlugin implements ClickListener{

	private static final String LBL_SELECT_OTHER_PROJECTROLE = "lblotherprojectrole";
	/**
	 * Set once in initialize. Every query and the lookup list read their entity ids from it, so it
	 * must be set before data binding or clicks.
	 */
	private ProjectRoleRelateModel projectRoleRelateModel;
	
	@Override
	public void initialize() {
		super.initialize();
		initProjectRoleRelateModelPageInfo(getProjectRoleRelateModel());
	}

	private void initProjectRoleRelateModelPageInfo(
			ProjectRoleRelateModel projectRoleRelateModel) {
		this.projectRoleRelateModel = projectRoleRelateModel;
	}

	/**
	 * Factory hook that subclasses can override to supply a model pointing at other entities. It
	 * is called once, from initialize.
	 */
	protected ProjectRoleRelateModel getProjectRoleRelateModel() {
		return new ProjectRoleRelateModel();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never run for the label that opens the role
		// picker.
		this.addClickListeners(LBL_SELECT_OTHER_PROJECTROLE);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String caption = e.getFormShowParameter().getCaption();
		String projRoleName = null;
		if(caption != null){
			// Keeps the text after the first hyphen, trimmed, so the caption 'Info - Manager'
			// gives 'Manager'. With no hyphen, indexOf returns -1, so the substring starts at 0
			// and the whole caption is kept.
			projRoleName = caption.substring(caption.indexOf('-') + 1).trim();
		}
		// Only a null caption gets the bare localized title. Any other caption becomes the title,
		// a hyphen and the extracted name, which is the same shape showProjectRoleRelatePage
		// builds.
		if(projRoleName == null){
			e.getFormShowParameter().setCaption(ResManager.loadKDString("角色关联信息", "ProjectRoleRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[0]));
		}else{
			e.getFormShowParameter().setCaption(ResManager.loadKDString("角色关联信息", "ProjectRoleRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[0])+"-"+projRoleName);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		fillProjectRoleBaseInfo();
	}

	private void fillProjectRoleBaseInfo() {
		// The id arrives as a String, as showProjectRoleRelatePage sets it. Long.valueOf throws if
		// the parameter is missing or not numeric.
		String currentRoleId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
		
		//根据当前角色ID，获取角色基础信息
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectRoleRelateModel.getEntity_projRole());
		DynamicObject projectRoleDynObj = serviceHelper.queryOne(Long.valueOf(currentRoleId));
		
		//获取角色名称标签控件对象
		Label lblName = (Label)this.getView().getControl("lblname");
		//获取角色编码标签控件对象
		Label lblNumber = (Label)this.getView().getControl("lblnumber");
		//设置角色名称
		lblName.setText(projectRoleDynObj.getString("name"));
		//设置角色编码
		lblNumber.setText(projectRoleDynObj.getString("number"));
	}
	
	@Override
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Label) {
			Label label = (Label) evt.getSource();
			String labelName = label.getKey();
			// The label key also serves as the close-callback action id, so closedCallBack can
			// tell this selection apart from other callbacks.
			switch (labelName) {
				case LBL_SELECT_OTHER_PROJECTROLE:
					this.openChangeQueryList();
					break;
				default:
					break;
			}
		}
	}
	private void openChangeQueryList() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setBillFormId(this.projectRoleRelateModel.getProjRoleQueryList());
		parameter.setFormId(this.projectRoleRelateModel.getProjRoleTreeList());
		// closedCallBack matches this action id to handle the returned selection.
		parameter.setCloseCallBack(new CloseCallBack(this, LBL_SELECT_OTHER_PROJECTROLE));

		StyleCss formConfig = new StyleCss();
		formConfig.setWidth("960px");
		formConfig.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(formConfig);
		// Single selection, so closedCallBack only needs the first returned row.
		parameter.setMultiSelect(false);
		parameter.setShowTitle(false);
		parameter.setHasRight(true);
		parameter.setLookUp(true);
		this.getView().showForm(parameter);
	}
	
	@Override 
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if(actionId.equals(LBL_SELECT_OTHER_PROJECTROLE)){
			ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
			if(selectRowColl != null && selectRowColl.size() > 0){
				ListSelectedRow selectRowInfo = selectRowColl.get(0);
				// The list's primary key is cast straight to Long, so a key of another type would
				// fail the cast here.
				Long projectRoleId = (Long)selectRowInfo.getPrimaryKeyValue();
				
				//根据角色id，获取角色相关信息
				DynamicObject selectedProjRole = this.getProjRoleById(String.valueOf(projectRoleId));
				
				// The page cache is checked first and the opener's custom parameter is the
				// fallback, so a cached value wins.
				String curRelatedPageName = this.getPageCache().get("currentRelatePage");
				if(HRStringUtils.isEmpty(curRelatedPageName)){
					curRelatedPageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
				}
				
				// The name goes into the new tab's caption, and preOpenForm extracts it again
				// after the hyphen.
				this.showProjectRoleRelatePage(curRelatedPageName,String.valueOf(projectRoleId),selectedProjRole.getString("name"));
			}
		}
	}

	private void showProjectRoleRelatePage(String currentRelatePageName,String currentObjectPKId, String projRoleName) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("currentRelatePage", currentRelatePageName);
		formShowParameter.setCustomParam("currentObjectPKId", currentObjectPKId);
		
		//根据主页面上传递过来的entityTypeName实体的id，查询实体类型相关信息
		String relateEntityTypeId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
		// Forwarded unchanged so the next page can repeat this lookup.
		formShowParameter.setCustomParam("hbss_entitytype_id",relateEntityTypeId);
		Long entityTypeId = Long.valueOf(relateEntityTypeId);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_entitytype");
		QFilter idFilter = new QFilter("id", "=", entityTypeId);
		QFilter [] idFilterArray = {idFilter};
		DynamicObject entityTypeDynamicObj = serviceHelper.queryOne("id,name,relatepageinfo", idFilterArray);
		
		//根据实体类型数据对象，获取页面名称，根据页面类型，得到页面ID
		String relatePageName = entityTypeDynamicObj.getString("relatepageinfo");
		// The entity type's relatepageinfo value is used directly as the form id, so the target
		// page comes from the entity type record.
		formShowParameter.setFormId(relatePageName);
		formShowParameter.setCaption(ResManager.loadKDString("角色关联信息", "ProjectRoleRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[0]) + "-" + projRoleName );
    	
    	formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    	this.getView().showForm(formShowParameter);
    	// The view is closed only after the new tab is requested, which replaces the current
    	// role's page with the selected role's page.
    	this.getView().close();
	}
	
	private DynamicObject getProjRoleById(String projRoleId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectRoleRelateModel.getEntity_projRole());
		QFilter idFilter = new QFilter("id", "=", projRoleId);
		QFilter [] idFilterArray = {idFilter};
		// Loads only the name field, which is all that closedCallBack reads.
		return serviceHelper.queryOriginalOne("name", idFilterArray);
	}
}
