/*
 * Exercises the admin-org tree lists hbos_adminorglist and hbos_adminorgquery, opened through
 * tree. It covers tree loading by permission, node and row clicks, display filters, the leader
 * column, toolbar actions, and bringing orgs in from the platform's bos_org structure. Permission
 * comes from each user's hbss_permfile rows, and the tests switch users by setting the current
 * user on the RequestContext. The base class grants user 1 the whole GROUP subtree. Forms opened
 * from a list are reached through lastShown.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;

class AdminOrgTreeListTest extends AdminOrgTest {

    private static ListView tree(String form) {
        return (ListView) open(form, null, null);
    }

    private static TreeNode root(ListView list) {
        return list.getTreeListView().getTreeModel().getRoot();
    }

    @Test
    void orgTreeShowsPermittedOrgsOneLevelAtATimeWithTheirLeafState() {
        // A second company under GROUP, granted below only to user 2 and without includesub.
        long other = org(0, "外部公司", 1020, GROUP, "01!09");
        insert("hbss_permfile", "user", 2L, "adminorg", other);
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        ListView list = tree("hbos_adminorglist");
        assertEquals("集团", root(list).getText());
        // User 2 gets the group as root but sees only the granted company under it.
        assertEquals(List.of(String.valueOf(other)), ids(root(list).getChildren()));
        kd.bos.context.RequestContext.get().setCurrUserId(1L);
        list = tree("hbos_adminorglist");
        TreeNode companyNode = root(list).getChildren().get(0);
        assertEquals(List.of(String.valueOf(company), String.valueOf(other)), ids(root(list).getChildren()));
        // Node data carries isleaf: the seeded company has a department under it, while the other
        // company has none.
        assertFalse(((DynamicObject) companyNode.getData()).getBoolean("isleaf"));
        assertTrue(((DynamicObject) root(list).getChildren().get(1).getData()).getBoolean("isleaf"));
        // Expanding the company yields its department.
        assertEquals(List.of(String.valueOf(dept)), ids(list.expandNode(String.valueOf(company)).getChildren()));
    }

    @Test
    void nodeClickListsTheOrgWithItsSubtreeOrItsChildren() {
        long team = org(0, "小组", 1040, dept, "01!02!03!04");
        for (String form : new String[] {"hbos_adminorglist", "hbos_adminorgquery"}) {
            ListView list = tree(form);
            list.clickNode(String.valueOf(company));
            // By default, a node click lists the org with its whole subtree, down to the team two
            // levels below.
            assertEquals(List.of(company, dept, team), list.rowIds());
            list.setValue("chkincludechild", false);
            // With chkincludechild off, the team drops out and only the company and its direct
            // child remain.
            assertEquals(List.of(company, dept), list.rowIds());
        }
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        insert("hbss_permfile", "user", 2L, "adminorg", dept);
        ListView list = tree("hbos_adminorglist");
        assertEquals(List.of(dept), list.rowIds());
        // The permission filter is kept in the page cache as JSON, and for user 2 it reads id in
        // [dept].
        assertEquals("id in [" + dept + "]", SerializationUtils.fromJsonString(list.getPageCache().get("permfilter"), QFilter.class).toString());
    }

    @Test
    void disabledOrgsAndDepartmentsFollowTheDisplayOptions() {
        long closed = org(0, "旧部门", 1040, company, "01!02!05");
        // Disabled directly in the table.
        DB.update(null, "UPDATE t_haos_adminorg SET fenable = '0' WHERE fid = ?", new Object[] {closed});
        for (String form : new String[] {"hbos_adminorglist", "hbos_adminorgquery"}) {
            ListView list = tree(form);
            // Disabled orgs are hidden by default.
            assertEquals(List.of(String.valueOf(dept)), ids(list.expandNode(String.valueOf(company)).getChildren()));
            FormView dialog = treeFilter(list, "chkshowdisable", true);
            assertEquals("hbos_orgtreefilterdialog", dialog.getFormShowParameter().getFormId());
            // The filter dialog opens floating.
            assertEquals(ShowType.Floating, dialog.getFormShowParameter().getOpenStyle().getShowType());
            // Ticking show-disabled reloads the company's children with the closed department
            // included.
            assertEquals(List.of(String.valueOf(dept), String.valueOf(closed)), ids(list.expandNode(String.valueOf(company)).getChildren()));
            dialog = treeFilter(list, "chkshowdept", false);
            assertEquals(true, dialog.getModel().getValue("chkshowdisable"));
            // Unticking show-departments keeps the earlier show-disabled choice and hides both
            // departments, leaving the company no children.
            assertEquals(List.of(), ids(list.expandNode(String.valueOf(company)).getChildren()));
            list.click("btntreefilter");
            // Reopening the dialog with btntreefilter restores the last choice made in it.
            assertEquals(false, list.lastShown().getModel().getValue("chkshowdept"));
            list = tree(form);
            // The same option can also be set on the list itself.
            list.setValue("chkshowdisable", true);
            assertEquals(List.of(String.valueOf(dept), String.valueOf(closed)), ids(list.expandNode(String.valueOf(company)).getChildren()));
        }
    }

    @Test
    void leaderColumnShowsTheMainChargePersons() {
        insert("hbss_maincharge", "adminorg", company, "person", insert("hbss_person", "name", "李四"), "seq", 2);
        // Inserted out of sequence: seq orders the names, so 张三 (seq 1) comes before 李四 (seq 2),
        // joined by 、.
        insert("hbss_maincharge", "adminorg", company, "person", insert("hbss_person", "name", "张三"), "seq", 1);
        ListView list = tree("hbos_adminorglist");
        assertEquals("张三、李四", list.cells().get(list.rowIds().indexOf(company)).get("leadername"));
        // An org with no main-charge row has no leader text.
        assertNull(list.cells().get(list.rowIds().indexOf(dept)).get("leadername"));
    }

    @Test
    void numberLinkOpensTheOrgCardAndARowClickFindsTheOrgInTheTree() {
        ListView list = tree("hbos_adminorglist");
        list.hyperlink(company, "number");
        FormView card = list.lastShown();
        assertEquals("hbos_adminorgbill", card.getFormShowParameter().getFormId());
        assertEquals("公司 - 公司", card.getFormShowParameter().getCaption());
        // For a company-type org, the card opens on the hbos_orginfocomp page.
        assertEquals("hbos_orginfocomp", card.getFormShowParameter().getCustomParam("currentRelatePage"));
        assertEquals("公司", card.getModel().getDataEntity().getString("name"));
        list.rowClick(dept);
        TreeView view = list.getTreeListView().getTreeView();
        assertEquals(String.valueOf(dept), view.getTreeState().getFocusNodeId());
        // A row click moves the tree focus to that org's node, whose parent id is the company.
        assertEquals(String.valueOf(company), view.getTreeState().getFocusNode().get("parentid"));
    }

    @Test
    void newOrgAsksForATypeAndItsBillPutsItInTheTreeOrTellsThatThereIsNoType() {
        // Type 1030 gets status A and is then left out of the selector, which lists 1010, 1020 and
        // 1040.
        DB.update(null, "UPDATE t_haos_adminorgtype SET fstatus = 'A' WHERE fid = 1030", null);
        ListView list = tree("hbos_adminorglist");
        list.itemClick("toolbarap", "tblnew");
        ListView selector = (ListView) list.lastShown();
        assertEquals("hbos_selectorgtype", selector.getFormShowParameter().getFormId());
        assertEquals(List.of(1010L, 1020L, 1040L), selector.rowIds());
        selector.select(1040L);
        selector.click("btnok");
        assertTrue(selector.isClosed());
        FormView bill = list.lastShown();
        DynamicObject data = bill.getModel().getDataEntity();
        // Picking 1040 closes the selector and opens a new bill of that type under GROUP, on the
        // department page.
        assertEquals(List.of("hbos_adminorgbill", OperationStatus.ADDNEW, 1040L, GROUP, "hbos_orginfodep"), List.of(bill.getFormShowParameter().getFormId(),
                bill.getStatus(), data.getLong("adminorgtype.id"), data.getLong("parent.id"), bill.getFormShowParameter().getCustomParam("currentRelatePage")));
        bill.setValue("number", "05");
        bill.setValue("name", "采购部");
        bill.itemClick("tbmain", "bar_save");
        list.itemClick("toolbarap", "tblrefresh");
        // After a refresh, the saved org appears under GROUP after the company, with its id taken
        // from adminorg.id in the bill's data.
        assertEquals(List.of(String.valueOf(company), String.valueOf(data.getLong("adminorg.id"))), ids(list.expandNode(String.valueOf(GROUP)).getChildren()));
        // Once every type has status A, tblnew shows hbos_hasnoorgtype instead, and its link opens
        // the type list.
        DB.update(null, "UPDATE t_haos_adminorgtype SET fstatus = 'A'", null);
        list.itemClick("toolbarap", "tblnew");
        FormView notice = list.lastShown();
        assertEquals("hbos_hasnoorgtype", notice.getFormShowParameter().getFormId());
        notice.click("labelap3");
        assertTrue(notice.isClosed());
        assertEquals("hbos_adminorgtype", ((ListView) list.lastShown()).getBillFormId());
    }

    private static long baseOrg(String number, String name, long pattern, long parent, String longNumber) {
        // Number 01 takes the GROUP id, so the base root and the HR root share one id; any other
        // number passes 0 for the id.
        long org = insert("bos_org", "id", number.equals("01") ? GROUP : 0L, "number", number, "name", name, "orgpattern", pattern);
        insert("bos_org_structure", "org", org, "parent", parent, "view", "01", "longnumber", longNumber);
        return org;
    }

    @Test
    void importBringsTheCheckedBaseOrgsIntoHrAndNamesThoseWithoutAPattern() {
        long pattern = insert("bos_orgpattern", "number", "P20", "name", "公司形态");
        // Maps pattern P20 to the company type 1020.
        DB.update(null, "UPDATE t_haos_adminorgtype SET forgpatternid = ? WHERE fid = 1020", new Object[] {pattern});
        baseOrg("01", "集团", 0, 0, "01");
        long base = baseOrg("05", "新公司", pattern, GROUP, "01!05");
        long bare = baseOrg("06", "无形态", 0, GROUP, "01!06");
        ListView list = tree("hbos_adminorglist");
        list.itemClick("toolbarap", "sycnbaseorg");
        FormView picker = list.lastShown();
        TreeView nodes = picker.getControl("treeviewap");
        // Both base orgs under the root are offered, in no fixed order.
        assertEquals(Set.of(String.valueOf(base), String.valueOf(bare)), Set.copyOf(ids(nodes.getNodes().get(0).getChildren())));
        nodes.check(String.valueOf(base), true);
        nodes.check(String.valueOf(bare), true);
        picker.click("btnok");
        // The org with no pattern is named in the error, while the other one is brought in.
        assertEquals("error: 【无形态】行政组织没有维护组织形态信息，请在“系统云-基础服务-行政组织”下补充完整，其余引入成功。", last(list));
        DynamicObject org = load("hbos_adminorg", base);
        assertEquals("新公司", org.getString("name"));
        assertEquals(1020L, org.getLong("adminorgtype.id"));
        // The imported org takes type 1020 through its pattern, and GROUP as its parent.
        assertEquals(GROUP, org.getLong("parent.id"));
        assertEquals(List.of(base), AdminOrgBusinesServiceHelper.getSubAdminOrgList(String.valueOf(base)));
        // Its subtree is just itself, and one history version is written for it.
        assertEquals(1, ORM.create().load("hbos_adminorghis", new QFilter[] {new QFilter("bo", "=", base)}, null, 0).size());
        DB.update(null, "DELETE FROM t_org_org WHERE fid = ?", new Object[] {bare});
        list.itemClick("toolbarap", "sycnbaseorg");
        // With the bare org deleted and the other already brought in, nothing is left to import.
        assertEquals("error: 没有可引入的组织！", last(list));
        baseOrg("07", "分公司", insert("bos_orgpattern", "number", "P99", "name", "分支形态"), GROUP, "01!07");
        list.itemClick("toolbarap", "sycnbaseorg");
        // A base org whose pattern P99 maps to no type gives the missing-mapping error.
        assertEquals("error:  【分支形态】  的基础行政组织形态没有对应的行政组织类型，请在‘基础资料 — 组织类型’下新增对应关系后再试！", last(list));
        // No new picker opens after that error.
        assertEquals(picker, list.lastShown());
    }

    @Test
    void firstOpeningSilentlyImportsTheBaseOrgRoot() {
        long pattern = insert("bos_orgpattern", "number", "P10", "name", "集团形态");
        DB.update(null, "UPDATE t_haos_adminorgtype SET forgpatternid = ? WHERE fid = 1010", new Object[] {pattern});
        baseOrg("01", "新集团", pattern, 0, "01");
        for (String form : new String[] {"hbos_adminorglist", "hbos_adminorgquery"}) {
            // Removes the HR root and its structure row before each opening.
            DB.update(null, "DELETE FROM t_haos_adminorg WHERE fid = ?", new Object[] {GROUP});
            DB.update(null, "DELETE FROM t_haos_adminstruct WHERE fadminorgid = ?", new Object[] {GROUP});
            ListView list = tree(form);
            // Opening either list recreates GROUP from the base root, named 新集团, without a
            // message.
            assertEquals("新集团", load("hbos_adminorg", GROUP).getString("name"));
            assertTrue(list.messages().isEmpty());
        }
    }

    private static String last(FormView view) {
        // Throws if the view has no messages.
        return view.messages().get(view.messages().size() - 1);
    }

    @Test
    void deleteDisableAndEnableActOnTheSelectedOrgs() {
        ListView list = tree("hbos_adminorglist");
        list.itemClick("toolbarap", "tbldel");
        // Delete with nothing selected only shows a tip.
        assertEquals("tip: 请选择要执行的数据！", last(list));
        list.select(dept);
        list.itemClick("toolbarap", "tbldisable");
        // Each action acts on the selection made just before it: disable sets enable to 0, and
        // enable sets it back to 1.
        assertEquals("0", load("hbos_adminorg", dept).getString("enable"));
        list.select(dept);
        list.itemClick("toolbarap", "tblenable");
        assertEquals("1", load("hbos_adminorg", dept).getString("enable"));
        list.clickNode(String.valueOf(company));
        list.select(dept);
        list.itemClick("toolbarap", "tbldel");
        assertNull(load("hbos_adminorg", dept));
        // Deleting the department, after its company node was clicked, removes it, and the tree
        // focus ends on GROUP.
        assertEquals(String.valueOf(GROUP), list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
    }

    @Test
    void permittedOrgsAreKeptUntilRefresh() {
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        insert("hbss_permfile", "user", 2L, "adminorg", company);
        ListView list = tree("hbos_adminorglist");
        long other = org(0, "外部公司", 1020, GROUP, "01!09");
        insert("hbss_permfile", "user", 2L, "adminorg", other);
        // A permission granted after the list opened does not show on expand.
        assertEquals(List.of(String.valueOf(company)), ids(list.expandNode(String.valueOf(GROUP)).getChildren()));
        list.itemClick("toolbarap", "tblrefresh");
        // tblrefresh reloads the permitted orgs, and the new company appears.
        assertEquals(List.of(String.valueOf(company), String.valueOf(other)), ids(list.expandNode(String.valueOf(GROUP)).getChildren()));
    }

    @Test
    void overviewGuideOpensOnTheVirtualRootOfTheOrgInfoTab() {
        ListView list = tree("hbos_adminorglist");
        list.clickNode("0");
        // Clicking the virtual root, id 0, opens nothing by default.
        assertEquals(0, list.shownForms().size());
        list.getPageCache().put("currentActiveTab", "tabpageorginfo");
        list.clickNode("0");
        // Once the cached active tab is the org-info tab, the same click opens the user guide.
        assertEquals("hbos_orguserguide", list.lastShown().getFormShowParameter().getFormId());
    }

    @Test
    void queryListTellsOfAnOrgThatIsNoLongerInTheStructure() {
        ListView list = tree("hbos_adminorgquery");
        // Removes the department's structure row after the list has loaded.
        DB.update(null, "DELETE FROM t_haos_adminstruct WHERE fadminorgid = ?", new Object[] {dept});
        list.hyperlink(dept, "number");
        assertEquals("error: 数据已不存在，可能被其他人删除了", last(list));
        // Its number link then reports the data as gone and opens no form.
        assertEquals(0, list.shownForms().size());
    }
}
