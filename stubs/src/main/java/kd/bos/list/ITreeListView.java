// Stand-in for the platform: the tree of a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refreshTreeView();

    void refreshTreeNode(String nodeId);
}
