/*
 * Checks the list and form of relations between work roles in hbos_virtrolerelation. seedRelations
 * gives each test enabled roles R1 and R2, their work roles, and three relations: one enabled and
 * two pending, one of the pending ones of the 1010_S type. relations opens the list for an entity
 * type and object id. acted selects rows in R1's list and runs one operation. Tests then check
 * collected messages, confirm form counts, and the flag read by enable, which returns null once a
 * relation is deleted.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamPageTest.visible;
import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamRoleTest.counts;
import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamRoleTest.role;
import static kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamRoleTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Enabled roles R1, R2 of team A with work roles W1, W2; relations W1→W2 协作 pending (p12), W2→W1 协作 enabled (e21),
 * W1→W2 隶属 (1010_S) pending (m12), all of A.
 */
class VirtTeamRoleCptRelationTest extends VirtTeamTestBase {

    /**
     * Ids set by seedRelations before each test.
     */
    long r1;
    long w1;
    long w2;
    long p12;
    long e21;
    long m12;

    @BeforeEach
    void seedRelations() {
        // Roles are created enabled so that role() also creates the work roles these relations
        // link.
        r1 = role("R1", a, "1", false);
        w1 = VirtTeamRoleTest.workRole(r1).getLong("id");
        w2 = VirtTeamRoleTest.workRole(role("R2", a, "1", false)).getLong("id");
        // Two reporting types are seeded; m12 uses the 1010_S one, whose relations delete refuses.
        long member = insert("hbss_orgteamtype", "number", "1010_S", "name", "隶属");
        long coop = insert("hbss_orgteamtype", "number", "1020_S", "name", "协作");
        p12 = relation(w1, w2, coop, "2");
        e21 = relation(w2, w1, coop, "1");
        m12 = relation(w1, w2, member, "2");
    }

    /**
     * Every relation is attached to a as adminorg, so the team-scoped list shows all three.
     */
    long relation(long role, long parent, long type, String enable) {
        return insert("hbos_virtrolerelation", "role", role, "parent", parent, "reportingtype", type, "enable", enable, "adminorg", a);
    }

    /**
     * The entity type id sets the scope: 1220 with a role id lists that role's work role
     * relations, and 1160 with a team id lists the team's.
     */
    ListView relations(String type, long id) {
        return list("hbos_virtrolerelation", null, "hbss_entitytype_id", type, "currentObjectPKId", String.valueOf(id));
    }

    ListView acted(String operation, long... ids) {
        ListView list = relations("1220", r1);
        // Ids are boxed because select takes objects.
        list.select(java.util.Arrays.stream(ids).boxed().toArray());
        list.invokeOperation(operation);
        return list;
    }

    static String enable(long relation) {
        kd.bos.dataentity.entity.DynamicObject row = load("hbos_virtrolerelation", relation);
        // Returns null when the row is gone, so deletes can be asserted with assertNull.
        return row == null ? null : row.getString("enable");
    }

