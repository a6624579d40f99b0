package kd.hrmp.hbos.business.service.projectteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamRelateModel;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/**
 * Reads and writes the role cooperation relations of project teams. A project role acts through
 * the work role (hbss_workroles) whose position field holds the project role's id; the work role's
 * adminorg is the org team (hbss_orgteam) of its team.
 */
public class ProjTeamRoleCptRelServiceHelper {

    private static final String WORK_ROLES = "hbss_workroles";

    /** The work role of the project role (id, adminorg, position); null when there is none. */
    public static DynamicObject getProjTeamWorkRoleInfo(long projTeamRoleId) {
        // The project role is found through the work role's position field, not through a field of
        // its own.
        return new HRBaseServiceHelper(WORK_ROLES).queryOne(new QFilter[] { new QFilter("position.id", "=", projTeamRoleId) });
    }

    /** The project role (id, number, name, enable) a work role stands for by its position id. */
    public static DynamicObject getProjTeamRoleInfo(long positionId, ReportingRelationModel model) {
        // The role entity comes from the model, so this lookup serves whichever role entity the
        // model names.
        return new HRBaseServiceHelper(model.getRoleEntity()).queryOne(positionId);
    }

    public static DynamicObject getWorkRoleInfo(long workRoleId) {
        return new HRBaseServiceHelper(WORK_ROLES).queryOne(workRoleId);
    }

    /** The org team (admin org, project team or virtual team) of the id, with its orgtype. */
    public static DynamicObject getOrgTeamById(String orgId) {
        return new HRBaseServiceHelper("hbss_orgteam").queryOne(orgId);
    }

    /** The relation; null when it no longer exists. */
    public static DynamicObject getRelationsById(Long id, ReportingRelationModel model) {
        return new HRBaseServiceHelper(model.getEntityNumber()).queryOne(id);
    }

    public static DynamicObject[] getRelationsById(List<Long> ids, ReportingRelationModel model) {
        // Ids with no row are absent from the result, so there may be fewer rows than ids.
        return new HRBaseServiceHelper(model.getEntityNumber()).query(new QFilter[] { new QFilter("id", "in", ids) });
    }

    public static void deleteRelations(List<Long> ids, ReportingRelationModel model) {
        new HRBaseServiceHelper(model.getEntityNumber()).deleteByFilter(new QFilter[] { new QFilter("id", "in", ids) });
    }

    public static void enableRelations(List<Long> ids, ReportingRelationModel model) {
        // Enabled is stored as the code "1" and disabled as "0".
        setEnable(ids, model, "1");
    }

    public static void disableRelations(List<Long> ids, ReportingRelationModel model) {
        setEnable(ids, model, "0");
    }

    private static void setEnable(List<Long> ids, ReportingRelationModel model, String enable) {
        // The rows are reloaded by id, so the change applies to the stored relations. Ids that no
        // longer exist are skipped.
        DynamicObject[] relations = getRelationsById(ids, model);
        for (DynamicObject relation : relations) {
            relation.set("enable", enable);
        }
        // One save for all the reloaded rows.
        new HRBaseServiceHelper(model.getEntityNumber()).save(relations);
    }

    /** The business status shown for an enable code. */
    public static String getEnableNameByCode(String code) {
        // Uses the virtual teams' names, so both kinds of team show the same status text.
        return VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(code);
    }

    /** The team (name, number) of the id. */
    public static DynamicObject getProjTeamById(String id, ProjectTeamRelateModel model) {
        return new HRBaseServiceHelper(model.getProjEntity()).queryOne(id);
    }
}
