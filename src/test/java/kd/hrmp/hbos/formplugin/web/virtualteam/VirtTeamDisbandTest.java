/*
 * Drives the virtual team disband flow through the list and the team page. Selecting one enabled
 * team and invoking the disband operation first shows a warning form with cascade counts. Its OK
 * opens the disband form, which confirm fills with a date and a reason and submits. Tests seed
 * rows with insert, act through the views, then load stored rows to check enable flags, the
 * reason, version rows and the change event.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Disbanding a team from the list or its page: warning, confirm form, cascade. */
class VirtTeamDisbandTest extends VirtTeamTestBase {

    /**
     * Reads a team base row's enable flag as text, so the assertions compare codes such as "0",
     * "1" and "2" as strings.
     */
    static String enable(long id) {
        return load("hbos_virtteambase", id).getString("enable");
    }

    /** Confirms the open disband form with a date and a reason. */
    static void confirm(FormView form) {
        // A past date is used because the form clears a future disband date and reports an error
        // (see disbandDateMayNotLieAhead).
        form.setValue("disbanddate", day(2024, 5, 1));
        form.setValue("discardcourse", "合并");
        form.click("btnok");
    }

    @Test
    void disbandFromTheListWarnsThenDisbandsTheTeamWithItsBranch() {
        // Gives each of the three teams an org team row for the disband to act on alongside the
        // base rows.
        for (long team : new long[] { a, b, c }) {
            insert("hbss_orgteam", "id", team);
        }
        // Seeds one enabled role on b, one work group on a and one cooperation relation linking c
        // to b, so the cascade has one row of each kind to switch off.
        long role = insert("hbos_virtteamroles", "name", "R", "virtteamid", b, "enable", "1");
        long group = insert("hbos_workgroup", "name", "G", "adminorg", a, "enable", "1");
        long relation = insert("hbos_teamcooprel", "org", c, "cooporgteamid", b, "enable", "1");
        ListView list = list("hbos_virtteamquery", null);
        list.select(a);
        list.invokeOperation("donothing_discard");
        FormView warning = list.lastShown();
        // The warning label carries the counts of sub teams and roles that will be switched off
        // with the selection, here one of each.
        assertEquals("同时解散下级虚拟团队1个,禁用虚拟团队角色1个", ((Label) warning.getControl("labelap51")).getText());
        warning.click("btnok");
        FormView form = list.lastShown();
        // The disband form opens on the selected team, prefilled with its number and owning org.
        assertEquals("NA", form.getModel().getValue("number"));
        assertEquals(org, form.getModel().getDataEntity().getLong("belongorg.id"));
        confirm(form);
        assertTrue(form.isClosed());
        assertTrue(list.messages().contains("success: 解散成功"));
        // The cascade reaches b as well as the selected a, but leaves c's value unchanged.
        assertEquals(List.of("0", "0", "2"), List.of(enable(a), enable(b), enable(c)));
        assertEquals("合并", load("hbos_virtteambase", b).getString("discardcourse"));
        // The role, the work group and the cooperation relation seeded above are all switched off
        // by the same disband.
        assertEquals(List.of("0", "0", "0"), List.of(load("hbos_virtteamroles", role).getString("enable"),
                load("hbos_workgroup", group).getString("enable"), load("hbos_teamcooprel", relation).getString("enable")));
        // The second version row of b is the one written by the disband, and its change event
        // records the source entity and an operation type.
        DynamicObject version = versions(b)[1];
        assertEquals("0", version.getString("enable"));
        DynamicObject event = load("hbos_virtteamchgevent", version.getLong("ce"));
        assertEquals("hbos_virtteambase", event.getString("sourceentity"));
        assertEquals("3", event.getString("operatetype"));
    }

    @Test
    void disbandFromThePageRefreshesIt() {
        // Opening in view status with currentObjectPKId shows a stored team, so here the disband
        // runs from the page rather than the list.
        FormView page = open("hbos_virtualteam", null, null, "operationStatus", "view", "currentObjectPKId", b);
        page.invokeOperation("donothing_discard");
        page.lastShown().click("btnok");
        confirm(page.lastShown());
        assertTrue(page.messages().contains("success: 解散成功"));
        // After success the page reloads its own data entity: the enable flag reads "0" and the
        // disband date field becomes visible.
        assertEquals("0", page.getModel().getDataEntity().getString("enable"));
        assertTrue(((Control) page.getControl("disbanddate")).isVisible());
        // A team that is not enabled is refused with a single error message, and no form is
        // opened.
        FormView pending = open("hbos_virtualteam", null, null, "operationStatus", "view", "currentObjectPKId", c);
        pending.invokeOperation("donothing_discard");
        assertEquals(List.of("error: 只能解散已启用数据"), pending.messages());
    }

