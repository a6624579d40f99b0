package kd.hrmp.hbos.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads work roles.
 */
public class WorkRoleServiceHelper {

    private static final String WORK_ROLES = "hbss_workroles";

    /** The work role of the id; null when there is none. */
    public static DynamicObject getRoleByRoleId(Long roleId) {
        return roleId == null ? null : new HRBaseServiceHelper(WORK_ROLES).queryOne(roleId);
    }
}
