// Stand-in for the platform: hears checks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
