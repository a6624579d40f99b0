package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the project-role pages.
 */
public class ProjectRoleInfoModel {

    /**
     * Set per instance through setProjTeamPageNumber. getProjTeamQueryList stays fixed whatever is
     * set here.
     */
    private String projTeamPageNumber = "hbos_projteambase";

    /** The project-role entity: projteam, enable, isdutypers, source. */
    public String getProjectRolesPageNumber() {
        return "hbos_projectroles";
    }

    /** The history entity of the roles (the role's fields with bo, ce, lme, bsed, bsled). */
    public String getProjectRolesHisPageNumber() {
        return "hbos_projectroleshis";
    }

    /** The change-event entity of the roles (shared with the teams; sourceentity tells them apart). */
    public String getProjRolesEventPageNumber() {
        return "hbos_projteamchgevent";
    }

    /** The team base entity the roles belong to. */
    public String getProjTeamBasePageNumber() {
        return projTeamPageNumber;
    }

    /** Sets the team base entity (getProjTeamBasePageNumber). */
    public void setProjTeamPageNumber(String projTeamPageNumber) {
        this.projTeamPageNumber = projTeamPageNumber;
    }

    /** The list of the roles' change records. */
    public String getRoleschaQueryList() {
        return "hbos_projroleschangelist";
    }

    /** The relate page of a role, as hbss_entitytype.relatepageinfo names it. */
    public String getProjRoleRelInfoPageNumber() {
        return "hbos_projrolerelateinfo";
    }

    /** The list a team picker lists. */
    public String getProjTeamQueryList() {
        // Same number as the default team entity; the list shows that entity.
        return "hbos_projteambase";
    }

    /** The tree list form of a team picker. */
    public String getProjTeamTreeList() {
        return "hbos_projteamf7treelist";
    }

    /** The list a role picker lists. */
    public String getProjRoleQueryList() {
        // Same number as the role entity; the picker lists roles directly.
        return "hbos_projectroles";
    }

    /** The tree list form of a role picker. */
    public String getProjRoleTreeList() {
        return "hbos_projrolesf7treelist";
    }
}
