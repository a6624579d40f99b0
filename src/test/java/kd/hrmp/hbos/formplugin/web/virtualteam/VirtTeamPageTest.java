/*
 * Covers the team page hbos_virtualteam in view and new status, together with the forms it embeds
 * or opens: summary, leader panel, parent picker, change bill and attachment panel. view and
 * create open the page with the custom parameters that set its status. For new, they also pass the
 * tree node type and id the team is created under. visible, enabled and value read control and
 * model state and are reused by the role tests. Each test drives the page through setValue,
 * invokeOperation or click, then checks control state, ordered messages, or rows loaded from
 * storage.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;

/** The team page (view, new, field rules, parent picker, modify, enable, change, save), its summary, leaders and attachments. */
class VirtTeamPageTest extends VirtTeamTestBase {

    /**
     * Opens a stored team in view status; passing a list as opener lets tests check that the list
     * is refreshed or that the page closes.
     */
    FormView view(long team, FormView opener) {
        return open("hbos_virtualteam", null, opener, "operationStatus", "view", "currentObjectPKId", team);
    }

    /**
     * nodeId travels as a string; with orgTeam the node team becomes the parent, while with
     * adminOrg only the owning org is set.
     */
    FormView create(String nodeType, long nodeId) {
        return open("hbos_virtualteam", null, null, "operationStatus", "new", "nodeType", nodeType, "nodeId", String.valueOf(nodeId));
    }

    static boolean visible(FormView page, String key) {
        return ((Control) page.getControl(key)).isVisible();
    }

    static boolean enabled(FormView page, String key) {
        return ((Control) page.getControl(key)).isEnable();
    }

    /**
     * Normalises a model value for comparison: reference fields become their primary key, locale
     * strings become plain strings, and other values pass through unchanged.
     */
    static Object value(FormView page, String key) {
        Object v = page.getModel().getValue(key);
        return v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue()
                : v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v;
    }

    @Test
    void viewShowsTheCurrentVersionLockedWithItsSummary() {
        FormView page = view(b, null);
        assertEquals("B", value(page, "name"));
        assertEquals(a, value(page, "parent"));
        // In view status disband is offered but modify is not, and every field, including the
        // attachment panel, is locked.
        assertTrue(visible(page, "bar_disband"));
        assertFalse(visible(page, "bar_modify"));
        assertFalse(enabled(page, "name"));
        assertFalse(enabled(page, "attachmentpanelap"));
        // The summary is the last form the page showed, and it labels the team name.
        assertEquals("B", ((Label) page.lastShown().getControl("lblname")).getText());
    }

    @Test
    void newTeamUnderATeamTakesItsOrgTodayAndTheNextIndex() {
        // b is given index 5, so a new team created under a gets index 6, one above that sibling.
        insert("hbos_virtteambase", "id", b, "number", "NB", "name", "B", "enable", "1", "belongadminorg", org, "parent", a, "index", 5);
        FormView page = create("orgTeam", a);
        assertEquals(a, value(page, "parent"));
        assertEquals(org, value(page, "belongadminorg"));
        assertEquals(6, value(page, "index"));
        // The start date defaults to today, compared as formatted dates so the time of day does
        // not matter.
        assertEquals(kd.hr.hbp.common.util.HRDateTimeUtils.formatDate(new Date()),
                kd.hr.hbp.common.util.HRDateTimeUtils.formatDate((Date) value(page, "startdate")));
        assertFalse(visible(page, "summaryap"));
        assertFalse(visible(page, "bar_enable"));
        // Created under an org node, only the org is set; created under c, the parent stays empty.
        assertEquals(org, value(create("adminOrg", org), "belongadminorg"));
        assertNull(value(create("orgTeam", c), "parent"));
    }

    @Test
    void fieldRulesClearWrongDatesAndFollowTheParent() {
        FormView page = create("orgTeam", a);
        // Each rejected date adds one error in order, so get(0) to get(3) match the four rules
        // tried below, and each rejected field is cleared.
        page.setValue("establishmentdate", day(2019, 12, 31));
        assertEquals("error: 需晚于上级虚拟团队的成立日期，请重新填写", page.messages().get(0));
        assertNull(value(page, "establishmentdate"));
        // After the future establishment date is refused, startdate is still empty.
        page.setValue("establishmentdate", day(2099, 1, 1));
        assertEquals("error: 不支持创建未来的虚拟团队，请选择今天及以前的日期", page.messages().get(1));
        assertNull(value(page, "startdate"));
        // An accepted establishment date is copied into startdate.
        page.setValue("establishmentdate", day(2021, 3, 1));
        assertEquals(day(2021, 3, 1), value(page, "startdate"));
        // Dates before the establishment date of 2021-03-01 are refused, first as a start date and
        // then as a disband date.
        page.setValue("startdate", day(2021, 2, 1));
        assertEquals("error: 生效日期需晚于等于成立日期，请重新选择", page.messages().get(2));
        page.setValue("disbanddate", day(2021, 1, 1));
        assertEquals("error: 解散日期必须晚于等于成立日期", page.messages().get(3));
        assertNull(value(page, "disbanddate"));
        // Changing the owning org clears the parent team.
        page.setValue("belongadminorg", org);
        assertNull(value(page, "parent"));
    }

