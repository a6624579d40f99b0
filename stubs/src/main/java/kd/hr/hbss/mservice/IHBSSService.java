// Stand-in for the HR shared-services app: permitted admin orgs (from hbss_permfile rows) and orgs' main charge persons.
package kd.hr.hbss.mservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class IHBSSService {

    /** The enabled admin orgs the user's permission files grant, with their subordinates where granted. */
    public static List<Long> getOrgListFromPermFiles(Object userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : ORM.create().load("hbos_adminorg", null, null, 0)) {
            if ("1".equals(org.getString("enable")) && permitted(userId).contains(org.getLong("id"))) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** Every admin org the user's permission files grant (disabled ones included). */
    public static List<Long> getAllOrgListFromPermFiles(Object userId) {
        return new ArrayList<>(permitted(userId));
    }

    private static Set<Long> permitted(Object userId) {
        List<DynamicObject> files = ORM.create().load("hbss_permfile",
                new QFilter[] { new QFilter("user", "=", DynamicObject.toLong(userId)) }, null, 0);
        List<DynamicObject> orgs = ORM.create().load("hbos_adminorg", null, null, 0);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject file : files) {
            long granted = file.getLong("adminorg.id");
            for (DynamicObject org : orgs) {
                if (org.getLong("id") == granted || file.getBoolean("includesub") && isUnder(org, granted)) {
                    ids.add(org.getLong("id"));
                }
            }
        }
        return ids;
    }

    private static boolean isUnder(DynamicObject org, long ancestorId) {
        for (DynamicObject p = org.getDynamicObject("parent"); p != null; p = p.getDynamicObject("parent")) {
            if (p.getLong("id") == ancestorId) {
                return true;
            }
        }
        return false;
    }

    /** The main charge persons of the orgs or org teams (hbss_maincharge rows by the id, in their order), with person.name and person.headsculpture. */
    public static DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIds) {
        return ORM.create().query("hbss_maincharge", "adminorg.id,person.id,person.name,person.headsculpture,seq",
                new QFilter[] { new QFilter("adminorg.id", "in", orgIds) }, "seq", 0).toArray(new DynamicObject[0]);
    }
}
