/*
 * Covers small dialogs: opening forms by id, the base-org tree picker and the team relation list.
 * picker() builds a four-node tree, serialises it to JSON and passes it as the treeNodes param.
 * Tests read the node states through the TreeView and check what the picker returns.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

class AdminOrgDialogsTest extends HrTest {

    /** The base-org picker over A with children B (with child C) and D. */
    private static FormView picker() {
        // TreeNode takes the parent id, the id and the text. A is the root, with an empty parent
        // id.
        TreeNode a = new TreeNode("", "1", "A");
        TreeNode b = new TreeNode("1", "2", "B");
        b.addChild(new TreeNode("2", "3", "C"));
        a.addChild(b);
        a.addChild(new TreeNode("1", "4", "D"));
        return open("hbos_baseorgtreelist", null, null, "treeNodes", SerializationUtils.toJsonString(a));
    }

    @Test
    void aModuleFormWithoutMetadataDoesNotOpenAnotherAppsOpensEmpty() {
        // An hbos form id with no metadata throws, naming the id, while an hbss id opens an empty
        // form.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> open("hbos_nosuchdialog", null, null));
        assertTrue(e.getMessage().contains("hbos_nosuchdialog"));
        assertFalse(open("hbss_nosuchdialog", null, null).isClosed());
    }

    @Test
    void pickerChecksAncestorsAndReturnsTheCheckedIds() {
        FormView picker = picker();
        TreeView tree = picker.getControl("treeviewap");
        assertEquals("A", tree.getNodes().get(0).getText());
        // Checking C also checks B and A. btnok returns the checked ids, comma-joined in checked
        // order, and closes the dialog.
        tree.check("3", true);
        assertEquals(List.of("3", "2", "1"), tree.getTreeState().getCheckedNodeIds());
        picker.click("btnok");
        assertEquals("3,2,1", picker.getReturnData());
        assertTrue(picker.isClosed());
    }

    @Test
    void pickerWithChildrenChecksTheSubtreeAndKeepsAncestorsOfWhatStaysChecked() {
        FormView picker = picker();
        // With ischeckwithchild on, checking B also checks C. Unchecking B then clears B and C but
        // keeps A, because D under it stays checked.
        picker.setValue("ischeckwithchild", true);
        TreeView tree = picker.getControl("treeviewap");
        tree.check("2", true);
        tree.check("4", true);
        assertEquals(List.of("2", "1", "3", "4"), tree.getTreeState().getCheckedNodeIds());
        tree.check("2", false);
        assertEquals(List.of("1", "4"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    void pickerAsksForAnOrgAndCancelReturnsNothing() {
        FormView picker = picker();
        // btnok with nothing checked logs an error and keeps the dialog open. Cancel then closes
        // it with no return data.
        picker.click("btnok");
        assertEquals(List.of("error: 请选择要同步的组织"), picker.messages());
        assertFalse(picker.isClosed());
        picker.click("btncancel");
        assertTrue(picker.isClosed());
        assertNull(picker.getReturnData());
    }

    @Test
    void teamListShowsTheRelationsOfTheCurrentTeam() {
        long mine = insert("hbos_teamcptrel", "projteam", 7L, "name", "协作一");
        insert("hbos_teamcptrel", "projteam", 8L, "name", "协作二");
        // currentObjectPKId is passed as a string; only the relation with projteam 7 is listed.
        ListView list = list("hbos_teamcptrel", null, "currentObjectPKId", "7");
        assertEquals(List.of(mine), list.rowIds());
    }
}