    @Test
    void parentPickerListsTheTeamsOfPermittedOrgs() {
        // A second org with its own team d is added, and the picker must leave d out.
        long other = insert("hbos_adminorg", "name", "O2", "enable", "1");
        long d = insert("hbos_virtteambase", "name", "D", "enable", "1", "belongadminorg", other);
        insert("hbos_virtteamstruct", "virtteam", d, "structlongnumber", String.valueOf(d));
        FormView page = create("adminOrg", org);
        ListView picker = (ListView) page.f7("parent");
        assertEquals("hbos_virtteamf7", picker.getFormShowParameter().getFormId());
        assertEquals(List.of(a, b, c), picker.rowIds());
        // Both a double click and a hyperlink on the number set the parent; the hyperlink also
        // closes the picker without showing any form.
        picker.doubleClick(b);
        assertEquals(b, value(page, "parent"));
        picker = (ListView) page.f7("parent");
        picker.hyperlink(c, "number");
        assertEquals(c, value(page, "parent"));
        assertTrue(picker.isClosed() && picker.shownForms().isEmpty());
    }

    @Test
    void modifyUnlocksAPendingTeamWhoseSaveUpdatesIt() {
        // A code rule row for hbos_virtualteam is seeded before modify; afterwards name unlocks
        // while number stays disabled.
        insert("bos_coderule", "bizobjectid", "hbos_virtualteam");
        FormView page = view(c, null);
        assertTrue(visible(page, "bar_modify"));
        page.invokeOperation("donothing_modify");
        assertTrue(enabled(page, "name"));
        assertFalse(enabled(page, "number"));
        assertTrue(visible(page, "bar_save"));
        page.setValue("name", "C2");
        // Save stores the new name and locks the fields again.
        page.invokeOperation("save");
        assertEquals("C2", load("hbos_virtteambase", c).getString("name"));
        assertFalse(enabled(page, "name"));
        // An enabled team refuses modify with an error.
        FormView enabledTeam = view(a, null);
        enabledTeam.invokeOperation("donothing_modify");
        assertEquals("error: 只能修改待启用的数据", enabledTeam.messages().get(0));
    }

    @Test
    void enableMakesThePendingTeamsFirstVersionAndOrgTeam() {
        FormView page = view(c, null);
        // Enabling a pending team sets it to "1", enables its second version row and creates an
        // org team row carrying the team's number.
        page.invokeOperation("donothing_enable");
        assertEquals("success: 启用成功", page.messages().get(0));
        assertEquals("1", load("hbos_virtteambase", c).getString("enable"));
        assertEquals("1", versions(c)[1].getString("enable"));
        assertEquals("NC", load("hbss_orgteam", c).getString("number"));
        assertTrue(visible(page, "bar_disband"));
        // A second enable on the now enabled page is refused.
        page.invokeOperation("donothing_enable");
        assertEquals("error: 数据已为启用状态", page.messages().get(1));
    }

    @Test
    void changeOpensTheChangeBillOfAnEnabledTeamInsteadOfThePage() {
        ListView list = list("hbos_virtteamquery", null);
        FormView page = view(a, list);
        // For an enabled team, change opens the hbos_virtteamchg bill prefilled from the team and
        // closes the page.
        page.invokeOperation("donothing_change");
        FormView bill = page.lastShown();
        assertEquals("hbos_virtteamchg", bill.getFormShowParameter().getFormId());
        assertEquals("变更-A", bill.getFormShowParameter().getCaption());
        assertEquals("A", value(bill, "name"));
        assertTrue(page.isClosed());
        // A pending team refuses change with an error.
        FormView pending = view(c, list);
        pending.invokeOperation("donothing_change");
        assertEquals("error: 变更操作仅支持变更启用数据", pending.messages().get(0));
    }

    @Test
    void saveKeepsTheNewTeamLocked() {
        ListView list = list("hbos_virtteamquery", null);
        list.invokeOperation("new");
        FormView page = list.lastShown();
        page.setValue("number", "NE");
        page.setValue("name", "E");
        ((AttachmentPanel) page.getControl("attachmentpanelap")).upload(Map.of("uid", "u1", "name", "e.txt", "url", "/e"));
        page.invokeOperation("save");
        // The new id is found by the typed number; a saved team starts at enable "2", with a
        // struct long number equal to its id and a first version row.
        long e = new HRBaseServiceHelper("hbos_virtteambase").queryOne(new QFilter[] { new QFilter("number", "=", "NE") }).getLong("id");
        assertEquals("2", load("hbos_virtteambase", e).getString("enable"));
        assertEquals(String.valueOf(e), structOf(e).getString("structlongnumber"));
        assertEquals("E", versions(e)[0].getString("name"));
        // Exactly one attachment exists, and its pkid is the new team's id.
        assertEquals(List.of(String.valueOf(e)), List.of(new HRBaseServiceHelper("bos_attachment").query(new QFilter[0])).stream()
                .map(x -> x.getString("pkid")).collect(java.util.stream.Collectors.toList()));
        // The list gains the new row, the show parameter now holds its pk, and the page locks with
        // enable offered.
        assertTrue(list.rowIds().contains(e));
        assertEquals(e, ((BaseShowParameter) page.getFormShowParameter()).getPkId());
        assertFalse(enabled(page, "name"));
        assertTrue(visible(page, "bar_enable"));
    }

