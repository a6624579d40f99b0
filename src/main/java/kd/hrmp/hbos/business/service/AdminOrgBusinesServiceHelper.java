package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads admin orgs and the companies and groups above them. Org type standards: "1010" group,
 * "1020" company.
 */
public class AdminOrgBusinesServiceHelper {

    private static final String ADMIN_ORG = "hbos_adminorg";
    private static final String ADMIN_STRUCT = "hbos_adminstruct";
    private static final String TYPE_GROUP = "1010";
    private static final String TYPE_COMPANY = "1020";

    /** The admin org of the id, with its parent and type; null when there is none. */
    public static DynamicObject getAdminOrgById(Long orgId) {
        // A null id returns null without querying.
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
        // With group true only "1010" is accepted. With group false either type is, so a group is
        // returned when no company lies nearer.
        return findUp(orgId, group ? Arrays.asList(TYPE_GROUP) : Arrays.asList(TYPE_GROUP, TYPE_COMPANY));
    }

    /** The nearest org at or above the given one that is a company (not a group); null when none. */
    public static DynamicObject getOnlyCompanyByAdminOrgId(Long orgId) {
        return findUp(orgId, Arrays.asList(TYPE_COMPANY));
    }

    /**
     * Walks parent links from the org itself upward, and the first match wins, so a nearer company
     * hides a group above it. Returns null after a root that has no parent.
     */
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

    /**
     * The org and every org under it in the org structure (structlongnumber "<its own>!..."), by
     * admin-org id; empty when the org is not in the structure.
     */
    public static List<Long> getSubAdminOrgList(String orgId) {
        HRBaseServiceHelper struct = new HRBaseServiceHelper(ADMIN_STRUCT);
        // Only the long number is read. With no row the org is not in the structure and the list
        // stays empty.
        DynamicObject node = struct.queryOriginalOne("structlongnumber", new QFilter("adminorg", "=", orgId));
        List<Long> ids = new ArrayList<>();
        if (node != null) {
            // The org's own row plus rows whose long number starts with its own followed by "!".
            // For "01", "01!03" matches but "0101" does not.
            QFilter subtree = new QFilter("adminorg", "=", orgId).or(new QFilter("structlongnumber", "like", node.getString("structlongnumber") + "!%"));
            for (DynamicObject row : struct.queryOriginalCollection("adminorg.id org", new QFilter[] {subtree})) {
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }

    /** The org form opens on the related-info page of the org's type (relatePageIdMap: type id to page), when it has one. */
    public static void setBillShowParameterEntityTypeById(String typeId, BillShowParameter parameter, Map<String, String> relatePageIdMap) {
        // A type with no page in the map leaves the parameter unchanged.
        if (relatePageIdMap.containsKey(typeId)) {
            parameter.setCustomParam("currentRelatePage", relatePageIdMap.get(typeId));
        }
    }
}
