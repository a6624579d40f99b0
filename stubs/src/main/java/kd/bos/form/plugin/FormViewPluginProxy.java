// Stand-in for the platform: fires events on the plug-ins of a view.
package kd.bos.form.plugin;

import kd.bos.mvc.form.FormView;

public class FormViewPluginProxy {

    protected final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }
}
