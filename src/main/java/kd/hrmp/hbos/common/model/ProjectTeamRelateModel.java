package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the related-info page of a project team.
 */
public class ProjectTeamRelateModel {

    /** The team base entity: name, number, establishmentdate. */
    public String getProjEntity() {
        return "hbos_projteambase";
    }

    /** The team structure entity: projteam, parent, structlongnumber. */
    public String getProjTeamStruct() {
        return "hbos_projteamstruct";
    }

    /** The list the team switcher lists. */
    public String getProjTeamQueryList() {
        // Same entity as getProjEntity: the switcher lists base records, not structure rows.
        return "hbos_projteambase";
    }

    /** The tree list form of the team switcher. */
    public String getProjTeamTreeList() {
        return "hbos_projteamf7treelist";
    }
}
