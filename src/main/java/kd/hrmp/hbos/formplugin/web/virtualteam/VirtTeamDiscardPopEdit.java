/*
 * Builds the disband prompt. Before binding, it counts the team's subordinate teams with enable
 * code 1 or 2, plus the role records of those teams and of the team itself under the same enable
 * filter, and shows both counts in a label. Pressing OK only returns TRUE to the parent and closes
 * the prompt; no data is changed here.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟团队撤销
 */
public class VirtTeamDiscardPopEdit extends HRDynamicFormBasePlugin{

	protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
	public static final String BTN_OK = "btnok";



	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
		// Without an id nothing is queried and the label keeps its designed text.
		if(null == customParam){
			return;
		}
		Long id = (Long) customParam;
		String selectProperties = "id,virtteam,structlongnumber";
		HRBaseServiceHelper virtteamstructHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
		QFilter virtteamFilter = new QFilter("virtteam", "=",id);
		DynamicObject dy = virtteamstructHelper.queryOne(selectProperties, new QFilter[] {virtteamFilter});
		
		String structlongnumber = dy.getString("structlongnumber");
		// This pattern matches descendants only (A!B!C for A!B), so the team itself is never
		// counted among the subordinate teams.
		QFilter slnFilter = new QFilter("structlongnumber","like", structlongnumber+"!"+ "%");
		DynamicObject[] virtteamstructDys = virtteamstructHelper.query(selectProperties, new QFilter[]{slnFilter});
		List<Long> virtteamIds = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject virtteamstruct : virtteamstructDys) {
			long virtteamId = virtteamstruct.getLong("virtteam.id");
			virtteamIds.add(virtteamId);
		}
		
		HRBaseServiceHelper virtteamBaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
		QFilter virtteamQfilter = new QFilter("id", "in", virtteamIds);
		QFilter enableQfilter = new QFilter("enable", "in", new String[]{"1","2"});
		DynamicObject[] virtteamBaseDys = virtteamBaseHelper.query("id", new QFilter[] {virtteamQfilter, enableQfilter});
		List<Long> disVirtTeamIds = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject virtteamBaseDy : virtteamBaseDys) {
			disVirtTeamIds.add(virtteamBaseDy.getLong("id"));
		}
		// The team itself is added back so that its roles are counted too.
		disVirtTeamIds.add(id);
		HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
		QFilter virtteamQFilter = new QFilter("virtteamid", "in", disVirtTeamIds);
		// The enable filter built for teams is reused, so only roles with enable code 1 or 2 are
		// counted.
		DynamicObject[] roleDys = rolesHelper.queryOriginalArray("id", new QFilter[]{virtteamQFilter,enableQfilter});
		
		//提示将同时解散的下级团队数和禁用的角色数
		Label label = this.getView().getControl("labelap51");
		String[] str = {virtteamBaseDys.length+"", roleDys.length+""};
		String discardString = ResManager.loadKDString("同时解散下级虚拟团队%s个,禁用虚拟团队角色%s个", "VirtTeamDiscardPopEdit_0", "hrmp-hbos-formplugin", new Object[0]);
		// The counts fill the two %s placeholders in order, teams first and roles second; for
		// example, 2 subordinate teams and 5 roles read as 2 and 5.
		String discardFormat = String.format(discardString, str);
		label.setText(discardFormat);
	}
	
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		addClickListeners(new String[] { BTN_OK });
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (BTN_OK.equals(key))
		{
			// TRUE tells the opener that the user confirmed, and the prompt closes right after.
			this.getView().returnDataToParent(Boolean.TRUE);
			this.getView().close();
		}
	}
}
