/*
 * Prepares leader controls for the virtual team whose id arrives as the string custom parameter
 * currentObjectPKId. The work is delegated to VirtTeamLeaderInfoHelper at three points: loading
 * custom control metadata, before binding and after binding. The picture size 48px and font size
 * 14 are passed alike to the metadata and model calls, so both describe the same controls.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.VirtTeamLeaderInfoHelper;

public class VirtTeamLeaderInsetListPlugIn extends HRDynamicFormBasePlugin {
    private static final String PICSIZE = "48px";
    private static final int FONTSIZE = 14;

    public void afterBindData(EventObject e) {
        // The parameter must be a numeric string, since Long.valueOf parses it in every handler.
        String virtId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        VirtTeamLeaderInfoHelper.setLeaderImgAndName(this.getView(), Long.valueOf(virtId));
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter baseShowParameter = (FormShowParameter)e.getSource();
        // Here the id comes from the event source's show parameter rather than from getView().
        String virtId = (String)baseShowParameter.getCustomParam("currentObjectPKId");
        VirtTeamLeaderInfoHelper.loadLeaderCustomControlMetas(e, Long.valueOf(virtId), PICSIZE, FONTSIZE);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String virtId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        VirtTeamLeaderInfoHelper.addLeaderCustomControlModel(this.getView(), e, Long.valueOf(virtId), PICSIZE, FONTSIZE);
    }
}
