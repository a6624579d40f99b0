package kd.hrmp.hbos.business.dataservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * Reads data of admin orgs kept by other apps.
 */
public class AdminOrgDataServiceHelper {

    /** The names of each org's main charge persons (from the shared-services app), joined by "、", by org id. */
    public static Map<Long, String> getMainChargePersonNameMap(List<Long> orgIds) {
        DynamicObject[] leaders = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "getMainChargePeoByOrgId", new Object[] {orgIds});
        // Orgs keep the order in which their first leader came back.
        Map<Long, String> names = new LinkedHashMap<>();
        for (DynamicObject leader : leaders) {
            // A second leader of the same org is appended after the first with "、" in the order
            // the service returned them, so leaders A and B of one org give "A、B".
            names.merge(leader.getLong("adminorg.id"), leader.getString("person.name"), (a, b) -> a + "、" + b);
        }
        return names;
    }
}
