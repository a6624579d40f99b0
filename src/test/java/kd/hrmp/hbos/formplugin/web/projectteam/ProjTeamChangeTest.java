/*
 * Exercises a team's change form, from opening it on the version in effect through the date, name,
 * city and parent checks, to confirming the change. It then follows the confirmed change into the
 * team's versions, its change event, the change list, the expanded before/after detail and the CSV
 * export. changeT1 is the shared step that makes one change of two fields, and several tests build
 * on it.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** The change form of a team, its change records, their detail and export. */
class ProjTeamChangeTest extends ProjTeamTest {

    /**
     * Opens the team page, clicks its change button and returns the form that click shows.
     */
    static FormView changeForm(long team) {
        FormView page = page(team);
        page.click("bar_change");
        return page.lastShown();
    }

    /**
     * Adds 86,400,000 ms (24 hours) to now, giving a date that the "not in the future" checks must
     * refuse.
     */
    static Date tomorrow() {
        return new Date(System.currentTimeMillis() + 86400000L);
    }

    @Test
    void theChangeFormStartsFromTheTeamsVersionInEffect() {
        long t1 = team("T1", "1", 0, "description", "旧");
        FormView change = changeForm(t1);
        assertEquals("旧", change.getModel().getValue("description"));
        assertEquals(t1, change.getModel().getDataEntity().getLong("projteam.id"));
        assertFalse(enabled(change, "parent"));
        DateEdit start = change.getControl("startdate");
        // The earliest start date offered is the seeded establishment date 2020-01-01, and the
        // latest is never after the present moment.
        assertEquals(day(2020, 1, 1), start.getMinDate());
        assertFalse(start.getMaxDate().after(new Date()));
        assertTrue(change.messages().isEmpty());
    }

    @Test
    void changeDatesAreCheckedAgainstTheParentTodayAndEachOther() {
        // T2 sits under T1, and team() establishes both on 2020-01-01.
        FormView change = changeForm(team("T2", "1", team("T1", "1", 0)));
        // 2019-01-01 is before the parent's establishment date, so the field is cleared and the
        // first message explains why.
        change.setValue("establishmentdate", day(2019, 1, 1));
        assertNull(change.getModel().getValue("establishmentdate"));
        // Tomorrow is refused as well and gives the second message.
        change.setValue("establishmentdate", tomorrow());
        assertNull(change.getModel().getValue("establishmentdate"));
        change.setValue("establishmentdate", day(2021, 1, 1));
        // 2020-06-01 is before the new establishment date 2021-01-01, so the start date is
        // cleared.
        change.setValue("startdate", day(2020, 6, 1));
        assertNull(change.getModel().getValue("startdate"));
        // A disband date equal to the establishment date is kept in the model, yet the last
        // message still reports it.
        change.setValue("disbanddate", day(2021, 1, 1));
        assertEquals(day(2021, 1, 1), change.getModel().getValue("disbanddate"));
        List<String> messages = change.messages();
        assertEquals("error: 需晚于上级项目团队的成立日期，请重新填写", messages.get(0));
        assertTrue(messages.get(1).startsWith("error: 成立日期不晚于{"));
        // The expected list holds the start-date message twice before the single disband-date
        // message.
        assertEquals(List.of("error: 生效日期需晚于成立日期，请重新选择。", "error: 生效日期需晚于成立日期，请重新选择。",
                "error: 解散日期需晚于成立日期，请重新选择。"), messages.subList(2, 5));
    }

    @Test
    void aNameTakenUnderTheSameParentIsReported() {
        long t1 = team("T1", "1", 0);
        team("T2", "1", t1);
        team("T4", "1", 0);
        FormView change = changeForm(team("T3", "1", t1));
        // T4 is a root team rather than a child of t1, so taking its name raises nothing; nor does
        // restoring the team's own name T3.
        change.setValue("name", "T4");
        change.setValue("name", "T3");
        assertTrue(change.messages().isEmpty());
        // T2 is a sibling under t1, so its name is reported as taken.
        change.setValue("name", "T2");
        assertEquals(List.of("error: 同级项目团队“名称”已存在，请修改"), change.messages());
    }

    @Test
    void aCitySetsItsCountryAndAnEmptyCityKeepsIt() {
        long country = insert("bd_country", "name", "中国");
        FormView change = changeForm(team("T1", "1", 0));
        // Picking a city fills its country, and clearing the city afterwards leaves that country
        // in place.
        change.setValue("city", insert("bd_city", "name", "深圳", "country", country));
        change.setValue("city", null);
        assertEquals(country, change.getModel().getDataEntity().getLong("country.id"));
    }

    @Test
    void theParentPickerOffersTheSameTreeButNotTheTeamOrItsSubTeams() {
        // The tree is R > A > B and R > AB, with RX as a separate root that must not be offered.
        long r = team("R", "1", 0);
        long a = team("A", "1", r);
        long b = team("B", "1", a);
        long ab = team("AB", "1", r);
        team("RX", "1", 0);
        FormView picker = changeForm(a).f7("parent");
        ListShowParameter p = (ListShowParameter) picker.getFormShowParameter();
        // The list filter covers the whole tree that A belongs to, without RX, and the first
        // QFilter holds A and its sub-team B.
        assertEquals(List.of(r, a, b, ab), p.getListFilterParameter().getFilter().getValue());
        assertEquals(List.of(a, b), p.getListFilterParameter().getQFilters().get(0).getValue());
    }

