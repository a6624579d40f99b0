package kd.hrmp.hbos.common.model.virtteam;

/**
 * Form and entity numbers of the virtual-team pages.
 */
public class VirtTeamInfoModel {

    /** The batch-operation confirm form. */
    public String getOperComfirmPage() {
        return "hbos_oper_confirm";
    }

    /** The virtual-team entity. */
    public String getVirtTeamBasePage() {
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
}
