/*
 * Tests the role cooperation relations of one project team, with their ids reseeded before each
 * test. The relation list is opened as a role page opens it (role id, type 1210) or as a team page
 * does (team id, type 1150). From there the tests drive new and opened relation forms, the parent
 * and reporting-type pickers, and the enable, disable and delete operations. Mixed selections go
 * through a confirm form that exports each row's fitness and then acts only on the fit rows. Each
 * test checks the stored enable value, the form status or the messages the list and forms collect
 * in order.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

/**
 * Role cooperation relations of team T's project roles R1, R2 (enabled) and R3 (pending), whose work roles are W1, W2, W3;
 * reporting types: 隶属 (1010_S) and 协作 of project teams, 其他 of another kind; relations W1→W2 协作 pending (p12),
 * W2→W1 协作 enabled (e21), W1→W2 隶属 pending (m12).
 */
class ProjTeamRoleCptRelationTest extends HrTest {

    /**
     * Ids of the rows that seed() inserts before each test; they are named as in the class
     * comment.
     */
    long team;
    long r1;
    long r2;
    long r3;
    long w1;
    long w2;
    long w3;
    long member;
    long coop;
    long p12;
    long e21;
    long m12;

    /**
     * Delegates to ProjTeamTest.day because this class extends HrTest directly; the month is
     * 1-based.
     */
    static Date day(int year, int month, int day) {
        return ProjTeamTest.day(year, month, day);
    }

    @BeforeEach
    void seed() {
        // The team's hbss_orgteam row has orgtype 1020L, the same value the 隶属 and 协作 types carry
        // as basedata, while 其他 carries 1010L.
        insert("hbss_orgtype", "id", 1020L, "number", "1020_S");
        team = insert("hbos_projteambase", "name", "T", "enable", "1");
        insert("hbss_orgteam", "id", team, "orgtype", 1020L);
        r1 = insert("hbos_projectroles", "number", "R1", "name", "角色一", "projteam", team, "enable", "1", "startdate", day(2021, 1, 1));
        r2 = insert("hbos_projectroles", "number", "R2", "name", "角色二", "projteam", team, "enable", "1", "startdate", day(2021, 1, 1));
        // R3 and W3 are pending (enable "2") and have no start date, unlike the two enabled roles,
        // which start on 2021-01-01.
        r3 = insert("hbos_projectroles", "number", "R3", "name", "角色三", "projteam", team, "enable", "2");
        w1 = insert("hbss_workroles", "number", "W1", "name", "工一", "position", r1, "adminorg", team, "enable", "1", "startdate", day(2021, 1, 1));
        w2 = insert("hbss_workroles", "number", "W2", "name", "工二", "position", r2, "adminorg", team, "enable", "1", "startdate", day(2021, 1, 1));
        w3 = insert("hbss_workroles", "number", "W3", "name", "工三", "position", r3, "adminorg", team, "enable", "2");
        member = insert("hbss_orgteamtype", "number", "1010_S", "name", "隶属", "basedata", 1020L);
        coop = insert("hbss_orgteamtype", "number", "1020_S", "name", "协作", "basedata", 1020L);
        insert("hbss_orgteamtype", "number", "X", "name", "其他", "basedata", 1010L);
        // p12 and m12 link W1 to W2 with different types, and e21 links W2 back to W1 with the
        // same type as p12.
        p12 = relation(w1, w2, coop, "2");
        e21 = relation(w2, w1, coop, "1");
        m12 = relation(w1, w2, member, "2");
    }

    long relation(long role, long parent, long type, String enable) {
        // Every seeded relation belongs to the team and takes effect on 2021-06-01, after the
        // roles' start date.
        return insert("hbos_projrolerelation", "role", role, "parent", parent, "reportingtype", type, "enable", enable, "adminorg", team,
                "enabledate", day(2021, 6, 1));
    }

    ListView relations(long role, String entityType) {
        // Passes the current object id as a string together with the entity type that the list
        // filters on.
        return list("hbos_projrolerelation", null, "currentObjectPKId", String.valueOf(role), "hbss_entitytype_id", entityType);
    }

    /** A new relation of R1, as its role page's list opens it, with its effective date set. */
    FormView newRelation() {
        FormView form = blankRelation();
        // 2022-01-01 is after the roles' 2021-01-01 start and before today, so the date passes
        // both of the form's date checks.
        form.setValue("enabledate", day(2022, 1, 1));
        return form;
    }

    FormView blankRelation() {
        // Uses the "new" operation of R1's list and returns the form that operation shows, with no
        // effective date set.
        ListView list = relations(r1, "1210");
        list.invokeOperation("new");
        return list.lastShown();
    }

