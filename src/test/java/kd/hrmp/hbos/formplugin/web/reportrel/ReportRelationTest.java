/*
 * Exercises the reporting-relation list, its change-record list and its edit form in the HrTest
 * host. seed() builds one org, one position under it, two reporting types with basedata 1010 and
 * 1020, and work roles: A and B with createtype 1, one with createtype 2 and a fourth with enable
 * 0. It also adds one relation on the position using type1010 and one on the org using type1020.
 * Lists are opened the way their parent page opens them, so the currentObjectPKId parameter
 * decides which rows, filter items and picker rows the assertions see.
 */
package kd.hrmp.hbos.formplugin.web.reportrel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.hrmp.hbos.HrTest;

class ReportRelationTest extends HrTest {

    /**
     * Ids of rows seeded by seed(), which runs again before each test, so every test starts from
     * the same rows.
     */
    long org;
    long pos;
    long type1010;
    long type1020;
    long roleA;
    long roleB;
    long sysRole;
    long relPos;
    long relOrg;

    @BeforeEach
    void seed() {
        // The order matters because each insert takes ids returned by earlier ones: standard, then
        // type, org, position, roles, relations.
        long std = insert("hbos_adminorgtypestd", "id", 1040L, "name", "部门");
        long deptType = insert("hbos_adminorgtype", "name", "部门", "adminorgtypest", std);
        org = insert("hbos_adminorg", "number", "O1", "name", "总部", "adminorgtype", deptType);
        pos = insert("hbos_position", "number", "P1", "name", "经理", "adminorg", org);
        type1010 = insert("hbss_orgteamtype", "name", "直线", "basedata", 1010L);
        type1020 = insert("hbss_orgteamtype", "name", "虚线", "basedata", 1020L);
        roleA = insert("hbss_workroles", "name", "A", "adminorg", org, "createtype", "1");
        roleB = insert("hbss_workroles", "name", "B", "adminorg", org, "createtype", "1");
        sysRole = insert("hbss_workroles", "name", "系统", "adminorg", org, "createtype", "2");
        // The id is not kept; the picker assertions in pickersOfTheRelationFormAreFiltered expect
        // this enable-0 role never to appear.
        insert("hbss_workroles", "name", "停用", "adminorg", org, "createtype", "1", "enable", "0");
        relPos = insert("hbss_reportingrelation", "role", roleA, "position", pos, "reportingtype", type1010);
        relOrg = insert("hbss_reportingrelation", "role", roleB, "adminorg", org, "reportingtype", type1020);
    }

    /** The list as its parent page shows it: page of the object, relate page, list. */
    private ListView listUnder(String pageForm, long id) {
        // Both the object page and the list get the id as currentObjectPKId, and the relate page
        // is opened with the object page as its parent, so the list sits two levels below it.
        FormView page = open(pageForm, id, null, "currentObjectPKId", String.valueOf(id));
        FormView relatePage = open("hbos_reportrelpage", null, page);
        return list("hbos_reportrelation", relatePage, "currentObjectPKId", String.valueOf(id));
    }

