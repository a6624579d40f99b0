package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.HrTest;

/** Seeds project teams as their forms leave them: base row (structnumber its long number), structure row and the version in effect; org O owns them. */
abstract class ProjTeamTest extends HrTest {

    long org;

    static Date day(int year, int month, int day) {
        // Calendar months count from 0, so 1 is subtracted: day(2023, 3, 1) is 1 March, local
        // midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @BeforeEach
    void seedOrg() {
        org = insert("hbos_adminorg", "name", "O");
        insert("hbos_adminstruct", "adminorg", org, "structlongnumber", "O");
        // Permission row for user 1 on org O, including its sub-orgs.
        insert("hbss_permfile", "user", 1L, "adminorg", org, "includesub", true);
    }

    /** A team established 2020-01-01 under the parent (0: a root), with more field/value pairs. */
    long team(String number, String enable, long parent, Object... more) {
        // A root uses its own number. Otherwise the parent's long number gets "!" and the number,
        // so T2 under T1 gives "T1!T2". The parent must therefore be seeded first.
        String longNumber = parent == 0 ? number : struct(parent).getString("structlongnumber") + "!" + number;
        List<Object> fields = new ArrayList<>(Arrays.asList("number", number, "name", number, "enable", enable, "parent", parent,
                "belongadminorg", org, "establishmentdate", day(2020, 1, 1), "startdate", day(2020, 1, 1), "structnumber", longNumber));
        // Extra pairs go after the defaults and reach both the base row and the version row.
        fields.addAll(Arrays.asList(more));
        long id = insert("hbos_projteambase", fields.toArray());
        insert("hbos_projteamstruct", "projteam", id, "parent", parent, "structlongnumber", longNumber);
        // Added after the base insert so that only the version row gets bo, the current-version
        // flag and a start of 2020-01-01.
        fields.addAll(Arrays.asList("bo", id, "projteam", id, "iscurrentversion", true, "bsed", day(2020, 1, 1)));
        insert("hbos_projteambasehis", fields.toArray());
        return id;
    }

    static kd.bos.dataentity.entity.DynamicObject struct(long team) {
        // Takes the first structure row of the team.
        return ORM.create().load("hbos_projteamstruct", new QFilter[] { new QFilter("projteam", "=", team) }, null, 0).get(0);
    }

    static List<kd.bos.dataentity.entity.DynamicObject> versions(long team) {
        return ORM.create().load("hbos_projteambasehis", new QFilter[] { new QFilter("bo", "=", team) }, null, 0);
    }

    /** The team page as the tree list opens it (no primary key: the page loads the version itself). */
    static FormView page(long team) {
        // Primary key 0 with the team in currentObjectPKId, in view status, which is how the tree
        // list opens it.
        return open("hbos_projectteam", 0L, null, "currentObjectPKId", team, "operationStatus", "view");
    }

    static boolean visible(FormView view, String key) {
        return ((Control) view.getControl(key)).isVisible();
    }

    static boolean enabled(FormView view, String key) {
        return ((Control) view.getControl(key)).isEnable();
    }

    static String text(FormView view, String label) {
        return ((kd.bos.form.control.Label) view.getControl(label)).getText();
    }
}