    /** Changes T1's name and start date through its change form. */
    long changeT1() {
        long t1 = team("T1", "1", 0);
        FormView change = changeForm(t1);
        change.setValue("name", "T1新");
        change.setValue("startdate", day(2023, 3, 1));
        change.click("bar_confirmchange");
        // After confirming, the model has no unsaved changes.
        assertFalse(change.getModel().getDataChanged());
        return t1;
    }

    @Test
    void submitAndChangeGivesTheTeamANewVersionFromItsStartDate() {
        long t1 = changeT1();
        assertEquals("T1新", load("hbos_projteambase", t1).getString("name"));
        List<DynamicObject> versions = versions(t1);
        assertEquals(List.of("T1", "T1新"), versions.stream().map(v -> v.getString("name")).collect(Collectors.toList()));
        // The old version ends on 2023-02-28, the day before the new version starts on 2023-03-01.
        assertEquals(day(2023, 2, 28), versions.get(0).getDate("bsled"));
        assertEquals(day(2023, 3, 1), versions.get(1).getDate("bsed"));
        // Loads hbos_projteammod with no filter and takes the first row, the only change made in
        // this test.
        DynamicObject mod = ORM.create().load("hbos_projteammod", null, null, 0).get(0);
        // The change row's event matches the new version's ce, and that event names
        // hbos_projteammod as its source entity.
        assertEquals(versions.get(1).getLong("ce"), mod.getLong("event"));
        assertEquals("hbos_projteammod", load("hbos_projteamchgevent", mod.getLong("event")).getString("sourceentity"));
    }

    ListView changeList(long team) {
        // The change list takes the team through the custom parameter orgId, as an array of ids.
        return list("hbos_projteamchangelist", null, "orgId", new Object[] { team });
    }

    @Test
    void theChangeListShowsTheChangesOfTheTeamWithTheFieldsTheyChanged() {
        long t1 = changeT1();
        ListView changes = changeList(t1);
        assertEquals(1, changes.rows().size());
        // changefield joins the captions of the changed fields with commas: the name and the start
        // date.
        assertEquals("名称,生效日期", changes.cells().get(0).get("changefield"));
        // Opening the list without orgId shows the same rows, and the unchanged T2 has none.
        assertEquals(changes.rowIds(), list("hbos_projteamchangelist", null).rowIds());
        assertTrue(changeList(team("T2", "1", 0)).rows().isEmpty());
    }

    @Test
    void aSubTeamMovedWithItsParentRecordsOnlyItsOwnLaterRename() {
        long gr = team("GR", "1", 0);
        long gb = team("GB", "1", gr);
        long ga = team("GA", "1", gr);
        long gs = team("GS", "1", ga);
        FormView move = changeForm(ga);
        // Moving GA under GB also carries GS along; only the later rename of GS must show up in
        // GS's change record.
        move.setValue("parent", gb);
        move.click("bar_confirmchange");
        FormView rename = changeForm(gs);
        rename.setValue("name", "一室");
        rename.click("bar_confirmchange");
        assertEquals("名称", changeList(gs).cells().get(0).get("changefield"));
    }

    @SuppressWarnings("unchecked")
    static List<String> texts(FormView view, String panel) {
        // Reads the panel's "items" metadata, an untyped list of maps, and returns each item's
        // name as text; hence the unchecked cast.
        return ((List<Map<String, Object>>) ((Control) view.getControl(panel)).getMetadata().get("items")).stream()
                .map(m -> m.get("name").toString()).collect(Collectors.toList());
    }

    @Test
    void expandingAChangeShowsItBeforeAndAfter() {
        ListView changes = changeList(changeT1());
        FormView detail = changes.expand(changes.rowIds().get(0));
        // The left panels list field captions, and the right panels hold the values at the same
        // index: ldetailrightap before the change, rdetailrightap after it.
        List<String> names = texts(detail, "ldetailleftap");
        int name = names.indexOf("名称");
        assertEquals("T1", texts(detail, "ldetailrightap").get(name));
        assertEquals("T1新", texts(detail, "rdetailrightap").get(name));
        assertEquals(names, texts(detail, "rdetailleftap"));
        changes.refresh();
        // Refreshing after the expand still leaves exactly one row.
        assertEquals(1, changes.rows().size());
    }

    @Test
    void exportWritesOneRowPerChangedField() throws Exception {
        ListView changes = changeList(changeT1());
        changes.invokeOperation("donothing_export");
        // The first action's second element is a file URI that points at the exported CSV.
        String url = (String) changes.actions().get(0)[1];
        List<String> lines = Files.readAllLines(Paths.get(new java.net.URI(url)), StandardCharsets.UTF_8);
        assertEquals("\"序号\",\"变更操作\",\"编码\",\"名称\",\"字段\",\"变更前\",\"变更后\",\"操作人\",\"操作日期\"", lines.get(0));
        assertTrue(lines.get(1).startsWith("\"1\",\"\",\"T1\",\"T1新\",\"名称\",\"T1\",\"T1新\""), lines.get(1));
        // A header plus one row for each of the two changed fields gives three lines; the name row
        // comes first.
        assertEquals(3, lines.size());
    }
}
