package kd.hrmp.hbos.common.model.virtteam;

/**
 * Form and entity numbers of the virtual-team pages.
 */
public class VirtTeamInfoModel {

    /** The batch-operation confirm form. */
    public String getOperComfirmPage() {
        return "hbos_oper_confirm";
    }

    /** The virtual-team entity: number, name, enable, belongadminorg, parent, dates, index. */
    public String getVirtTeamBasePage() {
        // Unlike the project team, parent is kept on the base entity itself, next to the index.
        return "hbos_virtteambase";
    }

    /** The structure of virtual teams: virtteam, parent (team), structlongnumber, isleaf. */
    public String getVirtTeamStructPage() {
        return "hbos_virtteamstruct";
    }

    /** The tree-filter dialog of the virtual-team tree. */
    public String getTreeFilterDialog() {
        return "hbos_virtteamtreefilter";
    }

    /**
     * The versions of the teams (history group "1030"): one entity keeps the team's fields with its
     * parent, by bo and by virtteam, so the page reads its history, non-history, contact and
     * structure parts from it.
     */
    public String getVirtTeamHisPage() {
        return "hbos_virtteambasehis";
    }

    /**
     * Delegates instead of repeating the number, so all four history getters stay on one entity.
     */
    public String getVirtTeamNonHisPage() {
        return getVirtTeamHisPage();
    }

    public String getVirtContactHisPage() {
        return getVirtTeamHisPage();
    }

    public String getVirtTeamStructHisPage() {
        return getVirtTeamHisPage();
    }

    /** The change bill of a team: its form and entity (the team's fields, virtteam and the change event). */
    public String getVirtTeamCHGPage() {
        // The change bill is both form and entity, so one number opens it and stores it.
        return "hbos_virtteamchg";
    }

    /** The change events of teams: sourceentity, sourcebo, operatetype, operateuser, operatedate... */
    public String getVirtTeamCHGEventPage() {
        return "hbos_virtteamchgevent";
    }

    /** The list of the teams' change events. */
    public String getVirtchgQuerylistPage() {
        return "hbos_virtteamchglist";
    }

    /** The disband warning popup. */
    public String getVirtTeamDiscPopPage() {
        return "hbos_virtteamdisc_pop";
    }

    /** The disband confirm form. */
    public String getVirtTeamDiscardPage() {
        return "hbos_virtteamdiscard";
    }

    /** The list form of the team picker. */
    public String getVirtTeamF7() {
        return "hbos_virtteamf7";
    }

    /** The form whose list is the team tree list (also the picker's list). */
    public String getVirtTeamQueryList() {
        // A query form, not an entity: the tree list and the picker both read their list from it.
        return "hbos_virtteamquery";
    }

    /** The team page: its form, and its entity (the team's fields with virtteam). */
    public String getVirtualTeamPage() {
        return "hbos_virtualteam";
    }

    /** The summary panel of the team page. */
    public String getVirtTeamSummaryPage() {
        return "hbos_virtteamsummary";
    }

    /** The roles of virtual teams. */
    public String getVirtTeamRolesPage() {
        return "hbos_virtteamroles";
    }

    /** The versions of the roles (history group "1220"): the role's fields with bo, ce, bsed, bsled, createtime. */
    public String getVirtTeamRolesHisPage() {
        // Its history-group code differs from the team's, so roles are versioned apart from teams.
        return "hbos_virtteamroleshis";
    }

    /** The list of the roles' change results (their versions). */
    public String getVirtRolesChangeListPage() {
        return "hbos_virtroleschglist";
    }

    /** The entity of the role picker's list. */
    public String getVirtteamrolef7() {
        // Names an entity, unlike getVirtTeamF7, which names a list form.
        return "hbos_virtteamrolef7";
    }

    /** The left page layout of a team, as hbss_entitytype.relatepageinfo names it. */
    public String getLeftPageLayoutBarPage() {
        // This record names the page by this text, so a change here has to be made in
        // hbss_entitytype.relatepageinfo too.
        return "hbos_virtteamrelateinfo";
    }
}
