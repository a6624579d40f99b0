/*
 * Shared base for the project role tests. seedTeam stores one org with id 100000, its struct row,
 * a permission file for user 1 over it with subordinates, and team T1. The helpers insert further
 * teams and roles, or read and change stored rows directly. team and role read org and t1, so they
 * may be called only after seedTeam has run.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.HrTest;

/** Org O (a department) owns team T1 (enabled); roles are seeded on T1 as the role forms leave them. */
abstract class ProjRoleTest extends HrTest {

    long org;
    long t1;

    /**
     * month is 1-based and shifted to the 0-based month GregorianCalendar takes; day(2020, 1, 1)
     * is January 1 2020 at local midnight.
     */
    static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @BeforeEach
    void seedTeam() {
        long dept = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1040L));
        org = insert("hbos_adminorg", "id", 100000L, "name", "O", "enable", "1", "adminorgtype", dept);
        insert("hbos_adminstruct", "adminorg", org, "structlongnumber", "O");
        insert("hbss_permfile", "user", 1L, "adminorg", org, "includesub", true);
        t1 = team("T1", 0, "T1");
    }

    /**
     * Stores a team row and its struct row. A parent of 0 makes a top-level team, and longNumber
     * holds the chain, as T1!T2 does for a team under T1.
     */
    long team(String number, long parent, String longNumber) {
        long id = insert("hbos_projteambase", "number", number, "name", number, "enable", "1", "belongadminorg", org, "parent", parent,
                "structnumber", longNumber, "startdate", day(2020, 1, 1));
        insert("hbos_projteamstruct", "projteam", id, "parent", parent, "structlongnumber", longNumber);
        return id;
    }

    /** A role of T1 (source 1) from 2020-01-01, with more field/value pairs. */
    long role(String number, String enable, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("number", number, "name", number, "projteam", t1, "enable", enable,
                "source", "1", "startdate", day(2020, 1, 1)));
        // Pairs in more come after the defaults, so a repeated field such as projteam appears
        // twice. The list test that passes projteam this way expects the later value to hold.
        fields.addAll(Arrays.asList(more));
        return insert("hbos_projectroles", fields.toArray());
    }

    /** Sets a field of a stored row, as another user's edit would. */
    static void set(String entity, long id, String field, Object value) {
        // Loads, sets and saves through the ORM outside any form, so a form still holding the
        // older row now works on stale data.
        DynamicObject row = load(entity, id);
        row.set(field, value);
        ORM.create().save(row);
    }

    static ListView roles(Object... params) {
        return list("hbos_projectroles", null, params);
    }

    static String enable(long role) {
        return load("hbos_projectroles", role).getString("enable");
    }

    static List<DynamicObject> rows(String entity, String field, Object value) {
        return ORM.create().load(entity, new QFilter[] { new QFilter(field, "=", value) }, null, 0);
    }

    static boolean visible(FormView view, String key) {
        return ((Control) view.getControl(key)).isVisible();
    }
}
