/*
 * Checks position form rules against seeded data. Each test opens a form through the HrTest
 * helpers (open, list, insert) and drives it with setValue, invokeOperation, itemClick or click.
 * It then asserts on the model values, the form status, the messages or the forms it showed. The
 * @BeforeEach seed stores one admin org and one position under it, so each test starts with those
 * two ids in org and pos. Tests that need more rows insert them before opening the form that reads
 * them.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

class PositionRulesTest extends HrTest {

    /**
     * Ids returned by insert in seed, reassigned before every test; pos belongs to org.
     */
    long org;
    long pos;

    @BeforeEach
    void seed() {
        org = insert("hbos_adminorg", "name", "总部");
        pos = insert("hbos_position", "number", "P1", "name", "经理", "adminorg", org);
    }

    @Test
    void ageBoundsFillTheMissingEndOnlyWhenTheGivenOneIsInRange() {
        // The description form finds its position through currentObjectPKId. Saving with only
        // highage at 50 fills lowage with 16. Saving lowage 10 with highage 0 keeps both values as
        // given, so no end is filled in that case.
        FormView form = open("hbos_positiondesc", null, null, "currentObjectPKId", String.valueOf(pos));
        form.setValue("highage", 50);
        form.invokeOperation("save");
        assertEquals(16, form.getModel().getValue("lowage"));
        form.setValue("lowage", 10);
        form.setValue("highage", 0);
        form.invokeOperation("save");
        assertEquals(List.of(10, 0), List.of(form.getModel().getValue("lowage"), form.getModel().getValue("highage")));
        // Ticking diplomachk after a diploma was picked clears lowdiploma and disables its
        // control.
        form.setValue("lowdiploma", insert("hbss_diploma", "name", "本科"));
        form.setValue("diplomachk", true);
        assertNull(form.getModel().getValue("lowdiploma"));
        assertFalse(((Control) form.getControl("lowdiploma")).isEnable());
    }

    @Test
    void anEmptyCreditCodeSavesAndABadOneStillCloses() {
        // Opened with org as primary key. A save with no credit code raises no message. Closing
        // still succeeds after the three-digit value is typed.
        FormView form = open("hbos_orginfocomp", org, null);
        form.invokeOperation("save");
        assertTrue(form.messages().isEmpty());
        form.setValue("uniformsocialcreditcode", "123");
        form.invokeOperation("close");
        assertTrue(form.isClosed());
    }

    @Test
    void planItemsNeedAPlanOfZeroOrMoreAndAnOrgWithoutPlanHasNone() {
        // The position's org has no plan row, so orgplannum reads 0.
        FormView plan = open("hbos_positionplan", null, null, "currentObjectPKId", String.valueOf(pos));
        assertEquals(0, plan.getModel().getValue("orgplannum"));
        plan.itemClick("tbmain", "bar_modify");
        // A plan of -1 is refused: bar_check leaves the form in EDIT. A plan of 3 passes and the
        // form returns to VIEW.
        plan.setValue("positionplan", -1);
        plan.itemClick("tbmain", "bar_check");
        assertEquals(OperationStatus.EDIT, plan.getStatus());
        plan.setValue("positionplan", 3);
        plan.itemClick("tbmain", "bar_check");
        assertEquals(OperationStatus.VIEW, plan.getStatus());
    }

    @Test
    void showChangeUnderAJobFiltersByTheJobAndAnEmptySelectionByNothingElse() {
        long job = insert("hjms_job", "name", "经理");
        // Two changes of pos at 1000 and 2000 ms; only the first carries job, so it is the only
        // row the job filter keeps.
        long rec = insert("hbos_positionchange", "position", pos, "job", job, "operatetype", "1", "operatedate", new Date(1000));
        insert("hbos_positionchange", "position", pos, "operatetype", "1", "operatedate", new Date(2000));
        // The position list is nested in a report page, which is nested in the job form, and the
        // job id is passed as currentObjectPKId. showchange with no row selected opens the change
        // list with no position parameter, showing only rec.
        ListView positions = (ListView) open("hbos_positionlist", null, open("hbos_reportrelpage", null, open("hjms_job", job, null)),
                "currentObjectPKId", String.valueOf(job));
        positions.invokeOperation("showchange");
        assertNull(positions.lastShown().getFormShowParameter().getCustomParam("position"));
        assertEquals(List.of(rec), ((ListView) positions.lastShown()).rowIds());
    }

    @Test
    void aMissingPositionOrACancelledPickerChangesNothing() {
        // No stored position has id 999, so the tips form leaves the label text null.
        FormView tips = open("hbos_positionlisttips", null, null, "position", "999");
        assertNull(((Label) tips.getControl("labelapname")).getText());
        FormView info = open("hbos_positionrelateinfo", null, null, "currentObjectPKId", String.valueOf(pos), "hbss_entitytype_id", "1030");
        // The picker is closed with an empty selection: the form stays open and no form other than
        // the picker was shown.
        info.click("labelposition");
        info.lastShown().closeWith(new ListSelectedRowCollection());
        assertFalse(info.isClosed());
        assertEquals(1, info.shownForms().size());
    }

    @Test
    void positionTreeLeavesUnusedOrgsOut() {
        // A root org with the fixed id 100000 and two struct children under it. The child with
        // enable 2 is left out, so the root's children hold only org.
        insert("hbos_adminorg", "id", 100000L, "name", "集团");
        long unused = insert("hbos_adminorg", "name", "筹建部", "enable", "2");
        insert("hbos_adminstruct", "adminorg", 100000L, "longnumber", "01", "structlongnumber", "01");
        insert("hbos_adminstruct", "adminorg", org, "parent", 100000L, "longnumber", "01!02", "structlongnumber", "01!02");
        insert("hbos_adminstruct", "adminorg", unused, "parent", 100000L, "longnumber", "01!03", "structlongnumber", "01!03");
        ListView tree = list("hbos_position", null);
        assertEquals(List.of(String.valueOf(org)), tree.getTreeListView().getTreeModel().getRoot().getChildren().stream()
                .map(n -> n.getId()).collect(Collectors.toList()));
    }
}
