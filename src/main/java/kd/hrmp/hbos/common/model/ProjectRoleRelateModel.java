package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the related-info page of a project role.
 */
public class ProjectRoleRelateModel {

    /** The project-role entity. */
    public String getEntity_projRole() {
        return "hbos_projectroles";
    }

    /** The list a role picker lists. */
    public String getProjRoleQueryList() {
        return "hbos_projectroles";
    }

    /** The tree list form of a role picker. */
    public String getProjRoleTreeList() {
        return "hbos_projrolesf7treelist";
    }
}
