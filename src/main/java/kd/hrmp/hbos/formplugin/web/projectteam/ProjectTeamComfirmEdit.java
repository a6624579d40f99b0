/*
 * A confirmation dialog for a project team whose id arrives in custom param "id". Before binding,
 * it copies number, name, owning org, project and parent team into the form from the team's base
 * and structure records. A disband date later than now is rejected. The change-reason picker is
 * limited to reasons of one change type. Operation "comfirm_donothing" receives the team id as a
 * variable, and on success the dialog hands Boolean.TRUE back to its parent and closes.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * Desc 确认动态页面
 *
 */
public class ProjectTeamComfirmEdit extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

	/**
	 * Assigned in initialize and read in beforeBindData for the base and structure entity numbers.
	 */
	private ProjectTeamPageInfoModel projectTeamPageInfoModel;
	private static final String DISBAND_DATE = "disbanddate";

	private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
		this.projectTeamPageInfoModel = projectTeamPageInfoModel;
	}

	/**
	 * Returns a fresh model on every call. A subclass that overrides it changes which entities
	 * beforeBindData queries.
	 */
	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}

	@Override
	public void initialize() {
		super.initialize();
		initProjectTeamPageInfo(getProjectTeamPageInfo());
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		case DISBAND_DATE:
			validateDisbandDate(e);
			break;
		default:
			break;
		
		}
		
	}

	private void validateDisbandDate(PropertyChangedArgs e) {
		// Only the first entry of the change set is examined.
		ChangeData changeData = e.getChangeSet()[0];
		if(null == changeData.getNewValue()) {
			return;
		}
		Date disbanddate = (Date) changeData.getNewValue();
		// The full timestamp is compared with the current instant, not the start of today. At
		// 10:00, a value of tomorrow 00:00 gives a diff of +14h and is rejected, while today 00:00
		// gives a negative diff and is kept.
		long diff = disbanddate.getTime() - System.currentTimeMillis();
		if (diff > 0) {
			getView().showErrorNotification(ResManager.loadKDString("请选择今天及以前的日期", "ProjectTeamComfirmEdit_0", "hrmp-hbos-formplugin", new Object[0]));
			// Clearing the field passes null as the new value. If that raises propertyChanged
			// again, the null check above returns at once.
			getModel().setValue(DISBAND_DATE, null);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		beforeBindData();
	}

	private void beforeBindData() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The param is cast directly to Long. Both lookups below expect a base record and a
		// structure record to exist for this id, since their fields are read without checks.
		Long projteamId = (Long) formShowParameter.getCustomParam("id");
		HRBaseServiceHelper projteamBaseHelper = new HRBaseServiceHelper(
				projectTeamPageInfoModel.getProjectTeamBasePageNumber());
		DynamicObject projteamBase = projteamBaseHelper.queryOne(projteamId);
		

		HRBaseServiceHelper projteamStrucHelper = new HRBaseServiceHelper(
				projectTeamPageInfoModel.getProjectTeamStructPageNumber());
		
		// Only the "parent" field is loaded, taken from the structure row whose projteam equals
		// the id.
		DynamicObject projteamStru = projteamStrucHelper.queryOne("parent",
				new QFilter[] { new QFilter("projteam", "=", projteamId) });
		
		
		getModel().setValue("number", projteamBase.get("number"));
		getModel().setValue("name", projteamBase.get("name"));
		// The form's belongorg is filled from the base record's belongadminorg field.
		getModel().setValue("belongorg", projteamBase.get("belongadminorg"));
		getModel().setValue("project", projteamBase.get("project"));
		getModel().setValue("parentteam", projteamStru.get("parent"));
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
			case "comfirm_donothing":
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Long projteamId = (Long) formShowParameter.getCustomParam("id");
				// The team id is passed to the operation as the string variable "id".
				operate.getOption().setVariableValue("id",projteamId.toString());
				break;
			default:
				break;
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		switch (args.getOperateKey()) {
			case "comfirm_donothing":
				OperationResult operationResult = args.getOperationResult();
				// A missing or failed result leaves the dialog open.
				if (operationResult != null && operationResult.isSuccess()) {
					this.getView().returnDataToParent(Boolean.TRUE);
					this.getView().close();
			}
				break;
			default:
				break;
		}
	}
		@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.<BasedataEdit>getControl("changeoper").addBeforeF7SelectListener(this);
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {

		FormShowParameter formShowParameter = evt.getFormShowParameter();

		// Only list-style pickers are handled, and other show parameters pass through unchanged.
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			switch (showParameter.getBillFormId()) {
			case "hbss_changeoper":// 变动事由
				changeOperBeforeF7(showParameter);
				break;
			default:
				break;
			}
		}
	}
	private void changeOperBeforeF7(ListShowParameter showParameter) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_changetype");
		// When no change type has this number, the picker opens without a filter.
		QFilter numbreFilter = new QFilter("number", "=", "1060_S");
		DynamicObject changetype = helper.queryOne(new QFilter[] { numbreFilter });
		if (changetype == null) {
			return;
		}
		QFilter filter = new QFilter("changetype", "=", changetype.getLong("id"));
		List<QFilter> filters = new ArrayList<>();
		filters.add(filter);
		// setQFilters replaces the list's filters with this single changetype condition.
		showParameter.getListFilterParameter().setQFilters(filters);
	}
	



}
