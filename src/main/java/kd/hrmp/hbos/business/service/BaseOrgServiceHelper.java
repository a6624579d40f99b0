package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The base orgs of the platform (bos_org, placed in the views of bos_org_structure) and their
 * import into HR admin orgs. An imported admin org keeps the id of its base org; its admin-org type
 * is the one whose org pattern (orgpattern) is the base org's.
 */
public class BaseOrgServiceHelper {

    private static final String BASE_ORG_STRUCT = "bos_org_structure";
    private static final String ADMIN_ORG = "hbos_adminorg";

    /** The rows of the base org structure passing the filters (view, org.id, ...), with the org, its pattern and parent. */
    public static DynamicObjectCollection getBaseOrgstructColl(QFilter[] filters) {
        return QueryServiceHelper.query(BASE_ORG_STRUCT,
                "org.id,org.number,org.name,org.orgpattern.number,org.orgpattern.name,parent.id,longnumber", filters);
    }

    /** The admin-org type of each base org pattern, by the pattern's number. */
    public static Map<String, Long> changeOrgpatternToOrgType() {
        Map<String, Long> types = new LinkedHashMap<>();
        // Types with no pattern (0) are left out. When two types share a pattern, the one read
        // later wins.
        for (DynamicObject type : new HRBaseServiceHelper("hbos_adminorgtype").query(new QFilter[] {new QFilter("orgpattern", "!=", 0L)})) {
            types.put(type.getString("orgpattern.number"), type.getLong("id"));
        }
        return types;
    }

    /**
     * Makes an enabled admin org of each base org of the administrative view (01), under the
     * admin org of its base parent, with its place in the org structure; a bill of the bill entity
     * records the import and its first version goes into the history entities of the history
     * group. Returns the names of the base orgs left out because no admin-org type has their org
     * pattern.
     */
    public static List<String> syncBaseOrgToHRHis(List<Long> baseOrgIds, String billEntityNumber, String hisEntityTypeId) {
        Map<String, Long> types = changeOrgpatternToOrgType();
        List<String> unsynced = new ArrayList<>();
        Date today = HRDateTimeUtils.getTrancateDateFromDate(new Date());
        // Only rows of view "01" are used. A base org outside that view makes nothing and is not
        // reported among the names left out either.
        for (DynamicObject base : getBaseOrgstructColl(new QFilter[] {new QFilter("org.id", "in", baseOrgIds), new QFilter("view", "=", "01")})) {
            Long type = types.get(base.getString("org.orgpattern.number"));
            // An org whose pattern has no type gets no admin org, history or structure row, and
            // only its name is returned.
            if (type == null) {
                unsynced.add(base.getString("org.name"));
                continue;
            }
            DynamicObject org = new HRBaseServiceHelper(ADMIN_ORG).generateEmptyDynamicObject();
            // The admin org takes the base org's id. Its parent is the base parent's id, so it
            // refers to the admin org imported for that parent.
            org.set("id", base.getLong("org.id"));
            org.set("number", base.getString("org.number"));
            org.set("name", base.getString("org.name"));
            org.set("adminorgtype", type);
            org.set("parent", base.getLong("parent.id"));
            org.set("status", "C");
            // Establishment and effective dates are today with the time cut off.
            org.set("establishmentdate", today);
            org.set("effdt", today);
            new HRBaseServiceHelper(ADMIN_ORG).saveOne(org);
            // This bill is never saved here. It only carries the effective date and the org
            // reference into the history facade.
            DynamicObject bill = new HRBaseServiceHelper(billEntityNumber).generateEmptyDynamicObject();
            bill.set("adminorg", org.get("id"));
            bill.set("effdt", today);
            // One version is made in each history entity registered for the group.
            for (HistoryEntityModel his : HistoryEntityRegister.getEntityHistoryList(hisEntityTypeId)) {
                new EntityHistoryFacade(hisEntityTypeId, "id").batchSaveAndEffectDataHis(his.getHisEntityNumber(),
                        Collections.singletonList(new HistoryObjectInfoMdoel(bill, org, "effdt")));
            }
            DynamicObject struct = new HRBaseServiceHelper("hbos_adminstruct").generateEmptyDynamicObject();
            struct.set("adminorg", org.get("id"));
            struct.set("parent", org.get("parent"));
            // The base structure's long number is copied as it is, not built from the parent's
            // long number and the org's number.
            struct.set("longnumber", base.getString("longnumber"));
            struct.set("structlongnumber", base.getString("longnumber"));
            new HRBaseServiceHelper("hbos_adminstruct").saveOne(struct);
        }
        return unsynced;
    }
}
