/*
 * Exercises virtual team roles in hbos_virtteamroles through the tree list, role form, team role
 * list and change-results list. seedRoles creates four roles before each test through role. role
 * writes the role, one current version and, for enabled roles, a work role whose position points
 * at the role; workRole follows that link and rows reads stored rows back. roles opens the list
 * expanded to org and clicked on a, so new roles and listed rows belong to that node, and acted
 * selects rows there and runs one operation. A single fit row is acted on at once, while mixed
 * selections go through a confirm form read by counts.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamPageTest.enabled;
import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamPageTest.value;
import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamPageTest.visible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Roles of team A: M (enabled main role, work role), E (enabled, work role), P (pending); Q (pending) of pending team C. */
class VirtTeamRoleTest extends VirtTeamTestBase {

    /**
     * Ids of the four seeded roles, set again before each test.
     */
    long m;
    long e;
    long p;
    long q;

    @BeforeEach
    void seedRoles() {
        m = role("M", a, "1", true);
        e = role("E", a, "1", false);
        p = role("P", a, "2", false);
        q = role("Q", c, "2", false);
    }

    /** A role started 2021-01-01 with its current version, and its work role when enabled. */
    static long role(String number, long team, String enable, boolean main) {
        // Type 1010, start 2021-01-01 and index 1 are fixed, which is why new roles of a are
        // proposed index 2.
        long id = insert("hbos_virtteamroles", "number", number, "name", number, "enable", enable, "virtteamid", team,
                "isdutypers", main, "rolestypeid", 1010L, "startdate", day(2021, 1, 1), "index", 1);
        // The version row is keyed to the role by bo and marked current; later changes add rows
        // and flip this flag.
        insert("hbos_virtteamroleshis", "bo", id, "number", number, "virtteamid", team, "startdate", day(2021, 1, 1),
                "iscurrentversion", true, "createtime", new Date());
        // Only an enabled role gets a work role, which copies number, name and team and has enable
        // "1".
        if ("1".equals(enable)) {
            insert("hbss_workroles", "number", number, "name", number, "position", id, "adminorg", team, "enable", "1");
        }
        return id;
    }

