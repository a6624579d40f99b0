/*
 * Drives the project role form as the role list opens it. form selects a role in a fresh list, or
 * none for new, runs the operation and returns the form the list showed. Each test then sets
 * values, invokes operations and checks stored rows, visible buttons and messages. Roles are
 * inserted directly with role() before the list opens, so their enable value sets the starting
 * state. As in the list tests, 2 is pending, 1 enabled and 0 disabled. changeName is shared with
 * the change tests and runs a full rename through the change form.
 */
package kd.hrmp.hbos.formplugin.web.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The role form: setup, pickers, enable and disable, saves, field reactions and attachments. */
class ProjectRoleFormTest extends ProjRoleTest {

    /** The form the list opens by the operation (new; modify: to view; modifyedit: to change) on the role. */
    static FormView form(Long role, String op) {
        // A new list each call, so selections and shown forms from earlier calls do not carry
        // over.
        ListView list = roles();
        if (role != null) {
            list.select(role);
        }
        list.invokeOperation(op);
        return list.lastShown();
    }

    /**
     * Joins the bill form, list form and filter of a picker into one string so a single assertion
     * covers all three.
     */
    static String filter(FormView picker) {
        ListShowParameter p = (ListShowParameter) picker.getFormShowParameter();
        return p.getBillFormId() + " " + p.getFormId() + " " + p.getListFilterParameter().getFilter();
    }

    @Test
    void aNewRoleHasItsIdAndOnlyItsSaveButtonWhileAnEnabledOneOffersTheChange() {
        // A new role already has a non-zero id before any save, and the project field is disabled.
        FormView form = form(null, "new");
        assertNotEquals(0, form.getModel().getDataEntity().getLong("id"));
        assertFalse(visible(form, "update") || visible(form, "savechange") || visible(form, "doenable"));
        assertFalse(((Control) form.getControl("project")).isEnable());
        // Opening enabled R1 by modify shows it in VIEW, with bar_modify offered but neither
        // doenable nor update.
        FormView view = form(role("R1", "1"), "modify");
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertTrue(visible(view, "bar_modify"));
        assertFalse(visible(view, "doenable") || visible(view, "update"));
    }

    @Test
    void theTeamAndSuperiorRolePickersListEnabledOnesAndFillTheField() {
        long r1 = role("R1", "1");
        long t2 = team("T2", 0, "T2");
        FormView form = form(null, "new");
        // f7 on projteam returns null, and the picker is the last shown form, filtered to enabled
        // teams.
        assertNull(form.f7("projteam"));
        assertEquals("hbos_projteambase hbos_projteamf7treelist enable = 1", filter(form.lastShown()));
        ((ListView) form.lastShown()).pick(t2);
        form.f7("superroles");
        assertEquals("hbos_projectroles hbos_projrolesf7treelist enable = 1", filter(form.lastShown()));
        ((ListView) form.lastShown()).pick(r1);
        assertEquals(List.of(t2, r1), List.of(form.getModel().getDataEntity().getLong("projteam.id"), form.getModel().getDataEntity().getLong("superroles.id")));
    }

    @Test
    void theFormEnablesARoleAndRefusesToDisableTheMainOne() {
        // Enabling creates one work role row for R1. Disabling is refused because isdutypers marks
        // R1 as the main role, so enable stays 1.
        long r1 = role("R1", "2", "isdutypers", true);
        FormView form = form(r1, "modify");
        form.invokeOperation("doenable");
        assertEquals("1", enable(r1));
        assertEquals(1, rows("hbss_workroles", "position.id", r1).size());
        form.invokeOperation("dodisable");
        assertEquals("1", enable(r1));
        assertTrue(visible(form, "dodisable"));
        assertEquals(List.of("success: 启用成功！", "error: 主负责人不支持禁用，您可设置新负责人替换当前负责人。"), form.messages());
    }

    @Test
    void savingANewMainRoleAfterTheConfirmReplacesTheTeamsFormerOne() {
        // R1 is already main on T1, so saving another main role on T1 asks a confirm first. Yes
        // stores R2 pending (enable 2), moves the main flag from R1 to R2 and returns the form to
        // VIEW. The save success is the second message.
        long r1 = role("R1", "1", "isdutypers", true);
        FormView form = form(null, "new");
        form.setValue("number", "R2");
        form.setValue("projteam", t1);
        form.setValue("isdutypers", true);
        form.invokeOperation("savenew");
        form.confirm(MessageBoxResult.Yes);
        long r2 = form.getModel().getDataEntity().getLong("id");
        assertEquals("2", enable(r2));
        assertTrue(load("hbos_projectroles", r2).getBoolean("isdutypers"));
        assertFalse(load("hbos_projectroles", r1).getBoolean("isdutypers"));
        assertEquals("success: 保存成功", form.messages().get(1));
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
    }

