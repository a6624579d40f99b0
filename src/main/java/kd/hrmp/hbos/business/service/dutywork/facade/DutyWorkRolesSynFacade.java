package kd.hrmp.hbos.business.service.dutywork.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps the work roles (hbss_workroles) of duty roles (the roles of project and virtual teams) in
 * step with them. A duty role's work role holds the role's id in its position field and its team's
 * org team in adminorg.
 */
public class DutyWorkRolesSynFacade {

    private static final String WORK_ROLES = "hbss_workroles";

    /**
     * Creates (or brings up to date) the work role of each virtual-team role (virtteamid, parentid,
     * isdutypers, rolestypeid): number, name, enable, org team, team and org type, main charge, role
     * type, the parent role's work role, effective from the role's date field. The map's keys are the
     * change events of the roles.
     */
    public static void updateDutyWorkRoles(long teamTypeId, long orgTypeId, Map<Long, DynamicObject> eventRoles, String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORK_ROLES);
        for (DynamicObject role : eventRoles.values()) {
            DynamicObject workRole = helper.queryOne(new QFilter[] { new QFilter("position.id", "=", role.getPkValue()) });
            if (workRole == null) {
                workRole = helper.generateEmptyDynamicObject();
                workRole.set("position", role.getPkValue());
            }
            DynamicObject parent = helper.queryOne(new QFilter[] { new QFilter("position.id", "=", role.getLong("parentid.id")) });
            workRole.set("number", role.getString("number"));
            workRole.set("name", role.getString("name"));
            workRole.set("enable", role.getString("enable"));
            workRole.set("adminorg", role.getLong("virtteamid.id"));
            workRole.set("teamtype", teamTypeId);
            workRole.set("orgType", orgTypeId);
            workRole.set("mainpeoincharge", role.getBoolean("isdutypers"));
            workRole.set("roletype", role.getLong("rolestypeid.id"));
            workRole.set("parentrole", parent == null ? 0L : parent.getPkValue());
            workRole.set("startdate", role.getDate(dateField));
            helper.saveOne(workRole);
        }
    }
}
