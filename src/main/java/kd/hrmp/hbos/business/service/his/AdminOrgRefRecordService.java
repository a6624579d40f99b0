package kd.hrmp.hbos.business.service.his;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The records of orgs replaced by others in a change (hbos_adminorgrefrecord: adminorg, the org
 * replaced, and refadminorg, the org that replaced it).
 */
public class AdminOrgRefRecordService {

    /** The org that last replaced the org, or null when none did. */
    public Long queryNewOrgIdByOldOrgId(long oldOrgId) {
        // Highest id first, so the newest record wins when the org was replaced more than once.
        // Only one step is taken; a replacing org that was itself replaced is not followed.
        DynamicObject record = new HRBaseServiceHelper("hbos_adminorgrefrecord").queryOne("refadminorg",
                new QFilter[] {new QFilter("adminorg", "=", oldOrgId)}, "id desc");
        return record == null ? null : record.getLong("refadminorg.id");
    }
}