    /** Changes the name of enabled role R1 through its change form. */
    static FormView changeName(long r1, long changeOper) {
        // modifyedit opens the change form, and savechange needs the change operation set in
        // changeopertemp.
        FormView form = form(r1, "modifyedit");
        form.setValue("name", "R1新");
        form.setValue("changeopertemp", changeOper);
        form.invokeOperation("savechange");
        return form;
    }

    @Test
    void aChangeIsSavedWithItsChangeEventAndANewVersion() {
        long r1 = role("R1", "1");
        long oper = insert("hbss_changeoper", "name", "调整");
        FormView form = changeName(r1, oper);
        assertEquals(List.of("success: 变更成功"), form.messages());
        assertEquals("R1新", load("hbos_projectroles", r1).getString("name"));
        // The history row of r1 points through ce to the change event, which records the source
        // entity and the chosen operation.
        long event = rows("hbos_projectroleshis", "bo", r1).get(0).getLong("ce");
        assertEquals("projectrolesmod", load("hbos_projteamchgevent", event).getString("sourceentity"));
        assertEquals(oper, load("hbos_projteamchgevent", event).getLong("changeoper.id"));
    }

    @Test
    void saveChecksTheStateNumberAndChangeOperation() {
        // A pending role is opened in view and switched to edit by modify. The expected messages
        // are two number errors, then two stale-data errors once set() has enabled R1 behind the
        // form. The later change form fails for lack of a change operation, and the name stays R1.
        long r1 = role("R1", "2");
        FormView form = form(r1, "modify");
        form.invokeOperation("modify");
        form.setValue("number", "角色");
        form.invokeOperation("savenew");
        form.setValue("number", "R1");
        set("hbos_projectroles", r1, "enable", "1");
        form.invokeOperation("savenew");
        form.invokeOperation("save");
        FormView change = form(r1, "modifyedit");
        change.invokeOperation("savechange");
        assertEquals(List.of("error: 请输入英文、数字或特殊字符。", "error: 请输入英文、数字或特殊字符。", "error: 数据已被修改，请刷新页面！",
                "error: 数据已被修改，请刷新页面！"), form.messages());
        assertEquals(List.of("error: 变动操作不允许为空。"), change.messages());
        assertEquals("R1", load("hbos_projectroles", r1).getString("name"));
    }

    @Test
    void theTeamTypeAndMainFlagFillTheProjectAndSuperiorRoleAndAFutureDateIsRefused() {
        // T2 sits under T1 and belongs to project; main1 is the main role on T1 and main2 the main
        // role on T2.
        long project = insert("bd_project", "name", "P");
        long t2 = team("T2", t1, "T1!T2");
        set("hbos_projteambase", t2, "project", project);
        long main1 = role("M1", "1", "isdutypers", true);
        long main2 = role("M2", "1", "isdutypers", true, "projteam", t2);
        FormView form = form(null, "new");
        // A role type numbered 1010_S makes the isdutypers field visible.
        form.setValue("rolestype", insert("hbss_roletype", "number", "1010_S"));
        assertTrue(visible(form, "isdutypers"));
        // Choosing T2 fills project from the team and makes T2's main role the superior. Marking
        // the new role main moves the superior to main1, the main role of the parent team, and
        // sets projroles to t1.
        form.setValue("projteam", t2);
        assertEquals(project, form.getModel().getDataEntity().getLong("project.id"));
        assertEquals(main2, form.getModel().getDataEntity().getLong("superroles.id"));
        form.setValue("isdutypers", true);
        assertEquals(main1, form.getModel().getDataEntity().getLong("superroles.id"));
        assertEquals(t1, form.getModel().getDataEntity().getLong("projroles.id"));
        // A start date one day ahead (86,400,000 ms) is cleared and reported as an error.
        form.setValue("startdate", new Date(System.currentTimeMillis() + 86400000L));
        assertNull(form.getModel().getValue("startdate"));
        assertEquals(List.of("error: 请选择今天及以前的日期"), form.messages());
    }

    @Test
    void uploadedAttachmentsAreKeptUnderTheRoleUntilRemoved() {
        long r1 = role("R1", "2");
        FormView form = form(r1, "modify");
        // Upload plus save stores one attachment row keyed by the role id as a string. Reopening
        // lists it. Removing it deletes the row without another save.
        AttachmentPanel panel = form.getControl("attachmentpanelap");
        panel.upload(Map.of("uid", "u1", "name", "a.txt", "url", "file:///a.txt"));
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(1, rows("bos_attachment", "pkid", String.valueOf(r1)).size());
        panel = form(r1, "modify").getControl("attachmentpanelap");
        assertEquals("a.txt", ((List<Map<String, Object>>) panel.getData()).get(0).get("name"));
        panel.remove(Map.of("uid", "u1"));
        assertTrue(rows("bos_attachment", "pkid", String.valueOf(r1)).isEmpty());
    }
}