    static String caption(FormView form) {
        // Reads the localized caption of the parentposition field, which changes once a parent is
        // chosen.
        return ((BasedataEdit) form.getControl("parentposition")).getCaption().getLocaleValue();
    }

    @Test
    void aNewRelationOfARoleFillsTheRoleAndCaptionsTheParentByItsTeamType() {
        FormView form = newRelation();
        assertEquals("新增角色协作关系", form.getFormShowParameter().getCaption());
        // The role field holds work role W1, while projteamrole and position both hold R1, and
        // adminorg holds the team.
        assertEquals(List.of(w1, r1, team, r1), List.of(form.getModel().getDataEntity().getLong("role.id"),
                form.getModel().getDataEntity().getLong("projteamrole.id"), form.getModel().getDataEntity().getLong("adminorg.id"),
                form.getModel().getDataEntity().getLong("position.id")));
        assertFalse(ProjTeamTest.enabled(form, "projteamrole"));
        assertEquals("所属职责分工角色", caption(form));
        form.setValue("parent", w2);
        // Choosing W2 as parent fills parentposition with W2's position R2 and changes its
        // caption.
        assertEquals(r2, form.getModel().getDataEntity().getLong("parentposition.id"));
        assertEquals("所属项目角色", caption(form));
        assertTrue(ProjTeamTest.visible(form, "parentposition"));
    }

    @Test
    void aRelationOfTheSameTypeInEitherDirectionIsReported() {
        FormView form = newRelation();
        form.setValue("parent", w2);
        // Only e21 already joins these two roles with 协作, and it runs from W2 to W1, so the
        // reverse direction is also reported.
        form.setValue("reportingtype", coop);
        assertEquals(List.of("error: 角色类型为【协作】的已存在，请重新设置协作信息"), form.messages());
    }

    @Test
    void theEffectiveDateIsNeitherBeforeTheRolesNorInTheFuture() {
        FormView form = blankRelation();
        form.setValue("parent", w2);
        assertTrue(form.messages().isEmpty());
        // 2020-01-01 is before the roles' 2021-01-01 start, so saving fails.
        form.setValue("enabledate", day(2020, 1, 1));
        assertFalse(form.invokeOperation("save").isSuccess());
        form.setValue("enabledate", day(2022, 1, 1));
        form.setValue("enabledate", new Date(System.currentTimeMillis() + 86400000L));
        // A future date is refused, and the field reverts to the previous 2022-01-01 instead of
        // being cleared.
        assertEquals(day(2022, 1, 1), form.getModel().getValue("enabledate"));
        assertEquals(List.of("error: 协作关系生效日期不能早于角色生效日期", "error: 协作关系生效日期不能早于角色生效日期",
                "error: 不能选择当前时间以后的生效时间!"), form.messages());
        assertTrue(form.invokeOperation("save").isSuccess());
    }

    @Test
    void theParentPickerListsOtherEnabledWorkRolesAndFillsThePicked() {
        FormView form = newRelation();
        // f7 returns null here, so the picker is taken from the form's last shown view.
        assertNull(form.f7("parent"));
        ListView picker = (ListView) form.lastShown();
        // Only W2 is offered: W1 is the relation's own role, and W3 is pending.
        assertEquals(List.of(w2), picker.rowIds());
        picker.select(w2);
        picker.closeWith(picker.getSelectedRows());
        assertEquals(w2, form.getModel().getDataEntity().getLong("parent.id"));
    }

    @Test
    void theReportingTypePickerListsEnabledCooperationTypesOfProjectTeams() {
        // 隶属 has the team's type but is not a cooperation type, and 其他 belongs to type 1010, so
        // only 协作 remains.
        assertEquals(List.of(coop), ((ListView) newRelation().f7("reportingtype")).rowIds());
    }

    /** The relation opened from the list of R1, as a double-click opens it. */
    FormView opened(long relation) {
        ListView list = relations(r1, "1210");
        // Double-clicking a row opens that relation in the form.
        list.doubleClick(relation);
        return list.lastShown();
    }

