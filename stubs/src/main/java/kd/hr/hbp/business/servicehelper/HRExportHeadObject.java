// Stand-in for the platform: a column of an export: field id and caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private String columnId;
    private String columnAlias;

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
