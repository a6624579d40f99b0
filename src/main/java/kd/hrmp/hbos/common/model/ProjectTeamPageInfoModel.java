package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the project-team pages.
 */
public class ProjectTeamPageInfoModel {

    /** The admin-org pages (their structure entity holds the orgs that own teams). */
    public AdminOrgPageInfoModel getAdminOrgPageInfoModel() {
        return new AdminOrgPageInfoModel();
    }

    /** The project-role pages. */
    public ProjectRoleInfoModel getProjectRoleInfoModel() {
        return new ProjectRoleInfoModel();
    }

    /** The team base entity: number, name, enable, belongadminorg, dates. */
    public String getProjectTeamBasePageNumber() {
        return "hbos_projteambase";
    }

    /** The team structure entity: projteam, parent, structlongnumber, isleaf, sortcode. */
    public String getProjectTeamStructPageNumber() {
        return "hbos_projteamstruct";
    }

    /** The team page: its form, and its entity (the base fields with projteam and parent). */
    public String getProjectTeamPageNumber() {
        return "hbos_projectteam";
    }

    /** The tree-filter dialog of the team tree. */
    public String getProjectTeamFilterNumber() {
        return "hbos_projteamtreefilter";
    }

    /** The change form of a team. */
    public String getProjectTeamModPageNumber() {
        return "hbos_projteammod";
    }

    /** The list of the teams' change records. */
    public String getProjTeamChangeQueryList() {
        return "hbos_projteamchangelist";
    }

    /** The relate page of a team, as hbss_entitytype.relatepageinfo names it. */
    public String getProjectTeamRelInfo() {
        return "hbos_projteamrelateinfo";
    }

    /** The disband warning popup; also its close action id. */
    public String getProjectTeamDiscPopPageNumber() {
        return "hbos_projteamdiscardpop";
    }

    /** The disband confirm form; also its close action id. */
    public String getProjectTeamDiscConfirmPageNumber() {
        return "hbos_projteamdiscardconfirm";
    }

    /** The batch-operation confirm form. */
    public String getOperConfirmPageNumber() {
        return "hbos_oper_confirm";
    }

    /** The class whose doDelete and doEnable the confirm form calls back. */
    public String getClassName() {
        return "kd.hrmp.hbos.formplugin.web.projectteam.treelist.ProjectTeamTreeList";
    }

    /** The change-event entity of teams. */
    public String getProjectTeamChgEvent() {
        return "hbos_projteamchgevent";
    }

    /** The history group of teams (HistoryEntityRegister). */
    public String getProjectTeamCompHisEntity() {
        return "1020";
    }

    /** The history entity of the team base. */
    public String getProjectTeamBaseHisNumber() {
        return "hbos_projteambasehis";
    }
}
