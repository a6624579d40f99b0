/*
 * Tests a tree list of virtual teams against seeded admin orgs, teams, roles and permission rows.
 * Each test opens a list form and checks the tree root, the children, colours and labels of nodes,
 * and the row ids shown after nodes are clicked. The org and team helpers write both a base row
 * and a structure row. The team helper reads its parent team's structure row, so parent teams must
 * be inserted before their children. The insert, load and list helpers come from the HrTest base
 * class.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.treelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.OrgTeamTreeHelper;

/** The virtual-team tree: admin orgs that own teams, the teams under them, the list by the clicked node. */
class VirtTeamTreeListTest extends HrTest {

    /**
     * Ids of the teams built by seed, set again before every test: t1 and t2 belong to org 300,
     * with t2 under t1, and t3 belongs to the disabled org 400.
     */
    long t1;
    long t2;
    long t3;

    /** An admin org with its structure row; the long number is the path of ids from the top. */
    static long org(long id, long parent, String longNumber, String enable) {
        insert("hbos_adminorg", "id", id, "name", "O" + id, "parent", parent, "enable", enable);
        // The long number is written to both longnumber and structlongnumber, so tests give one
        // path and both columns agree.
        insert("hbos_adminstruct", "adminorg", id, "parent", parent, "longnumber", longNumber, "structlongnumber", longNumber);
        return id;
    }

    /** A team of the org under the parent team (0: top), with its structure row. */
    static long team(long org, long parent, int index, String enable) {
        long id = insert("hbos_virtteambase", "name", "T" + index, "belongadminorg", org, "index", index, "enable", enable);
        // A parent of 0 makes a top team; otherwise the parent's structure row is found through
        // structOf and its path is reused.
        String parentNumber = parent == 0 ? null : load("hbos_virtteamstruct", structOf(parent)).getString("structlongnumber");
        // The path is the parent's path plus this id, for example "t1" for t1 and "t1!t2" for t2,
        // using the generated ids.
        insert("hbos_virtteamstruct", "virtteam", id, "parent", parent, "structlongnumber", parentNumber == null ? "" + id : parentNumber + "!" + id);
        return id;
    }

