package kd.hrmp.hbos.common.model.virtteam;

/**
 * Form and entity numbers of the cooperation relations of virtual-team roles.
 */
public class VirtTeamRoleCptRelationInfoModel {

    /** The relation entity and its form (role and parent are work roles, reportingtype, adminorg, enable). */
    public String getPageVirtRoleRelation() {
        return "hbos_virtrolerelation";
    }

    /** The virtual-team roles a relation's work role stands for by its position id. */
    public String getPageVirtteamroles() {
        return "hbos_virtteamroles";
    }

    /** The versions of the relations (bo the relation). */
    public String getPageVirtRoleRelationHis() {
        return "hbos_virtrolerelationhis";
    }

    /** The form the relations keep their attachments under. */
    public String getAttachService() {
        // Attachments are filed under the relation's form number, so renaming that entity moves
        // where they are looked up.
        return getPageVirtRoleRelation();
    }
}
