// Stand-in for the platform: the tree of a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refreshTreeView();

    /** Reads the list's rows again. */
    void refresh();

    void refreshTreeNode(String nodeId);
}
