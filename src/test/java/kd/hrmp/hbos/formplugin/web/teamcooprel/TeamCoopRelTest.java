/*
 * Drives the list and form of cooperation relations between one org and one project team in the
 * HrTest host. seed() registers the org and the team as enabled hbss_orgteam rows under their own
 * ids, the team with orgtype 1020, and adds relation types A, 1110 and B. relation() adds a
 * relation of the org with the team and type A with a chosen enable value and start date, and
 * list() opens the list with the org's id as currentObjectPKId. The tests check scoping, read-only
 * opening, new-relation rules, enable, disable and delete on uniform and mixed selections, the
 * team dialog and the type picker filter.
 */
package kd.hrmp.hbos.formplugin.web.teamcooprel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/** Cooperation relations of org O (established 2020-01-01) with project team P (from 2020-06-01); types A and the excluded 1110 of orgs, B of teams. */
class TeamCoopRelTest extends HrTest {

    long org;
    long team;
    long typeA;

    /**
     * month is 1-based and converted to GregorianCalendar's 0-based month; day(2020, 6, 1) builds
     * GregorianCalendar(2020, 5, 1), local midnight.
     */
    static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @BeforeEach
    void seed() {
        org = insert("hbos_adminorg", "name", "O", "enable", "1", "establishmentdate", day(2020, 1, 1));
        // The orgteam row reuses the org's id, so set() on hbss_orgteam with that id later
        // disables the org for the enable checks.
        insert("hbss_orgteam", "id", org, "enable", "1");
        team = insert("hbos_projteambase", "number", "P", "name", "P", "enable", "1", "startdate", day(2020, 6, 1));
        insert("hbss_orgtype", "id", 1020L, "name", "项目团队");
        insert("hbss_orgteam", "id", team, "orgtype", 1020L, "enable", "1", "startdate", day(2020, 6, 1));
        typeA = insert("hbss_orgteamtype", "name", "A", "basedata", 1010L);
        insert("hbss_orgteamtype", "id", 1110L, "name", "X", "basedata", 1010L);
        insert("hbss_orgteamtype", "name", "B", "basedata", 1020L);
    }

    /**
     * The tests use enable "2" for pending, "1" for enabled and "0" for disabled relations.
     */
    long relation(String enable, Date start) {
        return insert("hbos_teamcooprel", "org", org, "cooporgteamid", team, "coopreltypeid", typeA, "enable", enable, "startdate", start);
    }

    ListView list() {
        return list("hbos_teamcooprel", null, "currentObjectPKId", String.valueOf(org));
    }

