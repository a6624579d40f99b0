/*
 * Tests the project-team tree lists, each of which puts admin orgs and teams in one lazily
 * expanded tree and lists teams in rows for the chosen node. seed() runs before every test: it
 * creates the org type in dept and lets user 1 see org 100000 and all orgs under it. seedTree() or
 * rootOf() must then build orgs and teams before a list is opened, and seedTree() fills the id
 * fields the tests compare against. Tests check the root node, children loaded on expand, row ids
 * after clicking nodes, the show-disabled filter, and list operations with their pop-ups, confirms
 * and refusal messages.
 */
package kd.hrmp.hbos.formplugin.web.projectteam.treelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/** Project-team tree list: orgs A > B > C and A > D; teams T1 > T2 (B), T3 (D), T4 (C). */
class ProjectTeamTreeListTest extends HrTest {

    /**
     * The admin org type given to every org these tests insert, set in seed().
     */
    long dept;
    long a;
    long b;
    long c;
    long d;
    /**
     * Set only by seedTree(), so they stay 0 in tests that do not call it.
     */
    long t1;
    long t2;
    long t3;
    long t4;

    /**
     * Inserts the org and its structure row, whose long number is the "!"-joined path from the
     * root (for example "A!B!C").
     */
    long org(String name, long parent, String longNumber) {
        long id = insert("hbos_adminorg", "name", name, "parent", parent, "adminorgtype", dept);
        insert("hbos_adminstruct", "adminorg", id, "parent", parent, "structlongnumber", longNumber);
        return id;
    }

    /**
     * Inserts a team and its structure row, using the same long number for both. Parent 0 makes a
     * root team. The tests use enable "1" for enabled, "2" for pending and "0" for disabled.
     */
    static long team(String number, long org, String enable, long parent, String longNumber) {
        long id = insert("hbos_projteambase", "number", number, "name", number, "belongadminorg", org, "enable", enable,
                "structnumber", longNumber);
        insert("hbos_projteamstruct", "projteam", id, "parent", parent, "structlongnumber", longNumber);
        return id;
    }

