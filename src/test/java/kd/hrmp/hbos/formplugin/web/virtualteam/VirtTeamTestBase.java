/*
 * Before each test, seeds one admin org, its structure row and a permission row for user 1, then
 * three virtual teams under that org. Subclasses read the team ids from the fields. Each team is
 * written in three steps, in order: the base row; a structure row whose long number joins the
 * parent's long number and the new id with "!"; and a current history version copied from the
 * reloaded base row. structOf and versions read those rows back by team id.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.HrTest;

/** Admin org O (permitted to user 1) owning virtual teams A (enabled) with child B (enabled), C (pending). */
abstract class VirtTeamTestBase extends HrTest {

    /**
     * Ids returned by insert in seedTeams; they are refilled before every test.
     */
    long org;
    long a;
    long b;
    long c;

    /**
     * The month argument is 1-based and is shifted to GregorianCalendar's 0-based month, so
     * day(2020, 1, 1) is January 1st.
     */
    static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @BeforeEach
    void seedTeams() {
        org = insert("hbos_adminorg", "name", "O", "enable", "1");
        insert("hbos_adminstruct", "adminorg", org, "structlongnumber", String.valueOf(org));
        insert("hbss_permfile", "user", 1L, "adminorg", org);
        insert("bos_user", "id", 1L, "name", "管理员");
        // A must be created before B, because B's structure long number is built from A's
        // structure row.
        a = team("A", 0, "1");
        b = team("B", a, "1");
        c = team("C", 0, "2");
    }

    /** A team of O (id 0: a new one) under the parent (0: none), established 2020-01-01, with its structure row and current version. */
    long team(String name, long parent, String enable) {
        return team(0, name, parent, enable);
    }

    long team(long id, String name, long parent, String enable) {
        id = insert("hbos_virtteambase", "id", id, "number", "N" + name, "name", name, "enable", enable, "belongadminorg", org,
                "parent", parent, "establishmentdate", day(2020, 1, 1), "startdate", day(2020, 1, 1));
        // For example, if A is id 100 and B is id 101, B's long number is "100!101"; a team with
        // parent 0 gets just its own id.
        String up = parent == 0 ? "" : structOf(parent).getString("structlongnumber") + "!";
        insert("hbos_virtteamstruct", "virtteam", id, "parent", parent, "structlongnumber", up + id);
        DynamicObject base = load("hbos_virtteambase", id);
        DynamicObject version = ORM.create().newDynamicObject("hbos_virtteambasehis");
        // Every base property except id and virtteam is copied, so the version keeps its own new
        // id and is tied to the team only through bo.
        base.getDataEntityType().getProperties().keySet().stream().filter(f -> !"id".equals(f) && !"virtteam".equals(f))
                .forEach(f -> version.set(f, base.get(f)));
        version.set("bo", id);
        version.set("iscurrentversion", true);
        ORM.create().save(version);
        return id;
    }

    static DynamicObject structOf(long team) {
        return new HRBaseServiceHelper("hbos_virtteamstruct").queryOne(new QFilter[] { new QFilter("virtteam", "=", team) });
    }

    /** The versions of the team, oldest first. */
    static DynamicObject[] versions(long team) {
        return new HRBaseServiceHelper("hbos_virtteambasehis").query(new QFilter[] { new QFilter("bo", "=", team) });
    }
}
