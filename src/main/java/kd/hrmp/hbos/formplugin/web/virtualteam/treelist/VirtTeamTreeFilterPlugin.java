/*
 * Backs a filter panel whose "chkshowdisable" checkbox controls the parent tree list. When the
 * panel is created, the checkbox is loaded from the panel's own custom param. When it changes, the
 * new value is written into the parent list's custom params. The parent tree is then rebuilt
 * through OrgTeamTreeHelper.initializeTree, and the parent view receives the pending actions.
 * Closing the panel never asks about unsaved changes.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.OrgTeamTreeHelper;

/**
 * @Description 虚拟团队-树过滤面板插件
 */
public class VirtTeamTreeFilterPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners("chkshowdisable");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // Closing is always allowed, and the data-change check is off, so toggling the checkbox
        // never raises an unsaved-changes prompt.
        e.setCancel(Boolean.FALSE);
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("chkshowdisable".equals(propName)) {

            boolean isShowDisable = Boolean.parseBoolean(getModel().getValue("chkshowdisable").toString());
            Map<String, Object> customParamMap = (Map) this.getView().getParentView().getFormShowParameter().getCustomParams();
            // The same key is read back by afterCreateNewData the next time this panel opens with
            // these params.
            customParamMap.put("chkshowdisable", isShowDisable);
            OrgTeamTreeHelper.initializeTree((IListView) ((IListView) this.getView().getParentView()));
            // This event runs in the panel's view, so the parent's changes must be sent to it
            // explicitly.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The flag defaults to false when the param is missing or empty. Boolean.parseBoolean
        // gives true only for "true", ignoring case, so "yes" also gives false.
        boolean isShowDisable = Boolean.FALSE;
        String chkShowDisable = (String) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (!HRStringUtils.isEmpty(chkShowDisable)) {

            isShowDisable = Boolean.parseBoolean(chkShowDisable);
        }
        this.getModel().setValue("chkshowdisable", isShowDisable);
    }
}
