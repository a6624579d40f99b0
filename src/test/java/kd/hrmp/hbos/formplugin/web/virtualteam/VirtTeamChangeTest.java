/*
 * Tests the team change bill, the change list, its export and the expanded change detail. A bill
 * is opened with orgId set to a team, filled and confirmed through submitandchange; the event id
 * stored on the bill then links it to the change list rows and to the team's versions. Checks
 * cover prefilled values and locked fields, date and name rules, the parent picker's tree and
 * long-number matching, the versions and event written on confirm, branch moves, permission-scoped
 * listing, export lines and the before-and-after comparison.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The change bill of a team (prefill, rules, parent picker, confirm), the change list, its export and the change detail. */
class VirtTeamChangeTest extends VirtTeamTestBase {

    /**
     * A new bill whose orgId param picks the team to change.
     */
    static FormView bill(long team) {
        return open("hbos_virtteamchg", null, null, "orgId", team);
    }

    /** Changes the team's name from the given day through its change bill; the change event's id. */
    static long change(FormView bill, String name) {
        // Name first, then a start of 2024-01-01, then submitandchange; the returned id is read
        // from the bill's event field after confirming.
        bill.setValue("name", name);
        bill.setValue("startdate", day(2024, 1, 1));
        bill.invokeOperation("submitandchange");
        return bill.getModel().getDataEntity().getLong("event");
    }

    static Object value(FormView page, String key) {
        return VirtTeamPageTest.value(page, key);
    }

    @Test
    void billIsFilledWithTheTeamsCurrentVersion() {
        FormView bill = bill(b);
        assertEquals("B", value(bill, "name"));
        assertEquals(a, value(bill, "parent"));
        assertEquals(b, value(bill, "virtteam"));
        // The start date may not be earlier than 2020-01-01, operater is 1, and number is locked;
        // parent is editable on b's bill but locked on a's.
        assertEquals(day(2020, 1, 1), ((DateEdit) bill.getControl("startdate")).getMinDate());
        assertEquals(1L, value(bill, "operater"));
        assertFalse(((Control) bill.getControl("number")).isEnable());
        assertTrue(((Control) bill.getControl("parent")).isEnable());
        assertFalse(((Control) bill(a).getControl("parent")).isEnable());
    }

    @Test
    void datesMayNotLieAheadOrBeforeTheEstablishment() {
        FormView bill = bill(b);
        // A future establishment date is refused with an error and cleared.
        bill.setValue("establishmentdate", day(2099, 1, 1));
        assertEquals("error: 成立日期不晚于当前日期，请重新选择。", bill.messages().get(0));
        assertNull(value(bill, "establishmentdate"));
        bill.setValue("establishmentdate", day(2021, 1, 1));
        // A start of 2020-06-01 before the 2021-01-01 establishment is refused as the second
        // message and cleared.
        bill.setValue("startdate", day(2020, 6, 1));
        assertEquals("error: 生效日期需晚于成立日期，请重新选择。", bill.messages().get(1));
        assertNull(value(bill, "startdate"));
        // Moving establishment to 2023 after a 2022 start clears the start date.
        bill.setValue("startdate", day(2022, 1, 1));
        bill.setValue("establishmentdate", day(2023, 1, 1));
        assertNull(value(bill, "startdate"));
    }

    @Test
    void nameOfASiblingIsReported() {
        FormView bill = bill(c);
        bill.setValue("name", "A");
        assertEquals("error: 名称重复，请重新填写。", bill.messages().get(0));
        // C2 adds no message, so the message list stays at one.
        bill.setValue("name", "C2");
        assertEquals(1, bill.messages().size());
    }

    @Test
    void parentPickerOffersTheTreeOfPermittedTeamsOutsideTheTeamsOwnBranch() {
        // E lies in b's own branch, and D is re-inserted with belongadminorg set to the new org
        // O2; the picker for b shows only a, also after clicking a's node.
        team("E", b, "1");
        long other = insert("hbos_adminorg", "name", "O2", "enable", "1");
        long d = team("D", a, "1");
        insert("hbos_virtteambase", "id", d, "name", "D", "enable", "1", "belongadminorg", other);
        ListView picker = (ListView) bill(b).f7("parent");
        assertEquals("hbos_virtteamquery", picker.getBillFormId());
        assertEquals(List.of(a), picker.rowIds());
        picker.clickNode(String.valueOf(a));
        assertEquals(List.of(a), picker.rowIds());
    }

    @Test
    void parentPickerMatchesWholeLongNumberSegments() {
        // Ids share digit prefixes: q's id starts with p's digits and s's id starts with r's, but
        // only p and s are r's ancestor and sibling.
        long p = team(1100000000001L, "P", 0, "1");
        long r = team(1200000000001L, "R", p, "1");
        long s = team(12000000000012L, "S", p, "1");
        team(11000000000012L, "Q", 0, "1");
        // p and s are offered while r's branch is excluded; string-prefix matching would wrongly
        // drop s, whose id starts with r's digits.
        assertEquals(List.of(p, s), ((ListView) bill(r).f7("parent")).rowIds());
    }

