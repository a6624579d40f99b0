/*
 * F7 selector that lists enabled positions beside an administrative org tree. Clicking a non-root
 * node narrows the list to positions of that org and of every org whose long number lies beneath
 * it, while clicking the root removes the org filter. When the tree refreshes and the caller
 * passed a currentorg parameter, the tree locates that org and simulates a click on it once.
 */
package kd.hrmp.hbos.formplugin.web.position;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hrmp.hbos.formplugin.web.help.OrgTreeHelper;

/**
 * 岗位F7选择器
 */
public class PositionF7TreeListPlugIn extends HRAdminOrgTreeList {

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        super.buildNodeClickFilter(e);
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        //如果是根节点，则不对岗位列表根据组织ID做过滤
        if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", "=", Long.valueOf(focusNodeId));
            //获取当前节点对象
            DynamicObject focusNodeDy =
                    HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber", focusNodeFilter);
            if (focusNodeDy == null) {
                // With no matching record there is no long number to expand, so only the clicked
                // org itself is used.
                return focusNodeFilter;
            }
            String focusNodeLongNumber = focusNodeDy.getString("longnumber");
            // For long number A!B this matches A!B!C and A!B!C!D but not A!BC, because the ! after
            // the long number is part of the pattern; the or adds the node's own org.
            QFilter filter1 = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
            filter1.or(focusNodeFilter);
            QFilter[] filters = {filter1};
            //根据当前节点长编码获取所有下属节点的ID列表（以及当前节点）
            DynamicObjectCollection dyColl =
                    HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("adminorg.id adminorg", filters, null);
            List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
            for (int i = 0, size = dyColl.size(); i < size; i++) {
                ids.add(dyColl.get(i).getLong("adminorg"));
            }
            nodeClicFilter = new QFilter("adminorg.id", "in", ids);
        }
        return nodeClicFilter;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        e.addCustomQFilter(enableFilter);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode rootNode = this.getTreeModel().getRoot();

        if (rootNode.getChildren() == null || rootNode.getChildren().size() == 0) {
            return;
        } else {
            String currentOrgId = (String) this.getView().getFormShowParameter().getCustomParam("currentorg");

            if (currentOrgId != null) {
                String parentOrgId = (String) this.getView().getFormShowParameter().getCustomParam("parentorg");
                // The parameter is cleared before locating, so later refreshes do not jump back to
                // this org.
                this.getView().getFormShowParameter().setCustomParam("currentorg", null);
                OrgTreeHelper.locateTreeNodeWithParent(currentOrgId, this.getTreeListView().getTreeView());
                // The parent org id is used as the first click argument when one was passed,
                // otherwise the root id.
                String nodeId = HRStringUtils.isEmpty(parentOrgId) ? rootNode.getId() : parentOrgId;
                this.getTreeListView().getTreeView().treeNodeClick(nodeId, currentOrgId);
            }
        }
    }
}
