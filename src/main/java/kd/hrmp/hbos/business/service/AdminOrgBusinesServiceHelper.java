package kd.hrmp.hbos.business.service;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads admin orgs and the companies and groups above them. Org type standards: "1010" group,
 * "1020" company.
 */
public class AdminOrgBusinesServiceHelper {

    private static final String ADMIN_ORG = "hbos_adminorg";
    private static final String TYPE_GROUP = "1010";
    private static final String TYPE_COMPANY = "1020";

    /** The admin org of the id, with its parent and type; null when there is none. */
    public static DynamicObject getAdminOrgById(Long orgId) {
        return orgId == null ? null : new HRBaseServiceHelper(ADMIN_ORG).queryOne(orgId);
    }

    /** The org of the id, whose parent is its parent org; null when there is none. */
    public static DynamicObject getParentOrgByOrgId(Long orgId) {
        return getAdminOrgById(orgId);
    }

    /**
     * The nearest org at or above the given one that is a group (group true), or a company or a
     * group (group false); null when there is none.
     */
    public static DynamicObject getCompanyByAdminOrgId(long orgId, boolean group) {
        return findUp(orgId, group ? Arrays.asList(TYPE_GROUP) : Arrays.asList(TYPE_GROUP, TYPE_COMPANY));
    }

    /** The nearest org at or above the given one that is a company (not a group); null when none. */
    public static DynamicObject getOnlyCompanyByAdminOrgId(Long orgId) {
        return findUp(orgId, Arrays.asList(TYPE_COMPANY));
    }

    private static DynamicObject findUp(Long orgId, Collection<String> typeStandards) {
        DynamicObject org = getAdminOrgById(orgId);
        while (org != null) {
            if (typeStandards.contains(org.getString("adminorgtype.adminorgtypest.id"))) {
                return org;
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }
}
