package kd.hrmp.hbos.business.service.virtualteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the admin-org structure (hbos_adminstruct: adminorg, parent, structlongnumber, an
 * '!'-separated path of org ids from the top org) and the structures of org teams that hang under
 * admin orgs.
 */
public class OrgTeamSeviceHelper {

    private static final String ADMIN_STRUCT = "hbos_adminstruct";

    /** The structures of these orgs: id (the org id), name, structlongnumber. */
    public static DynamicObjectCollection getAdminStructByOrgIds(List<Long> orgIds) {
        // The alias puts the org's id under "id", in place of the structure row's own id.
        return adminStructs("adminorg.id id,adminorg.name name,structlongnumber", new QFilter("adminorg", "in", orgIds));
    }

    /** The structures with these long numbers: id (the org id), name, parent (the parent org id), enable. */
    public static DynamicObjectCollection getAdminStructByStructLongNumber(List<String> structLongNumbers) {
        return adminStructs("adminorg.id id,adminorg.name name,parent.id parent,adminorg.enable enable",
                new QFilter("structlongnumber", "in", structLongNumbers));
    }

    /** The orgs below the long number that are among the permitted ones: id (the org id). */
    public static DynamicObjectCollection getChildAdminStructByStructLongNumber(String structLongNumber, List<Long> permOrgIds) {
        // The "!" before the wildcard keeps out both the org itself and orgs with a longer id. For
        // 1!5 it matches 1!5!9 but not 1!5 or 1!50.
        return adminStructs("adminorg.id id", new QFilter("structlongnumber", "like", structLongNumber + "!%")
                .and(new QFilter("adminorg", "in", permOrgIds)));
    }

    /** Rows of the team structure entity with the selected fields. */
    public static DynamicObjectCollection getOrgTeamStruct(String entity, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entity).queryOriginalCollection(selectFields, filters);
    }

    /** The first row of the entity that passes the filters; null when none does. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entity).queryOriginalOne(selectFields, filters);
    }

    private static DynamicObjectCollection adminStructs(String selectFields, QFilter filter) {
        // Returns raw rows in which only the selected fields are present.
        return new HRBaseServiceHelper(ADMIN_STRUCT).queryOriginalCollection(selectFields, new QFilter[] {filter});
    }
}
