// Stand-in for the platform: one permission dimension ("adminorg") and the field of the entity it filters.
package kd.hr.hbp.common.model;

public class HRFilterFieldItemInfo {

    private final String permField;
    private final String entityField;

    public HRFilterFieldItemInfo(String permField, String entityField) {
        this.permField = permField;
        this.entityField = entityField;
    }

    public String getPermField() {
        return permField;
    }

    public String getEntityField() {
        return entityField;
    }
}
