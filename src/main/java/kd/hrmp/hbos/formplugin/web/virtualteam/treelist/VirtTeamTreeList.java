/*
 * Supplies the node labels and list filters of the virtual team tree list on top of
 * OrgTeamTreeList. Selecting a team node filters the list to that node's child teams by "id".
 * Selecting an admin org node does the same with the teams under that org, but only when the org
 * is in getPermOrgs; otherwise the id list is empty. getTreeNodeLabel returns one label naming the
 * node kind.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.treelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @Description 虚拟团队-树列表
 */
public class VirtTeamTreeList extends OrgTeamTreeList {

    public VirtTeamTreeList() {
        this(new VirtTeamInfoModel());
    }

    public VirtTeamTreeList(VirtTeamInfoModel virtTeamPageInfoModel) {
        super(virtTeamPageInfoModel, "virtteam", false);

    }

    @Override
    protected List<TreeNodeLabel> getTreeNodeLabel(String adminOrgFlag) {
        // 定义树节点的"行政组织"/"虚拟团队"标识
        List<TreeNodeLabel> labelList = new ArrayList<>();
        TreeNodeLabel label = new TreeNodeLabel();
        // A flag other than "orgTeam" or "adminOrg" still yields one label, with an empty name.
        String labelName = "";

        if (HRStringUtils.equals("orgTeam", adminOrgFlag)) {
            // 虚拟团队节点
            labelName = ResManager.loadKDString("虚拟团队", "VirtTeamTreeList_0", "hrmp-hbos-formplugin", new Object[0]);

        } else if (HRStringUtils.equals("adminOrg", adminOrgFlag)) {
            // 行政组织
            labelName = ResManager.loadKDString("行政组织", "VirtTeamTreeList_1", "hrmp-hbos-formplugin", new Object[0]);
        }

        label.setLabel(labelName);
        labelList.add(label);
        return labelList;
    }

    @Override
    protected QFilter getOrgTeamFilter(String focusNodeId) {

        DynamicObjectCollection dyColl = getOrgTeamChildByOrgTeamId(focusNodeId);
        List<Long> orgTeamIdList = new ArrayList(dyColl.size());
        for (DynamicObject dy : dyColl) {

            orgTeamIdList.add(dy.getLong("id"));
        }
        // Matches the listed teams themselves, unlike the roles subclass, which matches
        // "virtteamid".
        QFilter filter = new QFilter("id", "in", orgTeamIdList);
        return filter;

    }

    @Override
    protected QFilter getAdminOrgFilter(String focusNodeId) {
        // 权限范围内的行政组织
        List<Long> permOrgs = getPermOrgs();

        // focusNodeId must be a numeric string; Long.valueOf throws NumberFormatException
        // otherwise. The boxed Long then compares by value in contains.
        Long nodeId = Long.valueOf(focusNodeId);
        List<Long> orgTeamIdList;
        DynamicObjectCollection dyColl;

        if (permOrgs.contains(nodeId)) {
            dyColl = getOrgTeamChildByAdminOrgId(focusNodeId);
            orgTeamIdList = new ArrayList(dyColl.size());
            for (DynamicObject dy : dyColl) {

                orgTeamIdList.add(dy.getLong("id"));
            }
        } else {
            // An org outside the permitted set lists nothing, rather than falling back to all
            // teams.
            orgTeamIdList = new ArrayList(0);
        }
        QFilter filter = new QFilter("id", "in", orgTeamIdList);
        return filter;

    }
}
