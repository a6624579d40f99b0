package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the project-role pages.
 */
public class ProjectRoleInfoModel {

    /** The project-role entity: projteam, enable, isdutypers, source. */
    public String getProjectRolesPageNumber() {
        return "hbos_projectroles";
    }
}
