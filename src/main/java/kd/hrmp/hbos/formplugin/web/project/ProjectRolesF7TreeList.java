/*
 * Narrows a project-role lookup tree list to the roles under the clicked tree node, replacing the
 * parent list's node filters with its own. buildNodeClickFilter dispatches on the node's data flag
 * to an admin-org filter or a project-team filter. Both filters walk the team hierarchy through
 * structure numbers and end with a projteam in-list filter on this list's entity.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

public class ProjectRolesF7TreeList extends ProjectRolesTreeList{
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter parentFilter = null;
        // Clicking the root returns null, which leaves the list unfiltered. Nodes whose data
        // matches neither flag also get null.
        if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)){
            //选中项目团队和行政组织才进行数据过滤
            TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(focusNodeId, 15);
            Object data = treeNode.getData();
            if(ADMIN_ORG_FLAG.equals(data)){
                parentFilter = this.getAdminOrgFilter(focusNodeId);
            }else if(PROJECT_TEAM_FLAG.equals(data)){
                parentFilter = this.getProjTeamFilter(focusNodeId);
            }
        }
        return parentFilter;
    }

    @Override
    protected boolean isShowUnUsing() {
        return false;
    }

    private QFilter getAdminOrgFilter(String focusNodeId) {
        QFilter adminOrgFilter = new QFilter("belongadminorg.id", "=", focusNodeId);

        //根据选中的行政组织获取项目团队
        DynamicObject[] focusDyObjs = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber()).query("structnumber", adminOrgFilter);
        List<Long> idList = new ArrayList<>(focusDyObjs.length);
        // Each team found adds an OR branch below, so the filter matches the teams by id and any
        // role entry whose long number lies under one of them.
        QFilter structFilter = new QFilter("projteam.id","in",idList);
        for(DynamicObject projTeamDyObj : focusDyObjs){
            idList.add(Long.valueOf(projTeamDyObj.getLong("id")));
            // Builds a prefix pattern: structnumber 'A01' gives 'A01!%', which matches long
            // numbers such as 'A01!B02' but not 'A011'.
            String structNumber = projTeamDyObj.getString("structnumber") + '!' + '%';
            QFilter filter = new QFilter("structlongnumber", "like",structNumber);
            structFilter.or(filter);
        }

        //根据项目团队获取项目角色团队模型
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("projteam.id projteam", structFilter.toArray(), null);
        List<Long> projTeamIdList = new ArrayList<>(dyColl.size());
        for(DynamicObject dy : dyColl){
            projTeamIdList.add(Long.valueOf(dy.getLong("projteam")));
        }
        return new QFilter("projteam","in",projTeamIdList);
    }

    private QFilter getProjTeamFilter(String focusNodeId) {
        //根据选中的项目团队获取角色团队
        QFilter structFilter = new QFilter("projteam.id","=",focusNodeId);
        // Reads the clicked team's long number from this list's entity. If no row exists, the
        // filter stays on the exact team id only.
        DynamicObject focusDyObj = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("structlongnumber", structFilter);
        if (focusDyObj != null) {
            String structLongNumber = focusDyObj.getString("structlongnumber");
            String conditionStr = structLongNumber + '!' + '%';
            QFilter structLongNumFilter = new QFilter("structlongnumber", "like", conditionStr);
            structFilter.or(structLongNumFilter);
        }
        // Collects the team id of each matched row, so the final filter covers the clicked team
        // and the teams below it.
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("projteam.id projteam", structFilter.toArray(), null);
        List<Long> projTeamIdList = new ArrayList<>(dyColl.size());
        for(DynamicObject dy : dyColl){
            projTeamIdList.add(Long.valueOf(dy.getLong("projteam")));
        }
        //获取项目角色过滤条件
        return new QFilter("projteam","in",projTeamIdList);
    }

}
