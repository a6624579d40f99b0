package kd.hrmp.hbos.common.model;

import java.util.Collections;
import java.util.Map;

/**
 * Form and entity numbers of the work-role pages.
 */
public class WorkRolesPageInfoModel {

    /**
     * The generic list picker form. The pickers below use it, except the admin-org role picker,
     * which has its own form.
     */
    private static final String LIST_F7 = "bos_listf7";

    /** The work-role entity and its list; its edit form is this number with "list" appended. */
    public String getWorkRolesPageNumber() {
        return "hbos_workroles";
    }

    /** The reporting-relation entity of roles: role, parent, parentadmin, reportingtype, enable, createtime. */
    public String getRelationPageNumber() {
        return "hbss_reportingrelation";
    }

    /** The pages of the admin-org side bar that hold work roles, by number, with their captions. */
    public Map<String, String> getSidebarPageNumber() {
        // singletonMap is immutable, so a caller that adds captions has to copy it first.
        return Collections.singletonMap("hbos_workroles", "工作角色");
    }

    /** The person-role relation entity (person, role). */
    public String getPersonRolerelPageNumber() {
        return "hbss_personrolerel";
    }

    /** The tree-filter dialog of the work-role tree. */
    public String getOrgTreeFilterdlg() {
        return "hbos_orgtreefilterdialog";
    }

    /** The work roles a virtual-team work role's parent role is picked from (the picker filters team and org type). */
    public String getVirtualTeamRoleBillFormId() {
        return "hbos_workroles";
    }

    /**
     * The picker form paired with the bill form id above.
     */
    public String getVirtualTeamRoleFormId() {
        return LIST_F7;
    }

    /** The work roles a project-team work role's parent role is picked from (the picker filters team and org type). */
    public String getProjectTeamRoleBillFormId() {
        return "hbos_workroles";
    }

    public String getProjectTeamRoleFormId() {
        return LIST_F7;
    }

    /** The admin-org work roles a parent role is picked from, in the tree of admin orgs. */
    public String getAdminOrgRoleBillFormId() {
        return "hbos_workroles";
    }

    /**
     * Has its own form rather than LIST_F7, since this picker shows the admin-org tree.
     */
    public String getAdminOrgRoleFormId() {
        return "hbos_workrolesf7";
    }

    /** The virtual teams a managing org is picked from. */
    public String getVirtualTeamBillFormId() {
        return "hbos_virtteambase";
    }

    public String getVirtualTeamFormId() {
        return LIST_F7;
    }

    /** The project teams a managing org is picked from. */
    public String getProjectTeamBillFormId() {
        return "hbos_projteambase";
    }

    public String getProjectTeamFormId() {
        return LIST_F7;
    }

    /** The admin orgs a managing org is picked from. */
    public String getAdminOrgBillFormId() {
        return "hbos_adminorg";
    }

    public String getAdminOrgFormId() {
        return LIST_F7;
    }
}
