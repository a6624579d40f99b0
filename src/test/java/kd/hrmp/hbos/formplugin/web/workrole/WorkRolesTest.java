/*
 * Drives the work-role pages through the HrTest helpers and checks what they show against seeded
 * rows. The pages are the role list, the admin-org tree list, the role picker list and the role
 * form hbos_workroleslist. Before each test, seed inserts a chain of orgs 100000 > 200 > 300, with
 * 300 disabled, plus lookup rows for org, team, source and role types and four roles whose ids it
 * keeps in fields. Each test opens views, drives them with clicks, operations and field changes,
 * then checks the forms shown, row ids in order, field values, statuses and messages. The source
 * type of a role decides much of it: 1020 roles stay out of the pickers, 1010 roles open read-only
 * and 1050 is what new roles get.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/** Work roles: their lists, the admin-org trees they hang in, and the role form. */
class WorkRolesTest extends HrTest {

    /**
     * Main-in-charge role of root org 100000; the expected parent role of a main role of org 200
     * and of a non-main role at the root.
     */
    long rootChief;
    /**
     * Main-in-charge role of org 200, so the expected parent role of other roles made under 200.
     */
    long chief;
    /**
     * Non-main role of org 200.
     */
    long member;
    /**
     * Role of org 200 with source type 1020, which the picker lists leave out but the plain list
     * under org 200 keeps.
     */
    long posRole;

    /**
     * Inserts an org and its structure row with the same parent; longNumber holds the ids from the
     * root joined by '!', e.g. "100000!200!300" for org 300. The name is "O" plus the id, which is
     * what the tree root shows. enable "0" makes the org disabled, so trees hide it until the
     * filter asks for disabled orgs.
     */
    static void org(long id, long parent, String longNumber, String enable) {
        insert("hbos_adminorg", "id", id, "name", "O" + id, "parent", parent, "enable", enable);
        insert("hbos_adminstruct", "adminorg", id, "parent", parent, "longnumber", longNumber, "structlongnumber", longNumber);
    }

    /**
     * Inserts a role with org type and team type 1010 and a start date at the epoch, and returns
     * its id. It sets no enable value, yet the tests expect these roles to be listed in pickers
     * that list enabled roles only.
     */
    static long role(String name, long org, boolean main, long source) {
        return insert("hbos_workroles", "name", name, "adminorg", org, "mainpeoincharge", main, "rolesourcetype", source,
                "orgType", 1010L, "teamtype", 1010L, "startdate", new Date(0));
    }

    @BeforeEach
    void seed() {
        // Org 300 is the only disabled org; the tree-filter, new-role and admin-org picker tests
        // rely on that.
        org(100000, 0, "100000", "1");
        org(200, 100000, "100000!200", "1");
        org(300, 200, "100000!200!300", "0");
        // User 1 is the default current user of the RequestContext stub, so this grants the root
        // org together with its sub-orgs.
        insert("hbss_permfile", "user", 1L, "adminorg", 100000L, "includesub", true);
        // Org type 1030 is what the team-role and team-page tests use besides the 1010 of the
        // seeded roles.
        for (long type : new long[] { 1010, 1020, 1030 }) {
            insert("hbss_orgtype", "id", type);
        }
        // The name of team type 1010 is what a form opened from the tree shows as its team type
        // text; the name of 1020 starts the text on a team page.
        insert("hbss_teamtype", "id", 1010L, "name", "行政组织");
        insert("hbss_teamtype", "id", 1020L, "name", "研发");
        insert("hbss_rolesourcetype", "id", 1010L, "name", "系统");
        insert("hbss_rolesourcetype", "id", 1020L, "name", "岗位");
        // Source 1050 is the one new roles get by default; unlike 1070 added later, the picker
        // gives no caption for it.
        insert("hbss_rolesourcetype", "id", 1050L, "name", "自建", "iscustom", true);
        insert("hbss_roletype", "id", 1010L, "name", "负责人");
        insert("hbss_roletype", "id", 1020L, "name", "成员");
        insert("hbss_orgteamtype", "id", 1010L, "name", "直线");
        // Expected row-id lists name these roles in the order they are inserted here.
        rootChief = role("集团负责人", 100000, true, 1050);
        chief = role("A负责人", 200, true, 1050);
        member = role("A成员", 200, false, 1050);
        posRole = role("岗位角色", 200, false, 1020);
    }

