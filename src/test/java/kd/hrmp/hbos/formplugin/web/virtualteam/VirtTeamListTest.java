/*
 * Exercises the team tree list hbos_virtteamquery: new, open, change, view changes, enable and
 * delete all run from a list built by teams. Each test checks the form the list shows next, or the
 * messages it collects and the rows left in storage. Refusals only append to list.messages(), so
 * several invalid actions can run in sequence and be checked as one ordered list. In these tests
 * enable and delete act at once on a selection of qualifying rows, and open a confirm form for a
 * mixed one.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** The team tree list: new, open, change, view changes, enable, delete. */
class VirtTeamListTest extends VirtTeamTestBase {

    /**
     * Opens a fresh list and selects the given ids; with no arguments nothing is selected, which
     * the refusal checks rely on.
     */
    ListView teams(Object... selected) {
        ListView list = list("hbos_virtteamquery", null);
        list.select(selected);
        return list;
    }

    /**
     * Reads a team base row's enable flag as text for comparison with string codes.
     */
    static String enable(long id) {
        return load("hbos_virtteambase", id).getString("enable");
    }

    @Test
    void newOpensAnEmptyTeamPageForTheCurrentNode() {
        // The entity type row with id 1030 supplies the related page info, and the new page
        // receives that id as a string custom parameter.
        insert("hbss_entitytype", "id", 1030L, "relatepageinfo", "hbos_virtteamrelateinfo");
        ListView list = teams();
        list.invokeOperation("new");
        FormView page = list.lastShown();
        assertEquals("hbos_virtualteam", page.getFormShowParameter().getFormId());
        assertEquals("1030", page.getFormShowParameter().getCustomParam("hbss_entitytype_id"));
        assertEquals(org, page.getModel().getDataEntity().getLong("belongadminorg.id"));
        // Invoking new shows only the new page and nothing else.
        assertEquals(1, list.shownForms().size());
    }

    @Test
    void doubleClickOrNumberOpensTheTeamUnlessItIsGone() {
        ListView list = teams();
        list.doubleClick(a);
        // The caption joins a fixed prefix with the team name, for example "虚拟团队-A" for team A.
        assertEquals("虚拟团队-A", list.lastShown().getFormShowParameter().getCaption());
        assertEquals("A", list.lastShown().getModel().getDataEntity().getString("name"));
        list.hyperlink(b, "number");
        assertEquals("虚拟团队-B", list.lastShown().getFormShowParameter().getCaption());
        // c's base row is deleted after the list loaded, so both open paths meet a missing row and
        // each reports its own error.
        ORM.create().delete("hbos_virtteambase", List.of(c));
        list.doubleClick(c);
        list.hyperlink(c, "number");
        assertEquals(List.of("error: 请检查，数据已被删除。", "error: 数据已不存在，可能被其他人删除了"), list.messages());
        // Only the pages for a and b were shown; the two attempts on c added no form.
        assertEquals(2, list.shownForms().size());
    }

    @Test
    void changeTakesOneEnabledTeam() {
        ListView list = teams();
        // Three refusals checked together: nothing selected, two selected, and c, which is not
        // enabled.
        list.invokeOperation("donothing_change");
        list.select(a, b);
        list.invokeOperation("donothing_change");
        list.select(c);
        list.invokeOperation("donothing_change");
        assertEquals(List.of("tip: 请选择要执行的数据！", "tip: 变更操作仅支持单选", "tip: 变更操作仅支持变更启用数据"), list.messages());
        list.select(a);
        list.invokeOperation("donothing_change");
        assertEquals("变更-A", list.lastShown().getFormShowParameter().getCaption());
    }

    @Test
    void viewChangesListsTheChangesOfTheSelectedTeams() {
        // The value returned for b's change is the only row expected, because a's change belongs
        // to a team that is not selected.
        long event = VirtTeamChangeTest.change(VirtTeamChangeTest.bill(b), "B2");
        VirtTeamChangeTest.change(VirtTeamChangeTest.bill(a), "A2");
        ListView list = teams(b, c);
        list.invokeOperation("donothing_viewchange");
        assertEquals(List.of(event), ((ListView) list.lastShown()).rowIds());
    }

    @Test
    void enableActsAtOnceOnPendingTeamsAndRefusesOthers() {
        ListView list = teams(c);
        // A selection holding only a pending team is enabled without any confirm form.
        list.invokeOperation("donothing_enable");
        assertEquals("1", enable(c));
        list.select(a);
        list.invokeOperation("donothing_enable");
        // b is inserted again with enable "0", so the third attempt meets a team that is neither
        // pending nor enabled.
        insert("hbos_virtteambase", "id", b, "name", "B", "enable", "0");
        list.select(b);
        list.invokeOperation("donothing_enable");
        assertEquals(List.of("success: 启用成功", "error: 数据为已启用状态！", "error: 只有待启用的数据才能操作启用！"), list.messages());
    }

    @Test
    void enableOfMixedTeamsAsksThenEnablesThePendingOnes() throws Exception {
        ListView list = teams(a, c);
        // a is already enabled and c is not, so the mixed selection opens hbos_oper_confirm with
        // one fit row.
        list.invokeOperation("donothing_enable");
        FormView pop = list.lastShown();
        assertEquals("hbos_oper_confirm", pop.getFormShowParameter().getFormId());
        assertEquals("1", ((Label) pop.getControl("lblfitnum")).getText());
        // Export writes a file whose URI is the second element of the first recorded action; it
        // has two lines, and the second describes a and its reason.
        pop.click("btnexport");
        List<String> lines = Files.readAllLines(Path.of(URI.create((String) pop.actions().get(0)[1])));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("\"1\",\"NA\",\"A\",\"O\",\"\",\"2020-01-01\",\"已启用\",\"数据为已启用状态！\""), lines.get(1));
        // OK enables only the fit row c; a was already "1", so both end at "1" with one success
        // message.
        pop.click("btnok");
        assertEquals(List.of("1", "1"), List.of(enable(a), enable(c)));
        assertEquals(List.of("success: 启用成功"), list.messages());
    }

    @Test
    void deleteRemovesPendingTeamsAtOnceOrAfterAskingAndRefusesEnabledOnes() {
        // d is a second deletable team, needed because c is already gone by the time of the mixed
        // selection.
        long d = team("D", 0, "2");
        ListView list = teams(c);
        list.invokeOperation("donothing_delete");
        // Deleting a pending team also removes its struct row.
        assertNull(load("hbos_virtteambase", c));
        assertNull(structOf(c));
        list.select(a);
        list.invokeOperation("donothing_delete");
        list.select(a, d);
        list.invokeOperation("donothing_delete");
        FormView pop = list.lastShown();
        assertEquals("kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamQueryListPlugin", pop.getFormShowParameter().getCustomParam("classname"));
        pop.click("btnok");
        assertNull(load("hbos_virtteambase", d));
        assertEquals("1", enable(a));
        // The three messages in order: c's immediate delete, the refusal for a, and the delete of
        // d after confirmation.
        assertEquals(List.of("success: 删除成功", "error: 只能删除待启用的数据！", "success: 删除成功"), list.messages());
    }

}
