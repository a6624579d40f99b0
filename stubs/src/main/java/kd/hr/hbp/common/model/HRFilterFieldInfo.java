// Stand-in for the platform: the permission dimensions a list is filtered by.
package kd.hr.hbp.common.model;

import java.util.List;

public class HRFilterFieldInfo {

    private final List<HRFilterFieldItemInfo> items;

    public HRFilterFieldInfo(List<HRFilterFieldItemInfo> items) {
        this.items = items;
    }

    public List<HRFilterFieldItemInfo> getItems() {
        return items;
    }
}