    /**
     * No key and no opener; the cast expects open to return a list view for this form.
     */
    private static ListView tree() {
        return (ListView) open("hbos_workrolestree", null, null);
    }

    /**
     * params go in name/value pairs, e.g. f7List("sourceTypeId", "1020").
     */
    private static ListView f7List(Object... params) {
        return (ListView) open("hbos_workrolesf7", null, null, params);
    }

    /**
     * Reads a reference field and gives the key of the referenced object, or null when the field
     * is empty, so tests can compare against raw ids.
     */
    private static Object id(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * The third column (index 2) is the one named after the source type; the result is null when
     * that column has no caption.
     */
    private static kd.bos.dataentity.entity.LocaleString caption(ListView view) {
        return ((kd.bos.list.ListColumn) view.columns().get(2)).getCaption();
    }

    private static boolean visible(FormView view, String key) {
        return ((Control) view.getControl(key)).isVisible();
    }

    @Test
    void pickerColumnIsNamedAfterTheSourceType() {
        // Custom source type present only in this test, to show that a custom type's own name
        // becomes the caption.
        insert("hbss_rolesourcetype", "id", 1070L, "name", "外包", "iscustom", true);
        // For source 1020 the caption is a fixed text, not the type's name.
        assertEquals("关联岗位", caption(f7List("sourceTypeId", "1020")).getLocaleValue());
        assertEquals("外包", caption(f7List("sourceTypeId", "1070")).getLocaleValue());
        assertNull(caption(f7List("sourceTypeId", "1050")));
    }

    @Test
    void pickerHidesPositionRoles() {
        // With no parameters, posRole (source 1020) is left out and the other three roles come in
        // seed order.
        assertEquals(List.of(rootChief, chief, member), f7List().rowIds());
    }

    @Test
    void listUnderAnOrgShowsItsRolesOnly() {
        // currentObjectPKId "200" limits the rows to org 200: rootChief at 100000 drops out and,
        // unlike in the picker, posRole stays.
        assertEquals(List.of(chief, member, posRole), list("hbos_workroles", null, "currentObjectPKId", "200").rowIds());
    }

    @Test
    void newRoleOpensTheRoleFormForTheOrg() {
        ListView tree = tree();
        tree.clickNode("200");
        tree.itemClick("toolbarap", "bar_new");
        // The form opened by bar_new takes its admin org from the node clicked in the tree.
        FormView form = tree.lastShown();
        assertEquals("hbos_workroleslist", form.getFormShowParameter().getFormId());
        assertEquals(200L, id(form, "adminorg"));
        // A second route to the same form: the new operation on a list opened for org 200.
        ListView list = list("hbos_workroles", null, "currentObjectPKId", "200");
        list.invokeOperation("new");
        assertEquals("hbos_workroleslist", list.lastShown().getFormShowParameter().getFormId());
    }

    @Test
    void personListShowsTheEmployeesOfEachRole() {
        // The relation id is kept to check the person list; the person is inserted inline and its
        // id feeds the relation.
        long rel = insert("hbss_personrolerel", "person", insert("hbss_person", "name", "张三"), "role", chief);
        insert("hbss_personrolerel", "person", insert("hbss_person", "name", "李四"), "role", member);
        ListView list = list("hbos_workroles", null);
        // With one role selected, personlist opens the person-role relation list for that role
        // only, captioned with the role's name plus a suffix.
        list.select(chief);
        list.click("personlist");
        ListView persons = (ListView) list.lastShown();
        assertEquals("hbss_personrolerel", persons.getBillFormId());
        assertEquals("A负责人-员工", persons.getFormShowParameter().getCaption());
        assertEquals(List.of(rel), persons.rowIds());
        // Two roles selected before the operation runs; the check after it counts every form this
        // list has shown so far.
        list.select(chief, member);
        list.invokeOperation("donothing");
        assertEquals(3, list.shownForms().size());
    }

    @Test
    void treeNodeListsTheRolesOfTheOrgAndBelow() {
        // Role in disabled org 300, inserted before the tree opens so the tree rows include it.
        long below = role("B成员", 300, false, 1050);
        ListView tree = tree();
        assertEquals("O100000", tree.getTreeListView().getTreeModel().getRoot().getText());
        // 5 = four seeded roles plus below, so the root node covers every level, the disabled org
        // included.
        assertEquals(5, tree.rowIds().size());
        tree.clickNode("200");
        // Node 200 also lists org 300's role even though 300 is disabled and hidden as a node.
        assertEquals(List.of(chief, member, posRole, below), tree.rowIds());
        ListView f7 = f7List();
        f7.clickNode("200");
        // The picker tree does the same but still leaves out posRole.
        assertEquals(List.of(chief, member, below), f7.rowIds());
    }

    @Test
    void treeFilterDialogShowsDisabledOrgs() {
        ListView tree = tree();
        // 300 is disabled, so node 200 has no children until the filter asks for disabled orgs.
        assertEquals(List.of(), tree.expandNode("200").getChildren());
        // The helper sets chkshowdisable in the filter dialog and returns that dialog.
        FormView dialog = treeFilter(tree, "chkshowdisable", true);
        assertEquals("hbos_orgtreefilterdialog", dialog.getFormShowParameter().getFormId());
        assertEquals("300", tree.expandNode("200").getChildren().get(0).getId());
        // Reopening the filter dialog shows the choice made before.
        tree.click("btntreefilter");
        assertEquals(true, tree.lastShown().getModel().getValue("chkshowdisable"));
    }

    @Test
    void treeHandsItsTeamContextToTheFormsItOpens() {
        ListView tree = tree();
        // The tree carries source type 1010 as a custom parameter for the forms it opens.
        assertEquals("1010", tree.getFormShowParameter().getCustomParam("sourceTypeId"));
        assertEquals("行政组织", open("hbos_workroleslist", null, tree).getModel().getValue("teamtypetxt"));
    }

    @Test
    void roleFormIsCaptioned() {
        assertEquals("工作角色", open("hbos_workroleslist", null, tree()).getFormShowParameter().getCaption());
    }

    @Test
    void newRoleTakesTheOrgOfTheOpeningPage() {
        // Defaults of a new role opened from a list of org 200.
        ListView list = list("hbos_workroles", null, "currentObjectPKId", "200");
        list.invokeOperation("new");
        FormView form = list.lastShown();
        assertEquals(200L, id(form, "adminorg"));
        // The org is locked because it comes from the opening page.
        assertFalse(((Control) form.getControl("adminorg")).isEnable());
        assertEquals(1010L, id(form, "orgType"));
        assertEquals(1050L, id(form, "rolesourcetype"));
        // The seeded roles have no number, so the first generated number ends in 1.
        assertEquals("ROLES000001", form.getModel().getValue("number"));
        // A new role is not main, so its parent is the main role of its own org 200, and parentorg
        // follows that parent's org.
        assertEquals(chief, id(form, "parentrole"));
        assertEquals(200L, id(form, "parentorg"));
    }

    @Test
    void existingRoleShowsItsReportingParent() {
        // Two relations for member: the earlier one (createtime 1000) points to rootChief, the
        // later one (2000) to chief with parentadmin 300.
        insert("hbss_reportingrelation", "role", member, "parent", rootChief, "enable", "1", "reportingtype", 1010L, "createtime", new Date(1000));
        insert("hbss_reportingrelation", "role", member, "parent", chief, "parentadmin", 300L, "enable", "1", "reportingtype", 1010L,
                "createtime", new Date(2000));
        FormView form = open("hbos_workroleslist", member, tree());
        // The later relation is the one shown, and parentorg comes from its parentadmin 300 rather
        // than chief's org 200.
        assertEquals(chief, id(form, "parentrole"));
        assertEquals(300L, id(form, "parentorg"));
        // Filling these fields on load must not count as a change, or saving without edits would
        // behave otherwise.
        assertFalse(form.getModel().getDataChanged());
        assertEquals("变更生效日期", ((DateEdit) form.getControl("startdate")).getCaption().getLocaleValue());
        assertEquals(OperationStatus.EDIT, form.getStatus());
    }

    @Test
    void saveNeedsAChange() {
        FormView form = open("hbos_workroleslist", member, tree());
        // Saving with nothing changed gives only a tip and stores nothing; after an edit the save
        // reaches the store.
        form.invokeOperation("save");
        assertEquals(List.of("tip: 无信息变更，请确认"), form.messages());
        form.setValue("name", "A副手");
        form.invokeOperation("save");
        assertEquals("A副手", load("hbos_workroles", member).getString("name"));
    }

    @Test
    void theFormsSaveButtonsStoreAnEditOnly() {
        // A role with enable "2"; this state shows btnsave, while enabled roles show btnchange
        // (see the next test).
        long pending = insert("hbos_workroles", "name", "待", "adminorg", 200L, "enable", "2");
        for (long id : new long[] { pending, chief }) {
            String button = id == pending ? "btnsave" : "btnchange";
            // A fresh list each round, so lastShown is the form opened in this round.
            ListView list = list("hbos_workroles", null, "currentObjectPKId", "200");
            list.doubleClick(id);
            FormView form = list.lastShown();
            form.click(button);
            assertEquals(List.of("tip: 无信息变更，请确认"), form.messages());
            // The button's name serves as the value, so the reload check shows which round stored
            // it.
            form.setValue("description", button);
            form.click(button);
            // Reopening reads the role back from the store.
            list.doubleClick(id);
            assertEquals(button, list.lastShown().getModel().getValue("description"));
        }
    }

    @Test
    void buttonsAndLocksFollowTheRoleState() {
        FormView form = open("hbos_workroleslist", chief, tree());
        // For an enabled role only btnchange is shown, and the main-in-charge flag is locked.
        assertFalse(visible(form, "btnsave"));
        assertTrue(visible(form, "btnchange"));
        assertFalse(((Control) form.getControl("mainpeoincharge")).isEnable());
        // A list opened with team type 1020 and org type 1030 serves as the opener for the role
        // below.
        ListView teamPage = list("hbos_workroles", null, "teamType", "1020", "orgType", "1030");
        long pending = insert("hbos_workroles", "name", "待", "adminorg", 200L, "enable", "2");
        FormView pendingForm = open("hbos_workroleslist", pending, teamPage);
        assertFalse(visible(pendingForm, "btnchange"));
        // The team type text combines the name of team type 1020 with a suffix for org type 1030.
        assertEquals("研发_虚拟团队", pendingForm.getModel().getValue("teamtypetxt"));
    }

    @Test
    void fieldChangesKeepDependentFieldsInStep() {
        FormView form = open("hbos_workroleslist", chief, tree());
        // Choosing a parent role sets parentorg to that role's org; clearing the parent clears
        // parentorg.
        form.setValue("parentrole", rootChief);
        assertEquals(100000L, id(form, "parentorg"));
        form.setValue("parentrole", null);
        assertNull(id(form, "parentorg"));
        // Role type 1020 clears the main-in-charge flag, and the start-date change after it sets
        // the flag back to true, so the order of these two steps matters to the checks.
        form.setValue("roletype", 1020L);
        assertEquals(false, form.getModel().getValue("mainpeoincharge"));
        form.setValue("startdate", new Date(1000));
        assertEquals(true, form.getModel().getValue("mainpeoincharge"));
    }

    @Test
    void parentRoleIsTheMainChargeRoleOfTheOrgOrOfItsParent() {
        ListView tree = tree();
        // New role from the tree with no node clicked; as a non-main role its first parent is
        // rootChief.
        tree.itemClick("toolbarap", "bar_new");
        FormView form = tree.lastShown();
        assertEquals(rootChief, id(form, "parentrole"));
        // Not main, org 200: the parent is the main role of 200 itself, chief.
        form.setValue("adminorg", 200L);
        assertEquals(chief, id(form, "parentrole"));
        // Main at root 100000: no org above it, so no parent role.
        form.setValue("mainpeoincharge", true);
        form.setValue("adminorg", 100000L);
        assertNull(id(form, "parentrole"));
        form.setValue("adminorg", 200L);
        // Main at 200: the parent comes from the org above, giving rootChief.
        assertEquals(rootChief, id(form, "parentrole"));
    }

    @Test
    void parentRolePickerListsEnabledRolesOfTheSameKind() {
        // Two more roles under 200, one disabled and one of org type 1030; the picker must leave
        // both out.
        insert("hbos_workroles", "name", "停用", "adminorg", 200L, "orgType", 1010L, "teamtype", 1010L, "enable", "0");
        insert("hbos_workroles", "name", "虚拟团队角色", "adminorg", 200L, "orgType", 1030L, "teamtype", 1010L);
        FormView form = open("hbos_workroleslist", member, tree());
        // f7 returns null here and opens the picker, which is then lastShown.
        assertNull(form.f7("parentrole"));
        ListView picker = (ListView) form.lastShown();
        assertEquals("hbos_workroles", picker.getBillFormId());
        // Lists only the main roles rootChief and chief: member itself, posRole and the two rows
        // above are left out.
        assertEquals(List.of(rootChief, chief), picker.rowIds());
        // This picker's column caption differs from the ones f7List shows for sources 1020 and
        // 1070.
        assertEquals("关联系统", caption(picker).getLocaleValue());
        picker.pick(rootChief);
        assertEquals(rootChief, id(form, "parentrole"));
    }

    @Test
    void teamRolePickerListsTheEnabledWorkRolesOfItsTeamAndOrgType() {
        // R0-R2 virtual-team, R3-R5 project-team work roles; R2, R5 disabled.
        long[] roles = new long[6];
        for (int i = 0; i < 6; i++) {
            // i < 3 gives org type 1030, else 1020; i % 3 == 2 gives enable "0", so R2 and R5 are
            // disabled. None has an org.
            roles[i] = insert("hbos_workroles", "name", "R" + i, "orgType", i < 3 ? 1030L : 1020L, "teamtype", 1010L, "enable", i % 3 == 2 ? "0" : "1");
        }
        // Opens R0 and R3; each picker must list only the next role, the one enabled role of the
        // same org type other than itself.
        for (int i : new int[] { 0, 3 }) {
            FormView form = open("hbos_workroleslist", roles[i], tree());
            form.f7("parentrole");
            ListView picker = (ListView) form.lastShown();
            assertEquals(List.of(roles[i + 1]), picker.rowIds());
            picker.pick(roles[i + 1]);
            assertEquals(roles[i + 1], id(form, "parentrole"));
        }
    }

    @Test
    void adminOrgPickerListsEnabledOrgs() {
        // A new role form (no key) opened from the tree.
        FormView form = open("hbos_workroleslist", null, tree());
        assertNull(form.f7("adminorg"));
        ListView picker = (ListView) form.lastShown();
        // Only the enabled orgs, 200 before 100000; disabled 300 is missing.
        assertEquals(List.of(200L, 100000L), picker.rowIds());
        picker.pick(200L);
        assertEquals(200L, id(form, "adminorg"));
        // Picking an org also fills the parent role, here the main role of 200.
        assertEquals(chief, id(form, "parentrole"));
    }

    @Test
    void newRoleNeedsAnEnabledOrg() {
        ListView tree = tree();
        // The filter dialog is closed with disabled orgs shown, so node 300 can be expanded and
        // clicked.
        tree.click("btntreefilter");
        tree.lastShown().closeWith(Map.of("chkshowdisable", true));
        tree.expandNode("200");
        tree.clickNode("300");
        tree.itemClick("toolbarap", "bar_new");
        assertEquals(List.of("error: 行政组织未启用，请先启用行政组织后重试"), tree.messages());
        // The filter dialog opened above is the one form counted; bar_new opened nothing.
        assertEquals(1, tree.shownForms().size());
        // The picker list opened on org 300 refuses a new role the same way.
        ListView f7 = f7List("currentObjectPKId", "300");
        f7.itemClick("toolbarap", "bar_new");
        assertEquals(List.of("error: 行政组织未启用，请先启用行政组织后重试"), f7.messages());
    }

    @Test
    void readOnlyRoles() {
        // Three roles that must open read-only: source 1010, enable "0", and member once it
        // appears as oldrole in the table below.
        long system = role("系统角色", 200, false, 1010);
        long disabled = insert("hbos_workroles", "name", "停用", "adminorg", 200L, "enable", "0");
        insert("hbos_workrolesrefred", "oldrole", member, "newrole", chief);
        for (long id : new long[] { system, disabled, member }) {
            assertEquals(OperationStatus.VIEW, open("hbos_workroleslist", id, tree()).getStatus());
        }
        // chief appears only as newrole, so it still opens for editing.
        assertEquals(OperationStatus.EDIT, open("hbos_workroleslist", chief, tree()).getStatus());
    }

    @Test
    void roleFormOpensWithoutAnOpener() {
        // No opener: the form still loads its buttons and its parent-role picker.
        FormView form = open("hbos_workroleslist", chief, null);
        assertTrue(visible(form, "btnchange"));
        assertNull(form.f7("parentrole"));
        // For chief the picker lists rootChief and member.
        assertEquals(List.of(rootChief, member), ((ListView) form.lastShown()).rowIds());
    }

    @Test
    void newRoleWithoutAnOpenerStillGetsItsNumberOrgAndParent() {
        // Opens hbos_workroles itself with the org as a parameter and no opener.
        FormView form = open("hbos_workroles", null, null, "adminorg", "200");
        assertEquals("ROLES000001", form.getModel().getValue("number"));
        assertEquals(200L, id(form, "adminorg"));
        assertEquals(chief, id(form, "parentrole"));
    }
}
