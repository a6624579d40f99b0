package kd.hrmp.hbos.business.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * Reads work roles.
 */
public class WorkRoleServiceHelper {

    private static final String WORK_ROLES = "hbss_workroles";

    /** The work role of the id; null when there is none. */
    public static DynamicObject getRoleByRoleId(Long roleId) {
        // A null id returns null without a query.
        return roleId == null ? null : new HRBaseServiceHelper(WORK_ROLES).queryOne(roleId);
    }

    /** The id of the work role of the position; null when it has none. */
    public static Long getRoleIdByPositionId(long positionId) {
        // The position field holds the position id. If several roles share it, only one is
        // returned.
        DynamicObject role = new HRBaseServiceHelper(WORK_ROLES).queryOne("id", new QFilter("position", "=", positionId));
        return role == null ? null : role.getLong("id");
    }

    /** The id of the admin org of the work role; 0 when there is none. */
    public static long getOrgIdByRoleId(long roleId) {
        DynamicObject role = getRoleByRoleId(roleId);
        // A missing role gives 0, never null.
        return role == null ? 0L : role.getLong("adminorg.id");
    }

    /** The start of today. */
    public static Date getNowOneDate() {
        // Midnight in the JVM's default time zone, the same cut that WorkGroupHelper.dateTran
        // makes.
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The enabled work role (id, adminorg) of the org's main person in charge; null when there is none. */
    public static DynamicObject getMainChargeRoleByOrgId(Long orgId, String workRoleEntity) {
        // mainpeoincharge is compared as a boolean and enable as the text "1".
        return new HRBaseServiceHelper(workRoleEntity).queryOriginalOne("id,adminorg.id", new QFilter[] {
            new QFilter("adminorg", "=", orgId), new QFilter("mainpeoincharge", "=", true), new QFilter("enable", "=", "1")});
    }

    /**
     * Saves the work roles, each with a new current version in their history (hbss_workroleshis) made
     * by the operation type ("2" new, "3" change), effective from its start date.
     */
    public static void saveWorkRolesHis(String opType, DynamicObject[] workRoles) {
        HRBaseServiceHelper history = new HRBaseServiceHelper(WORK_ROLES + "his");
        // The roles are saved before their history. If the history loop fails, the roles stay
        // saved and their history is not updated.
        new HRBaseServiceHelper(WORK_ROLES).save(workRoles);
        for (DynamicObject workRole : workRoles) {
            // Every current version of the role is cleared first, so after each pass exactly one
            // version is current: the new one.
            DynamicObject[] current = history.query(new QFilter[] { new QFilter("bo", "=", workRole.getPkValue()), new QFilter("iscurrentversion", "=", true) });
            for (DynamicObject old : current) {
                old.set("iscurrentversion", false);
            }
            history.save(current);
            DynamicObject version = history.generateEmptyDynamicObject();
            for (String field : workRole.getDataEntityType().getProperties().keySet()) {
                // id is skipped so the version gets its own key; bo carries the role's key
                // instead.
                if (!"id".equals(field)) {
                    version.set(field, workRole.get(field));
                }
            }
            version.set("bo", workRole.getPkValue());
            version.set("operatetype", opType);
            // bsed, where the version takes effect, is the role's start date.
            version.set("bsed", workRole.getDate("startdate"));
            version.set("iscurrentversion", true);
            history.saveOne(version);
        }
    }

    /** The page numbers of the work-role pages. */
    public static WorkRolesPageInfoModel getDefaultModel() {
        return new WorkRolesPageInfoModel();
    }
}
