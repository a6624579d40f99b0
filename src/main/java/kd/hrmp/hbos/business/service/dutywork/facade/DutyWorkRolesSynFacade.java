package kd.hrmp.hbos.business.service.dutywork.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps the duty work roles (hbss_workroles) in step with the roles of teams. The work role of a
 * role holds the role's id in its position field; its adminorg is the org team of the role's team
 * (the same id as the team), its parent role the work role of the role's superior role.
 */
public class DutyWorkRolesSynFacade {

    private static final String WORK_ROLES = "hbss_workroles";

    /**
     * Adds a work role for each newly enabled role that has none yet (a role enabled again keeps
     * its own): number, name, team, team and org type, main person in charge, parent role, enabled
     * from the role's date field. The map's keys are the change events that enabled the roles.
     */
    public static Object[] addNewDutyWorkRoles(long teamTypeId, long orgTypeId, Map<Long, DynamicObject> eventRoles, String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORK_ROLES);
        List<DynamicObject> workRoles = new ArrayList<>();
        Map<Long, DynamicObject> added = new HashMap<>();
        Map<Long, Long> awaitingParent = new HashMap<>();
        for (DynamicObject role : eventRoles.values()) {
            // A role that already has a work role is skipped, and its work role is left as it is,
            // enable included.
            if (helper.isExists(new QFilter[] { new QFilter("position.id", "=", role.getPkValue()) })) {
                continue;
            }
            DynamicObject workRole = helper.generateEmptyDynamicObject();
            workRole.set("number", role.getString("number"));
            workRole.set("name", role.getString("name"));
            workRole.set("position", role.getPkValue());
            workRole.set("adminorg", role.getLong("projteam.id"));
            workRole.set("teamtype", teamTypeId);
            workRole.set("orgType", orgTypeId);
            workRole.set("roletype", role.getLong("rolestype.id"));
            workRole.set("mainpeoincharge", role.getBoolean("isdutypers"));
            long superRole = role.getLong("superroles.id");
            // A superRole of 0 means no superior, and parentrole is then 0.
            DynamicObject parent = superRole == 0 ? null : helper.queryOne(new QFilter[] { new QFilter("position.id", "=", superRole) });
            workRole.set("parentrole", parent == null ? 0L : parent.getPkValue());
            // The superior has no stored work role yet. It is remembered, since this same loop may
            // add it.
            if (superRole != 0 && parent == null) {
                awaitingParent.put(role.getLong("id"), superRole);
            }
            workRole.set("startdate", role.getDate(dateField));
            workRole.set("enable", "1");
            workRoles.add(workRole);
            added.put(role.getLong("id"), workRole);
        }
        // Saved as one batch. Only this batch's results are returned, not the later parent
        // updates.
        Object[] saved = helper.save(workRoles.toArray(new DynamicObject[0]));
        // A superior enabled in the same call has its work role only now.
        for (Map.Entry<Long, Long> entry : awaitingParent.entrySet()) {
            // added holds only roles from this call. A superior found neither in the store nor
            // here leaves parentrole at 0.
            DynamicObject parent = added.get(entry.getValue());
            if (parent != null) {
                DynamicObject workRole = added.get(entry.getKey());
                workRole.set("parentrole", parent.getPkValue());
                // Saved a second time, now with the parent's key.
                helper.saveOne(workRole);
            }
        }
        return saved;
    }

    /**
     * Creates (or brings up to date) the work role of each virtual-team role (virtteamid, parentid,
     * isdutypers, rolestypeid): number, name, enable, org team, team and org type, main charge, role
     * type, the parent role's work role, effective from the role's date field. The map's keys are the
     * change events of the roles.
     */
    public static void updateDutyWorkRoles(long teamTypeId, long orgTypeId, Map<Long, DynamicObject> eventRoles, String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORK_ROLES);
        for (DynamicObject role : eventRoles.values()) {
            // An existing work role is updated in place; otherwise a new one is bound to the role.
            DynamicObject workRole = helper.queryOne(new QFilter[] { new QFilter("position.id", "=", role.getPkValue()) });
            if (workRole == null) {
                workRole = helper.generateEmptyDynamicObject();
                workRole.set("position", role.getPkValue());
            }
            // If the parent's work role is created later in this same loop, it is not found, and
            // parentrole stays 0 until a later call.
            DynamicObject parent = helper.queryOne(new QFilter[] { new QFilter("position.id", "=", role.getLong("parentid.id")) });
            workRole.set("number", role.getString("number"));
            workRole.set("name", role.getString("name"));
            // enable is copied from the role, so this can also disable a work role.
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
