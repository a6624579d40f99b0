package kd.hrmp.hbos.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Notice dialog that sends "A" back to its parent and closes when label labelap3 is clicked.
 */
public class NoOrgTypesNoticePlugIn extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * 注册事件
     *
     * @param e {@link java.util.EventObject}
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"labelap3"});
        Label label = this.getControl("labelap3");
        label.addClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt {@link java.util.EventObject}
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取当前控件
        evt.getSource();
        // The data is returned to the parent first, so the close callback receives it.
        getView().returnDataToParent("A");
        this.getView().close();
    }
}
