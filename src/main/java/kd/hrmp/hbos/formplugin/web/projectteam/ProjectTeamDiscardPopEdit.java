/*
 * A popup shown before a project team is discarded, reporting how many teams and roles would be
 * affected. Before binding, it finds the team's descendants through the structure long number and
 * keeps those whose base record is enabled. It then counts enabled roles belonging to those teams
 * and to the team itself, writing both counts into labels. Clicking btnok hands Boolean.TRUE back
 * to the parent and closes the popup.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjectTeamDiscardPopEdit extends HRDynamicFormBasePlugin {
	
	private ProjectTeamPageInfoModel projectTeamPageInfoModel;
	private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
		this.projectTeamPageInfoModel = projectTeamPageInfoModel;
	}
	
	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}
	
	@Override
	public void initialize() {
		super.initialize();
		initProjectTeamPageInfo(getProjectTeamPageInfo());
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
		// Without an id, the labels keep their designed text.
		if (null == customParam) {
			return;
		}
		Long id= (Long) customParam;
		String selectProperties = "id,projteam,structlongnumber";
		HRBaseServiceHelper projteamstructHelper = new HRBaseServiceHelper(
				projectTeamPageInfoModel.getProjectTeamStructPageNumber());
		QFilter projteamFilter = new QFilter("projteam", "=", id);
		 DynamicObject dy=projteamstructHelper.queryOne(selectProperties, new QFilter[] {projteamFilter});

		// The team's structure row is read without a null check, so one has to exist.
		String structlongnumber=dy.getString("structlongnumber");

		// Matches descendants only. For "A!B", rows "A!B!C" and "A!B!C!D" match, but "A!B" itself
		// and "A!BC" do not.
		QFilter slnFilter = new QFilter("structlongnumber", "like", structlongnumber + "!"+"%");



		DynamicObject[] projteamstructDys= projteamstructHelper.query(selectProperties,new QFilter[] {slnFilter});

		List<Long> proTeamIds = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject projteamstruct :projteamstructDys) {
			 long projteamid= projteamstruct.getLong("projteam.id");
			proTeamIds.add(projteamid);
		}
		

		HRBaseServiceHelper projteamBaseHelper = new HRBaseServiceHelper(
				projectTeamPageInfoModel.getProjectTeamBasePageNumber());
		QFilter projteamQfilter=new QFilter("id","in",proTeamIds);
		// A base record counts only when enable is "1" or "2", and the roles query reuses the same
		// filter.
		QFilter enableQfilter=new QFilter("enable","in",new String[] {"1","2"});

		DynamicObject[] projteamBaseDys = projteamBaseHelper.query("id",new QFilter[] { projteamQfilter ,enableQfilter});
		
		List<Long> disProTeamIds = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject projteamBaseDy:projteamBaseDys) {
			disProTeamIds.add(projteamBaseDy.getLong("id"));
		}
		// The team itself is added after the team count was taken. The team label therefore
		// excludes it, while the role count includes the team's own roles.
		disProTeamIds.add(id);
		HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(
				projectTeamPageInfoModel.getProjectRoleInfoModel().getProjectRolesPageNumber());
		QFilter projteamQFilter=new QFilter("projteam","in",disProTeamIds);
		DynamicObject[] roleDys=rolesHelper.queryOriginalArray("id",new QFilter[] {projteamQFilter,enableQfilter});
		Label labelTeam=this.getView().getControl("labelapteamcount");
		Label labelRole=this.getView().getControl("labelaprolecout");
		// Both labels show counts only, as the array lengths.
		labelTeam.setText(projteamBaseDys.length+"");
		labelRole.setText(roleDys.length+"");
	
	
	}
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);       
        this.addClickListeners(new String[] { "btnok" });
    }
	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		 // Only btnok is handled. Any other clickable control does nothing here.
		 if("btnok".equals(key)) {
			 this.getView().returnDataToParent(Boolean.TRUE);
			 this.getView().close();
		}
	}

}