    @Test
    void saveAndNewSavesTheTeamAsSaveDoesThenStartsABlankOne() {
        ListView list = list("hbos_virtteamquery", null);
        list.invokeOperation("new");
        FormView page = list.lastShown();
        page.setValue("number", "NE");
        page.setValue("name", "E");
        // bar_saveandnew stores the struct row, first version and list row just as save does, then
        // resets the page to a blank editable team.
        page.click("bar_saveandnew");
        long e = new HRBaseServiceHelper("hbos_virtteambase").queryOne(new QFilter[] { new QFilter("number", "=", "NE") }).getLong("id");
        assertEquals(String.valueOf(e), structOf(e).getString("structlongnumber"));
        assertEquals("E", versions(e)[0].getString("name"));
        assertTrue(list.rowIds().contains(e));
        assertNull(value(page, "name"));
        assertTrue(enabled(page, "name"));
        assertFalse(visible(page, "bar_enable"));
        // Saving from the reset page creates a separate row, so both NE and NF exist.
        page.setValue("number", "NF");
        page.setValue("name", "F");
        page.invokeOperation("save");
        assertEquals(2, new HRBaseServiceHelper("hbos_virtteambase").query(new QFilter[] { new QFilter("number", "in", List.of("NE", "NF")) }).length);
    }

    @Test
    void otherOperationsRefreshTheTreeList() {
        ListView list = list("hbos_virtteamquery", null);
        FormView page = view(a, list);
        // d is added after the page opened; refresh on the page also refreshes the opener list,
        // which then shows d.
        long d = team("D", 0, "1");
        page.invokeOperation("refresh");
        assertTrue(list.rowIds().contains(d));
    }

    @Test
    void summaryCountsDirectAndAllSubTeams() {
        // D under b gives a one direct sub team and two in all, since b has a as parent (as
        // viewShowsTheCurrentVersionLockedWithItsSummary checks).
        team("D", b, "1");
        // The summary takes currentObjectPKId as a string and fills labels for number,
        // establishment date and both counts.
        FormView summary = open("hbos_virtteamsummary", null, null, "currentObjectPKId", String.valueOf(a));
        assertEquals("NA", ((Label) summary.getControl("lblnumber")).getText());
        assertEquals("2020-01-01", ((Label) summary.getControl("lblestablishmentdate")).getText());
        assertEquals("1", ((Label) summary.getControl("lbldirectsuborgnum")).getText());
        assertEquals("2", ((Label) summary.getControl("lblallsuborgnum")).getText());
        assertEquals("虚拟团队", value(summary, "orgtype"));
    }

    @Test
    void leaderPanelShowsTheMainChargePersons() {
        // A main charge row links the person to a, and the panel shows that person's name in its
        // first leader label.
        long person = insert("hbss_person", "name", "张三", "headsculpture", "z.png");
        insert("hbss_maincharge", "adminorg", a, "person", person);
        FormView panel = open("hbos_virtteamleader", null, null, "currentObjectPKId", String.valueOf(a));
        assertEquals("张三", ((Label) panel.getControl("respLeaderName0")).getText());
        assertTrue(visible(panel, "lblleader"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void attachmentsOfTheTeamAreShownUploadedAndRemoved() {
        // The panel loads attachment rows keyed by form id, pk as a string and panel key.
        insert("bos_attachment", "formid", "hbos_virtualteam", "pkid", String.valueOf(a), "panel", "attachmentpanelap", "uid", "u1", "name", "a.txt");
        FormView page = view(a, null);
        AttachmentPanel panel = page.getControl("attachmentpanelap");
        assertEquals("a.txt", ((List<Map<String, Object>>) panel.getData()).get(0).get("name"));
        // Upload adds b.txt and remove by uid drops a.txt from storage with no save invoked.
        panel.upload(Map.of("uid", "u2", "name", "b.txt", "url", "/b"));
        panel.remove(Map.of("uid", "u1"));
        assertEquals(List.of("b.txt"), List.of(new HRBaseServiceHelper("bos_attachment").query(new QFilter[] {
                new QFilter("pkid", "=", String.valueOf(a)) })).stream().map(x -> x.getString("name")).collect(java.util.stream.Collectors.toList()));
    }
}
