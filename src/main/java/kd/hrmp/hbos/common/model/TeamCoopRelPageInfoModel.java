package kd.hrmp.hbos.common.model;

/**
 * Numbers and names of the cooperation relations of one kind of org (admin orgs): its relation
 * types are bound to the entity code in t_hbss_orgteamtype.
 */
public class TeamCoopRelPageInfoModel {

    /** The code the relation types of this kind of org are bound to (FBASEDATAID). */
    public String getEntityCode() {
        // A binding code, not an entity or form number.
        return "1010";
    }

    /** The org entity whose relations are kept (enable, establishmentdate). */
    public String getOrgTeamEntityNumber() {
        return "hbos_adminorg";
    }

    /** The name of this kind of org, as messages show it. */
    public String getModelName() {
        // A literal, not loaded through ResManager, so messages built from it show this text in
        // every language.
        return "行政组织";
    }

    /** The batch-operation confirm form. */
    public String getConfirmForm() {
        return "hbos_oper_confirm";
    }

    /** The class whose enableOper, disableOper, deleteOper and donothing the confirm form calls back. */
    public String getCallbackClassName() {
        // Loaded by name through reflection, so a rename breaks only at run time.
        return "kd.hrmp.hbos.formplugin.web.teamcooprel.TeamCoopRelPageList";
    }
}
