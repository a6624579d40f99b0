package kd.hrmp.hbos.business.service.teamcooprel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

/**
 * The cooperation relations between an org and another org or team (cooporgteamid, an org team:
 * admin org, project team or virtual team) of the relation entity (formId) and their operations:
 * enable ("1"), disable ("0") and delete (only pending, "2").
 */
public class OrgTeamCoopRelServiceHelper {

    private static final String ORG_TEAM = "hbss_orgteam";

    private final String formId;

    private OrgTeamCoopRelServiceHelper(String formId) {
        this.formId = formId;
    }

    public static OrgTeamCoopRelServiceHelper getInstance(String appId, String formId) {
        return new OrgTeamCoopRelServiceHelper(formId);
    }

    /** Whether every relation has the state. */
    public boolean checkEnableInfo(DynamicObject[] rows, String enable) {
        // An empty array counts as all rows having the state.
        for (DynamicObject row : rows) {
            if (!enable.equals(row.getString("enable"))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the relation's org is enabled. */
    public boolean checkOrgInfo(DynamicObject row) {
        DynamicObject org = row.getDynamicObject("org");
        // A relation with no org fails.
        return org != null && "1".equals(org.getString("enable"));
    }

    /** Whether the relation takes effect no earlier than its org was established. */
    public boolean checkOrgValideDate(DynamicObject row, TeamCoopRelPageInfoModel model) {
        DynamicObject org = new HRBaseServiceHelper(model.getOrgTeamEntityNumber()).queryOne(row.getLong("org.id"));
        // A missing org, or a missing date on either side, passes, because before() is false
        // whenever a date is null.
        return !before(row.getDate("startdate"), org == null ? null : org.getDate("establishmentdate"));
    }

    /** 1 when the cooperating org is not enabled, 2 when the relation takes effect before it does, else 0. */
    public int checkCoopValideInfo(DynamicObject row, TeamCoopRelPageInfoModel model) {
        DynamicObject coop = new HRBaseServiceHelper(ORG_TEAM).queryOne(row.getLong("cooporgteamid.id"));
        // A cooperating org team that cannot be found counts as not enabled.
        if (coop == null || !"1".equals(coop.getString("enable"))) {
            return 1;
        }
        // Compared with the org team's startdate. A missing date on either side gives 0.
        return before(row.getDate("startdate"), coop.getDate("startdate")) ? 2 : 0;
    }

    private static boolean before(Date date, Date other) {
        // Strict: the same instant counts as not before.
        return date != null && other != null && date.before(other);
    }

    public void enableOper(DynamicObject[] rows) {
        setEnable(rows, "1");
    }

    public void disableOper(DynamicObject[] rows) {
        setEnable(rows, "0");
    }

    public void deleteOper(DynamicObject[] rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        // Deletes by primary key, with no state check here.
        ORM.create().delete(formId, ids);
    }

    private void setEnable(DynamicObject[] rows, String enable) {
        for (DynamicObject row : rows) {
            row.set("enable", enable);
        }
        // The state is set on the given objects, then all of them are saved in one call.
        new HRBaseServiceHelper(formId).save(rows);
    }

    /** The relations the operation (enable, disable, delete) acts on ("fitnum") and the others ("nofitnum"). */
    public Map<String, List<DynamicObject>> getDataNumInfo(DynamicObject[] rows, String opType, TeamCoopRelPageInfoModel model) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        map.put("fitnum", new ArrayList<>());
        map.put("nofitnum", new ArrayList<>());
        for (DynamicObject row : rows) {
            String enable = row.getString("enable");
            // enable fits any row that is not "1", so both "0" and "2" fit. disable fits only "1".
            // Any other opType is treated as delete and fits only "2". For example, rows 1, 0 and
            // 2 under enable: 0 and 2 fit, 1 does not.
            boolean fit = "enable".equals(opType) ? !"1".equals(enable) : "disable".equals(opType) ? "1".equals(enable) : "2".equals(enable);
            map.get(fit ? "fitnum" : "nofitnum").add(row);
        }
        return map;
    }

    /**
     * Shows the cooperating org or team of the org team: its entity by the org type (1020 project
     * teams, 1030 virtual teams, else admin orgs), then its number, name, state and dates.
     */
    public static void renderInfoByType(IDataModel model, String orgTypeId, Object coopId) {
        // Admin orgs are the fallback for any other org type, including null.
        String entity = "1020".equals(orgTypeId) ? "hbos_projteambase" : "1030".equals(orgTypeId) ? "hbos_virtteambase" : "hbos_adminorg";
        DynamicObject coop = new HRBaseServiceHelper(entity).queryOne(coopId);
        // Nothing is set when the cooperating object is not found, so the fields keep their
        // earlier values.
        if (coop != null) {
            Object name = coop.get("name");
            // A localized name is shown in the current locale. Admin orgs take effect on
            // establishmentdate, teams on startdate.
            renderCoopInfo(model, coop.get("number"), name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue() : (String) name,
                    coop.get("enable"), coop.get("hbos_adminorg".equals(entity) ? "establishmentdate" : "startdate"), coop.get("disabledate"));
        }
    }

    /** Shows the cooperating org or team: number, name, state, the date it took effect and the date it ended. */
    public static void renderCoopInfo(IDataModel model, Object number, String name, Object enable, Object startDate, Object disableDate) {
        model.setValue("coopnumber", number);
        model.setValue("coopname", name);
        model.setValue("coopenable", enable);
        model.setValue("coopstartdate", startDate);
        model.setValue("coopdisabledate", disableDate);
    }
}
