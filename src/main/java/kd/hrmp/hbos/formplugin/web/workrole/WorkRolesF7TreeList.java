/*
 * Backs a work-role picker with an admin-org tree. The root node is read from this list's entity,
 * with the admin org's id and name aliased to the names the tree reads. Clicking a node other than
 * the root limits the list to roles of that org and its descendant orgs. Clicking the root returns
 * null, so no node filter is added.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;

public class WorkRolesF7TreeList extends HRAdminOrgTreeList {

    @Override
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "adminorg.id id, adminorg.name name,longnumber";
        QFilter filter = new QFilter("adminorg", QCP.equals, Long.valueOf(getRootId()));
        QFilter[] filters = {filter};
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * 节点点击时，过滤该组织及其下级组织的岗位角色
     * */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        // The parent's filter is computed but not used; only the filter built below is returned.
        super.buildNodeClickFilter(e);
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        // 非根节点时，按长编码取该组织及其下级组织
        if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", QCP.equals, Long.valueOf(focusNodeId));
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber", focusNodeFilter);
            String focusNodeLongNumber = focusNodeDy.getString("longnumber");
            // Descendants have long numbers that start with the clicked node's long number plus
            // "!": for "A!B" this matches "A!B!C" but not "A!BC". The or clause adds the node
            // itself.
            QFilter filter1 = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
            filter1.or(focusNodeFilter);
            QFilter[] filters = {filter1};
            // The matching admin org ids are gathered into a list for the in filter that follows.
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg.id adminorg", filters, null);
            List<Long> ids = new ArrayList<>(dyColl.size());
            int size = dyColl.size();
            for(int i=0; i< size; i++) {
                ids.add(dyColl.get(i).getLong("adminorg"));
            }
            nodeClicFilter = new QFilter("adminorg.id", QCP.in, ids);
        }
        return nodeClicFilter;
    }

        @Override
        protected boolean isShowUnUsing () {
            // Returning false switches off the parent's show-unused option for this tree.
            return false;
        }
}