    @Test
    void theListOfARoleShowsTheRelationsOfItsWorkRoleAndOffersItsActions() {
        ListView list = relations("1220", r1);
        assertEquals("角色协作关系", list.getFormShowParameter().getCaption());
        // R1's list holds p12 and m12, where w1 is the role side, but not e21, where w1 is the
        // parent; sorting makes the check independent of row order.
        assertEquals(List.of(p12, m12), list.rowIds().stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(OperationStatus.EDIT, list.getStatus());
        assertTrue(visible(list, "tblnew") && visible(list, "bar_disable"));
        // The team scope counts all three relations.
        assertEquals(3, relations("1160", a).rowIds().size());
        // The pending role R3 has no work role, so its list is empty and reports an error.
        ListView none = relations("1220", role("R3", a, "2", false));
        assertEquals(List.of(), none.rowIds());
        assertEquals("error: 未找到虚拟角色对应的工作角色", none.messages().get(0));
    }

    @Test
    void aNewRelationOpensWithTheListsParams() {
        FormView form = acted("donothing_new").lastShown();
        assertEquals("hbos_virtrolerelation", form.getFormShowParameter().getFormId());
        // isNew arrives as boolean true and currentObjectPKId as R1's id in string form.
        assertEquals(List.of(true, String.valueOf(r1)), List.of(form.getFormShowParameter().getCustomParam("isNew"),
                form.getFormShowParameter().getCustomParam("currentObjectPKId")));
    }

    @Test
    void aRelationOpensReadOnlyCaptionedByItsRole() {
        ListView list = relations("1220", r1);
        // The hyperlink on role.name opens the relation in view status, captioned with its role's
        // name.
        list.hyperlink(p12, "role.name");
        assertEquals("角色协作关系-R1", list.lastShown().getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, list.lastShown().getStatus());
        assertEquals(p12, list.lastShown().getModel().getDataEntity().getPkValue());
    }

    @Test
    void aConfirmedDeleteRemovesTheRelationWithItsVersionsAndAttachments() {
        // A version row and an attachment are added for p12 so the delete is shown to remove them
        // too.
        insert("hbos_virtrolerelationhis", "bo", p12);
        insert("bos_attachment", "formid", "hbos_virtrolerelation", "pkid", String.valueOf(p12), "uid", "u1");
        ListView list = acted("donothing_delete", p12);
        // Delete first asks for confirmation, and nothing is removed until Yes.
        assertEquals(List.of("confirm: 确认删除?"), list.messages());
        list.confirm(MessageBoxResult.Yes);
        assertNull(enable(p12));
        assertEquals(0, rows("hbos_virtrolerelationhis", "bo", p12).length + rows("bos_attachment", "uid", "u1").length);
        assertEquals("success: 删除成功", list.messages().get(1));
    }

    @Test
    void deleteRefusesMembershipEnabledAndStaleRelations() {
        // m12 is refused for its membership type and e21 for being enabled; selecting both, with
        // no fit row, yields a single error.
        assertEquals(List.of("tip: 不能删除隶属关系的协作关系"), acted("donothing_delete", m12).messages());
        assertEquals(List.of("tip: 只有待启用数据才能删除！"), acted("donothing_delete", e21).messages());
        assertEquals(List.of("error: 删除失败"), acted("donothing_delete", e21, m12).messages());
        ListView list = acted("donothing_delete", p12);
        // p12 is deleted outside the list after the question, so Yes meets a changed row and
        // reports an error.
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hbos_virtrolerelation").deleteByFilter(new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("id", "=", p12) });
        list.confirm(MessageBoxResult.Yes);
        assertEquals("error: 数据已修改，请刷新后再试", list.messages().get(1));
    }

    @Test
    void aMixedDeleteGoesThroughTheConfirmFormWhichDeletesTheFitOnes() {
        ListView list = acted("donothing_delete", p12, e21);
        FormView confirm = list.lastShown();
        // counts reads total/fit/unfit: two selected, with p12 fit and e21 not.
        assertEquals("2/1/1", counts(confirm));
        confirm.click("btnok");
        assertEquals("1", enable(e21));
        assertNull(enable(p12));
        assertEquals(List.of("success: 删除成功"), list.messages());
        // After the delete the list is reloaded, and only m12 remains in R1's list.
        assertEquals(List.of(m12), list.rowIds());
    }

    @Test
    void enableTakesPendingRelationsOfEnabledRoles() {
        assertEquals(List.of("success: 启用成功"), acted("donothing_enable", p12).messages());
        assertEquals("1", enable(p12));
        assertEquals(List.of("tip: 数据为已启用状态"), acted("donothing_enable", e21).messages());
        // Disabling w2's work role makes enabling m12 fail with a tip naming the state of both
        // roles.
        kd.bos.dataentity.entity.DynamicObject w = load("hbss_workroles", w2);
        w.set("enable", "0");
        kd.bos.orm.ORM.create().save(w);
        assertEquals(List.of("tip: 【R1】业务状态为【已启用】；【R2】业务状态为【已禁用】。请启用后再试"), acted("donothing_enable", m12).messages());
    }

    @Test
    void aMixedEnableGoesThroughTheConfirmForm() {
        // With p12 fit and e21 already enabled, OK enables only p12, and both then read "1".
        ListView list = acted("donothing_enable", p12, e21);
        list.lastShown().click("btnok");
        assertEquals("11", enable(p12) + enable(e21));
        assertEquals(List.of("success: 启用成功"), list.messages());
    }

    @Test
    void disableTakesEnabledRelations() {
        assertEquals(List.of("success: 禁用成功"), acted("donothing_disable", e21).messages());
        assertEquals("0", enable(e21));
        // A pending relation cannot be disabled.
        assertEquals(List.of("tip: 只有已启用数据才能禁用"), acted("donothing_disable", p12).messages());
    }
}
