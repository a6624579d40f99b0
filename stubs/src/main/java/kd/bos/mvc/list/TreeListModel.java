// Stand-in for the platform: the tree of a tree list and its current node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

/**
 * Root and current node id are plain fields; find searches the whole tree from the root, and
 * refreshNode passes the id as text to the view's expandNode.
 */
public class TreeListModel implements ITreeModel {

    private final ListView view;
    private TreeNode root;
    private Object currentNodeId;

    TreeListModel(ListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** Loads the children of the node again (refreshNode on the plug-ins) and returns the node. */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        return view.expandNode(String.valueOf(nodeId));
    }

    public TreeNode find(String nodeId) {
        return root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public void deleteNodes(List<String> nodeIds, boolean all) {
        for (String id : nodeIds) {
            TreeNode node = find(id);
            TreeNode parent = node == null || node.getParentid() == null ? null : find(node.getParentid());
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().remove(node);
            }
        }
    }

    public void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = find(parentId);
        if (parent != null) {
            parent.addChildren(new ArrayList<>(nodes));
        }
    }
}
