/*
 * Exercises the position list with its admin-org tree. Seed builds a group with id 100000, a
 * company under it, and a department and a disabled company under the company, with one position
 * on each of the three enabled orgs. The tests click, expand and filter the tree, then compare
 * node texts and the row ids the list shows. Org types link to standard type rows with fixed ids.
 * The expected nodes depend on those types and on each org's enable value.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

class PositionTreeListTest extends HrTest {

    /**
     * Ids of the seeded orgs and of the positions p0, pc and pd, which sit on the group, company
     * and dept in that order.
     */
    long company;
    long dept;
    long closed;
    long p0;
    long pc;
    long pd;

    @BeforeEach
    void seed() {
        // Each org type points at a standard type row inserted with a fixed id; the orgs below
        // take their type from these three.
        long group = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1010L));
        long comp = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1020L));
        long dep = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1040L));
        insert("hbos_adminorg", "id", 100000L, "name", "集团", "adminorgtype", group);
        company = insert("hbos_adminorg", "name", "公司", "adminorgtype", comp);
        dept = insert("hbos_adminorg", "name", "财务部", "adminorgtype", dep);
        // enable 0 keeps this company out of the tree until the filter dialog turns on disabled
        // orgs.
        closed = insert("hbos_adminorg", "name", "旧公司", "adminorgtype", comp, "enable", "0");
        // Struct rows carry the hierarchy: longnumber segments joined by ! follow the parent
        // chain, e.g. 01!02!03 is dept under company under the group.
        insert("hbos_adminstruct", "adminorg", 100000L, "longnumber", "01", "structlongnumber", "01");
        insert("hbos_adminstruct", "adminorg", company, "parent", 100000L, "longnumber", "01!02", "structlongnumber", "01!02");
        insert("hbos_adminstruct", "adminorg", dept, "parent", company, "longnumber", "01!02!03", "structlongnumber", "01!02!03");
        insert("hbos_adminstruct", "adminorg", closed, "parent", company, "longnumber", "01!02!04", "structlongnumber", "01!02!04");
        p0 = insert("hbos_position", "number", "P0", "name", "董事长", "adminorg", 100000L);
        pc = insert("hbos_position", "number", "PC", "name", "总经理", "adminorg", company);
        pd = insert("hbos_position", "number", "PD", "name", "会计", "adminorg", dept);
    }

    /**
     * Texts of a node's direct children, in the order the tree model holds them.
     */
    private static List<String> children(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void treeShowsTheOrgsAndANodeListsThePositionsUnderIt() {
        // The root is the group, and only the company sits below it before expanding. With no node
        // clicked, all three positions are listed. Clicking a node narrows the rows to that org
        // and the orgs under it: company gives pc and pd, dept gives pd alone.
        ListView tree = list("hbos_position", null);
        TreeNode root = tree.getTreeListView().getTreeModel().getRoot();
        assertEquals("集团", root.getText());
        assertEquals(List.of("公司"), children(root));
        assertEquals(List.of(p0, pc, pd), tree.rowIds());
        assertEquals(List.of("财务部"), children(tree.expandNode(String.valueOf(company))));
        tree.clickNode(String.valueOf(company));
        assertEquals(List.of(pc, pd), tree.rowIds());
        tree.clickNode(String.valueOf(dept));
        assertEquals(List.of(pd), tree.rowIds());
    }

    @Test
    void newPositionNeedsAnOrgAndTakesTheFocusedOne() {
        ListView tree = list("hbos_position", null);
        // With dept focused, tblnew opens the new position form and passes dept as its adminorg
        // parameter.
        tree.clickNode(String.valueOf(dept));
        tree.itemClick("toolbarap", "tblnew");
        FormView created = tree.lastShown();
        assertEquals("岗位信息", created.getFormShowParameter().getCaption());
        assertEquals(String.valueOf(dept), created.getFormShowParameter().getCustomParam("adminorg"));

        // After Host.reset the fresh list finds no org. Its root shows a placeholder text, and
        // tblnew only reports an error without opening a form.
        Host.reset();
        ListView empty = list("hbos_position", null);
        assertEquals("待创建组织", empty.getTreeListView().getTreeModel().getRoot().getText());
        empty.itemClick("toolbarap", "tblnew");
        assertEquals(List.of("error: 请先创建行政组织！"), empty.messages());
        assertNull(empty.lastShown());
    }

    @Test
    void rowsOpenTheTipsOrThePositionPageOfTheFocusedOrg() {
        ListView tree = list("hbos_position", null);
        tree.clickNode(String.valueOf(company));
        // A hyperlink on name opens the tips form with the position id. A hyperlink on number and
        // a double click on pd each open one more form, three in all.
        tree.hyperlink(pc, "name");
        assertEquals(String.valueOf(pc), tree.lastShown().getFormShowParameter().getCustomParam("position"));
        tree.hyperlink(pc, "number");
        tree.doubleClick(pd);
        assertEquals(3, tree.shownForms().size());
        FormView page = tree.lastShown();
        assertEquals("岗位 - 会计", page.getFormShowParameter().getCaption());
        assertEquals("会计", page.getModel().getValue("name").toString());
        // The position page is read-only and carries the focused org (company), not pd's own dept.
        assertEquals(Map.of("readonlyMain", "true", "adminorg", String.valueOf(company), "hbss_entitytype_id", "1030"),
                page.getFormShowParameter().getCustomParams());
    }

    @Test
    void treeFilterDialogShowsDisabledOrgsAndHidesDepartments() {
        ListView tree = list("hbos_position", null);
        // treeFilter returns the filter dialog. Turning on chkshowdisable brings in the disabled
        // company. Turning off chkshowdept then drops dept, while the earlier chkshowdisable
        // choice stays set.
        FormView dialog = treeFilter(tree, "chkshowdisable", true);
        assertEquals("hbos_orgtreefilterdialog", dialog.getFormShowParameter().getFormId());
        assertEquals(List.of("财务部", "旧公司"), children(tree.expandNode(String.valueOf(company))));
        assertEquals(true, treeFilter(tree, "chkshowdept", false).getModel().getValue("chkshowdisable"));
        assertEquals(List.of("旧公司"), children(tree.expandNode(String.valueOf(company))));
        // The button reopens the dialog with the last saved choice.
        tree.click("btntreefilter");
        assertEquals(false, tree.lastShown().getModel().getValue("chkshowdept"));
    }

    @Test
    void pickerLocatesTheCurrentOrgAndListsItsEnabledPositions() {
        // A disabled position on dept, which the picker does not list.
        insert("hbos_position", "number", "PX", "name", "停用", "adminorg", dept, "enable", "0");
        // Before expanding, all enabled positions show. Expanding the root focuses the currentorg
        // node, narrows the rows to dept and removes currentorg from the show parameters. A later
        // click on company then filters by that node alone.
        ListView f7 = (ListView) open("hbos_positionf7", null, null, "currentorg", String.valueOf(dept), "parentorg", String.valueOf(company));
        assertEquals(List.of(p0, pc, pd), f7.rowIds());
        f7.expandNode("100000");
        TreeView treeView = f7.getTreeListView().getTreeView();
        assertEquals(String.valueOf(dept), treeView.getTreeState().getFocusNodeId());
        assertEquals("财务部", treeView.getTreeState().getFocusNode().get("text"));
        assertEquals(List.of(pd), f7.rowIds());
        assertNull(f7.getFormShowParameter().getCustomParam("currentorg"));
        f7.clickNode(String.valueOf(company));
        assertEquals(List.of(pc, pd), f7.rowIds());
    }
}