    @Test
    void aRelationOpensReadOnlyAndModifySaveTurnsItBack() {
        FormView form = opened(p12);
        assertEquals("角色协作关系-角色一", form.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, form.getStatus());
        // Re-entering p12's own type while viewing raises no duplicate message.
        form.setValue("reportingtype", coop);
        assertTrue(form.messages().isEmpty());
        form.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, form.getStatus());
        form.setValue("enabledate", day(2022, 1, 1));
        form.invokeOperation("save");
        assertEquals(OperationStatus.VIEW, form.getStatus());
        // After the save, the form is back in VIEW, and the custom parameter operationStatus reads
        // "VIEW" too.
        assertEquals("VIEW", form.getFormShowParameter().getCustomParam("operationStatus"));
        assertEquals(day(2022, 1, 1), load("hbos_projrolerelation", p12).getDate("enabledate"));
    }

    @Test
    void onATeamPageTheRelationHidesItsButtons() {
        // Opening from the team's list hides the modify and enable buttons and leaves projteamrole
        // editable.
        ListView list = relations(team, "1150");
        list.doubleClick(p12);
        FormView form = list.lastShown();
        assertFalse(ProjTeamTest.visible(form, "bar_modify") || ProjTeamTest.visible(form, "bar_enable"));
        assertTrue(ProjTeamTest.enabled(form, "projteamrole"));
    }

    @Test
    void theListShowsTheTeamsOrTheRolesRelationsAndOnlyProjectTeamTypes() {
        assertEquals(List.of(p12, e21, m12), relations(team, "1150").rowIds().stream().sorted().collect(Collectors.toList()));
        ListView list = relations(r2, "1240");
        // In R2's list with type 1240, only e21, where W2 is the role, appears; p12 and m12 have
        // W2 as the parent.
        assertEquals(List.of(e21), list.rowIds());
        assertEquals(List.of(String.valueOf(member), String.valueOf(coop)),
                ((kd.bos.filter.CommonFilterColumn) list.filterColumns().get(0)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // The combo filter lists 隶属 then 协作, while the F7 filter holds them in the opposite order.
        assertEquals(List.of(coop, member), list.filterF7("reportingtype.id").getCustomQFilters().get(0).getValue());
        assertTrue(ProjTeamTest.visible(list, "bar_delete"));
    }

    @Test
    void aDeletedRelationDoesNotOpen() {
        ListView list = relations(r1, "1210");
        // Deletes the row behind the open list's back, so the double-click finds no data.
        kd.bos.orm.ORM.create().delete("hbos_projrolerelation", List.of(p12));
        list.doubleClick(p12);
        assertEquals(List.of("error: 数据已不存在，可能被其他人删除了"), list.messages());
    }

    @Test
    void onlyAnEnabledRoleGetsNewRelations() {
        ListView list = relations(r3, "1210");
        // R3 is pending, so "new" opens no form and reports an error instead.
        list.invokeOperation("new");
        assertTrue(list.shownForms().isEmpty());
        assertEquals(List.of("error: 只能给已启用的项目角色新增协作关系。请启用项目角色后，再操作"), list.messages());
    }

    @Test
    void enableTurnsOnAPendingRelationOfEnabledRoles() {
        ListView list = relations(team, "1150");
        list.select(p12);
        list.invokeOperation("donothing_enable");
        // The stored enable value goes from "2" to "1".
        assertEquals("1", load("hbos_projrolerelation", p12).getString("enable"));
        assertEquals("success: 启用成功", list.messages().get(0));
    }

    @Test
    void disableTurnsOffAnEnabledRelation() {
        ListView list = relations(team, "1150");
        list.select(e21);
        list.invokeOperation("donothing_disable");
        // The stored enable value goes from "1" to "0".
        assertEquals("0", load("hbos_projrolerelation", e21).getString("enable"));
        assertEquals("success: 禁用成功", list.messages().get(0));
    }

    @Test
    void deleteRemovesAPendingRelationOnceConfirmed() {
        ListView list = relations(team, "1150");
        list.select(p12);
        list.invokeOperation("donothing_delete");
        // The delete waits at a confirm box; only the Yes answer below removes the row.
        assertEquals("confirm: 确认删除?", list.messages().get(0));
        list.confirm(MessageBoxResult.Yes);
        assertNull(load("hbos_projrolerelation", p12));
        assertEquals("success: 删除成功", list.messages().get(1));
    }

    @Test
    void aMixedSelectionGoesThroughTheConfirmFormWhichActsOnTheFitRowsOnly() throws Exception {
        ListView list = relations(team, "1150");
        list.select(p12, e21);
        list.invokeOperation("donothing_delete");
        FormView confirm = list.lastShown();
        // Two rows are selected: one fit (pending p12) and one unfit (enabled e21).
        assertEquals("2/1/1", ProjTeamTest.text(confirm, "lblallnum") + "/" + ProjTeamTest.text(confirm, "lblfitnum") + "/"
                + ProjTeamTest.text(confirm, "lblnofitnum"));
        confirm.click("btnexport");
        // The export's file URI is the second element of the confirm form's first action.
        List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(new java.net.URI((String) confirm.actions().get(0)[1])));
        assertEquals("\"0\",\"协作\",\"R1\",\"角色一\",\"W2\",\"工二\",\"待启用\",\"可删除\",\"\"", lines.get(1));
        assertEquals("\"1\",\"协作\",\"R2\",\"角色二\",\"W1\",\"工一\",\"已启用\",\"不可删除\",\"不能删除已启用数据\"", lines.get(2));
        confirm.click("btnok");
        assertNull(load("hbos_projrolerelation", p12));
        assertEquals("1", load("hbos_projrolerelation", e21).getString("enable"));
        assertEquals("success: 删除成功", list.messages().get(0));
        // Only p12 is deleted; e21 stays enabled, and the list keeps e21 and m12.
        assertEquals(List.of(e21, m12), list.rowIds());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theEnableExportReportsARelationToAPendingParentRoleAsNotEnableable() {
        // p13 points at the pending W3, so it is the unfit row that the enable export reports at
        // index 1.
        long p13 = relation(w1, w3, coop, "2");
        ListView list = relations(team, "1150");
        list.select(p12, p13);
        list.invokeOperation("donothing_enable");
        Map<String, Object> row = ((List<Map<String, Object>>) list.lastShown().getFormShowParameter().getCustomParam("exportdatalist")).get(1);
        // exportColumn5 holds the parent role's name, exportColumn9 the verdict and exportColumn10
        // the reason.
        assertEquals(List.of("工三", "不可启用", "不能启用【工三】业务状态为【待启用】的数据/"),
                Arrays.asList(row.get("exportColumn5"), row.get("exportColumn9"), row.get("exportColumn10")));
    }

    @Test
    void singleRowOperationsRefuseUnfitRelations() {
        ListView list = relations(team, "1150");
        // With nothing selected, the list only gives a tip.
        list.invokeOperation("donothing_enable");
        list.select(e21);
        // e21 is already enabled, cannot be deleted because it is not pending, and m12 has type
        // 隶属, so it cannot be deleted either.
        list.invokeOperation("donothing_enable");
        list.invokeOperation("donothing_delete");
        list.select(m12);
        list.invokeOperation("donothing_delete");
        // m12 is pending, so disabling it is refused.
        list.invokeOperation("donothing_disable");
        kd.bos.dataentity.entity.DynamicObject parent = load("hbss_workroles", w2);
        // Disabling W2 makes it unfit, so enabling p12 is refused with a tip that names both
        // roles' states.
        parent.set("enable", "0");
        kd.bos.orm.ORM.create().save(parent);
        list.select(p12);
        list.invokeOperation("donothing_enable");
        assertEquals(List.of("tip: 请选择要执行的数据！", "tip: 数据为已启用状态", "tip: 只有待启用数据才能删除！",
                "tip: 不能删除隶属关系的协作关系", "tip: 只有已启用数据才能禁用", "tip: 【角色一】业务状态为【已启用】；【工二】业务状态为【已禁用】。请启用后再试"),
                list.messages());
        // p12 stays at enable "2" after all these refusals.
        assertEquals("2", load("hbos_projrolerelation", p12).getString("enable"));
    }

    @Test
    void severalFitRowsAreEnabledAtOnce() {
        // p21 is another pending relation with W2 as its role and type 隶属.
        long p21 = relation(w2, w1, member, "2");
        ListView list = relations(team, "1150");
        list.select(p12, p21);
        list.invokeOperation("donothing_enable");
        // When every selected row is fit, no confirm form opens and both rows are enabled at once.
        assertTrue(list.shownForms().isEmpty());
        assertEquals("1/1", load("hbos_projrolerelation", p12).getString("enable") + "/" + load("hbos_projrolerelation", p21).getString("enable"));
    }

    @Test
    void aRelationChangedMeanwhileIsLeftAlone() {
        ListView list = relations(team, "1150");
        list.select(p12);
        // The single-row delete leaves its confirm box open; the mixed selection that follows
        // opens the confirm form.
        list.invokeOperation("donothing_delete");
        list.select(p12, e21);
        list.invokeOperation("donothing_delete");
        kd.bos.dataentity.entity.DynamicObject relation = load("hbos_projrolerelation", p12);
        // Enabling p12 in storage after both prompts are open makes each of them find the data
        // changed.
        relation.set("enable", "1");
        kd.bos.orm.ORM.create().save(relation);
        list.lastShown().click("btnok");
        list.confirm(MessageBoxResult.Yes);
        assertEquals(List.of("confirm: 确认删除?", "error: 数据已修改，请刷新后再试", "error: 数据已修改，请刷新后再试"), list.messages());
        // Neither path deletes anything, so all three rows remain.
        assertEquals(List.of(p12, e21, m12), list.rowIds());
    }
}
