package kd.hrmp.hbos.business.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

/**
 * Work groups and their members. A group belongs to an org team (an admin org, project team or
 * virtual team, field adminorg); its members are group-person relations (hbos_grouppersonrel).
 * enable: "0" disabled, "1" enabled, "2" pending; groperstatus: "0" left, "1" in the group.
 */
public class WorkGroupHelper {

    /** The hbss_entitytype ids of admin orgs (group, company, region, department). */
    public static final Collection<String> entityTypes = Arrays.asList("1010", "1020", "1030", "1040");

    private static final String ORG_TEAM = "hbss_orgteam";
    private static final String GROUP_PERSON = "hbos_grouppersonrel";

    public static WorkGroupPageInfoModel getDefaultModel() {
        return new WorkGroupPageInfoModel();
    }

    private static HRBaseServiceHelper groups() {
        return new HRBaseServiceHelper(getDefaultModel().getWorkgroupPageNumber());
    }

    /** The work group of the id; an empty group when there is none. */
    public static DynamicObject getGroupByGroupId(Long groupId) {
        // A null id skips the query. The caller always gets an object, never null, so tell a
        // missing group by its fields, not by null.
        DynamicObject group = groupId == null ? null : groups().queryOne(groupId);
        return group == null ? groups().generateEmptyDynamicObject() : group;
    }

    /** The org team of the id (orgtype.number "1010_S" for an admin org); null when there is none. */
    public static DynamicObject getCurrencyOrgIdByOrgTeamId(Long orgTeamId) {
        return new HRBaseServiceHelper(ORG_TEAM).queryOne(orgTeamId);
    }

    /** The enable of the owner the filter finds in the entity; null when there is none. */
    public static String getWorkGroupDyEnable(String selectFields, QFilter idFilter, String entityNumber) {
        // The filter should find at most one owner; only one is ever read.
        DynamicObject owner = new HRBaseServiceHelper(entityNumber).queryOne(selectFields, idFilter);
        return owner == null ? null : owner.getString("enable");
    }

    /** The member relations of the group, in the order they were added. */
    public static DynamicObject[] getAllRelByGroupId(Long groupId) {
        // Only these fields are loaded, so read no others from the relations.
        return new HRBaseServiceHelper(GROUP_PERSON).query("id,person.id,task,groupleader,enddate,groperstatus,empposorgrel.id,pernontsprop.id,"
                + "percontact.id,person.headsculpture,empposorgrel.startdate,startdate", new QFilter[] { new QFilter("workgroup", "=", groupId) }, "id");
    }

    /** The day of the date (its time cut off). */
    public static Date dateTran(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The day of a date's text: Date.toString() ("Tue Mar 05 00:00:00 CST 2024") or "2024-03-05[ ...]". */
    public static Date dateTran(String text) {
        try {
            // Empty text throws StringIndexOutOfBoundsException here. parse(String) reads from the
            // start and ignores trailing text, so "2024-03-05 10:30" also gives midnight of that
            // day.
            if (Character.isDigit(text.charAt(0))) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            // Locale.US lets the English day and month names parse under any default locale. The
            // time is then cut in the JVM's default time zone.
            return dateTran(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text));
        } catch (ParseException e) {
            // Unparseable text becomes an unchecked exception that carries the text.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The groperstatus of the member relation; null when there is none. */
    public static String getWorkPersonGroperstatus(long relationId) {
        DynamicObject rel = new HRBaseServiceHelper(GROUP_PERSON).queryOne(relationId);
        return rel == null ? null : rel.getString("groperstatus");
    }

    /** The admin org whose people may join the group: its owner's admin org. */
    public static Long getDepEmpIdsByGroupId(Long groupId) {
        // The group's adminorg is an org team, and that team's own adminorg is what is returned.
        // With no org team the result is 0, never null.
        DynamicObject orgTeam = getCurrencyOrgIdByOrgTeamId(getGroupByGroupId(groupId).getLong("adminorg.id"));
        return orgTeam == null ? 0L : orgTeam.getLong("adminorg.id");
    }

    /**
     * The groups the operation may act on (left) and may not (right): delete needs a pending
     * group, enable one not yet enabled, disable an enabled one.
     */
    public static Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> checkSatus(DynamicObjectCollection groups, String op) {
        ArrayList<DynamicObject> can = new ArrayList<>();
        ArrayList<DynamicObject> cannot = new ArrayList<>();
        for (DynamicObject group : groups) {
            String enable = group.getString("enable");
            // For delete only "2" fits. For enable, "0" and "2" fit, that is anything but "1". Any
            // other op, disable included, needs "1".
            boolean fits = "delete".equals(op) ? "2".equals(enable) : "enable".equals(op) ? !"1".equals(enable) : "1".equals(enable);
            (fits ? can : cannot).add(group);
        }
        return Pair.of(can, cannot);
    }

    /** Deletes the groups and their member relations. */
    public static void deleteWorkGroupByIds(List<Long> ids) {
        // Relations are deleted before the groups they point to.
        new HRBaseServiceHelper(GROUP_PERSON).deleteByFilter(new QFilter[] { new QFilter("workgroup", "in", ids) });
        groups().deleteByFilter(new QFilter[] { new QFilter("id", "in", ids) });
    }

    /** Enables ("enable") or disables (any other type) the groups. */
    public static void handleWorkGroupByType(List<Long> ids, String type) {
        // Ids with no group are simply missing from the result; nothing is created for them.
        DynamicObject[] list = groups().query("id,enable", new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject group : list) {
            // Any type but "enable" writes "0", so an unknown type disables.
            group.set("enable", "enable".equals(type) ? "1" : "0");
        }
        groups().save(list);
    }

    /** Disables the groups of these org teams. */
    public static void disableWorkGroup(List<Long> orgTeamIds) {
        // adminorg holds the org team id. Groups already disabled are saved again with "0".
        DynamicObject[] list = groups().query("id,enable", new QFilter[] { new QFilter("adminorg", "in", orgTeamIds) });
        for (DynamicObject group : list) {
            group.set("enable", "0");
        }
        groups().save(list);
    }
}
