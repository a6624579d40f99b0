package kd.hrmp.hbos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The org tree-filter dialog (hbos_orgtreefilterdialog) of the admin-org, position and work-role
 * trees: it shows the options it is opened with (custom params chkshowdept and chkshowdisable,
 * "true", "false" or null: departments are shown unless "false", disabled orgs only when "true")
 * and on OK hands them back to the opener's "treefilteroperation" callback.
 */
public class OrgTreeFilterDialogPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The values are only options, so closing the dialog asks no save-changes question.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The defaults differ: a missing param shows departments but hides disabled orgs.
        this.getModel().setValue("chkshowdept", !"false".equals(this.getView().getFormShowParameter().getCustomParam("chkshowdept")));
        this.getModel().setValue("chkshowdisable", "true".equals(this.getView().getFormShowParameter().getCustomParam("chkshowdisable")));
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> options = new HashMap<>();
            options.put("chkshowdept", this.getModel().getValue("chkshowdept"));
            options.put("chkshowdisable", this.getModel().getValue("chkshowdisable"));
            // Data is returned only on OK and before close. Closing any other way hands the opener
            // nothing.
            this.getView().returnDataToParent(options);
            this.getView().close();
        }
    }
}