    @Test
    void disbandAsksForOneEnabledTeam() {
        ListView list = list("hbos_virtteamquery", null);
        // Four refusals in order: no selection, two rows, c, and then b after it is inserted with
        // enable "0". Each adds only a tip, and the final assertNull checks that no form was
        // shown.
        list.invokeOperation("donothing_discard");
        list.select(a, b);
        list.invokeOperation("donothing_discard");
        list.select(c);
        list.invokeOperation("donothing_discard");
        // Inserting b again with enable "0" gives the fourth attempt a disabled team, which gets
        // its own tip.
        insert("hbos_virtteambase", "id", b, "name", "B", "enable", "0");
        list.select(b);
        list.invokeOperation("donothing_discard");
        assertEquals(List.of("tip: 请选择要执行的数据！", "tip: 只能选择1条要执行的数据！", "tip: 只能解散已启用数据。", "tip: 数据已为禁用状态！"),
                list.messages());
        assertNull(list.lastShown());
    }

    @Test
    void disbandDateMayNotLieAhead() {
        // Opening the disband form directly by id also fills the parent team field.
        FormView form = open("hbos_virtteamdiscard", null, null, "id", b);
        assertEquals(a, form.getModel().getDataEntity().getLong("parentteam.id"));
        // A future date is rejected as it is set: an error is added and the field is cleared back
        // to null.
        form.setValue("disbanddate", day(2099, 1, 1));
        assertEquals(List.of("error: 请选择今天及以前的日期"), form.messages());
        assertNull(form.getModel().getValue("disbanddate"));
    }

    @Test
    void changeOperationPickerOffersTheDisbandOperationsOnly() {
        // Only operations of the change type numbered 1060_S are expected; the 1010_S operation
        // seeded next is the one that must be left out.
        long type = insert("hbss_changetype", "number", "1060_S");
        long disband = insert("hbss_changeoper", "name", "解散", "changetype", type);
        insert("hbss_changeoper", "name", "新设", "changetype", insert("hbss_changetype", "number", "1010_S"));
        FormView form = open("hbos_virtteamdiscard", null, null, "id", a);
        // f7 opens the change operation picker, whose rows must be exactly the single disband
        // operation.
        assertEquals(List.of(disband), ((ListView) form.f7("changeoper")).rowIds());
    }

    @Test
    void aTeamWhoseLongNumberOnlyBeginsWithTheDisbandedOnesStays() {
        // q's long number "11000000000012" starts with p's "1100000000001" but is not p's subtree,
        // so disbanding p must leave q enabled.
        long p = 1100000000001L;
        long q = 11000000000012L;
        for (long id : new long[] { p, q }) {
            insert("hbos_virtteambase", "id", id, "name", "T" + id, "enable", "1", "belongadminorg", org);
            insert("hbos_virtteamstruct", "virtteam", id, "structlongnumber", String.valueOf(id));
        }
        // Confirming the form opened by id disbands p directly, without the list warning.
        confirm(open("hbos_virtteamdiscard", null, null, "id", p));
        assertEquals(List.of("0", "1"), List.of(enable(p), enable(q)));
    }

    @Test
    void aFailedDisbandChangesNothingAndReportsNoSuccess() {
        insert("hbos_virtteamroles", "name", "R", "virtteamid", a, "enable", "1");
        ListView list = list("hbos_virtteamquery", null);
        list.select(a);
        list.invokeOperation("donothing_discard");
        list.lastShown().click("btnok");
        FormView form = list.lastShown();
        // Deleting a's struct row after the form has opened makes the disband fail inside the
        // confirm step.
        ORM.create().delete("hbos_virtteamstruct", new QFilter[] { new QFilter("virtteam", "=", a) });
        confirm(form);
        // On failure the form still closes, but no success message reaches the list and a keeps
        // enable "1".
        assertTrue(form.isClosed());
        assertFalse(list.messages().contains("success: 解散成功"));
        assertEquals("1", enable(a));
    }
}
