package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the work-group pages and of the orgs and teams that own groups.
 */
public class WorkGroupPageInfoModel {

    /** The admin-org entity (enable, establishmentdate). */
    public String getAdminorgPageNumber() {
        // All three owner entities carry enable and establishmentdate, so one owner check can read
        // those fields from any of them.
        return "hbos_adminorg";
    }

    /** The project-team base entity (enable, establishmentdate). */
    public String getProjteambasePageNumber() {
        return "hbos_projteambase";
    }

    /** The virtual-team base entity (enable, establishmentdate). */
    public String getVirtteambasePageNumber() {
        return "hbos_virtteambase";
    }

    /** The batch-operation confirm form. */
    public String getOperConfirmPageNumber() {
        return "hbos_oper_confirm";
    }

    /** The work-group form and entity. */
    public String getWorkgroupPageNumber() {
        return "hbos_workgroup";
    }

    /** The members page of a work group. */
    public String getGrouppersonFormPageNumber() {
        return "hbos_groupperson";
    }
}