    @Test
    void listIsScopedToThePageThatOpenedIt() {
        // Both position page forms yield only relPos, even though relOrg's org is the position's
        // own org.
        assertEquals(List.of(relPos), listUnder("hbos_position", pos).rowIds());
        assertEquals(List.of(relPos), listUnder("hbos_positionrelateinfo", pos).rowIds());
        ListView orgList = listUnder("hbos_adminorg", org);
        assertEquals(List.of(relOrg), orgList.rowIds());
        // The first filter column of the org list offers only type1010's id, although the org's
        // own relation uses type1020.
        CommonFilterColumn typeFilter = (CommonFilterColumn) orgList.filterColumns().get(0);
        assertEquals(List.of(String.valueOf(type1010)),
                typeFilter.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // The role.name picker on the org list is expected to be limited by one custom filter on
        // the org id.
        assertEquals("adminorg = " + org, orgList.filterF7("role.name").getCustomQFilters().get(0).toString());
    }

    @Test
    void showChangeOpensTheChangeRecordsOfTheSelectedRelations() {
        // Four records: relPos with operatetype 1, 2 and 3 at 1000, 2000 and 3000 ms, and one for
        // relOrg at 4000.
        insert("hbos_reportrelchange", "relation", relPos, "position", pos, "operatetype", "1", "operatedate", new Date(1000));
        long newest = insert("hbos_reportrelchange", "relation", relPos, "position", pos, "operatetype", "2", "operatedate", new Date(2000));
        insert("hbos_reportrelchange", "relation", relPos, "position", pos, "operatetype", "3", "operatedate", new Date(3000));
        insert("hbos_reportrelchange", "relation", relOrg, "position", pos, "operatetype", "1", "operatedate", new Date(4000));
        ListView list = listUnder("hbos_position", pos);
        list.select(relPos);
        list.invokeOperation("showchange");
        ListView changes = (ListView) list.lastShown();
        assertEquals("hbos_reportrelchange", changes.getBillFormId());
        assertEquals(String.valueOf(pos), changes.getFormShowParameter().getCustomParam("position"));
        // Two rows remain, relPos's types 1 and 2; the type 3 record and relOrg's record drop out,
        // and the record at 2000 comes before the one at 1000.
        assertEquals(2, changes.rowIds().size());
        assertEquals(newest, changes.rowIds().get(0));
    }

    @Test
    void newRelationIsRefusedUnderADisabledPositionOrOrg() {
        ListView list = listUnder("hbos_position", pos);
        list.invokeOperation("new");
        assertEquals("hbos_reportrelation", list.lastShown().getFormShowParameter().getFormId());

        // Re-inserting with the position's own id and enable 0 makes the next list open under a
        // disabled position.
        insert("hbos_position", "id", pos, "number", "P1", "name", "经理", "enable", "0");
        ListView disabled = listUnder("hbos_position", pos);
        disabled.invokeOperation("new");
        // Refusal shows no form and leaves exactly one error message.
        assertNull(disabled.lastShown());
        assertEquals(List.of("error: 岗位未启用，请先启用岗位后重试"), disabled.messages());

        // The org is disabled by load, set and save rather than by a second insert.
        DynamicObject disabledOrg = load("hbos_adminorg", org);
        disabledOrg.set("enable", "0");
        ORM.create().save(disabledOrg);
        ListView orgList = listUnder("hbos_adminorg", org);
        orgList.invokeOperation("new");
        assertEquals(List.of("error: 行政组织未启用，请先启用行政组织后重试"), orgList.messages());
    }

    @Test
    void changeListShowsTheRecordsOfItsParams() {
        // older and newer share operatedate 1000 and differ only in modifytime, 5000 against 6000.
        long older = insert("hbos_reportrelchange", "relation", relOrg, "adminorg", org, "operatetype", "1",
                "operatedate", new Date(1000), "modifytime", new Date(5000));
        long newer = insert("hbos_reportrelchange", "relation", relOrg, "adminorg", org, "operatetype", "1",
                "operatedate", new Date(1000), "modifytime", new Date(6000));
        insert("hbos_reportrelchange", "relation", relOrg, "adminorg", org, "operatetype", "3", "operatedate", new Date(9000));
        ListView all = list("hbos_reportrelchange", null);
        // Expected order newer then older shows ties on operatedate are broken by later modifytime
        // first; the operatetype 3 record at 9000 is left out.
        assertEquals(List.of(newer, older), all.rowIds());
        // No record has position pos, so the rows are empty while both params still reach the
        // role.name filter.
        ListView scoped = list("hbos_reportrelchange", null, "adminorg", String.valueOf(org), "position", String.valueOf(pos));
        assertTrue(scoped.rowIds().isEmpty());
        assertEquals("position in " + pos + " AND (adminorg in " + org + ")",
                scoped.filterF7("role.name").getCustomQFilters().get(0).toString());
    }

    @Test
    void pickersOfTheRelationFormAreFiltered() {
        ListView list = listUnder("hbos_adminorg", org);
        list.invokeOperation("new");
        FormView edit = list.lastShown();
        ListView rolePicker = (ListView) edit.f7("role");
        assertEquals("bos_listf7", rolePicker.getFormShowParameter().getFormId());
        // Only createtype 1 roles of the org are offered; sysRole with createtype 2 and the
        // enable-0 role are left out.
        assertEquals(List.of(roleA, roleB), rolePicker.rowIds());
        rolePicker.pick(roleA);
        assertEquals(roleA, edit.getModel().getDataEntity().getLong("role.id"));
        // After roleA is picked, the parent picker drops roleA and offers roleB and sysRole, so
        // createtype 2 is allowed there.
        assertEquals(List.of(roleB, sysRole), ((ListView) edit.f7("parent")).rowIds());
        assertEquals(List.of(type1010), ((ListView) edit.f7("reportingtype")).rowIds());
    }
}
