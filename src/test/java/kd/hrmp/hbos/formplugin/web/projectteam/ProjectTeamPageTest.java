/*
 * Tests the project-team card form ("hbos_projectteam"), both for an existing team opened by
 * page() and for a new one opened by newPage(). Each test seeds teams with the inherited team
 * helper, drives forms by setting values, clicking buttons or invoking operations, then checks
 * stored rows, control visibility and enablement, and queued messages. As the tests use it, the
 * helper's second argument is the enable status: "1" enabled, "2" pending, "0" disabled. The tests
 * also follow the forms these pages open, reached through lastShown(): the summary, the disband
 * pop-ups and confirm, the change form, pickers and the related-info page.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.cache.HRAppCache;

/** The team page, its summary, attachments and related-info page. */
class ProjectTeamPageTest extends ProjTeamTest {

    @Test
    void viewShowsTheTeamsVersionAndItsSummary() {
        // Builds the chain T1 > T2 > T4 > T3, so T2 has one direct sub-team (T4) and two in all
        // (T4, T3), which gives the "1/2" expected in the summary.
        long t1 = team("T1", "1", 0);
        long t2 = team("T2", "1", t1);
        team("T3", "2", team("T4", "1", t2));
        FormView page = page(t2);
        assertEquals("T2", page.getModel().getDataEntity().getString("name"));
        assertEquals(t1, page.getModel().getDataEntity().getLong("parent.id"));
        // An enabled team opens read-only, with disband and change offered and the right-hand
        // panel shown.
        assertTrue(visible(page, "bar_disband") && visible(page, "bar_change") && visible(page, "flexpanelrightcontainer"));
        assertFalse(visible(page, "bar_modify") || enabled(page, "name") || enabled(page, "attachmentpanelap"));
        // The summary is the last form the page opened, and the test reads its labels.
        FormView summary = page.lastShown();
        assertEquals("T2/T2/2020-01-01/1/2/项目团队", String.join("/", text(summary, "lblname"), text(summary, "lblnumber"),
                text(summary, "lblestablishmentdate"), text(summary, "lbldirectsuborgnum"), text(summary, "lblallsuborgnum"),
                (String) summary.getModel().getValue("orgtype")));
    }