    @Test
    void theListShowsTheOrgsRelationsAndOffersOnlyItsRelationTypes() {
        long mine = relation("1", day(2021, 1, 1));
        // A relation of another org, which must not show in this org's list.
        insert("hbos_teamcooprel", "org", insert("hbos_adminorg", "name", "O2"), "enable", "1");
        ListView list = list();
        assertEquals(List.of(mine), list.rowIds());
        List<String> types = ((kd.bos.filter.CommonFilterColumn) list.filterColumns().get(0)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
        // The type filter lists 1110 and type A, both with basedata 1010, and leaves out B with
        // 1020.
        assertEquals(List.of("1110", String.valueOf(typeA)), types);
        assertTrue(list.filterF7("coopreltypeid.id").getQfilters().get(0).toString().startsWith("id in ["));
    }

    @Test
    void aRelationOpensReadOnlyWithModifyOfferedWhilePending() {
        long pending = relation("2", day(2021, 1, 1));
        ListView list = list();
        // A pending relation opens in VIEW with barmodify shown; an enabled one opened by
        // hyperlink hides it.
        list.doubleClick(pending);
        FormView form = list.lastShown();
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        assertTrue(((Control) form.getControl("barmodify")).isVisible());
        assertEquals("P", form.getModel().getValue("coopname"));
        list.hyperlink(relation("1", day(2021, 1, 1)), "cooporgteamid.name");
        assertFalse(((Control) list.lastShown().getControl("barmodify")).isVisible());
    }

    @Test
    void aNewRelationIsForTheEnabledOrgAndTakesEffectUntilToday() {
        ListView list = list();
        // The new form is preset with the list's org, and its start date may not be picked later
        // than now.
        list.itemClick("toolbarap", "tblnew");
        FormView form = list.lastShown();
        assertEquals(org, form.getModel().getDataEntity().getLong("org.id"));
        assertFalse(((DateEdit) form.getControl("startdate")).getMaxDate().after(new Date()));
        // A list for a newly inserted org with enable 0 refuses tblnew with one error and opens no
        // form.
        ListView disabled = list("hbos_teamcooprel", null, "currentObjectPKId", String.valueOf(insert("hbos_adminorg", "enable", "0")));
        disabled.itemClick("toolbarap", "tblnew");
        assertEquals(List.of("error: 只能给已启用的行政组织新增协作关系。请启用行政组织后，再操作。"), disabled.messages());
        assertTrue(disabled.shownForms().isEmpty());
    }

    /**
     * Reads the stored enable value, so it shows what the operations saved.
     */
    static String enable(long relation) {
        return load("hbos_teamcooprel", relation).getString("enable");
    }

    @Test
    void enableDisableAndDeleteActOnUniformSelectionsDirectlyAndOnMixedOnesThroughTheConfirmForm() {
        long r1 = relation("2", day(2021, 1, 1));
        long r2 = relation("2", day(2021, 1, 1));
        ListView list = list();
        // Uniform selections act directly: both pending rows are enabled, then r1 alone is
        // disabled, giving "0" and "1".
        list.select(r1, r2);
        list.invokeOperation("donothing_enable");
        list.select(r1);
        list.invokeOperation("donothing_disable");
        assertEquals(List.of("0", "1"), List.of(enable(r1), enable(r2)));
        long r3 = relation("2", day(2021, 1, 1));
        list.select(r3);
        // Deleting the single pending r3 removes its row, so load returns null.
        list.invokeOperation("donothing_delete");
        assertNull(load("hbos_teamcooprel", r3));
        r3 = relation("2", day(2021, 1, 1));
        // r1 disabled, r2 enabled and r3 pending make a mixed selection; enable then shows a
        // confirm form, and its btnok enables all three.
        list.select(r1, r2, r3);
        list.invokeOperation("donothing_enable");
        list.lastShown().click("btnok");
        assertEquals(List.of("1", "1", "1"), List.of(enable(r1), enable(r2), enable(r3)));
        // Four success messages: the mixed enable through the confirm form adds one, like the
        // direct enable.
        assertEquals(List.of("success: 启用成功", "success: 禁用成功", "success: 删除成功", "success: 启用成功"), list.messages());
    }

    @Test
    void uniformSelectionsThatDoNotFitAreRefused() {
        // pending starts 2019-01-01, before the org's 2020-01-01 establishment; early starts
        // 2020-03-01, after it but before the team's 2020-06-01 start.
        long pending = relation("2", day(2019, 1, 1));
        long disabled = relation("0", day(2021, 1, 1));
        long early = relation("2", day(2020, 3, 1));
        ListView list = list();
        // Enabling pending and then early gives the two start-date tips in that order.
        for (long[] sel : new long[][] { { pending }, { early } }) {
            list.select(sel[0]);
            list.invokeOperation("donothing_enable");
        }
        set("hbss_orgteam", team, "enable", "0");
        list.invokeOperation("donothing_enable");
        set("hbss_orgteam", org, "enable", "0");
        list.invokeOperation("donothing_enable");
        // Disabling a disabled relation gives a tip, and deleting it gives an error because only
        // pending rows may be deleted.
        list.select(disabled);
        list.invokeOperation("donothing_disable");
        list.invokeOperation("donothing_delete");
        // Disabling a pending relation is refused with a tip, and its stored enable stays "2".
        list.select(pending);
        list.invokeOperation("donothing_disable");
        assertEquals(List.of("tip: 生效日期不能早于当前行政组织成立日期", "tip: 生效日期不能早于协作组织生效日期", "tip: 协作组织未启用",
                "tip: 当前组织未启用", "tip: 数据已为禁用状态", "error: 只能删除待启用的数据！", "tip: 数据已为待启用状态"), list.messages());
        assertEquals("2", enable(pending));
    }

    /**
     * Loads, changes one field and saves the row through the ORM.
     */
    static void set(String entity, long id, String field, Object value) {
        kd.bos.dataentity.entity.DynamicObject row = load(entity, id);
        row.set(field, value);
        kd.bos.orm.ORM.create().save(row);
    }

    /** A new relation of O with P, chosen in the org-or-team dialog. */
    FormView newRelationWithTeam(ListView list) {
        list.itemClick("toolbarap", "tblnew");
        FormView form = list.lastShown();
        // f7 on cooporgteamid is expected to return null; the team is chosen by clicking its row
        // in the billlistproject list of the form's last shown form.
        assertNull(form.f7("cooporgteamid"));
        ((BillList) form.lastShown().getControl("billlistproject")).rowClick(team);
        return form;
    }

    @Test
    void choosingATeamShowsItOnTheRelation() {
        FormView form = newRelationWithTeam(list());
        // The chosen team fills the relation and copies number P, name P, enable 1 and start
        // 2020-06-01 into the coop fields.
        assertEquals(team, form.getModel().getDataEntity().getLong("cooporgteamid.id"));
        assertEquals("P/P/1", form.getModel().getValue("coopnumber") + "/" + form.getModel().getValue("coopname") + "/"
                + form.getModel().getValue("coopenable"));
        assertEquals(day(2020, 6, 1), form.getModel().getValue("coopstartdate"));
    }

    @Test
    void theFormsOperationsSaveEnableAndDisableTheRelation() {
        ListView list = list();
        FormView form = newRelationWithTeam(list);
        form.setValue("startdate", day(2021, 1, 1));
        // barsavenew saves, posts a success message and clears the team to 0 for the next entry;
        // the list then holds only the saved relation, so its first row id is that relation.
        form.itemClick("tbmain", "barsavenew");
        list.refresh();
        long saved = (Long) list.rowIds().get(0);
        assertEquals(List.of("success: 新增成功"), form.messages());
        assertEquals(0, form.getModel().getDataEntity().getLong("cooporgteamid.id"));
        list.doubleClick(saved);
        form = list.lastShown();
        // barmodify switches to EDIT and barsave persists the new enddate; enable and disable then
        // act on the stored row and leave the form in VIEW.
        form.itemClick("tbmain", "barmodify");
        assertEquals(OperationStatus.EDIT, form.getStatus());
        form.setValue("enddate", day(2030, 1, 1));
        form.itemClick("tbmain", "barsave");
        assertEquals(day(2030, 1, 1), load("hbos_teamcooprel", saved).getDate("enddate"));
        form.itemClick("tbmain", "barenable");
        assertEquals("1", enable(saved));
        form.itemClick("tbmain", "bardisable");
        assertEquals("0", enable(saved));
        assertEquals(OperationStatus.VIEW, form.getStatus());
        assertEquals(List.of("success: 启用成功", "success: 禁用成功"), form.messages());
    }

    @Test
    void theRelationTypePickerOffersTheOrgsTypesBut1110() {
        ListView list = list();
        list.itemClick("toolbarap", "tblnew");
        FormView picker = list.lastShown().f7("coopreltypeid");
        // The picker keeps 1110 in its id list but excludes it through the id != 1110 term joined
        // with AND.
        assertEquals("id != 1110 AND (id in [1110, " + typeA + "])",
                ((ListShowParameter) picker.getFormShowParameter()).getListFilterParameter().getFilter().toString());
    }
}
