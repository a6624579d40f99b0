// Stand-in for the platform: function and org permissions of a user, answered from hbss_userperm rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class HRPermissionServiceHelper {

    /** Whether the user holds the permission item on the entity. */
    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return !ORM.create().load("hbss_userperm", new QFilter[] { new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId) }, null, 0).isEmpty();
    }

    /** The orgs on which the current user may work with the entity (org 0 grants all). */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : ORM.create().load("hbss_userperm", new QFilter[] {
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("entity", "=", entityNumber) }, null, 0)) {
            all |= row.getLong("org") == 0;
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }
}
