/*
 * Filters a project-team F7 tree list by the node the user clicks. The root node adds no filter.
 * An administrative-organisation node limits the list to the teams under that organisation and
 * their descendants. A project-team node limits it to that team and its descendants. Descendants
 * are found by matching "!"-separated structure numbers, and the result is always an "id in"
 * filter on the collected project-team ids.
 */
package kd.hrmp.hbos.formplugin.web.projectteam.treelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjectTeamF7TreeList extends ProjectTeamTreeList {
	
	/**
	 * This is set in initialize before the parent initialisation runs, and getAdminOrgFilter reads
	 * it for the base page number.
	 */
	private ProjectTeamPageInfoModel projectTeamPageInfoModel;
	
	/***
	 * 初始化项目团队相关元数据信息
	 */
	private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel){
		this.projectTeamPageInfoModel = projectTeamPageInfoModel;
	}
	
	/***
	 * 创建并获取项目团队相关元数据信息
	 */
	@Override
	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		// This builds a new model on every call, so only the instance stored by initialize is
		// shared.
		return new ProjectTeamPageInfoModel();
	}
	
	/***
	 * 重写初始化方法
	 */
	@Override
	public void initialize() {
		// 获取项目团队的相关元数据信息
		initProjectTeamPageInfo(getProjectTeamPageInfo());
		
		super.initialize();
	}

	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		String focusNodeId = e.getNodeId().toString();

		// This stays null when the root is clicked or the node's data tag is neither "adminOrg"
		// nor "projectTeam", so no filter is added.
		QFilter parentFilter = null;
		
		// 获取树形模型的根节点
		TreeNode treeNode = this.getTreeModel().getRoot();
		
		if (!treeNode.getId().equals(focusNodeId)) {
			TreeNode focusNode = treeNode.getTreeNode(focusNodeId, 15);
			Object data = focusNode.getData();
			
			// 行政组织类型
			if("adminOrg".equals(data)) {
				parentFilter = getAdminOrgFilter(focusNodeId);
			} else if("projectTeam".equals(data)) {
				parentFilter = getProjTeamFilter(focusNodeId);
			}
		}
		
		return parentFilter;
	}
	
	/***
	 * 获取项目团队结构过滤
	 */
	private QFilter getProjTeamFilter(String focusNodeId){		
		// 点击的是项目团队
		QFilter structFilter = new QFilter("projteam.id", QCP.equals, focusNodeId);
		
		DynamicObject focusDyObj = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("structlongnumber", structFilter); 
		String structLongNumber = focusDyObj.getString("structlongnumber");
		// For example, structlongnumber "A!B" gives the pattern "A!B!%", which matches "A!B!C" but
		// not "A!BC".
		String conditionStr = new StringBuilder().append(structLongNumber).append("!").append("%").toString();		
		QFilter structLongNumFilter = new QFilter("structlongnumber", QCP.like, conditionStr);		
		// The OR keeps the clicked team itself as well as every team below it.
		structFilter.or(structLongNumFilter);
		
		DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("projteam.id projteam", structFilter.toArray(), null);
		
		List<Long> projTeamIdList = new ArrayList<>(dyColl.size());

		for(DynamicObject dy : dyColl) {
			projTeamIdList.add(dy.getLong("projteam"));
        }
		
		return new QFilter("id", QCP.in, projTeamIdList);
	}
	
	/***
	 * 获取行政组织结构过滤
	 */
	private QFilter getAdminOrgFilter(String focusNodeId) {
		// 点击的是行政组织
		QFilter adminOrgFilter = new QFilter("belongadminorg.id", QCP.equals, focusNodeId);
		
		// This finds the project teams whose owning organisation is the clicked node, reading each
		// team's structnumber.
		DynamicObject[] focusDyObjs = HRBaseDaoFactory.getInstance(projectTeamPageInfoModel.getProjectTeamBasePageNumber()).query("structnumber", adminOrgFilter); 
		
		List<Long> idList = new ArrayList<>(focusDyObjs.length);
		
		QFilter structFilter = new QFilter("projteam.id", QCP.in, idList);
		
		for(DynamicObject projTeamDyObj : focusDyObjs) {
			idList.add(projTeamDyObj.getLong("id"));
			// Each team adds a "structnumber!%" pattern, so descendants of every team in the
			// organisation are included.
			String structNumber = new StringBuilder().append(projTeamDyObj.getString("structnumber")).append("!").append("%").toString();
			QFilter filter = new QFilter("structlongnumber", QCP.like, structNumber);
			structFilter.or(filter);
        }
		
		// The teams found are gathered into ids, and the outer "id in" filter limits the list to
		// them.
		DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("projteam.id projteam", structFilter.toArray(), null);
		
		List<Long> projTeamIdList = new ArrayList<>(dyColl.size());

		for(DynamicObject dy : dyColl) {
			projTeamIdList.add(dy.getLong("projteam"));
        }
		
		return new QFilter("id", QCP.in, projTeamIdList);
	}
	
	@Override
	protected boolean isShowUnUsing() {
		// Disabled project teams are never shown in this F7 tree.
		return false;
	}

	/**
	 * This override leaves hyperlink clicks in the list doing nothing.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

	}
}
