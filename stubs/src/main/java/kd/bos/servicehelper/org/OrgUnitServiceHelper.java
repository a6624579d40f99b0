// Stand-in for the platform: the base org units (bos_org) of a view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class OrgUnitServiceHelper {

    /** The ids of every base org unit (one view serves all here). */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : ORM.create().load("bos_org", null, null, 0)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
