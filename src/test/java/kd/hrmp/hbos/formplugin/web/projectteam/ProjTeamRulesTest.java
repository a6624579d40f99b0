/*
 * Covers rule and error paths of the team page. With an enabled code rule, the number field stays
 * locked during modify. The disband flow offers only disbanding reasons, refuses future dates and
 * treats an empty date as today. Moving a team under a new parent rewrites the stored numbers of
 * the team and of every team below it. Teams come from ProjTeamTest.team, so each has base,
 * structure and version rows.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** Rules and error paths of the team page, its change and disband forms. */
class ProjTeamRulesTest extends ProjTeamTest {

    @Test
    void aCodeRuleKeepsTheNumberLockedOnModify() {
        // An enabled code rule for haos_projectteam is all that this test adds.
        insert("bos_coderule", "bizobjectid", "haos_projectteam", "enable", "1");
        FormView page = page(team("T1", "2", 0));
        page.click("bar_modify");
        assertTrue(enabled(page, "name"));
        // In modify mode, name becomes editable while number stays locked.
        assertFalse(enabled(page, "number"));
    }

    /**
     * Clicks disband, then the OK button of the first form shown, and returns the form shown next,
     * which holds the date and reason fields.
     */
    FormView disbandConfirm(long team) {
        FormView page = page(team);
        page.click("bar_disband");
        page.lastShown().click("btnok");
        return page.lastShown();
    }

    @Test
    void theChangeReasonPickerListsTheReasonsOfDisbanding() {
        long disband = insert("hbss_changetype", "number", "1060_S");
        long reason = insert("hbss_changeoper", "name", "项目结束", "changetype", disband);
        insert("hbss_changeoper", "name", "调整", "changetype", insert("hbss_changetype", "number", "1010_S"));
        FormView confirm = disbandConfirm(team("T1", "1", 0));
        FormView picker = confirm.f7("changeoper");
        // The picker filters on the change type numbered 1060_S, so the reason attached to 1010_S
        // is left out.
        assertEquals(disband, ((ListShowParameter) picker.getFormShowParameter()).getListFilterParameter().getQFilters().get(0).getValue());
        assertEquals(List.of(reason), ((kd.bos.mvc.list.ListView) picker).rowIds());
    }

    @Test
    void aDisbandDateInTheFutureIsClearedAndAnEmptyOneMeansToday() {
        long t1 = team("T1", "1", 0);
        FormView confirm = disbandConfirm(t1);
        // Two days ahead (2 × 86,400,000 ms) is in the future, so the field is cleared with an
        // error.
        confirm.setValue("disbanddate", new Date(System.currentTimeMillis() + 2 * 86400000L));
        assertNull(confirm.getModel().getValue("disbanddate"));
        assertEquals(List.of("error: 请选择今天及以前的日期"), confirm.messages());
        confirm.click("btnok");
        // Confirming with the date left empty starts the second version on today, truncated to the
        // day, and sets the team's enable to "0".
        assertEquals(kd.hr.hbp.common.util.HRDateTimeUtils.getTrancateDateFromDate(new Date()), versions(t1).get(1).getDate("bsed"));
        assertEquals("0", load("hbos_projteambase", t1).getString("enable"));
    }

    @Test
    void movingATeamUnderAnotherParentMovesTheTeamsBelowIt() {
        long t1 = team("T1", "1", 0);
        long t3 = team("T3", "1", 0);
        long t2 = team("T2", "1", t1);
        // T4 sits below T2, so the move must rewrite T4's numbers as well as T2's.
        long t4 = team("T4", "1", t2);
        FormView change = ProjTeamChangeTest.changeForm(t2);
        change.setValue("parent", t3);
        change.click("bar_confirmchange");
        // Both long numbers swap their T1 prefix for T3.
        assertEquals(List.of("T3!T2", "T3!T2!T4"), List.of(struct(t2).getString("structlongnumber"), struct(t4).getString("structlongnumber")));
        assertEquals(t3, struct(t2).getLong("parent.id"));
        // The new parent is written both to the structure row and to the base row.
        assertEquals(t3, load("hbos_projteambase", t2).getLong("parent.id"));
        // The base row's structnumber follows the new long number too.
        assertEquals("T3!T2!T4", load("hbos_projteambase", t4).getString("structnumber"));
    }
}
