/*
 * Covers the project role list through the ProjRoleTest helpers. Each test inserts roles in chosen
 * states, opens the list with roles(), selects rows and invokes list operations. It then checks
 * the stored enable values, the work role and history rows kept beside each role, the forms shown
 * and the messages in the order raised. Some operations answer with a confirm message or a confirm
 * form instead of acting at once. The tests finish those steps with confirm or a click on btnok.
 */
package kd.hrmp.hbos.formplugin.web.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The role list: its setup, enable, disable, delete, the role form it opens and the change records. */
class ProjectRolesListTest extends ProjRoleTest {

    @Test
    void aTeamsRoleListShowsItsEnabledRolesUntilTheFilterChangesWithTheStateTextAndHidesTheEditButtons() {
        // Opened for T1, the list first shows only the enabled R2. Filtering by enable adds
        // pending R1, listed before R2 though inserted after it, and the state shows as text.
        // tblnew stays hidden there, while the plain list shows every team's roles with tblnew
        // visible.
        long r2 = role("R2", "1");
        long r1 = role("R1", "2");
        long r3 = role("R3", "1", "projteam", team("T2", 0, "T2"));
        ListView list = roles("currentObjectPKId", String.valueOf(t1), "hbss_entitytype_id", "1150");
        assertEquals(List.of(r2), list.rowIds());
        list.filterBy("enable");
        assertEquals(List.of(r1, r2), list.rowIds());
        assertEquals(List.of("待启用", "已启用"), list.cells().stream().map(c -> c.get("enable").toString()).collect(Collectors.toList()));
        assertFalse(visible(list, "tblnew"));
        // Only the enable and role type name filter columns are offered.
        assertEquals(List.of("enable", "rolestype.name"), list.filterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        assertEquals(List.of(r1, r2, r3), roles().rowIds());
        assertTrue(visible(roles(), "tblnew"));
    }

    @Test
    void enableAndDisableRecordVersionsAndKeepTheWorkRoleInStep() {
        // Enabling pending R1 adds a work role row with enable 1. Disabling sets both rows to 0.
        // The history then holds two versions, with only the later one current.
        long r1 = role("R1", "2");
        ListView list = roles();
        list.select(r1);
        list.invokeOperation("doenable");
        assertEquals("1", enable(r1));
        assertEquals("1", rows("hbss_workroles", "position.id", r1).get(0).getString("enable"));
        list.select(r1);
        list.invokeOperation("dodisable");
        assertEquals("0", enable(r1));
        assertEquals("0", rows("hbss_workroles", "position.id", r1).get(0).getString("enable"));
        assertEquals(List.of(false, true), rows("hbos_projectroleshis", "bo", r1).stream().map(v -> v.getBoolean("iscurrentversion")).collect(Collectors.toList()));
        assertEquals(List.of("success: 启用成功！", "success: 禁用成功！"), list.messages());
    }

    @Test
    void aMixedSelectionIsEnabledThroughTheConfirmForm() {
        // One role per state. doenable opens a confirm form whose params count all selected (3),
        // those that fit (2) and the one that does not (1): R2, already enabled. After btnok the
        // other two are enabled and get one current version each.
        long r1 = role("R1", "2");
        long r2 = role("R2", "1");
        long r3 = role("R3", "0");
        ListView list = roles();
        list.select(r1, r2, r3);
        list.invokeOperation("doenable");
        FormView confirm = list.lastShown();
        assertEquals("3/2/1", String.join("/", (String) confirm.getFormShowParameter().getCustomParam("allnum"),
                (String) confirm.getFormShowParameter().getCustomParam("fitnum"), (String) confirm.getFormShowParameter().getCustomParam("nofitnum")));
        confirm.click("btnok");
        assertEquals(List.of("1", "1", "1"), List.of(enable(r1), enable(r2), enable(r3)));
        assertEquals(2, rows("hbos_projectroleshis", "iscurrentversion", true).size());
        assertTrue(list.messages().isEmpty());
    }

    @Test
    void aRoleEnabledTogetherWithItsSuperiorGetsTheSuperiorsWorkRoleAsParent() {
        // Enabling child and parent together gives the child's work role the parent's work role as
        // parentrole, even with the child selected first.
        long parent = role("R1", "2");
        long child = role("R2", "2", "superroles", parent);
        ListView list = roles();
        list.select(child, parent);
        list.invokeOperation("doenable");
        assertEquals(rows("hbss_workroles", "position.id", parent).get(0).getPkValue(),
                rows("hbss_workroles", "position.id", child).get(0).getLong("parentrole.id"));
    }

    @Test
    void pendingRolesAreDeletedWithTheirVersionsAfterTheConfirm() {
        // Deleting one pending role asks a confirm message. A selection mixing pending R3 with
        // enabled R2 opens a confirm form instead, and btnok deletes only R3. r1 is reused to hold
        // R3's id.
        long r1 = role("R1", "2");
        long r2 = role("R2", "1");
        ListView list = roles();
        list.select(r1);
        list.invokeOperation("donothing_delete");
        list.confirm(MessageBoxResult.Yes);
        assertNull(load("hbos_projectroles", r1));
        list.select(r1 = role("R3", "2"), r2);
        list.invokeOperation("donothing_delete");
        list.lastShown().click("btnok");
        assertNull(load("hbos_projectroles", r1));
        assertEquals(List.of(r2), list.rowIds());
        assertEquals(List.of("confirm: 确认删除?", "success: 删除成功！"), list.messages());
    }

    @Test
    void modifyChangeAndNewOpenTheRoleFormAsTheyShould() {
        insert("hbss_entitytype", "id", 1230L, "relatepageinfo", "hbos_projrolerelateinfo");
        long r1 = role("R1", "1");
        ListView list = roles();
        list.select(r1);
        // modifyedit opens the change form in EDIT with savechange shown. modify opens the form in
        // VIEW, tagged with source modify. new passes the entity type id and isrelatepanelset
        // false.
        list.invokeOperation("modifyedit");
        FormView change = list.lastShown();
        assertEquals("变更项目角色-R1", change.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.EDIT, change.getFormShowParameter().getStatus());
        assertTrue(visible(change, "savechange"));
        list.invokeOperation("modify");
        assertEquals(OperationStatus.VIEW, list.lastShown().getFormShowParameter().getStatus());
        assertEquals("modify", list.lastShown().getFormShowParameter().getCustomParam("source"));
        list.invokeOperation("new");
        assertEquals("1230", list.lastShown().getFormShowParameter().getCustomParam("hbss_entitytype_id"));
        assertEquals(false, list.lastShown().getFormShowParameter().getCustomParam("isrelatepanelset"));
    }

    @Test
    void changeResultListsTheChangesOfTheSelectedRoles() {
        long r1 = role("R1", "1");
        ListView list = roles();
        list.select(r1);
        // changeresult opens the change list with the selected ids as pkIds.
        list.invokeOperation("changeresult");
        ListView changes = (ListView) list.lastShown();
        assertEquals("hbos_projroleschangelist", changes.getBillFormId());
        assertEquals(List.of(r1), changes.getFormShowParameter().getCustomParam("pkIds"));
    }

    @Test
    void unfitSelectionsAreRefused() {
        long pending = role("R1", "2");
        long main = role("R2", "1", "isdutypers", true);
        long disabled = role("R3", "0");
        long preset = role("R4", "2", "source", "2");
        ListView list = roles();
        // Each call below raises one message in order. With no selection, doenable gives a tip.
        // Main R2 refuses disable, is already enabled and cannot be deleted since it is not
        // pending. Disabled R3 and pending R1 each refuse disable. Preset R4 (source 2) blocks the
        // delete of its pair. Change accepts only a single enabled row. No form opens and R2 stays
        // enabled.
        list.invokeOperation("doenable");
        list.select(main);
        list.invokeOperation("dodisable");
        list.invokeOperation("doenable");
        list.invokeOperation("donothing_delete");
        list.select(disabled);
        list.invokeOperation("dodisable");
        list.select(pending);
        list.invokeOperation("dodisable");
        list.select(preset, pending);
        list.invokeOperation("donothing_delete");
        list.select(main, pending);
        list.invokeOperation("modifyedit");
        list.select(pending);
        list.invokeOperation("modifyedit");
        assertEquals(List.of("tip: 请选择要执行的数据！", "error: 主负责人不支持禁用，您可设置新负责人替换当前负责人。", "error: 数据已为启用状态！",
                "error: 只能删除待启用的数据！", "error: 数据已为禁用状态！", "error: 只有已启用的数据才能操作禁用！", "error: 不可删除系统预置数据",
                "tip: 变更操作仅支持单选", "tip: 变更操作仅支持变更启用数据"), list.messages());
        assertTrue(list.shownForms().isEmpty());
        assertEquals("1", enable(main));
    }

    @Test
    void aConfirmFormActingOnRolesChangedMeanwhileRefusesTheWholeBatch() {
        long r1 = role("R1", "2");
        long r2 = role("R2", "1");
        ListView list = roles();
        list.select(r1, r2);
        list.invokeOperation("doenable");
        // A second list enables R1 while the first list's confirm form is still open. btnok then
        // fails as stale and acts on neither role, so R1 keeps the single version from the second
        // list.
        ListView other = roles();
        other.select(r1);
        other.invokeOperation("doenable");
        list.lastShown().click("btnok");
        assertEquals("error: 数据已被修改，请刷新页面！", list.messages().get(0));
        assertEquals(1, rows("hbos_projectroleshis", "bo", r1).size());
    }
}
