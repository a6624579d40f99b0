// Stand-in for the platform: tab pages, with the current one and their names.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private String currentTab;
    private final Map<String, String> tabNames = new LinkedHashMap<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void updateTabName(String tabKey, String name) {
        tabNames.put(tabKey, name);
    }

    public Map<String, String> getTabNames() {
        return tabNames;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
}
