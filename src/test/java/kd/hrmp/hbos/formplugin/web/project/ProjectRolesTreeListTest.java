/*
 * Drives the project-role tree list and its lookup variant through hosted list views. Each test
 * checks which role rows a clicked tree node yields, or what a new role takes from the focused
 * node. Nodes are addressed by the id of the org or team as a string, and a node is expanded
 * before a child is clicked.
 */
package kd.hrmp.hbos.formplugin.web.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;

/** The role tree lists: org O > teams T1 > T2, and T3 (pending) under O. */
class ProjectRolesTreeListTest extends ProjRoleTest {

    @Test
    void clickingATeamListsTheRolesOfItAndItsSubTeams() {
        long t2 = team("T2", t1, "T1!T2");
        long r1 = role("R1", "1");
        long r2 = role("R2", "1", "projteam", t2);
        long r3 = role("R3", "1", "projteam", team("T3", 0, "T3"));
        ListView tree = (ListView) open("hbos_projrolestreelist", null, null);
        // With no node clicked, the list holds all three roles, including r3, whose team was
        // created with parent 0.
        assertEquals(List.of(r1, r2, r3), tree.rowIds());
        tree.expandNode(String.valueOf(org));
        tree.clickNode(String.valueOf(t1));
        // Clicking t1 drops r3 but keeps r2, whose team t2 was created with parent t1; clicking
        // the org node brings r3 back.
        assertEquals(List.of(r1, r2), tree.rowIds());
        tree.clickNode(String.valueOf(org));
        assertEquals(List.of(r1, r2, r3), tree.rowIds());
    }

    @Test
    void aNewRoleTakesTheFocusedEnabledTeam() {
        ListView tree = (ListView) open("hbos_projrolestreelist", null, null);
        tree.expandNode(String.valueOf(org));
        tree.clickNode(String.valueOf(t1));
        tree.invokeOperation("new");
        assertEquals(t1, tree.lastShown().getModel().getDataEntity().getLong("projteam.id"));
        tree.clickNode(String.valueOf(org));
        tree.invokeOperation("new");
        // Once focus moves back to the org node, the new role's projteam id reads 0, so no team is
        // filled in.
        assertEquals(0, tree.lastShown().getModel().getDataEntity().getLong("projteam.id"));
    }

    @Test
    void thePickerTreeHidesPendingTeamsAndFiltersByTheTeamsBelowTheNode() {
        long t2 = team("T2", t1, "T1!T2");
        set("hbos_projteambase", t2, "enable", "2");
        long r2 = role("R2", "1", "projteam", t2);
        long r1 = role("R1", "1");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("hbos_projrolesf7treelist");
        p.setLookUp(true);
        ListView f7 = (ListView) Host.open(p, null);
        // Under org, the first child node has no children, because t2 was switched to enable "2"
        // just before.
        assertNull(f7.expandNode(String.valueOf(org)).getChildren().get(0).getChildren());
        f7.clickNode(String.valueOf(t1));
        // Clicking t1 or org gives the same rows in the same order, r2 then r1, even though t2 is
        // hidden from the tree.
        assertEquals(List.of(r2, r1), f7.rowIds());
        f7.clickNode(String.valueOf(org));
        assertEquals(List.of(r2, r1), f7.rowIds());
    }
}
