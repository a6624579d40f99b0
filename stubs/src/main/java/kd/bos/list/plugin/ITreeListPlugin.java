// Stand-in for the platform: the events of a tree list that its plug-ins hear.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin, TreeNodeClickListener {

    default void initializeTree(EventObject e) {
    }

    default void refreshNode(RefreshNodeEvent e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