    static long structOf(long team) {
        // Finds the structure row whose virtteam is the given team and returns that row's own id,
        // which load then reads.
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hbos_virtteamstruct")
                .queryOne(new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("virtteam", "=", team) }).getLong("id");
    }

    static void permit(long org) {
        // Grants user 1 the org together with its sub-orgs through includesub.
        insert("hbss_permfile", "user", 1L, "adminorg", org, "includesub", true);
    }

    @BeforeEach
    void seed() {
        // Org tree: 100000 at the top, 200 and 500 under it, 300 and 400 under 200, where 400 is
        // disabled.
        org(100000, 0, "100000", "1");
        org(200, 100000, "100000!200", "1");
        org(300, 200, "100000!200!300", "1");
        org(400, 200, "100000!200!400", "0");
        org(500, 100000, "100000!500", "1");
        // The indexes give the list order: t2 (1), then t1 (2), then t3 (3); the disabled team
        // under 500 has index 4.
        t1 = team(300, 0, 2, "1");
        t2 = team(300, t1, 1, "1");
        t3 = team(400, 0, 3, "1");
        team(500, 0, 4, "0");
    }

    /** The list with the orgs of the seeded teams expanded, as a user opens them. */
    private static ListView tree(String form) {
        ListView list = list(form, null);
        // 300 can only be expanded once its parent 200 has been expanded.
        list.expandNode("200");
        list.expandNode("300");
        return list;
    }

    private static List<String> ids(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void rootIsTheDeepestOrgAboveEveryTeam() {
        permit(100000);
        ListView list = list("hbos_virtteambase", null);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        // 200 is the deepest org above the enabled teams under 300 and 400; the only team under
        // 500 is disabled, so 100000 is not the root.
        assertEquals("200", root.getId());
        assertEquals("O200", root.getText());
        assertEquals("adminOrg", root.getData());
        assertEquals("行政组织", root.getLabelPara().get(0).getLabel());
        assertEquals("200", list.getTreeListView().getTreeModel().getCurrentNodeId());
    }

    @Test
    void childNodesAreTheOrgsOnTheWayToTeamsAndTheTeams() {
        permit(100000);
        ListView list = list("hbos_virtteambase", null);
        TreeNode root = list.expandNode("200");
        assertEquals(List.of("300", "400"), ids(root).stream().sorted().collect(Collectors.toList()));
        // The disabled org 400 is still shown, but in grey.
        assertEquals("#999999", root.getTreeNode("400", 1).getColor());
        TreeNode org = list.expandNode("300");
        assertEquals(List.of(String.valueOf(t1)), ids(org));
        TreeNode team = org.getChildren().get(0);
        assertEquals("虚拟团队", team.getLabelPara().get(0).getLabel());
        assertEquals(List.of(String.valueOf(t2)), ids(team));
        list.clickNode(String.valueOf(t1));
        // Clicking t1 leaves the children already loaded for t1 unchanged.
        assertEquals(List.of(String.valueOf(t2)), ids(team));
    }

    @Test
    void clickedNodeListsItsTeamsByIndex() {
        permit(100000);
        ListView list = tree("hbos_virtteambase");
        // With no node clicked, all enabled teams are listed by index; the disabled team is not.
        assertEquals(List.of(t2, t1, t3), list.rowIds());
        list.clickNode(String.valueOf(t1));
        // A team node lists itself and its sub-teams, still ordered by index.
        assertEquals(List.of(t2, t1), list.rowIds());
        list.clickNode("400");
        assertEquals(List.of(t3), list.rowIds());
    }

    @Test
    void rolesListFollowsTheTeamsOfTheNode() {
        permit(100000);
        long r1 = insert("hbos_virtteamroles", "name", "R1", "virtteamid", t1);
        long r2 = insert("hbos_virtteamroles", "name", "R2", "virtteamid", t2);
        long r3 = insert("hbos_virtteamroles", "name", "R3", "virtteamid", t3);
        ListView list = tree("hbos_virtteamroles");
        list.clickNode("400");
        assertEquals(List.of(r3), list.rowIds());
        list.clickNode(String.valueOf(t1));
        // Roles follow their teams, so t1's node shows the roles of t1 and of its child t2.
        assertEquals(List.of(r1, r2), list.rowIds());
    }

    @Test
    void orgOutsideThePermittedOnesListsNothing() {
        // Only 300 and 400 are granted, not 200; the root is still 200, but the root itself lists
        // nothing.
        permit(300);
        permit(400);
        ListView list = tree("hbos_virtteambase");
        assertEquals("200", list.getTreeListView().getTreeModel().getRoot().getId());
        assertEquals(List.of(), list.rowIds());
        list.clickNode("300");
        assertEquals(List.of(t2, t1), list.rowIds());
        long r1 = insert("hbos_virtteamroles", "name", "R1", "virtteamid", t1);
        ListView roles = tree("hbos_virtteamroles");
        assertEquals(List.of(), roles.rowIds());
        roles.clickNode("300");
        assertEquals(List.of(r1), roles.rowIds());
    }

    @Test
    void includeChildrenOffKeepsTopTeamsAndDirectChildren() {
        permit(100000);
        ListView list = tree("hbos_virtteambase");
        // With include-children off, org 300 lists only its top team t1; t1's node still lists t1
        // and its direct child t2.
        list.setValue("chkincludechild", false);
        list.clickNode("300");
        assertEquals(List.of(t1), list.rowIds());
        list.clickNode(String.valueOf(t1));
        assertEquals(List.of(t2, t1), list.rowIds());
    }

    @Test
    void treeFilterDialogShowsDisabledTeamsAndRebuildsTheTree() {
        permit(100000);
        ListView list = list("hbos_virtteambase", null);
        list.click("btntreefilter");
        FormView dialog = list.lastShown();
        assertEquals("hbos_virtteamtreefilter", dialog.getFormShowParameter().getFormId());
        // The filter dialog opens with disabled teams hidden; ticking the box rebuilds the tree.
        assertEquals(Boolean.FALSE, dialog.getModel().getValue("chkshowdisable"));
        dialog.setValue("chkshowdisable", true);
        // Once disabled teams count, the team under 500 lifts the root to 100000, and four rows
        // are listed.
        assertEquals("100000", list.getTreeListView().getTreeModel().getRoot().getId());
        assertEquals(4, list.rowIds().size());
        list.click("btntreefilter");
        // When the dialog opens again, it keeps the last setting.
        assertEquals(Boolean.TRUE, list.lastShown().getModel().getValue("chkshowdisable"));
    }

    @Test
    void newTeamOutsideTheRootRebuildsTheTree() {
        permit(100000);
        ListView list = tree("hbos_virtteambase");
        list.clickNode("300");
        // Org 300 lies inside the current root 200, so the tree is kept and the current node is
        // 200.
        OrgTeamTreeHelper.doAfterNewOrgTeam(list, 300L);
        assertEquals("200", list.getTreeListView().getTreeModel().getCurrentNodeId());
        team(500, 0, 5, "1");
        // Org 500 lies outside root 200, so the tree is rebuilt with 100000 as its only top node.
        OrgTeamTreeHelper.doAfterNewOrgTeam(list, 500L);
        assertEquals("100000", list.getTreeListView().getTreeModel().getRoot().getId());
        assertEquals(List.of("100000"), list.getTreeListView().getTreeView().getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void commonAncestorIsMatchedSegmentBySegmentAtAnyDepth() {
        org(2, 100000, "100000!2", "1");
        org(5, 2, "100000!2!5", "1");
        org(3, 100000, "100000!3", "1");
        org(25, 3, "100000!3!25", "1");
        team(5, 0, 6, "1");
        team(25, 0, 7, "1");
        permit(2);
        permit(3);
        // The team orgs "100000!2!5" and "100000!3!25" share only the whole segment 100000, which
        // is the expected root.
        assertEquals("100000", list("hbos_virtteambase", null).getTreeListView().getTreeModel().getRoot().getId());
        StringBuilder deep = new StringBuilder("100000");
        long parent = 100000;
        // Builds a chain sixteen levels deep, from 601 to 616; each org returns its id as the next
        // one's parent.
        for (long id = 601; id <= 616; id++) {
            deep.append('!').append(id);
            parent = org(id, parent, deep.toString(), "1");
        }
        team(615, 0, 8, "1");
        team(616, 0, 9, "1");
        insert("hbss_permfile", "user", 2L, "adminorg", 615L, "includesub", true);
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        // User 2 is granted only 615 and its sub-orgs, so only the teams at 615 and 616 count, and
        // the root is 615.
        assertEquals("615", list("hbos_virtteambase", null).getTreeListView().getTreeModel().getRoot().getId());
    }

    @Test
    void childOrgsAreMatchedByWholeSegments() {
        permit(100000);
        org(600, 200, "100000!200!600", "1");
        // The long number "100000!2000600" begins with the characters "100000!200", but the org
        // sits directly under 100000.
        team(org(2000600, 100000, "100000!2000600", "1"), 0, 6, "1");
        ListView list = list("hbos_virtteambase", null);
        assertEquals(List.of("200", "2000600"), ids(list.expandNode("100000")).stream().sorted().collect(Collectors.toList()));
        // Org 600 has no team and does not appear, and 2000600 is not taken for a child of 200.
        assertEquals(List.of("300", "400"), ids(list.expandNode("200")).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void pendingTeamsAreNodesOfTheTeamTreeOnly() {
        permit(100000);
        // An enable value of "2" marks a pending team.
        long pending = team(300, 0, 6, "2");
        ListView teams = tree("hbos_virtteambase");
        assertEquals(List.of(t2, t1, t3, pending), teams.rowIds());
        assertEquals(List.of(String.valueOf(t1), String.valueOf(pending)), ids(teams.expandNode("300")));
        // The pending team is a node and a row in the team list, but it is missing from the roles
        // list tree.
        assertEquals(List.of(String.valueOf(t1)), ids(tree("hbos_virtteamroles").expandNode("300")));
    }
}