    /**
     * A single equality filter; tests that index into the result rely on the order the service
     * returns.
     */
    static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query(new QFilter[] { new QFilter(field, "=", value) });
    }

    /**
     * Takes the first work role whose position is the role; role() makes exactly one for each
     * enabled role it creates.
     */
    static DynamicObject workRole(long role) {
        return rows("hbss_workroles", "position.id", role)[0];
    }

    ListView roles() {
        ListView list = list("hbos_virtteamroles", null);
        // Expanding org and clicking a's node makes a the list's current team, which new and the
        // listed rows use.
        list.expandNode(String.valueOf(org));
        list.clickNode(String.valueOf(a));
        return list;
    }

    FormView opened(long role) {
        ListView list = roles();
        list.hyperlink(role, "number");
        return list.lastShown();
    }

    /** A new role N (新) of the list's team, opened from the list. */
    static FormView newRole(ListView list) {
        list.invokeOperation("new");
        FormView form = list.lastShown();
        form.setValue("number", "N");
        form.setValue("name", "新");
        return form;
    }

    /** The role opened for change from the list. */
    FormView changing(long role) {
        // Change operation 1020 must exist because the change form preselects it.
        insert("hbss_changeoper", "id", 1020L, "name", "变更");
        ListView list = roles();
        list.select(role);
        list.invokeOperation("donothing_change");
        return list.lastShown();
    }

    @Test
    void aNewRoleOfATeamNodeTakesTheTeamItsMainRoleAndTheNextIndex() {
        ListView list = roles();
        list.invokeOperation("new");
        FormView form = list.lastShown();
        // The main role m becomes the parent, and index 2 follows the seeded index 1.
        assertEquals(List.of(a, m, 2), List.of(value(form, "virtteamid"), value(form, "parentid"), value(form, "index")));
        assertEquals("1220", form.getFormShowParameter().getCustomParam("hbss_entitytype_id"));
        // A new role shows no enable button, change operation or end date, and its number is
        // editable.
        assertFalse(visible(form, "bar_enable") || visible(form, "changeoper") || visible(form, "enddate"));
        assertTrue(enabled(form, "number"));
    }

    @Test
    void savingANewRoleKeepsItPendingWithItsFirstVersionAndDemotesTheOldMainRole() {
        ListView list = roles();
        FormView form = newRole(list);
        // Setting the main flag raises a question; after Yes, parentid is cleared, and on save m
        // loses its main flag and gets a second version.
        form.setValue("isdutypers", true);
        form.confirm(MessageBoxResult.Yes);
        assertNull(value(form, "parentid"));
        form.invokeOperation("save");
        assertEquals("success: 保存成功", form.messages().get(form.messages().size() - 1));
        DynamicObject saved = rows("hbos_virtteamroles", "number", "N")[0];
        // A saved new role reads enable "2" with status "C", and its first version's change event
        // records operation type "2".
        assertEquals("2C", saved.getString("enable") + saved.getString("status"));
        DynamicObject[] versions = rows("hbos_virtteamroleshis", "bo", saved.getPkValue());
        assertEquals("2", load("hbos_virtteamchgevent", versions[0].getLong("ce")).getString("operatetype"));
        assertFalse(load("hbos_virtteamroles", m).getBoolean("isdutypers"));
        assertEquals(2, rows("hbos_virtteamroleshis", "bo", m).length);
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        // After save the form switches to view with modify and enable offered, and the list shows
        // the new row.
        assertTrue(visible(form, "bar_modify") && visible(form, "bar_enable"));
        assertTrue(list.rowIds().contains(saved.getPkValue()));
    }

    @Test
    void modifyingANewRoleSavedInTheSameFormRecordsAModifyNotASecondNew() {
        FormView form = newRole(roles());
        form.invokeOperation("save");
        form.invokeOperation("donothing_modify");
        form.setValue("name", "新2");
        form.invokeOperation("save");
        DynamicObject[] events = rows("hbos_virtteamchgevent", "sourcebo", rows("hbos_virtteamroles", "number", "N")[0].getPkValue());
        // The first save records type "2" and the save after modify records "3", rather than a
        // second "2".
        assertEquals(List.of("2", "3"), java.util.Arrays.stream(events).map(ev -> ev.getString("operatetype")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void saveAndNewSavesTheRoleThenStartsAnotherOfItsTeamWithTheNextIndex() {
        ListView list = list("hbos_virtteamroles", null);
        list.invokeOperation("new");
        FormView form = list.lastShown();
        // A list opened without a node has no team chosen, so virtteamid is set by hand.
        form.setValue("virtteamid", a);
        form.setValue("number", "N");
        form.setValue("name", "新");
        form.click("bar_saveandnew");
        DynamicObject saved = rows("hbos_virtteamroles", "number", "N")[0];
        // The saved role takes index 2 after m's 1, and the fresh form proposes index 3 while
        // keeping team a and parent m.
        assertEquals(2, saved.getInt("index"));
        assertEquals(1, rows("hbos_virtteamroleshis", "bo", saved.getPkValue()).length);
        assertEquals(List.of(a, m, 3), List.of(value(form, "virtteamid"), value(form, "parentid"), value(form, "index")));
        // The number resets to an empty string, not null.
        assertEquals("", value(form, "number"));
        assertTrue(enabled(form, "number") && enabled(form, "attachmentpanelap"));
        form.setValue("number", "N2");
        // The role saved from the reset form keeps index 3.
        form.click("bar_save");
        assertEquals(3, rows("hbos_virtteamroles", "number", "N2")[0].getInt("index"));
    }

    @Test
    void fieldsReactToTheNumberTheMainRoleTheRoleTypeAndTheTeam() {
        FormView form = opened(p);
        form.invokeOperation("donothing_modify");
        // Number E duplicates an existing role and adds an error; answering No to the main-role
        // question turns isdutypers back off.
        form.setValue("number", "E");
        form.setValue("isdutypers", true);
        form.confirm(MessageBoxResult.No);
        assertFalse((Boolean) value(form, "isdutypers"));
        // getModel().setValue sets the flag without any question; changing rolestypeid to 1020
        // then clears it.
        form.getModel().setValue("isdutypers", true);
        form.setValue("rolestypeid", 1020L);
        assertFalse((Boolean) value(form, "isdutypers"));
        // n is an enabled main role of b, so moving the role to b sets parentid to n and index to
        // 2.
        long n = role("N", b, "1", true);
        form.setValue("virtteamid", b);
        assertEquals(List.of(n, 2), List.of(value(form, "parentid"), value(form, "index")));
        assertEquals("error: 编码值重复，请重新填写", form.messages().get(0));
        // Three messages in all; only the first, the duplicate number error, is checked by its
        // text.
        assertEquals(3, form.messages().size());
    }

    @Test
    void aRoleOpensFromTheListWithTheButtonsOfItsState() {
        FormView form = opened(e);
        assertEquals("虚拟角色-E", form.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        // An enabled role offers change and disable, but not enable or modify.
        assertTrue(visible(form, "bar_change") && visible(form, "bar_disable"));
        assertFalse(visible(form, "bar_enable") || visible(form, "bar_modify"));
        ListView list = roles();
        // p is deleted after the list loaded, so its hyperlink reports the missing row.
        new HRBaseServiceHelper("hbos_virtteamroles").deleteByFilter(new QFilter[] { new QFilter("id", "=", p) });
        list.hyperlink(p, "number");
        assertEquals(List.of("error: 数据已不存在，可能被其他人删除了"), list.messages());
    }

    @Test
    void modifyingAPendingRoleRewritesItsVersion() {
        FormView form = opened(p);
        form.invokeOperation("donothing_modify");
        assertTrue(visible(form, "bar_save"));
        // Modify shows save, but not the change confirm button.
        assertFalse(visible(form, "bar_changeconfirm"));
        form.setValue("name", "P2");
        form.invokeOperation("save");
        DynamicObject[] versions = rows("hbos_virtteamroleshis", "bo", p);
        assertEquals("P2", versions[0].getString("name"));
        // Saving a pending role rewrites its single version instead of adding one, and records a
        // change event of type "3".
        assertEquals(1, versions.length);
        assertEquals("3", rows("hbos_virtteamchgevent", "sourcebo", p)[0].getString("operatetype"));
    }

    @Test
    void operationsOfTheFormCheckTheStoredStateFirst() {
        // Each operation is checked against the stored state first. Main role m cannot be disabled
        // or modified, and q of c cannot be enabled or changed; m still reads "1" afterwards.
        FormView main = opened(m);
        main.invokeOperation("donothing_disable");
        main.invokeOperation("donothing_modify");
        FormView pending = opened(q);
        pending.invokeOperation("donothing_enable");
        pending.invokeOperation("donothing_change");
        assertEquals(List.of("error: 主负责人角色不能被禁用", "error: 数据为已启用状态！"), main.messages());
        assertEquals(List.of("error: 所属虚拟团队被禁用,角色无法启用", "error: 仅支持已启用数据变更"), pending.messages());
        assertEquals("1", load("hbos_virtteamroles", m).getString("enable"));
    }

    @Test
    void enablingAndDisablingARoleFromItsFormMovesItsWorkRole() {
        // Enabling p creates its work role under a; disabling then sets both the role and the work
        // role to "0".
        FormView form = opened(p);
        form.invokeOperation("donothing_enable");
        assertEquals(List.of("1", "1", a), List.of(load("hbos_virtteamroles", p).getString("enable"), workRole(p).getString("enable"),
                workRole(p).getLong("adminorg.id")));
        assertTrue(visible(form, "bar_disable"));
        form.invokeOperation("donothing_disable");
        assertEquals("00", load("hbos_virtteamroles", p).getString("enable") + workRole(p).getString("enable"));
        assertEquals(List.of("success: 启用成功", "success: 禁用成功"), form.messages());
        // Enable and disable each add a version, giving three rows together with the first.
        assertEquals(3, rows("hbos_virtteamroleshis", "bo", p).length);
    }

    @Test
    void aConfirmedChangeMakesANewVersionAndMovesTheWorkRole() {
        FormView form = changing(e);
        // The change form opens in edit with the change confirm button and operation 1020
        // preselected; number is locked and save is hidden.
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());
        assertTrue(visible(form, "bar_changeconfirm"));
        assertFalse(enabled(form, "number") || visible(form, "bar_save"));
        assertEquals(1020L, value(form, "changeoper"));
        form.setValue("name", "E2");
        form.setValue("startdate", day(2022, 1, 1));
        // Confirming makes the old version non-current and adds a current one with the new name.
        // It also renames the work role and records a work role version of type "3"; the index
        // checks rely on the returned order.
        form.invokeOperation("donothing_changeconfirm");
        assertEquals("success: 变更成功", form.messages().get(0));
        DynamicObject[] versions = rows("hbos_virtteamroleshis", "bo", e);
        assertEquals(List.of(false, true), List.of(versions[0].getBoolean("iscurrentversion"), versions[1].getBoolean("iscurrentversion")));
        assertEquals("E2", versions[1].getString("name"));
        assertEquals("E2", workRole(e).getString("name"));
        assertEquals("3", rows("hbss_workroleshis", "bo", workRole(e).getPkValue())[0].getString("operatetype"));
        assertTrue(visible(form, "bar_change"));
    }

    @Test
    void aChangeThatFailsIsRolledBackAndNotReportedAsDone() {
        FormView form = changing(e);
        // With e's work role removed, change confirm throws a NullPointerException, and the role,
        // its single version and the form's messages stay as they were.
        new HRBaseServiceHelper("hbss_workroles").deleteByFilter(new QFilter[] { new QFilter("position.id", "=", e) });
        form.setValue("name", "E2");
        assertThrows(NullPointerException.class, () -> form.invokeOperation("donothing_changeconfirm"));
        assertEquals("E", load("hbos_virtteamroles", e).getString("name"));
        assertEquals(1, rows("hbos_virtteamroleshis", "bo", e).length);
        assertTrue(form.messages().isEmpty());
    }

    @Test
    void theTeamPickerListsEnabledTeamsOfPermittedOrgs() {
        long other = insert("hbos_adminorg", "name", "O2", "enable", "1");
        insert("hbos_virtteambase", "name", "D", "enable", "1", "belongadminorg", other);
        // The team picker uses the team tree list and lists a and b only, leaving out c and the
        // team under the other org.
        ListView picker = (ListView) opened(p).f7("virtteamid");
        assertEquals("hbos_virtteamquery", picker.getBillFormId());
        assertEquals(List.of(a, b), picker.rowIds().stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void attachmentsOfTheRoleAreShownUploadedAndRemoved() {
        // Role attachments are stored under form id hbos_virtteamrolestpl, not the role form's own
        // id.
        insert("bos_attachment", "formid", "hbos_virtteamrolestpl", "pkid", String.valueOf(e), "panel", "attachmentpanelap", "uid", "u1", "name", "a.txt");
        FormView form = opened(e);
        AttachmentPanel panel = form.getControl("attachmentpanelap");
        assertEquals("a.txt", ((List<Map<String, Object>>) panel.getData()).get(0).get("name"));
        panel.upload(Map.of("uid", "u2", "name", "b.txt", "url", "/b"));
        panel.remove(Map.of("uid", "u1"));
        // After save succeeds, one attachment remains, and it is b.txt.
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("b.txt", rows("bos_attachment", "pkid", String.valueOf(e))[0].getString("name"));
        assertEquals(1, rows("bos_attachment", "pkid", String.valueOf(e)).length);
    }

    /**
     * Joins a confirm form's three labels as total/fit/unfit, for example "2/1/1" for two rows
     * selected with one fit and one unfit.
     */
    static String counts(FormView confirm) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] { "lblallnum", "lblfitnum", "lblnofitnum" }) {
            text.append(text.length() == 0 ? "" : "/").append(((kd.bos.form.control.Label) confirm.getControl(key)).getText());
        }
        return text.toString();
    }

    /**
     * Selects the given roles in a's node of the list and runs one operation.
     */
    ListView acted(String operation, long... ids) {
        ListView list = roles();
        list.select(java.util.Arrays.stream(ids).boxed().toArray());
        list.invokeOperation(operation);
        return list;
    }

    @Test
    void aTeamsRoleListShowsItsRolesAndOpensThemForItsTeam() {
        // A list opened with a's id shows its three roles m, e and p, but not q of c.
        ListView list = list("hbos_virtteamroles", null, "currentObjectPKId", String.valueOf(a));
        assertEquals(java.util.Set.of(m, e, p), new java.util.HashSet<>(list.rowIds()));
        list.hyperlink(e, "number");
        // Opened from this list, the role form hides its title panel and receives a
        // customvariables map marking the team as the source.
        assertFalse(visible(list.lastShown(), "titleapanel"));
        assertEquals("source_virtteam", ((Map<?, ?>) list.lastShown().getFormShowParameter().getCustomParam("customvariables")).get("virtteam_relatesource"));
    }

    @Test
    void changeTakesOneEnabledRole() {
        // Three refusals: nothing selected, two selected, and pending p.
        assertEquals(List.of("tip: 请选择要执行的数据"), acted("donothing_change").messages());
        assertEquals(List.of("error: 变更操作仅支持单选"), acted("donothing_change", e, m).messages());
        assertEquals(List.of("error: 仅支持已启用数据变更"), acted("donothing_change", p).messages());
    }

    @Test
    void changeResultsListTheVersionsOfTheSelectedRoles() {
        // Change results open hbos_virtroleschglist with the selected ids as pkIds and list the
        // version rows of those roles.
        ListView results = (ListView) acted("donothing_changeresult", e).lastShown();
        assertEquals("hbos_virtroleschglist", results.getBillFormId());
        assertEquals(List.of(e), results.getFormShowParameter().getCustomParam("pkIds"));
        assertEquals(List.of(rows("hbos_virtteamroleshis", "bo", e)[0].getPkValue()), results.rowIds());
    }

    @Test
    void changeResultsWithNoRoleSelectedListTheVersionsOfTheRolesOfPermittedOrgs() {
        // A role of a team under another org is seeded; with nothing selected, the results list
        // the versions of m, e, p and q only.
        long other = insert("hbos_adminorg", "name", "O2", "enable", "1");
        role("R", insert("hbos_virtteambase", "name", "D", "enable", "1", "belongadminorg", other), "2", false);
        ListView results = (ListView) acted("donothing_changeresult").lastShown();
        // Maps each version row back to its role through bo, then sorts for an order-free check.
        assertEquals(List.of(m, e, p, q), results.rowIds().stream().map(id -> load("hbos_virtteamroleshis", id).get("bo")).sorted()
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void enablingFitRolesAtOnceOrThroughTheConfirmForm() {
        // A single pending role is enabled at once along with its work role.
        ListView list = acted("donothing_enable", p);
        assertEquals(List.of("1", "1"), List.of(load("hbos_virtteamroles", p).getString("enable"), workRole(p).getString("enable")));
        assertEquals(List.of("success: 启用成功"), list.messages());
        role("R", a, "2", false);
        // q, whose team is not enabled, and pending R of a form a mixed selection: the form counts
        // 2/1/1, and its exportdatalist holds q's reason.
        list = acted("donothing_enable", q, rows("hbos_virtteamroles", "number", "R")[0].getLong("id"));
        FormView confirm = list.lastShown();
        assertEquals("2/1/1", counts(confirm));
        assertEquals("所属虚拟团队被禁用,角色无法启用", ((List<Map<String, Object>>) confirm.getFormShowParameter().getCustomParam("exportdatalist")).get(0).get("notCanOperCourse"));
        // OK enables only R, while q stays "2".
        confirm.click("btnok");
        assertEquals("12", rows("hbos_virtteamroles", "number", "R")[0].getString("enable") + load("hbos_virtteamroles", q).getString("enable"));
        assertEquals(List.of("success: 启用成功"), list.messages());
    }

    @Test
    void disablingSkipsTheMainRole() {
        assertEquals(List.of("success: 禁用成功"), acted("donothing_disable", e).messages());
        assertEquals("00", load("hbos_virtteamroles", e).getString("enable") + workRole(e).getString("enable"));
        assertEquals(List.of("error: 主负责人角色不能被禁用"), acted("donothing_disable", m).messages());
        // Selecting m with the enabled F opens the confirm form; OK disables F and leaves m at
        // "1".
        acted("donothing_disable", m, role("F", a, "1", false)).lastShown().click("btnok");
        assertEquals("10", load("hbos_virtteamroles", m).getString("enable") + rows("hbos_virtteamroles", "number", "F")[0].getString("enable"));
    }

    @Test
    void deletingTakesPendingRolesWithTheirVersions() {
        assertEquals(List.of("error: 只能删除待启用的数据！"), acted("donothing_delete", e).messages());
        // With p and e selected, OK deletes p with its versions and leaves e.
        ListView list = acted("donothing_delete", p, e);
        assertEquals("2/1/1", counts(list.lastShown()));
        list.lastShown().click("btnok");
        assertNull(load("hbos_virtteamroles", p));
        assertEquals(0, rows("hbos_virtteamroleshis", "bo", p).length);
        assertEquals(List.of("success: 删除成功"), list.messages());
        // q alone is deleted directly, with no form.
        assertEquals(List.of("success: 删除成功"), acted("donothing_delete", q).messages());
        assertNull(load("hbos_virtteamroles", q));
    }
}