    @Test
    void aTeamDeletedThroughTheConfirmFormLeavesItsParentWithoutSubTeams() {
        long t1 = team("T1", "1", 0);
        // The extra "index", 3 pair gives T2 a sibling index, so the later new page can show that
        // deleting T2 leaves nothing to count from.
        long t2 = team("T2", "2", t1, "index", 3);
        kd.bos.mvc.list.ListView tree = (kd.bos.mvc.list.ListView) open("hbos_projteamtreelist", null, null);
        // Selecting pending T2 together with the enabled root T3 makes a mixed selection, so
        // delete goes through the confirm form instead of deleting at once.
        tree.select(t2, team("T3", "1", 0));
        tree.invokeOperation("donothing_delete");
        tree.lastShown().click("btnok");
        assertEquals(List.of("success: 删除成功！"), tree.messages());
        // The structure row of T2 must be gone, not only its base row.
        assertTrue(ORM.create().load("hbos_projteamstruct", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("projteam", "=", t2) }, null, 0).isEmpty());
        FormView summary = page(t1).lastShown();
        assertEquals("0/0", text(summary, "lbldirectsuborgnum") + "/" + text(summary, "lblallsuborgnum"));
        assertEquals(0, newPage(String.valueOf(t1)).getModel().getValue("index"));
        FormView change = ProjTeamChangeTest.changeForm(t1);
        change.setValue("number", "T1N");
        change.click("bar_confirmchange");
        // After the deletion, changing T1's number still rewrites its structure long number.
        assertEquals("T1N", struct(t1).getString("structlongnumber"));
    }

    /**
     * Opens the card in "new" status with primary key 0; parent is a team id as a string, or null
     * for a root team.
     */
    FormView newPage(Object parent) {
        return open("hbos_projectteam", 0L, null, "operationStatus", "new", "parent", parent);
    }

    @Test
    void aNewTeamUnderAParentTakesTheNextIndexAndAReservedId() {
        long t1 = team("T1", "1", 0);
        team("T2", "1", t1, "index", 4);
        FormView page = newPage(String.valueOf(t1));
        assertEquals(t1, page.getModel().getDataEntity().getLong("parent.id"));
        // The new index is the largest sibling index plus one: 4 + 1 = 5.
        assertEquals(5, page.getModel().getValue("index"));
        assertFalse(visible(page, "summaryap") || visible(page, "bar_enable") || visible(page, "flexpanelrightcontainer"));
        // Defaults filled in when the page opens must not mark the model as changed.
        assertFalse(page.getModel().getDataChanged());
        assertTrue(reserved(page) > 0);
    }

    /**
     * Looks up the id the page reserved, keyed by account id, a fixed prefix and the page id. It
     * only works after a new page has been opened, since a missing entry would fail when unboxed
     * to long.
     */
    static long reserved(FormView page) {
        return HRAppCache.get("hbos").get(kd.bos.entity.cache.CacheKeyUtil.getAcctId() + ".pagecachehbos_projteambaseprojteambaseid.pageid." + page.getPageId(), Long.class);
    }

    @Test
    void saveWritesTheTeamItsStructureAndVersionUnderTheReservedId() {
        long t1 = team("T1", "1", 0);
        FormView page = newPage(String.valueOf(t1));
        long id = reserved(page);
        page.setValue("number", "N");
        page.setValue("name", "新团队");
        page.setValue("belongadminorg", org);
        page.click("bar_save");
        assertEquals("新团队", load("hbos_projteambase", id).getString("name"));
        // The structure long number joins the parent's number and the new number with "!": "T1" +
        // "!" + "N".
        assertEquals("T1!N", struct(id).getString("structlongnumber"));
        assertEquals(1, versions(id).size());
        // After the save the page switches to the saved state: enable is offered, the right panel
        // shows, and fields lock.
        assertTrue(visible(page, "bar_enable") && visible(page, "flexpanelrightcontainer"));
        assertFalse(enabled(page, "name"));
    }

    @Test
    void modifyUnlocksAPendingTeamInPlace() {
        FormView page = page(team("T1", "2", 0));
        assertTrue(visible(page, "bar_modify") && visible(page, "bar_enable"));
        page.click("bar_modify");
        assertTrue(enabled(page, "name") && enabled(page, "number") && visible(page, "bar_save"));
        // Modify unlocks name and number but leaves the parent locked.
        assertFalse(visible(page, "bar_modify") || enabled(page, "parent"));
    }

    @Test
    void changeOpensTheChangeFormOfAnEnabledTeamAndClosesThePage() {
        long t1 = team("T1", "1", 0);
        FormView page = page(t1);
        page.click("bar_change");
        FormView change = page.lastShown();
        assertEquals("hbos_projteammod", change.getFormShowParameter().getFormId());
        assertEquals("变更-T1", change.getFormShowParameter().getCaption());
        assertTrue(page.isClosed());
        // Change is refused for a pending team with a tip, and no change form opens.
        FormView pending = page(team("T2", "2", 0));
        pending.invokeOperation("donothing_change");
        assertEquals(List.of("tip: 变更操作仅支持变更启用数据"), pending.messages());
    }

    @Test
    void enableMakesThePendingTeamEffectiveWithItsOrgTeamAndRoles() {
        // Seeds an org type row with a fixed id before enabling.
        insert("hbss_orgtype", "id", 1020L, "number", "1020_S");
        long t1 = team("T1", "2", 0);
        FormView page = page(t1);
        page.click("bar_enable");
        assertEquals("1", load("hbos_projteambase", t1).getString("enable"));
        assertEquals("1", versions(t1).get(1).getString("enable"));
        // Enabling leaves two versions: the one at index 0 has datastatus "0", and the new one at
        // index 1 is enabled.
        assertEquals("0", versions(t1).get(0).getString("datastatus"));
        assertEquals(org, load("hbss_orgteam", t1).getLong("adminorg.id"));
        // The first role is numbered from the team number plus "_01".
        assertEquals("T1_01", ORM.create().load("hbos_projectroles", null, null, 0).get(0).getString("number"));
        assertFalse(visible(page, "bar_enable") || visible(page, "bar_modify"));
        // Reopening the team shows the stored enable status, not just the page's in-memory state.
        assertEquals("1", page(t1).getModel().getDataEntity().getString("enable"));
    }

    @Test
    void saveAndNewKeepsTheTeamAndStartsAnotherUnderANewId() {
        FormView page = newPage(null);
        long first = reserved(page);
        page.setValue("number", "N1");
        page.setValue("name", "N1");
        page.click("bar_saveandnew");
        assertEquals("N1", load("hbos_projteambase", first).getString("number"));
        // The form is cleared for the next team, and a fresh id is reserved.
        assertEquals("", page.getModel().getValue("number"));
        assertNotEquals(first, reserved(page));
        assertTrue(visible(page, "bar_save") && enabled(page, "name"));
        assertFalse(visible(page, "summaryap") || visible(page, "bar_change"));
    }

    @Test
    void disbandAsksTwiceThenDisbandsTheTeamItsSubTeamsAndRoles() {
        long t1 = team("T1", "1", 0);
        long t2 = team("T2", "2", t1);
        long t3 = team("T3", "1", 0);
        // The role belongs to pending sub-team T2. T3 is an unrelated root team that must survive
        // the disband.
        long role = insert("hbos_projectroles", "projteam", t2, "enable", "1");
        FormView page = page(t1);
        page.click("bar_disband");
        FormView pop = page.lastShown();
        // The first pop-up counts the one sub-team (T2) and its one role.
        assertEquals("1/1", text(pop, "labelapteamcount") + "/" + text(pop, "labelaprolecout"));
        pop.click("btnok");
        FormView confirm = page.lastShown();
        assertEquals("T1", confirm.getModel().getValue("number"));
        confirm.setValue("disbanddate", day(2024, 5, 1));
        confirm.click("btnok");
        assertTrue(confirm.isClosed());
        assertEquals("success: 解散成功", page.messages().get(0));
        // T1 and its sub-team T2 become "0", the role becomes "0", and T3 keeps "1".
        assertEquals("0/0/1/0", String.join("/", load("hbos_projteambase", t1).getString("enable"),
                load("hbos_projteambase", t2).getString("enable"), load("hbos_projteambase", t3).getString("enable"),
                load("hbos_projectroles", role).getString("enable")));
        // The chosen disband date lands on T2's newest version, at index 1.
        assertEquals(day(2024, 5, 1), versions(t2).get(1).getDate("disbanddate"));
        assertEquals("0", page.getModel().getDataEntity().getString("enable"));
    }

    @Test
    void aNumberWithChineseIsCleared() {
        FormView page = newPage(null);
        page.setValue("number", "项目A");
        // The rejected value is cleared to null, not kept.
        assertNull(page.getModel().getValue("number"));
        assertEquals(List.of("error: 请输入英文、数字或特殊字符"), page.messages());
    }

    @Test
    void datesFollowTheParentTodayAndEachOther() {
        // The parent T1 is dated 2020-01-01, as the first expected error message shows.
        FormView page = newPage(String.valueOf(team("T1", "1", 0)));
        // One day before the parent's establishment date is rejected.
        page.setValue("establishmentdate", day(2019, 12, 31));
        assertNull(page.getModel().getValue("establishmentdate"));
        page.setValue("establishmentdate", day(2021, 1, 1));
        // An accepted establishment date is copied to the start date.
        assertEquals(day(2021, 1, 1), page.getModel().getValue("startdate"));
        page.setValue("disbanddate", day(2020, 6, 1));
        assertNull(page.getModel().getValue("disbanddate"));
        // Two days (2 × 86,400,000 ms) after now is in the future, so it is rejected.
        page.setValue("startdate", new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
        assertNull(page.getModel().getValue("startdate"));
        // Each rejection queues one error, in the order the fields were set.
        assertEquals(List.of("error: 需晚于上级项目团队的成立日期【2020-01-01】，请重新填写", "error: 解散日期需晚于成立日期，请重新选择。",
                "error: 不支持创建未来的项目团队，请选择今天及以前的日期"), page.messages());
    }

    @Test
    void aCitySetsItsCountry() {
        long country = insert("bd_country", "name", "中国");
        FormView page = newPage(null);
        page.setValue("city", insert("bd_city", "name", "深圳", "country", country));
        assertEquals(country, page.getModel().getDataEntity().getLong("country.id"));
        // Clearing the city also clears the country.
        page.setValue("city", null);
        assertNull(page.getModel().getValue("country"));
    }

    @Test
    void aProjectGivesItsDepartmentAndDateAndOffersItsName() {
        long project = insert("bd_project", "name", "项目甲", "department", org, "planbegindate", day(2021, 3, 1));
        FormView page = newPage(null);
        page.setValue("name", "X");
        // The project supplies the admin org from its department and the start date from its
        // planned begin date, then locks the org and parent fields.
        page.setValue("project", project);
        assertEquals(org, page.getModel().getDataEntity().getLong("belongadminorg.id"));
        assertEquals(day(2021, 3, 1), page.getModel().getValue("startdate"));
        assertFalse(enabled(page, "belongadminorg") || enabled(page, "parent"));
        assertEquals("confirm: 是否将项目团队名称设置为所属项目名称【项目甲】？", page.messages().get(0));
        // Answering Yes replaces the typed name "X" with the project's name.
        page.confirm(MessageBoxResult.Yes);
        assertEquals("项目甲", page.getModel().getDataEntity().getString("name"));
        // Once the project has a root team, choosing it again on another page is refused and the
        // field is cleared.
        team("T1", "1", 0, "project", project);
        FormView other = newPage(null);
        other.setValue("project", project);
        assertNull(other.getModel().getValue("project"));
        assertEquals("error: 项目【项目甲】已存在根项目团队【T1】，请重新选择。", other.messages().get(0));
    }

    @Test
    void aParentGivesItsProjectOrgAndCity() {
        long city = insert("bd_city", "name", "深圳");
        long project = insert("bd_project", "name", "项目甲");
        long t1 = team("T1", "1", 0, "project", project, "city", city);
        FormView page = newPage(null);
        // Choosing a parent copies its project, org and city and locks project and org.
        page.setValue("parent", t1);
        assertEquals(List.of(project, org, city), List.of(page.getModel().getDataEntity().getLong("project.id"),
                page.getModel().getDataEntity().getLong("belongadminorg.id"), page.getModel().getDataEntity().getLong("city.id")));
        assertFalse(enabled(page, "project") || enabled(page, "belongadminorg"));
        // Clearing the parent unlocks the project and clears the org, and the test checks these
        // two only.
        page.setValue("parent", null);
        assertTrue(enabled(page, "project"));
        assertNull(page.getModel().getValue("belongadminorg"));
    }

    @Test
    void theParentPickerListsTeamsOfPermittedOrgs() {
        FormView picker = newPage(null).f7("parent");
        ListShowParameter p = (ListShowParameter) picker.getFormShowParameter();
        assertEquals("hbos_projteamf7treelist/hbos_projteambase", p.getFormId() + "/" + p.getBillFormId());
        // The picker filter holds just the org ids the user may see, here only org.
        assertEquals(List.of(org), p.getListFilterParameter().getFilter().getValue());
    }

    @Test
    void thePanelShowsTheTeamsAttachmentsOfBothForms() {
        long t1 = team("T1", "1", 0);
        // Attachments are stored under two form ids, and the panel shows both for the same team.
        insert("bos_attachment", "formid", "haos_projectteam", "pkid", String.valueOf(t1), "panel", "attachmentpanelap", "name", "a.doc");
        insert("bos_attachment", "formid", "odpta_projectteam", "pkid", String.valueOf(t1), "panel", "attachmentpanelap", "name", "b.doc");
        assertEquals(List.of("a.doc", "b.doc"), names(page(t1)));
    }

    static List<Object> names(FormView page) {
        // The panel data is a list of maps, and only the "name" entry of each is kept.
        List<?> shown = (List<?>) ((AttachmentPanel) page.getControl("attachmentpanelap")).getData();
        return shown.stream().map(m -> ((Map<?, ?>) m).get("name")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void aFileUploadedOnThePageIsTheTeamsOnceSavedAndARemovedOneIsGone() {
        FormView page = newPage(null);
        long id = reserved(page);
        page.setValue("number", "N");
        page.setValue("name", "N");
        ((AttachmentPanel) page.getControl("attachmentpanelap")).upload(Map.of("uid", "u1", "name", "a.doc", "url", "/a"));
        page.click("bar_save");
        assertEquals(List.of("a.doc"), names(page));
        page = page(id);
        assertEquals(List.of("a.doc"), names(page));
        page.click("bar_modify");
        ((AttachmentPanel) page.getControl("attachmentpanelap")).remove(Map.of("uid", "u1"));
        page.click("bar_save");
        assertEquals(List.of(), names(page));
        // Removing the file and saving also deletes its stored attachment row.
        assertTrue(ORM.create().load("bos_attachment", null, null, 0).isEmpty());
    }

    FormView relateInfo(long team) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("hbos_projteamrelateinfo");
        p.setCaption("项目团队-T1");
        p.setCustomParam("currentObjectPKId", String.valueOf(team));
        p.setCustomParam("hbss_entitytype_id", "1150");
        return kd.bos.mvc.Host.open(p);
    }

    @Test
    void theRelateInfoPageHeadsWithTheTeam() {
        long t1 = team("T1", "1", 0);
        team("T2", "1", t1);
        FormView info = relateInfo(t1);
        assertEquals("组织关联信息-T1", info.getFormShowParameter().getCaption());
        assertEquals("T1/2020-01-01/1/1", String.join("/", text(info, "lblname"), text(info, "lblestablishmentdate"),
                text(info, "lbldirectsuborgnum"), text(info, "lblallsuborgnum")));
    }

    @Test
    void switchingTeamOpensTheSamePageOfThePickedTeam() {
        // Maps entity type 1150 to the related-info form, so switching knows which form to open
        // for the picked team.
        insert("hbss_entitytype", "id", 1150L, "relatepageinfo", "hbos_projteamrelateinfo");
        long t2 = team("T2", "1", 0);
        FormView info = relateInfo(team("T1", "1", 0));
        // Opens a team picker, and closing it with T2 selected opens the same page for T2 and
        // closes this one.
        info.click("lblotherprojectteam");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(t2));
        info.lastShown().closeWith(rows);
        FormView other = info.lastShown();
        assertEquals("hbos_projteamrelateinfo", other.getFormShowParameter().getFormId());
        assertEquals("组织关联信息-T2", other.getFormShowParameter().getCaption());
        assertEquals("T2", text(other, "lblname"));
        assertTrue(info.isClosed());
    }
}
