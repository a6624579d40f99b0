/*
 * Renames the currently selected tab of the nearest ancestor view that owns a _submaintab_
 * control. The search starts at the parent of view and climbs at most 15 further ancestors; when
 * none of them has the tab, nothing changes.
 */
package kd.hrmp.hbos.formplugin.web.util;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

/**
 * 动态修改页签的名字
 */
public class TabOperateUtils {

    /**
     * 刷新页签，改变tab的显示值
     */
    public static void refreshTabName(IFormView view, String tabName) {

        IFormView mainView = view.getParentView();
        Tab mainTab = mainView.getControl("_submaintab_");
        int index = 0;
        // 逐级向上查找主页签，最多15层
        while (index < 15 && mainTab == null && mainView != null) {
            mainView = mainView.getParentView();
            if (mainView != null) {
                mainTab = mainView.getControl("_submaintab_");
            }
            index++;
        }


        if (mainTab != null) {
            String currentTab = mainTab.getCurrentTab();
            mainTab.updateTabName(currentTab, tabName);
            // mainView is now the view that owns the tab, and sending its actions through view
            // pushes the renamed tab to the client.
            view.sendFormAction(mainView);
        }
    }
}
