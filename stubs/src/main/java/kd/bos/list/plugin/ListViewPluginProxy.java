// Stand-in for the platform: fires events on the plug-ins of a list view.
package kd.bos.list.plugin;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ListViewPluginProxy extends FormViewPluginProxy {

    public ListViewPluginProxy(FormView view) {
        super(view);
    }

    /** Builds the tree again (initializeTree on the tree plug-ins). */
    public void fireInitializeTree() {
        ((ListView) view).initializeTree();
    }
}
