/*
 * Tests the work-group list, the group card and the members page through the simulated views of
 * HrTest. seed creates an admin org and a project team, each with an orgteam row of its own type,
 * plus four groups, three persons with primary assignments, and two member relations of G1. groups
 * opens the list filtered to one owner, with entity type "1040" for the org and "1150" for the
 * team. members selects a group and runs donothing to reach the page the list shows. The tests
 * cover list order, edit or view status, edit locking, refused operations, member picking and the
 * write-back of members on save.
 */
package kd.hrmp.hbos.formplugin.web.workgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/** Work groups of org O (G1 enabled, G2 pending, G3 disabled) and of project team P; G1 has members p1 (leader) and p2 (left). */
class WorkGroupTest extends HrTest {

    /**
     * Ids from seed, renewed before every test.
     */
    long org;
    long team;
    long g1;
    long g2;
    long g3;
    long p1;
    long p2;
    long p3;
    long q2;

    /**
     * Fixed year 2024; the 1-based month is shifted to GregorianCalendar's 0-based month.
     */
    static Date day(int month, int day) {
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }

    @BeforeEach
    void seed() {
        insert("hbss_orgtype", "id", 1010L, "number", "1010_S");
        insert("hbss_orgtype", "id", 1020L, "number", "1020_S");
        org = insert("hbos_adminorg", "name", "总部");
        insert("hbss_orgteam", "id", org, "orgtype", 1010L, "adminorg", org);
        team = insert("hbos_projteambase", "name", "P", "enable", "1", "belongadminorg", org, "establishmentdate", day(1, 10));
        insert("hbss_orgteam", "id", team, "orgtype", 1020L, "adminorg", org);
        g1 = insert("hbos_workgroup", "name", "G1", "adminorg", org, "enable", "1", "startdate", day(2, 1));
        g2 = insert("hbos_workgroup", "name", "G2", "adminorg", org, "enable", "2", "startdate", day(2, 2));
        g3 = insert("hbos_workgroup", "name", "G3", "adminorg", org, "enable", "0", "startdate", day(2, 3));
        // G4 belongs to the team, so org lists never show it, and the team list has exactly one
        // row until a new group is saved.
        insert("hbos_workgroup", "name", "G4", "adminorg", team, "enable", "1");
        p1 = insert("hbss_person", "name", "甲");
        p2 = insert("hbss_person", "name", "乙");
        p3 = insert("hbss_person", "name", "丙");
        insert("hbss_personquery", "person", p1, "adminorg", org, "isprimary", true);
        // q2 is kept because the member picker lists personquery rows; its start date 1-5 becomes
        // the entry date of an added member.
        q2 = insert("hbss_personquery", "person", p2, "adminorg", org, "isprimary", true, "startdate", day(1, 5));
        // p3 is assigned to the team, not the org, so the picker for G1 leaves him out.
        insert("hbss_personquery", "person", p3, "adminorg", team, "isprimary", true);
        insert("hbss_percontact", "person", p2, "phone", "123");
        insert("hbos_grouppersonrel", "workgroup", g1, "person", p1, "groupleader", true, "groperstatus", "1", "startdate", day(2, 1));
        // p2 has status "0" and an end date of 3-1, which the save test expects to survive
        // untouched.
        insert("hbos_grouppersonrel", "workgroup", g1, "person", p2, "groperstatus", "0", "startdate", day(2, 1), "enddate", day(3, 1));
    }

    ListView groups(long owner, String entityType) {
        // The owner id is passed as a string custom parameter alongside the entity type code.
        return list("hbos_workgroup", null, "currentObjectPKId", String.valueOf(owner), "hbss_entitytype_id", entityType);
    }

    FormView members(ListView list, long group) {
        // The members page is the form that the donothing operation shows for the selected row,
        // read back through lastShown.
        list.select(group);
        list.invokeOperation("donothing");
        return list.lastShown();
    }

