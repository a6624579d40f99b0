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

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/** Project-team tree list: orgs A > B > C and A > D; teams T1 > T2 (B), T3 (D), T4 (C). */
class ProjectTeamTreeListTest extends HrTest {

    long dept;
    long a;
    long b;
    long c;
    long d;
    long t1;
    long t2;
    long t3;
    long t4;

    long org(String name, long parent, String longNumber) {
        long id = insert("hbos_adminorg", "name", name, "parent", parent, "adminorgtype", dept);
        insert("hbos_adminstruct", "adminorg", id, "parent", parent, "structlongnumber", longNumber);
        return id;
    }

    static long team(String number, long org, String enable, long parent, String longNumber) {
        long id = insert("hbos_projteambase", "number", number, "name", number, "belongadminorg", org, "enable", enable,
                "structnumber", longNumber);
        insert("hbos_projteamstruct", "projteam", id, "parent", parent, "structlongnumber", longNumber);
        return id;
    }

    @BeforeEach
    void seed() {
        dept = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1040L));
        insert("hbss_permfile", "user", 1L, "adminorg", 100000L, "includesub", true);
    }

    void seedTree() {
        a = insert("hbos_adminorg", "id", 100000L, "name", "集团", "adminorgtype", dept);
        insert("hbos_adminstruct", "adminorg", a, "structlongnumber", "A");
        b = org("B", a, "A!B");
        c = org("C", b, "A!B!C");
        d = org("D", a, "A!D");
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
        assertEquals(String.valueOf(a), root.getId());
        assertEquals("adminOrg", root.getData());
        assertEquals("行政组织", root.getLabelPara().get(0).getLabel());
    }

    /** The root's text over orgs with these long numbers, each owning an enabled team. */
    String rootOf(String... longNumbers) {
        Map<String, Long> orgs = new HashMap<>();
        for (String longNumber : longNumbers) {
            String prefix = null;
            for (String part : longNumber.split("!")) {
                String parentNumber = prefix;
                prefix = prefix == null ? part : prefix + "!" + part;
                if (!orgs.containsKey(prefix)) {
                    long parent = parentNumber == null ? 0 : orgs.get(parentNumber);
                    long id = insert("hbos_adminorg", "id", parent == 0 ? 100000L : 0L, "name", prefix, "parent", parent, "adminorgtype", dept);
                    insert("hbos_adminstruct", "adminorg", id, "parent", parent, "structlongnumber", prefix);
                    orgs.put(prefix, id);
                }
            }
            team(longNumber, orgs.get(longNumber), "1", 0, longNumber);
        }
        return tree().getTreeListView().getTreeModel().getRoot().getText();
    }

    @Test
    void rootSearchComparesWholeSegmentsAtAnyDepth() {
        assertEquals("R", rootOf("R!B!C", "R!D!BC"));
        Host.reset();
        seed();
        String deep = "R!1!2!3!4!5!6!7!8!9!10!11!12!13!14!15";
        assertEquals(deep, rootOf(deep + "!X", deep + "!Y"));
    }

    @Test
    void expandingNodesLoadsTeamsAndTheOrgsLeadingToThem() {
        seedTree();
        ListView tree = tree();
        assertEquals(List.of(String.valueOf(b), String.valueOf(d)), ids(tree.expandNode(String.valueOf(a)).getChildren()));
        TreeNode teamT1 = tree.expandNode(String.valueOf(b)).getChildren().get(0);
        assertEquals(String.valueOf(t1), teamT1.getId());
        assertEquals("projectTeam", teamT1.getData());
        assertEquals(List.of(String.valueOf(t2)), ids(teamT1.getChildren()));
        assertTrue(tree.expandNode(String.valueOf(t1)).getChildren().get(0).getChildren() == null);
    }

    @Test
    void clickingANodeListsItsTeamsAndTheToggleNarrowsThemToDirectOnes() {
        seedTree();
        ListView tree = tree();
        assertEquals(List.of(t1, t2, t3, t4), tree.rowIds());
        tree.expandNode(String.valueOf(a));
        tree.clickNode(String.valueOf(b));
        assertEquals(List.of(t1, t2, t4), tree.rowIds());
        tree.setValue("chkincludechild", false);
        assertEquals(List.of(t1), tree.rowIds());
        tree.expandNode(String.valueOf(b));
        tree.clickNode(String.valueOf(t1));
        assertEquals(List.of(t1, t2), tree.rowIds());
    }

    @Test
    void treeFilterDialogShowsDisabledTeamsWhenAsked() {
        seedTree();
        ListView tree = tree();
        tree.expandNode(String.valueOf(a));
        assertEquals(List.of(String.valueOf(t1)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
        tree.click("btntreefilter");
        assertEquals("hbos_projteamtreefilter", tree.lastShown().getFormShowParameter().getFormId());
        assertEquals("false", tree.lastShown().getFormShowParameter().getCustomParam("chkshowdisable"));
        tree.getFormShowParameter().setCustomParam("chkshowdisable", true);
        assertEquals(List.of(String.valueOf(t1), String.valueOf(c)), ids(tree.expandNode(String.valueOf(b)).getChildren()));
        assertEquals(List.of(String.valueOf(t4)), ids(tree.expandNode(String.valueOf(c)).getChildren()));
    }
}
