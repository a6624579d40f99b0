/*
 * Tests the position and org pages: the company info form with its credit code check, the position
 * description form with its bound checkboxes and edit flow, the tips and relate info summaries of
 * a position, and the headcount plan form. The seed gives org, which also serves as company, and
 * position pos. pos has a job with scheme and family, a level range M1 to M3, only an upper grade
 * G5, and the parent other. other has no company and no job.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.hrmp.hbos.HrTest;

class PositionPagesTest extends HrTest {

    long org;
    long pos;
    long other;

    @BeforeEach
    void seed() {
        org = insert("hbos_adminorg", "name", "总部");
        long job = insert("hjms_job", "name", "财务经理", "jobscm", insert("hjms_jobscm", "name", "通用体系"),
                "jobfamily", insert("hjms_jobfamily", "name", "财务族"));
        other = insert("hbos_position", "number", "P0", "name", "出纳", "adminorg", org);
        pos = insert("hbos_position", "number", "P1", "name", "财务经理", "adminorg", org, "company", org, "job", job,
                "parent", other, "lowjoblevel", insert("hjms_joblevel", "name", "M1"),
                "highjoblevel", insert("hjms_joblevel", "name", "M3"), "highjobgrade", insert("hjms_jobgrade", "name", "G5"));
    }

    private static String text(FormView view, String label) {
        // Returns the text of the named label on the view.
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void companyNameFollowsTheNameAndABadCreditCodeStopsTheSave() {
        FormView form = open("hbos_orginfocomp", org, null);
        // Setting name fills companyname with the same value.
        form.setValue("name", "新公司");
        assertEquals("新公司", form.getModel().getValue("companyname").toString());
        // The lowercase letters make the code invalid. The save is stopped with the same message
        // twice, so the stored name stays 总部.
        form.setValue("uniformsocialcreditcode", "91350100m000100y43");
        form.invokeOperation("save");
        assertEquals(List.of("error: 社会统一信用代码请输入18位数字或大写字母", "error: 社会统一信用代码请输入18位数字或大写字母"), form.messages());
        assertEquals("总部", load("hbos_adminorg", org).getString("name"));
        // With upper case the save goes through and adds no message, so the count stays 2.
        form.setValue("uniformsocialcreditcode", "91350100M000100Y43");
        form.invokeOperation("save");
        assertEquals("91350100M000100Y43", load("hbos_adminorg", org).getString("uniformsocialcreditcode"));
        assertEquals(2, form.messages().size());
    }

    @Test
    void descriptionOpensReadOnlyWithNoBoundsTickedAndSavesTheFilledBound() {
        DynamicObject desc = ORM.create().newDynamicObject("hbos_positiondesc");
        // A description with no age or diploma bounds, linked to pos.
        desc.set("position", pos);
        long id = (Long) ORM.create().save(desc)[0];
        FormView form = open("hbos_positiondesc", id, null);
        assertEquals(OperationStatus.VIEW, form.getStatus());
        // With no bounds stored, both "no limit" boxes are ticked and the lower bound fields are
        // disabled. One duty row is present.
        assertEquals(true, form.getModel().getValue("agechk"));
        assertEquals(true, form.getModel().getValue("diplomachk"));
        assertFalse(((Control) form.getControl("lowage")).isEnable());
        assertFalse(((Control) form.getControl("lowdiploma")).isEnable());
        assertEquals(1, form.getModel().getEntryRowCount("positionduty"));
        // bar_modify moves both the form status and the bill status to edit.
        form.itemClick("tbmain", "bar_modify");
        assertEquals(OperationStatus.EDIT, form.getStatus());
        assertEquals(BillOperationStatus.EDIT, ((BaseView) form).getBillStatus());
        // Unticking agechk enables the bound fields.
        form.setValue("agechk", false);
        assertTrue(((Control) form.getControl("highage")).isEnable());
        form.setValue("lowage", 20);
        // Only lowage is filled. The save stores 99 as highage and returns the form to VIEW.
        form.itemClick("tbmain", "bar_save");
        assertEquals(OperationStatus.VIEW, form.getStatus());
        assertEquals(99, load("hbos_positiondesc", id).getInt("highage"));
        form.setValue("lowage", 30);
        // Closing drops the unsaved 30, so the model shows the saved 20 again.
        form.itemClick("tbmain", "bar_close");
        assertEquals(20, form.getModel().getValue("lowage"));
    }

    @Test
    void newDescriptionIsLinkedToThePositionOfItsPage() {
        // Without an id, the new description takes its position from currentObjectPKId.
        FormView form = open("hbos_positiondesc", null, null, "currentObjectPKId", String.valueOf(pos));
        form.invokeOperation("save");
        assertEquals(pos, ORM.create().load("hbos_positiondesc", null, null, 0).get(0).getLong("position.id"));
    }

    @Test
    void tipsShowThePositionWithItsRangesAndLeaderSection() {
        FormView tips = open("hbos_positionlisttips", null, null, "position", String.valueOf(pos));
        // Level range shows as low-high. A grade with only an upper end shows as "G5及以下". The last
        // label is the parent's name.
        assertEquals(List.of("财务经理", "P1", "总部", "总部", "财务经理", "M1-M3", "G5及以下", "财务族", "通用体系", "出纳"),
                List.of(text(tips, "labelapname"), text(tips, "labelapnumber"), text(tips, "labelapcompany"), text(tips, "labelapadminorg"),
                        text(tips, "labelapjob"), text(tips, "labelapjoblevel"), text(tips, "labelapJobgrade"),
                        text(tips, "labelapJobgroup"), text(tips, "labelapjobscm"), text(tips, "labelapparent")));
        // pos is not yet a leader position, so the leader section has metadata.
        assertFalse(((Control) tips.getControl("flexleader")).getMetadata().isEmpty());

        DynamicObject region = ORM.create().newDynamicObject("haos_orgregion");
        // A region entry naming pos as a leader position. From then on the tips show no leader
        // section metadata for it.
        region.getDynamicObjectCollection("haos_adminleader").addNew().set("leaderposition", pos);
        ORM.create().save(region);
        FormView leaderTips = open("hbos_positionlisttips", null, null, "position", String.valueOf(pos));
        assertTrue(((Control) leaderTips.getControl("flexleader")).getMetadata().isEmpty());
        FormView otherTips = open("hbos_positionlisttips", null, null, "position", String.valueOf(other));
        // other has no company, so flexcompany gets a style and the company label has no text.
        assertTrue(((Control) otherTips.getControl("flexcompany")).getMetadata().containsKey("style"));
        assertNull(text(otherTips, "labelapcompany"));
    }

    @Test
    void headcountPlanShowsThePlanOfTheOrgAndTheEmployeesOfThePosition() {
        // The org's plan of 12. Only the two relations on pos count as its employees.
        insert("hbos_adminorgplan", "adminorg", org, "plannum", 12);
        insert("hers_empposorgrel", "position", pos);
        insert("hers_empposorgrel", "position", pos);
        insert("hers_empposorgrel", "position", other);
        FormView plan = open("hbos_positionplan", null, null, "currentObjectPKId", String.valueOf(pos));
        assertEquals(12, plan.getModel().getValue("orgplannum"));
        assertEquals(2, plan.getModel().getValue("orgemployeenum"));
        // Saving the edited plan moves the bill status to AUDIT.
        plan.itemClick("tbmain", "bar_modify");
        assertEquals(BillOperationStatus.EDIT, ((BaseView) plan).getBillStatus());
        plan.setValue("positionplan", 5);
        plan.itemClick("tbmain", "bar_save");
        assertEquals(BillOperationStatus.AUDIT, ((BaseView) plan).getBillStatus());
        assertEquals(5, ORM.create().load("hbos_positionplan", null, null, 0).get(0).getInt("positionplan"));
    }

    @Test
    void relateInfoShowsThePositionAndSwitchesToAnotherOne() {
        // Entity type 1030 points to the relate info form, which switching needs in order to open
        // the page again.
        insert("hbss_entitytype", "id", 1030L, "name", "岗位", "relatepageinfo", "hbos_positionrelateinfo");
        // currentRelatePage names the tab to keep after a switch.
        FormView info = open("hbos_positionrelateinfo", null, null, "currentObjectPKId", String.valueOf(pos),
                "hbss_entitytype_id", "1030", "currentRelatePage", "hbos_positionplan");
        assertEquals(List.of("财务经理", "总部", "M1-M3", "G5及以下"), List.of(text(info, "labelapname"),
                text(info, "labelapcompany"), text(info, "labelapjoblevel"), text(info, "labelapJobgrade")));
        // The leader section is hidden on this page.
        assertFalse(((Control) info.getControl("flexleader")).isVisible());
        // Clicking the position label opens a picker list. Picking other opens a new relate info
        // form and closes this one.
        info.click("labelposition");
        ((ListView) info.lastShown()).pick(other);
        FormView switched = info.lastShown();
        assertTrue(info.isClosed());
        assertEquals("出纳", text(switched, "labelapname"));
        // other has no company, so the company section is hidden.
        assertFalse(((Control) switched.getControl("flexcompany")).isVisible());
        assertEquals("hbos_positionplan", switched.getFormShowParameter().getCustomParam("currentRelatePage"));
    }
}