    static List<Object> persons(FormView page) {
        // Person ids of the entry rows in grid order.
        return page.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("groupperson.id")).collect(Collectors.toList());
    }

    @Test
    void listShowsTheGroupsOfItsOwnerEnabledFirst() {
        ListView list = groups(org, "1040");
        // G2, G1, G3 follows their enable values 2, 1, 0 in descending order; G4 is excluded as
        // another owner's group.
        assertEquals(List.of(g2, g1, g3), list.rowIds());
        assertTrue(list.control("listoperationcolumnap", Control.class).isVisible());
        // The operation column shows in the org list but not in the team list.
        assertFalse(groups(team, "1150").control("listoperationcolumnap", Control.class).isVisible());
    }

    @Test
    void groupCardOpensForEditingUnlessTheGroupOrItsOwnerIsOff() {
        ListView list = groups(org, "1040");
        // The enabled G1 opens in EDIT; the disabled G3 opens in VIEW; after the team is disabled,
        // even its enabled G4 opens in VIEW.
        list.hyperlink(g1, "name");
        assertEquals(OperationStatus.EDIT, list.lastShown().getStatus());
        assertEquals("G1", list.lastShown().getModel().getValue("name").toString());
        list.doubleClick(g3);
        assertEquals(OperationStatus.VIEW, list.lastShown().getStatus());
        kd.bos.orm.ORM.create().save(withEnable(load("hbos_projteambase", team), "0"));
        ListView teamList = groups(team, "1150");
        teamList.hyperlink(teamList.rowIds().get(0), "name");
        assertEquals(OperationStatus.VIEW, teamList.lastShown().getStatus());
    }

    /**
     * Returns the object it changed so a save can wrap the call inline.
     */
    static kd.bos.dataentity.entity.DynamicObject withEnable(kd.bos.dataentity.entity.DynamicObject obj, String enable) {
        obj.set("enable", enable);
        return obj;
    }

    @Test
    void membersPageShowsTheGroupsMembers() {
        FormView page = members(groups(org, "1040"), g1);
        assertEquals("hbos_groupperson", page.getFormShowParameter().getFormId());
        assertEquals("G1", page.getFormShowParameter().getCaption());
        assertEquals(List.of(p1, p2), persons(page));
        assertEquals(OperationStatus.VIEW, page.getStatus());
        assertTrue(((Control) page.getControl("entrydate")).isVisible());
        // The entrydate column shows when the page is reached from the org list and is hidden from
        // the team list.
        assertFalse(((Control) members(groups(team, "1150"), g1).getControl("entrydate")).isVisible());
    }

    @Test
    void newGroupBelongsToTheListsOwner() {
        ListView list = groups(team, "1150");
        list.invokeOperation("new");
        FormView card = list.lastShown();
        // A new card takes the list owner as adminorg and relabels that field for a project team.
        assertEquals(team, card.getModel().getDataEntity().getLong("adminorg.id"));
        assertEquals("所属项目团队", ((kd.bos.form.field.BasedataEdit) card.getControl("adminorg")).getCaption().getLocaleValue());
        // Day 1-9 precedes the team's establishment date 1-10, so it is rejected and cleared; 1-10
        // itself is accepted.
        card.setValue("startdate", day(1, 9));
        assertEquals("error: 工作小组的生效日期必须晚于等于项目团队的成立日期", card.messages().get(0));
        assertNull(card.getModel().getValue("startdate"));
        card.setValue("startdate", day(1, 10));
        card.setValue("name", "G5");
        card.invokeOperation("save");
        assertEquals("success: 保存成功", list.messages().get(0));
        // The team list now holds G4 and the saved G5.
        assertEquals(2, list.rowIds().size());
    }

    @Test
    void deleteEnableAndDisableActOnTheFittingGroups() {
        ListView list = groups(org, "1040");
        list.select(g2);
        list.invokeOperation("delete_donothing");
        assertEquals("confirm: 确认删除？", list.messages().get(0));
        // Deleting the pending G2 runs only after the confirmation is answered Yes.
        list.confirm(MessageBoxResult.Yes);
        assertNull(load("hbos_workgroup", g2));
        list.select(g1);
        list.invokeOperation("disable_donothing");
        assertEquals("0", load("hbos_workgroup", g1).getString("enable"));
        long g5 = insert("hbos_workgroup", "name", "G5", "adminorg", org, "enable", "1");
        // G5 is enabled already; the confirm form hides export here, and btnok enables the
        // disabled G1 and G3.
        list.select(g1, g3, g5);
        list.invokeOperation("enable_donothing");
        FormView confirm = list.lastShown();
        assertFalse(confirm.control("btnexport", Control.class).isVisible());
        confirm.click("btnok");
        assertEquals("1", load("hbos_workgroup", g1).getString("enable"));
        assertEquals("1", load("hbos_workgroup", g3).getString("enable"));
        // Messages pile up on the list in call order, one per operation.
        assertEquals(List.of("confirm: 确认删除？", "success: 删除成功", "success: 禁用成功", "success: 启用成功"), list.messages());
    }

    @Test
    void groupOperationsRefuseWhatDoesNotFit() {
        ListView list = groups(org, "1040");
        // Each refused operation adds exactly one error: enabling with nothing selected, deleting
        // the enabled G1, enabling G1 again, disabling pending G2 with G3, disabling G3 again;
        // with the org disabled, new and delete are both refused.
        list.invokeOperation("enable_donothing");
        list.select(g1);
        list.invokeOperation("delete_donothing");
        list.invokeOperation("enable_donothing");
        list.select(g2, g3);
        list.invokeOperation("disable_donothing");
        list.select(g3);
        list.invokeOperation("disable_donothing");
        kd.bos.orm.ORM.create().save(withEnable(load("hbos_adminorg", org), "0"));
        list.invokeOperation("new");
        list.invokeOperation("delete_donothing");
        assertEquals(List.of("error: 请选择要执行的数据", "error: 只能删除【待启用】的数据", "error: 数据已为启用状态",
                "error: 【待启用】数据不能禁用", "error: 数据已为禁用状态", "error: 工作小组所属行政组织未启用，不可新增",
                "error: 工作小组所属行政组织未启用，不可删除"), list.messages());
        // No refused operation opened a form.
        assertTrue(list.shownForms().isEmpty());
        FormView page = members(list, g1);
        // With the owner org disabled, the members page hides its modify button.
        assertFalse(page.control("bar_modify", Control.class).isVisible());
    }

    @Test
    void editingMembersLocksTheGroupUntilSaved() {
        ListView list = groups(org, "1040");
        FormView page = members(list, g1);
        FormView other = members(list, g1);
        // The first modify holds the group's edit lock, so the second page is refused until save
        // releases it.
        page.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, page.getStatus());
        assertTrue(page.control("bar_save", Control.class).isVisible());
        other.invokeOperation("modify");
        assertEquals("error: 当前工作小组正在编辑中，请稍后再试！", other.messages().get(0));
        page.invokeOperation("save");
        assertEquals("success: 保存成功", page.messages().get(0));
        assertEquals(OperationStatus.VIEW, page.getStatus());
        other.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, other.getStatus());
    }

    @Test
    void refusedModifyKeepsNoLock() {
        ListView list = groups(org, "1040");
        FormView page = members(list, g3);
        // A modify refused on the disabled G3 must leave no lock behind, otherwise the later page
        // could not enter EDIT after G3 is enabled.
        page.invokeOperation("modify");
        assertEquals("error: 已禁用工作小组不能修改小组成员信息", page.messages().get(0));
        kd.bos.orm.ORM.create().save(withEnable(load("hbos_workgroup", g3), "1"));
        FormView other = members(list, g3);
        other.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, other.getStatus());
    }

    @Test
    void addMembersPicksPeopleOfTheOwnersOrgNotYetInTheGroup() {
        FormView page = members(groups(org, "1040"), g1);
        page.invokeOperation("modify");
        page.invokeOperation("addnew");
        ListView picker = (ListView) page.lastShown();
        // Of the org's assignments, p1 is still an active member and p3 belongs to the team, so
        // only q2 remains; p2 has left and may be picked again.
        assertEquals(List.of(q2), picker.rowIds());
        picker.pick(q2);
        assertEquals(List.of(p1, p2, p2), persons(page));
        kd.bos.dataentity.entity.DynamicObject added = page.getModel().getEntryRowEntity("entryentity", 2);
        // The added row starts with status "1", takes entrydate from q2's start date and contacts
        // from hbss_percontact.
        assertEquals("1", added.getString("groperstatus"));
        assertEquals(day(1, 5), added.getDate("entrydate"));
        assertEquals("123", added.getDynamicObject("percontact").getString("phone"));
    }

    @Test
    void saveWritesTheMembersBack() {
        ListView list = groups(org, "1040");
        FormView page = members(list, g1);
        page.invokeOperation("modify");
        grid(page, 0);
        // Removing row 0 (p1) leaves p2 at index 0, and the picked p3 lands at index 1 to be made
        // leader, given a task and exited.
        page.invokeOperation("deleteentry");
        page.invokeOperation("addnew");
        page.lastShown().closeWith(List.of(Map.of("person", p3)));
        grid(page, 1);
        page.getModel().setValue("groupleader", true, 1);
        page.getModel().setValue("task", "记录", 1);
        page.invokeOperation("outgroup");
        page.invokeOperation("save");
        List<kd.bos.dataentity.entity.DynamicObject> rels = kd.bos.orm.ORM.create().load("hbos_grouppersonrel",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("workgroup", "=", g1) }, "id", 0);
        // The save deletes p1's relation, keeps p2's end date 3-1, and writes p3 with status "0"
        // and both dates.
        assertEquals(List.of(p2, p3), rels.stream().map(r -> r.getLong("person.id")).collect(Collectors.toList()));
        assertEquals(day(3, 1), rels.get(0).getDate("enddate"));
        assertEquals("记录/true/0", rels.get(1).getString("task") + "/" + rels.get(1).getBoolean("groupleader") + "/"
                + rels.get(1).getString("groperstatus"));
        assertTrue(rels.get(1).getDate("enddate") != null && rels.get(1).getDate("startdate") != null);
        assertEquals(List.of(p2, p3), persons(members(list, g1)));
    }

    EntryGrid grid(FormView page, int... rows) {
        EntryGrid grid = page.getControl("entryentity");
        // With no row indices the selection is empty, which the exit test uses to get the "select
        // a row" tip.
        grid.selectRows(rows);
        return grid;
    }

    @Test
    void removeMembersStillInTheGroup() {
        FormView page = members(groups(org, "1040"), g1);
        page.invokeOperation("modify");
        grid(page, 1);
        // Deleting only the departed p2 is refused; with both rows selected, the confirm form
        // counts 2 total, 1 fitting and 1 not, and btnok removes only p1.
        page.invokeOperation("deleteentry");
        assertEquals("error: 已退出成员不可删除", page.messages().get(0));
        grid(page, 0, 1);
        page.invokeOperation("deleteentry");
        FormView confirm = page.lastShown();
        assertEquals("2/1/1", String.join("/", text(confirm, "lblallnum"), text(confirm, "lblfitnum"), text(confirm, "lblnofitnum")));
        confirm.click("btnok");
        assertEquals(List.of(p2), persons(page));
    }

    @Test
    void exitMembersStillInTheGroup() {
        FormView page = members(groups(org, "1040"), g1);
        page.invokeOperation("modify");
        grid(page);
        page.invokeOperation("outgroup");
        grid(page, 0);
        page.invokeOperation("outgroup");
        // Exiting row 0 sets status "0" and an out date, so selecting both departed rows
        // afterwards is refused.
        assertEquals("0", page.getModel().getValue("groperstatus", 0));
        assertTrue(page.getModel().getValue("outdate", 0) != null);
        grid(page, 0, 1);
        page.invokeOperation("outgroup");
        assertEquals(List.of("tip: 请选中一行再进行操作", "error: 已退出成员不可再次退出"), page.messages());
    }

    static String text(FormView view, String label) {
        return ((kd.bos.form.control.Label) view.getControl(label)).getText();
    }

    @Test
    void oneLeaderAndNoStartBeforeTheGroupExceptForALeftMember() {
        FormView page = members(groups(org, "1040"), g1);
        page.invokeOperation("modify");
        grid(page, 1);
        // Making row 1 leader clears row 0, keeping a single leader.
        page.getModel().setValue("groupleader", true, 1);
        assertEquals(false, page.getModel().getValue("groupleader", 0));
        grid(page, 0);
        // p1 is active and 1-31 precedes G1's start 2-1, so an error is shown and save fails until
        // the date is restored.
        page.getModel().setValue("startdate", day(1, 31), 0);
        assertEquals("error: 成员加入日期需晚于等于工作小组生效日期", page.messages().get(0));
        assertFalse(page.invokeOperation("save").isSuccess());
        page.getModel().setValue("startdate", day(2, 1), 0);
        grid(page, 1);
        // p2 has left, so the same early date on row 1 is allowed and the save succeeds.
        page.getModel().setValue("startdate", day(1, 31), 1);
        assertEquals(2, page.messages().size());
        assertTrue(page.invokeOperation("save").isSuccess());
    }

    @Test
    void aCorrectedStartDateSavesAtTheFirstTry() {
        FormView page = members(groups(org, "1040"), g1);
        page.invokeOperation("modify");
        grid(page, 0);
        // The first, invalid date must not linger: after the correction to 2-5, the first save
        // succeeds and stores 2-5.
        page.getModel().setValue("startdate", day(1, 31), 0);
        page.getModel().setValue("startdate", day(2, 5), 0);
        assertTrue(page.invokeOperation("save").isSuccess());
        assertEquals(day(2, 5), kd.bos.orm.ORM.create().load("hbos_grouppersonrel", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("person", "=", p1) }, "id", 0).get(0).getDate("startdate"));
    }
}