    @Test
    void confirmedChangeMakesTheTeamsNewVersionAndEvent() {
        ListView list = list("hbos_virtteamquery", null);
        list.select(b);
        list.invokeOperation("donothing_change");
        // The change operation on a selected list row opens the bill for that team.
        FormView bill = list.lastShown();
        long event = change(bill, "B2");
        assertEquals("success: 变更成功", bill.messages().get(0));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertFalse(((Control) bill.getControl("bar_confirmchange")).isVisible());
        assertEquals("B2", load("hbos_virtteambase", b).getString("name"));
        DynamicObject[] versions = versions(b);
        // The old version ends 2023-12-31, the day before the 2024-01-01 start, with datastatus
        // "0"; the new one carries the event in ce and keeps the parent.
        assertEquals(day(2023, 12, 31), versions[0].getDate("bsled"));
        assertEquals("0", versions[0].getString("datastatus"));
        assertEquals(event, versions[1].getLong("ce"));
        assertEquals("B2", versions[1].getString("name"));
        assertEquals(a, versions[1].getLong("parent.id"));
        // The event records the bill entity as sourceentity and the team as sourcebo.
        DynamicObject e = load("hbos_virtteamchgevent", event);
        assertEquals("hbos_virtteamchg", e.getString("sourceentity"));
        assertEquals(b, e.getLong("sourcebo"));
    }

    @Test
    void changeOfParentMovesTheTeamsBranch() {
        long d = team("D", b, "1");
        FormView bill = bill(b);
        bill.setValue("parent", c);
        change(bill, "B");
        // Long numbers join ids with "!": after b moves under c, b reads c!b and its child d reads
        // c!b!d.
        assertEquals(c + "!" + b, structOf(b).getString("structlongnumber"));
        assertEquals(c + "!" + b + "!" + d, structOf(d).getString("structlongnumber"));
        assertEquals(c, load("hbos_virtteambase", b).getLong("parent.id"));
    }

    @Test
    void changeListShowsTheChangesOfTheTeamsOrOfThePermittedOrgsWithTheirFields() {
        long eventB = change(bill(b), "B2");
        long eventA = change(bill(a), "A2");
        // An orgId list limits rows to those teams' events; without it both events show.
        assertEquals(List.of(eventB), list("hbos_virtteamchglist", null, "orgId", List.of(b)).rowIds());
        ListView all = list("hbos_virtteamchglist", null);
        assertEquals(java.util.Set.of(eventA, eventB), java.util.Set.copyOf(all.rowIds()));
        // The first row's changefield joins the captions of the changed name and start date with a
        // comma.
        assertEquals("名称,生效日期", all.cells().get(0).get("changefield"));
        insert("hbss_permfile", "id", 1L, "user", 2L);
        // With user 2 current and a permfile row for that user, the list shows no events.
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        assertEquals(List.of(), list("hbos_virtteamchglist", null).rowIds());
    }

    static List<String> export(ListView list) throws Exception {
        list.invokeOperation("donothing_export");
        // The export's file path is a URI in the second element of the list's first action.
        return Files.readAllLines(Path.of(URI.create((String) list.actions().get(0)[1])));
    }

    @Test
    void exportWritesARowPerChangedField() throws Exception {
        change(bill(b), "B2");
        List<String> lines = export(list("hbos_virtteamchglist", null, "orgId", List.of(b)));
        assertEquals("\"序号\",\"变更操作\",\"编码\",\"名称\",\"字段\",\"变更前\",\"变更后\",\"操作人\",\"操作日期\"", lines.get(0));
        assertTrue(lines.get(1).startsWith("\"1\",\"\",\"NB\",\"B2\",\"名称\",\"B\",\"B2\",\"管理员\","));
        // Three lines: the header and one row for each of the two changed fields.
        assertEquals(3, lines.size());
    }

    @Test
    void exportTakesNameAndNumberFromEachEventsOwnBill() throws Exception {
        // A stored bill with id 7 for a and number NA; changing through it checks that exported
        // rows take number and name from each event's own bill.
        long older = insert("hbos_virtteamchg", "id", 7L, "virtteam", a, "number", "NA", "belongadminorg", org);
        change(bill(b), "B2");
        FormView billA = open("hbos_virtteamchg", older, null);
        billA.setValue("name", "A2");
        billA.setValue("startdate", day(2024, 1, 1));
        billA.invokeOperation("submitandchange");
        List<String> lines = export(list("hbos_virtteamchglist", null));
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"NB\",\"B2\",\"名称\",\"B\",\"B2\"")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"NA\",\"A2\",\"名称\",\"A\",\"A2\"")), lines.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void expandingAChangeComparesTheVersionsBeforeAndAfterIt() {
        change(bill(a), "A2");
        long event = change(bill(b), "B2");
        // Expanding an event opens a detail with three panels: captions on the left, values after
        // on rdetailrightap and values before on ldetailrightap.
        FormView detail = list("hbos_virtteamchglist", null).expand(event);
        Map<String, Object> names = ((Control) detail.getControl("rdetailleftap")).getMetadata();
        Map<String, Object> after = ((Control) detail.getControl("rdetailrightap")).getMetadata();
        Map<String, Object> before = ((Control) detail.getControl("ldetailrightap")).getMetadata();
        List<String> captions = ((List<Map<String, Object>>) names.get("items")).stream().map(i -> String.valueOf(i.get("name"))).collect(Collectors.toList());
        // The name caption's index selects the matching item in both value panels.
        int at = captions.indexOf("名称");
        assertEquals("B2", String.valueOf(((List<Map<String, Object>>) after.get("items")).get(at).get("name")));
        assertEquals("B", String.valueOf(((List<Map<String, Object>>) before.get("items")).get(at).get("name")));
        // The changed value in the after panel carries the #26B175 fore colour.
        assertEquals("#26B175", ((List<Map<String, Object>>) after.get("items")).get(at).get("foreColor"));
    }
}
