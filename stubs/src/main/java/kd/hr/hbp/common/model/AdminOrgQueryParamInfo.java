// Stand-in for the platform: the display options of an admin-org tree.
package kd.hr.hbp.common.model;

public class AdminOrgQueryParamInfo {

    private final boolean showDept;
    private final boolean showDisable;
    private final boolean showUnUsing;

    public AdminOrgQueryParamInfo(boolean showDept, boolean showDisable, boolean showUnUsing) {
        this.showDept = showDept;
        this.showDisable = showDisable;
        this.showUnUsing = showUnUsing;
    }

    public boolean isShowDept() {
        return showDept;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public boolean isShowUnUsing() {
        return showUnUsing;
    }
}
