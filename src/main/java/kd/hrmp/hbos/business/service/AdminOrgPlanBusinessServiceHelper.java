package kd.hrmp.hbos.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the headcount plans of admin orgs.
 */
public class AdminOrgPlanBusinessServiceHelper {

    private static final String ADMIN_ORG_PLAN = "hbos_adminorgplan";

    /** The planned headcount of the admin org; 0 when it has no plan. */
    public static Integer getAdminOrgPlanCount(Long adminOrgId) {
        // Only plannum is read. A missing plan returns 0, the same as a plan of 0.
        DynamicObject plan = new HRBaseServiceHelper(ADMIN_ORG_PLAN).queryOne("plannum",
                new QFilter[] {new QFilter("adminorg", "=", adminOrgId)});
        return plan == null ? 0 : plan.getInt("plannum");
    }
}
