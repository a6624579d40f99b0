package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the role cooperation relations of project teams. The list hands it
 * to the batch confirm form, so it is a plain bean that survives a JSON round trip.
 */
public class ReportingRelationModel {

    /** The relation entity and its form. */
    public String getEntityNumber() {
        return "hbos_projrolerelation";
    }

    /** The project-role entity a relation's role stands for: id, number, name, enable. */
    public String getRoleEntity() {
        return "hbos_projectroles";
    }

    /** The batch-operation confirm form. */
    public String getOperConfirm() {
        return "hbos_oper_confirm";
    }

    /** The class whose dealRelations and donothing the confirm form calls back. */
    public String getListPlugin() {
        // The confirm form loads this class by name through reflection. Moving or renaming the
        // class fails only at run time.
        return "kd.hrmp.hbos.formplugin.web.projectteam.ProjTeamRoleCptRelationListPlugin";
    }
}
