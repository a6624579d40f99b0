package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers used by the report-relation list that a position or admin-org page
 * shows.
 */
public class RoleReportRelListModel {

    /** The list of report-relation change records. */
    public String getReportRelChangeList() {
        return "hbos_reportrelchange";
    }

    /** The position page; a list under it is scoped to a position. */
    public String getPositionPageEntity() {
        return "hbos_position";
    }

    /** The position relate-info page; a list under it is scoped to a position too. */
    public String getPositionRelateNumber() {
        // Checked together with getPositionPageEntity; a list under either page is opened for one
        // position.
        return "hbos_positionrelateinfo";
    }
}
