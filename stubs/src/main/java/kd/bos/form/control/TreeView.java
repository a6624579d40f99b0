// Stand-in for the platform: a tree control: its nodes, focused node and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes added to the control (roots, or nodes added one by one). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> more) {
        nodes.addAll(more);
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> nodeId.equals(n.getId()));
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    private final java.util.Set<String> checkedNodeIds = new java.util.LinkedHashSet<>();

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            checkedNodeIds.add(n.getId());
            if (n.getChildren() != null) {
                checkNodes(n.getChildren());
            }
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            checkedNodeIds.add(n.getId());
        }
    }

    public void uncheckNode(String nodeId) {
        checkedNodeIds.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checkedNodeIds.removeAll(nodeIds);
    }

    /** The user checks or unchecks a node: its check changes, then the check listeners hear it. */
    public void check(String nodeId, boolean checked) {
        if (checked) {
            checkedNodeIds.add(nodeId);
        } else {
            checkedNodeIds.remove(nodeId);
        }
        kd.bos.form.control.events.TreeNodeCheckEvent event = new kd.bos.form.control.events.TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(treeNodeCheckListeners)) {
            l.treeNodeCheck(event);
        }
    }

    public void updateNode(TreeNode node) {
        deleteNode(node.getId());
        addNode(node);
    }

    public void focusNode(TreeNode node) {
        treeState.focus(node);
    }

    /** Expands a node: in a tree list the list loads its children (refreshNode). */
    public void expand(String nodeId) {
        if (getView() instanceof ListView && ((ListView) getView()).getTreeListView() != null) {
            ((ListView) getView()).expandNode(nodeId);
        }
    }

    /** Clicks a node: in a tree list the list hears it and filters by the node; else the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (getView() instanceof ListView && ((ListView) getView()).getTreeListView() != null) {
            ((ListView) getView()).clickNode(nodeId);
            return;
        }
        treeState.focus(new TreeNode(parentId, nodeId, null));
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(event);
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!treeNodeCheckListeners.contains(listener)) {
            treeNodeCheckListeners.add(listener);
        }
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return treeNodeCheckListeners;
    }

    /** The focused node and the checked nodes of the tree. */
    public class TreeState {

        private Map<String, Object> focusNode;

        void focus(TreeNode node) {
            focusNode = new HashMap<>();
            focusNode.put("id", node.getId());
            focusNode.put("text", node.getText());
            focusNode.put("parentid", node.getParentid());
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /** The checked nodes, each a map with its id. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> checked = new ArrayList<>();
            checkedNodeIds.forEach(id -> checked.add(java.util.Collections.singletonMap("id", id)));
            return checked;
        }
    }
}
