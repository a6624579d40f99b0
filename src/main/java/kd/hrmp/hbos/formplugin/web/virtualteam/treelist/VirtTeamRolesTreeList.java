/*
 * Builds list filters for a roles list driven by the virtual team tree. For a selected team node,
 * or a selected admin org node, it collects the ids of the child teams and keeps rows whose
 * "virtteamid" is among them; the parent tree list matches on "id" instead. An admin org node
 * outside getPermOrgs yields an empty id set, and isShowUnUsing returns false.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.treelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @Description 虚拟团队-角色树列表插件
 */
public class VirtTeamRolesTreeList extends VirtTeamTreeList {

    public VirtTeamRolesTreeList() {
        this(new VirtTeamInfoModel());
    }

    public VirtTeamRolesTreeList(VirtTeamInfoModel virtTeamPageInfoModel) {

        super(virtTeamPageInfoModel);
    }

    @Override
    protected QFilter getOrgTeamFilter(String focusNodeId) {

        DynamicObjectCollection dyColl = getOrgTeamChildByOrgTeamId(focusNodeId);
        List<Long> orgTeamIdList = new ArrayList(dyColl.size());
        for (DynamicObject dy : dyColl) {

            // Ids come from the child team records, so a node with no children leaves the list
            // empty.
            orgTeamIdList.add(dy.getLong("id"));
        }
        // Rows are matched by the team they reference, not by their own id as in the parent class.
        QFilter filter = new QFilter("virtteamid", "in", orgTeamIdList);
        return filter;

    }

    @Override
    protected QFilter getAdminOrgFilter(String focusNodeId) {

        // As in the parent tree list, a node outside the permitted orgs lists no roles.
        DynamicObjectCollection dyColl = getPermOrgs().contains(Long.valueOf(focusNodeId))
                ? getOrgTeamChildByAdminOrgId(focusNodeId) : new DynamicObjectCollection();

        // dyColl is empty for a node outside the permitted orgs, so the filter gets an empty id
        // list.
        List<Long> orgTeamIdList = new ArrayList(dyColl.size());
        for (DynamicObject dy : dyColl) {

            orgTeamIdList.add(dy.getLong("id"));
        }
        QFilter filter = new QFilter("virtteamid", "in", orgTeamIdList);
        return filter;

    }

    @Override
    protected boolean isShowUnUsing() {

        return Boolean.FALSE;
    }

}
