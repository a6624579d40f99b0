package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the project-team pages.
 */
public class ProjectTeamPageInfoModel {

    /** The admin-org pages (their structure entity holds the orgs that own teams). */
    public AdminOrgPageInfoModel getAdminOrgPageInfoModel() {
        // Returns a new instance on each call.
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
        // The same text is the form id and the close action id. A callback matching on the action
        // id has to change with this number.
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
        // The confirm form loads this class by its full name through reflection. Renaming or
        // moving the class breaks the callback only at run time, not at compile time.
        return "kd.hrmp.hbos.formplugin.web.projectteam.treelist.ProjectTeamTreeList";
    }

    /** The change-event entity of teams. */
    public String getProjectTeamChgEvent() {
        return "hbos_projteamchgevent";
    }

    /** The history group of teams (HistoryEntityRegister). */
    public String getProjectTeamCompHisEntity() {
        // A history-group code, not an entity or form number.
        return "1020";
    }

    /** The history entity of the team base. */
    public String getProjectTeamBaseHisNumber() {
        return "hbos_projteambasehis";
    }

    /** The team's non-temporal info; the team's versions hold it (key bo, datastatus). */
    public String getProjectTeamNonHisNumber() {
        // Same entity as getProjectTeamBaseHisNumber. The non-history, contact and structure parts
        // are all read from that one history entity, told apart by the keys noted above each
        // getter.
        return "hbos_projteambasehis";
    }

    /** The history of the team's contact info; the team's versions hold it (key projteam). */
    public String getProjectTeamContactHisNumber() {
        return "hbos_projteambasehis";
    }

    /** The history of the team's establishment, effect and disband; the team's versions hold it (key projteam). */
    public String getProjectTeamStructHisNumber() {
        return "hbos_projteambasehis";
    }

    /** The summary sub-form of the team page. */
    public String getProjectTeamSummaryPageNumber() {
        return "hbos_projteamsummary";
    }

    /** The list a team picker lists (the team base entity). */
    public String getProjTeamQueryList() {
        // Same number as getProjectTeamBasePageNumber: the picker lists base records, not
        // structure rows.
        return "hbos_projteambase";
    }

    /** The tree list form of a team picker. */
    public String getProjTeamTreeList() {
        return "hbos_projteamf7treelist";
    }
}
