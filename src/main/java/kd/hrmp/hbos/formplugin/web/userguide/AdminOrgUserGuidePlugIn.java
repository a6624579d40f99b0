/*
 * Fills a progress bar on the admin organisation guide form after data binding, always at 70
 * percent whatever data the form holds.
 */
package kd.hrmp.hbos.formplugin.web.userguide;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class AdminOrgUserGuidePlugIn extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject e) {

        int seventy = 70;

        // 当前管理员管理的组织配置情况 这里先写死
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.setPercent(seventy);

    }
    
}