    @BeforeEach
    void seed() {
        dept = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1040L));
        // Grants user 1 org 100000 with its sub-orgs. seedTree() and rootOf() give their top org
        // that id, so the whole tree falls under the grant.
        insert("hbss_permfile", "user", 1L, "adminorg", 100000L, "includesub", true);
    }

    void seedTree() {
        a = insert("hbos_adminorg", "id", 100000L, "name", "集团", "adminorgtype", dept);
        insert("hbos_adminstruct", "adminorg", a, "structlongnumber", "A");
        b = org("B", a, "A!B");
        c = org("C", b, "A!B!C");
        d = org("D", a, "A!D");
        // T1 is enabled under B, T2 is pending under T1, T3 is enabled under D, and T4 is disabled
        // under C.
        t1 = team("T1", b, "1", 0, "T1");
        t2 = team("T2", b, "2", t1, "T1!T2");
        t3 = team("T3", d, "1", 0, "T3");
        t4 = team("T4", c, "0", 0, "T4");
    }

    ListView tree() {
        return (ListView) open("hbos_projteamtreelist", null, null);
    }

    static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void rootIsTheCommonAncestorOfTheOrgsOwningPermittedTeams() {
        seedTree();
        TreeNode root = tree().getTreeListView().getTreeModel().getRoot();
        // The root is A, the nearest org above both B (owner of T1) and D (owner of T3). Its data
        // "adminOrg" marks it as an org node.
        assertEquals(String.valueOf(a), root.getId());
        assertEquals("adminOrg", root.getData());
        assertEquals("行政组织", root.getLabelPara().get(0).getLabel());
    }

    /** The root's text over orgs with these long numbers, each owning an enabled team. */
    String rootOf(String... longNumbers) {
        // Maps each long-number prefix already created to its org id, so long numbers that share a
        // path reuse the same orgs.
        Map<String, Long> orgs = new HashMap<>();
        for (String longNumber : longNumbers) {
            String prefix = null;
            // For "R!B!C" the loop makes prefixes R, R!B and R!B!C in turn, and parentNumber lags
            // one step behind to find each parent.
            for (String part : longNumber.split("!")) {
                String parentNumber = prefix;
                prefix = prefix == null ? part : prefix + "!" + part;
                if (!orgs.containsKey(prefix)) {
                    long parent = parentNumber == null ? 0 : orgs.get(parentNumber);
                    // Only the top segment gets the fixed id 100000 that the permission covers.
                    long id = insert("hbos_adminorg", "id", parent == 0 ? 100000L : 0L, "name", prefix, "parent", parent, "adminorgtype", dept);
                    insert("hbos_adminstruct", "adminorg", id, "parent", parent, "structlongnumber", prefix);
                    orgs.put(prefix, id);
                }
            }
            // One enabled root team per long number, owned by the deepest org of that path.
            team(longNumber, orgs.get(longNumber), "1", 0, longNumber);
        }
        return tree().getTreeListView().getTreeModel().getRoot().getText();
    }

    @Test
    void rootSearchComparesWholeSegmentsAtAnyDepth() {
        // The paths "R!B!C" and "R!D!BC" share only the segment R, so R is the root.
        assertEquals("R", rootOf("R!B!C", "R!D!BC"));
        // Clears the first tree and runs seed() again by hand, so the second call can again use id
        // 100000 for its top org.
        Host.reset();
        seed();
        String deep = "R!1!2!3!4!5!6!7!8!9!10!11!12!13!14!15";
        // Fifteen shared segments below R, and the root is the deepest org both paths pass
        // through.
        assertEquals(deep, rootOf(deep + "!X", deep + "!Y"));
    }

    @Test
    void expandingNodesLoadsTeamsAndTheOrgsLeadingToThem() {
        seedTree();
        ListView tree = tree();
        // A's children are the orgs that lead to teams, B and D.
        assertEquals(List.of(String.valueOf(b), String.valueOf(d)), ids(tree.expandNode(String.valueOf(a)).getChildren()));
        TreeNode teamT1 = tree.expandNode(String.valueOf(b)).getChildren().get(0);
        assertEquals(String.valueOf(t1), teamT1.getId());
        assertEquals("projectTeam", teamT1.getData());
        // A team node comes with its sub-teams already attached: T1 has T2.
        assertEquals(List.of(String.valueOf(t2)), ids(teamT1.getChildren()));
        // T2 has no sub-teams, so its children list is null, not empty.
        assertTrue(tree.expandNode(String.valueOf(t1)).getChildren().get(0).getChildren() == null);
    }

    @Test
    void clickingANodeListsItsTeamsAndTheToggleNarrowsThemToDirectOnes() {
        seedTree();
        ListView tree = tree();
        // With no node clicked, the rows hold all four teams, including pending T2 and disabled
        // T4.
        assertEquals(List.of(t1, t2, t3, t4), tree.rowIds());
        tree.expandNode(String.valueOf(a));
        tree.clickNode(String.valueOf(b));
        // With sub-orgs included, clicking B lists B's teams plus T4 of its sub-org C.
        assertEquals(List.of(t1, t2, t4), tree.rowIds());
        tree.setValue("chkincludechild", false);
        // Unticking the box leaves only T1, the root team of B itself. T2 belongs to B too but
        // sits under T1.
        assertEquals(List.of(t1), tree.rowIds());
        tree.expandNode(String.valueOf(b));
        tree.clickNode(String.valueOf(t1));
        // Clicking a team lists it with its sub-teams.
        assertEquals(List.of(t1, t2), tree.rowIds());
    }

    @Test
    void treeFilterDialogShowsDisabledTeamsWhenAsked() {
        seedTree();
        ListView tree = tree();
        tree.expandNode(String.valueOf(a));
        // By default C is left out under B, since its only team T4 is disabled.
        assertEquals(List.of(String.valueOf(t1)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
        tree.click("btntreefilter");
        assertEquals("hbos_projteamtreefilter", tree.lastShown().getFormShowParameter().getFormId());
        // The filter dialog receives the current setting as the string "false".
        assertEquals("false", tree.lastShown().getFormShowParameter().getCustomParam("chkshowdisable"));
        tree.getFormShowParameter().setCustomParam("chkshowdisable", true);
        // With disabled teams shown, C appears after T1 and leads to T4.
        assertEquals(List.of(String.valueOf(t1), String.valueOf(c)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
        assertEquals(List.of(String.valueOf(t4)), ids(tree.expandNode(String.valueOf(c)).getChildren()));
    }

    @Test
    void theFilterDialogsShowDisabledBoxRefreshesTheTree() {
        seedTree();
        ListView tree = tree();
        tree.expandNode(String.valueOf(a));
        tree.click("btntreefilter");
        FormView filter = tree.lastShown();
        assertEquals(false, filter.getModel().getValue("chkshowdisable"));
        filter.setValue("chkshowdisable", true);
        // Ticking the dialog's box writes a Boolean true back into the tree's own parameter.
        assertEquals(true, tree.getFormShowParameter().getCustomParam("chkshowdisable"));
        assertEquals(List.of(String.valueOf(t1), String.valueOf(c)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
    }

    @Test
    void teamNumberLinkOpensTheTeamCard() {
        seedTree();
        insert("hbss_entitytype", "id", 1150L, "relatepageinfo", "hbos_projteamrelateinfo");
        // A current-version history row for T1, needed by the hyperlink, as the other tests that
        // open a card or change form also seed one.
        insert("hbos_projteambasehis", "bo", t1, "projteam", t1, "iscurrentversion", true);
        ListView tree = tree();
        tree.hyperlink(t1, "number");
        FormView card = tree.lastShown();
        assertEquals("hbos_projectteam", card.getFormShowParameter().getFormId());
        assertEquals("项目团队-T1", card.getFormShowParameter().getCaption());
        assertEquals("1150", card.getFormShowParameter().getCustomParam("hbss_entitytype_id"));
        // The primary key travels as a Number custom parameter, not as a string.
        assertEquals(t1, ((Number) card.getFormShowParameter().getCustomParam("currentObjectPKId")).longValue());
    }

    @Test
    void newTeamUnderTheFocusedEnabledTeam() {
        seedTree();
        ListView tree = tree();
        tree.expandNode(String.valueOf(a));
        tree.expandNode(String.valueOf(b));
        tree.clickNode(String.valueOf(t1));
        tree.invokeOperation("new");
        FormView card = tree.lastShown();
        assertEquals("hbos_projectteam", card.getFormShowParameter().getFormId());
        assertEquals("new", card.getFormShowParameter().getCustomParam("operationStatus"));
        // The focused team's id becomes the new card's parent, passed as a string.
        assertEquals(String.valueOf(t1), card.getFormShowParameter().getCustomParam("parent"));
        card.setValue("number", "T6");
        card.setValue("name", "T6");
        card.setValue("belongadminorg", b);
        card.click("bar_save");
        Object t6 = ((kd.bos.base.BaseShowParameter) card.getFormShowParameter()).getPkId();
        // After saving, the new team shows under T1 after T2.
        assertEquals(List.of(String.valueOf(t2), String.valueOf(t6)), ids(tree.expandNode(String.valueOf(t1)).getChildren()));
    }

    /** A team of the org made and enabled on the team page, under the parent (0: none). */
    static long pageTeam(String number, long org, long parent) {
        // Passes parent 0 as a null parameter, then saves and enables the team and returns the key
        // the card was shown with.
        FormView card = open("hbos_projectteam", 0L, null, "operationStatus", "new", "parent", parent == 0 ? null : String.valueOf(parent));
        card.setValue("number", number);
        card.setValue("name", number);
        card.setValue("belongadminorg", org);
        card.click("bar_save");
        card.click("bar_enable");
        return (Long) ((kd.bos.base.BaseShowParameter) card.getFormShowParameter()).getPkId();
    }

    @Test
    void teamsMadeOnTheTeamPageAreOfferedUnderTheOrgOfTheirTopTeam() {
        seedTree();
        long p = pageTeam("P", b, 0);
        // This c shadows the org field c. The child team is owned by org D but sits under P, which
        // is owned by B.
        long c = pageTeam("C", d, p);
        assertEquals("P!C", load("hbos_projteambase", c).getString("structnumber"));
        ListView f7 = (ListView) open("hbos_projteamf7treelist", null, null);
        f7.expandNode(String.valueOf(a));
        f7.clickNode(String.valueOf(b));
        // Clicking B lists C because its top team P belongs to B, even though C's own org is D.
        assertEquals(List.of(t1, t2, p, c), f7.rowIds());
    }

    @Test
    void changeOpensTheChangeFormOfOneEnabledTeam() {
        seedTree();
        insert("hbos_projteambasehis", "bo", t1, "projteam", t1, "iscurrentversion", true);
        ListView tree = tree();
        tree.select(t1);
        tree.invokeOperation("donothing_change");
        FormView change = tree.lastShown();
        assertEquals("hbos_projteammod", change.getFormShowParameter().getFormId());
        assertEquals("变更-T1", change.getFormShowParameter().getCaption());
        // The change form receives the team id as the orgId parameter.
        assertEquals(t1, ((Number) change.getFormShowParameter().getCustomParam("orgId")).longValue());
    }

    @Test
    void changeHistoryListsTheChangesOfTheSelectedTeams() {
        seedTree();
        ListView tree = tree();
        tree.select(t1, t3);
        tree.invokeOperation("donothing_viewdata");
        ListView changes = (ListView) tree.lastShown();
        assertEquals("hbos_projteamchangelist", changes.getBillFormId());
        // Change history passes every selected id, as a list, in selection order.
        assertEquals(List.of(t1, t3), changes.getFormShowParameter().getCustomParam("orgId"));
    }

    @Test
    void disbandAsksTwiceThenReportsSuccess() {
        seedTree();
        ListView tree = tree();
        tree.select(t1);
        tree.invokeOperation("donothing_discard");
        FormView pop = tree.lastShown();
        assertEquals("hbos_projteamdiscardpop", pop.getFormShowParameter().getFormId());
        assertEquals(t1, ((Number) pop.getFormShowParameter().getCustomParam("id")).longValue());
        // Closing the first pop-up with true opens the confirm form, and closing that with true
        // reports success.
        pop.closeWith(Boolean.TRUE);
        FormView confirm = tree.lastShown();
        assertEquals("hbos_projteamdiscardconfirm", confirm.getFormShowParameter().getFormId());
        confirm.closeWith(Boolean.TRUE);
        assertEquals("success: 解散成功", tree.messages().get(0));
    }

    @Test
    void operationsRefuseUnfitSelections() {
        seedTree();
        ListView tree = tree();
        // Each refused call adds one message and opens no form. They run in the order of the
        // expected list: no selection, two selected for change, pending T2 for change and for
        // disband, disabled T4 for disband, enabled T1 and T3 for delete and enable, then mixed T1
        // and T4 for enable.
        tree.invokeOperation("donothing_change");
        tree.select(t1, t3);
        tree.invokeOperation("donothing_change");
        tree.select(t2);
        tree.invokeOperation("donothing_change");
        tree.invokeOperation("donothing_discard");
        tree.select(t4);
        tree.invokeOperation("donothing_discard");
        tree.select(t1, t3);
        tree.invokeOperation("donothing_delete");
        tree.invokeOperation("donothing_enable");
        tree.select(t1, t4);
        tree.invokeOperation("donothing_enable");
        assertEquals(List.of("tip: 请选择要执行的数据！", "tip: 变更操作仅支持单选", "tip: 变更操作仅支持变更启用数据",
                "error: 只能解散已启用数据。", "error: 数据已为禁用状态！", "error: 只能删除待启用的数据", "error: 数据已为启用状态",
                "error: 只有待启用的数据才能操作启用"), tree.messages());
        assertTrue(tree.shownForms().isEmpty());
        // Deletes T3 behind the list's back, so the hyperlink finds no row and adds a ninth
        // message.
        kd.bos.orm.ORM.create().delete("hbos_projteambase", List.of(t3));
        tree.hyperlink(t3, "number");
        assertEquals("error: 请检查，数据已被删除。", tree.messages().get(8));
    }

    @Test
    void deleteRemovesPendingTeamsDirectlyOrThroughTheConfirmForm() {
        seedTree();
        // T5 is a pending sub-team of T3, adding a fifth structure row and, with the history rows
        // below, three versions.
        long t5 = team("T5", d, "2", t3, "T3!T5");
        insert("hbos_projteambasehis", "bo", t5, "projteam", t5, "iscurrentversion", true);
        insert("hbos_projteambasehis", "bo", t2, "projteam", t2, "iscurrentversion", true);
        insert("hbos_projteambasehis", "bo", t1, "projteam", t1, "iscurrentversion", true);
        ListView tree = tree();
        tree.select(t5);
        tree.invokeOperation("donothing_delete");
        // A selection of only pending teams is deleted at once, with no confirm, taking its
        // structure row (5 → 4) and history row (3 → 2).
        assertNull(load("hbos_projteambase", t5));
        assertEquals(4, kd.bos.orm.ORM.create().load("hbos_projteamstruct", null, null, 0).size());
        assertEquals(2, kd.bos.orm.ORM.create().load("hbos_projteambasehis", null, null, 0).size());
        tree.select(t1);
        tree.invokeOperation("donothing_delete");
        assertEquals("error: 只能删除待启用的数据", tree.messages().get(0));
        assertEquals("1", load("hbos_projteambase", t1).getString("enable"));
        tree.select(t1, t2);
        tree.invokeOperation("donothing_delete");
        FormView confirm = tree.lastShown();
        assertEquals("hbos_oper_confirm", confirm.getFormShowParameter().getFormId());
        // Of the two selected teams one fits (pending T2) and one does not (enabled T1), so the
        // labels read 2/1/1.
        assertEquals("2/1/1/项目团队", String.join("/", text(confirm, "lblallnum"), text(confirm, "lblfitnum"),
                text(confirm, "lblnofitnum"), text(confirm, "lbloperation")));
        confirm.click("btnexport");
        // Export queues a "download" action as the first action of the confirm form.
        assertEquals("download", confirm.actions().get(0)[0]);
        confirm.click("btnok");
        assertNull(load("hbos_projteambase", t2));
        // Only T2 is deleted, so one history row remains (T1's), and the rows drop T2.
        assertEquals(1, kd.bos.orm.ORM.create().load("hbos_projteambasehis", null, null, 0).size());
        assertEquals("success: 删除成功！", tree.messages().get(1));
        assertEquals(List.of(t1, t3, t4), tree.rowIds());
    }

    static String text(FormView view, String label) {
        return ((kd.bos.form.control.Label) view.getControl(label)).getText();
    }

    @Test
    void enableThroughTheConfirmFormRecordsTheTeamsNewVersion() {
        seedTree();
        ListView tree = tree();
        tree.select(t1, t2);
        tree.invokeOperation("donothing_enable");
        // The mixed selection goes through the confirm form, and only pending T2 is enabled.
        tree.lastShown().click("btnok");
        assertEquals("1", load("hbos_projteambase", t2).getString("enable"));
        DynamicObject version = kd.bos.orm.ORM.create().load("hbos_projteambasehis", null, null, 0).get(0);
        assertEquals(t2, version.getLong("bo"));
        // The new version points to a change event, and its source app is checked.
        DynamicObject event = load("hbos_projteamchgevent", version.getLong("ce"));
        assertEquals("hbos", event.getString("sourceapp"));
        assertEquals(b, load("hbss_orgteam", t2).getLong("adminorg.id"));
        assertEquals("T2_01", kd.bos.orm.ORM.create().load("hbos_projectroles", null, null, 0).get(0).getString("number"));
        assertEquals("success: 启用成功！", tree.messages().get(0));
    }

    @Test
    void enableFromTheListGivesAPendingTeamItsVersionOrgTeamAndRole() {
        seedTree();
        ListView tree = tree();
        tree.select(t2);
        // A selection of only pending teams is enabled at once, without a confirm form.
        tree.invokeOperation("donothing_enable");
        assertEquals("1", load("hbos_projteambase", t2).getString("enable"));
        DynamicObject version = kd.bos.orm.ORM.create().load("hbos_projteambasehis", null, null, 0).get(0);
        assertEquals(t2, version.getLong("bo"));
        assertEquals("hbos", load("hbos_projteamchgevent", version.getLong("ce")).getString("sourceapp"));
        assertEquals(b, load("hbss_orgteam", t2).getLong("adminorg.id"));
        assertEquals("T2_01", kd.bos.orm.ORM.create().load("hbos_projectroles", null, null, 0).get(0).getString("number"));
        tree.select(t1);
        tree.invokeOperation("donothing_enable");
        assertEquals(List.of("error: 只有待启用的数据才能操作启用"), tree.messages());
        // The refused enable adds no second version.
        assertEquals(1, kd.bos.orm.ORM.create().load("hbos_projteambasehis", null, null, 0).size());
    }

    @Test
    void selectorHidesPendingTeamsAndReturnsTheDoubleClickedOne() {
        seedTree();
        // The picker is opened in lookup mode from another page, which receives the double-clicked
        // row.
        FormView opener = open("hbos_reportrelpage", null, null);
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("hbos_projteamf7treelist");
        p.setLookUp(true);
        ListView f7 = (ListView) Host.open(p, opener);
        f7.expandNode(String.valueOf(a));
        TreeNode teamT1 = f7.expandNode(String.valueOf(b)).getChildren().get(0);
        // In the picker tree T1 shows no sub-teams, because pending T2 is left out there.
        assertNull(teamT1.getChildren());
        f7.clickNode(String.valueOf(b));
        // The rows for B still list pending T2 beside T1.
        assertEquals(List.of(t1, t2), f7.rowIds());
        f7.doubleClick(t1);
        assertTrue(f7.isClosed());
        // Double-clicking closes the picker and returns the row's primary key.
        assertEquals(t1, ((kd.bos.entity.datamodel.ListSelectedRowCollection) f7.getReturnData()).get(0).getPrimaryKeyValue());
    }

    @Test
    void baseTreeListBuildsTheSameTreeAndFilters() {
        seedTree();
        ListView tree = (ListView) open("hbos_projteambasetreelist", null, null);
        // The base tree list builds the same root as the main tree list and filters its rows the
        // same way.
        assertEquals(String.valueOf(a), tree.getTreeListView().getTreeModel().getRoot().getId());
        tree.expandNode(String.valueOf(a));
        assertEquals(List.of(String.valueOf(t1)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
        tree.clickNode(String.valueOf(t1));
        assertEquals(List.of(t1, t2), tree.rowIds());
    }
}
