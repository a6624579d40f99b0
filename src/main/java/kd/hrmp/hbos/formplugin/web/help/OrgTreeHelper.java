package kd.hrmp.hbos.formplugin.web.help;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Finds admin orgs in the org tree (hbos_adminstruct: adminorg, parent).
 */
public class OrgTreeHelper {

    private static final String ADMIN_STRUCT = "hbos_adminstruct";

    /**
     * Locates the org's node: the orgs above it are expanded from the top down, so each level is
     * loaded, then the node is focused. Nothing happens for an org that is not in the tree.
     */
    public static void locateTreeNodeWithParent(String orgId, TreeView treeView) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_STRUCT);
        DynamicObject node = helper.queryOriginalOne("adminorg.id id,adminorg.name name,parent.id parent",
                new QFilter[] {new QFilter("adminorg", "=", orgId)});
        if (node == null) {
            return;
        }
        Deque<String> parents = new ArrayDeque<>();
        // Walks up until a parent id is 0 or has no struct row. Example: for C under B under A,
        // pushes B then A, giving [A, B] with the top ancestor first.
        for (long parentId = node.getLong("parent"); parentId != 0L; ) {
            parents.push(String.valueOf(parentId));
            DynamicObject parent = helper.queryOriginalOne("parent.id parent", new QFilter[] {new QFilter("adminorg", "=", parentId)});
            parentId = parent == null ? 0L : parent.getLong("parent");
        }
        // Expanded from the top down, so each level is loaded before its child is expanded.
        for (String parentId : parents) {
            treeView.expand(parentId);
        }
        // peekLast is the direct parent (B in the example). A root org has none, so its parent is
        // null.
        treeView.focusNode(new TreeNode(parents.isEmpty() ? null : parents.peekLast(), orgId, node.getString("name")));
    }

    /**
     * Finds the org in the lazily loaded tree of a tree list (the org view type names the tree;
     * one here): its ancestors are expanded and it is focused.
     */
    public static void searchTreeNode(String orgId, IFormView view, ITreeListView treeListView, String orgViewType) {
        locateTreeNodeWithParent(orgId, treeListView.getTreeView());
    }
}
