/*
 * Tests the list pages that show positions: the job's position list with its hyperlinks, the
 * portal card filter, the employee list of a position and the mobile list. The seed gives two
 * orgs, a job, posA in orgA with that job, and posB in orgB with no job.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.HrTest;

class PositionListsTest extends HrTest {

    long orgA;
    long orgB;
    long job;
    long posA;
    long posB;

    @BeforeEach
    void seed() {
        orgA = insert("hbos_adminorg", "name", "总部");
        orgB = insert("hbos_adminorg", "name", "分部");
        job = insert("hjms_job", "name", "经理");
        posA = insert("hbos_position", "number", "PA", "name", "总经理", "adminorg", orgA, "job", job);
        posB = insert("hbos_position", "number", "PB", "name", "出纳", "adminorg", orgB);
    }

    private static ListView openList(String formId, Object... params) {
        // Opens the form with no id and no parent and casts it to a list. Params are passed on as
        // custom params.
        return (ListView) open(formId, null, null, params);
    }

    @Test
    void jobPageListsThePositionsOfTheJob() {
        // Only posA carries the job.
        ListView list = openList("hbos_jobposition", "currentObjectPKId", String.valueOf(job));
        assertEquals(List.of(posA), list.rowIds());
        list.invokeOperation("new");
        // The new operation passes the entity type id "1030" to the form it opens.
        assertEquals("1030", list.lastShown().getFormShowParameter().getCustomParam("hbss_entitytype_id"));
    }

    @Test
    void nameOpensTheTipsAndNumberThePositionPage() {
        ListView list = openList("hbos_jobposition", "currentObjectPKId", String.valueOf(job));
        // The name link opens the tips form for the row's position.
        list.hyperlink(posA, "name");
        FormView tips = list.lastShown();
        assertEquals("hbos_positionlisttips", tips.getFormShowParameter().getFormId());
        assertEquals("总经理", ((Label) tips.getControl("labelapname")).getText());
        // The number link opens the position page, captioned with "岗位-" plus the position name.
        list.hyperlink(posA, "number");
        FormView page = list.lastShown();
        assertEquals("岗位-总经理", page.getFormShowParameter().getCaption());
        assertEquals("总经理", page.getModel().getValue("name").toString());
        assertEquals("1030", page.getFormShowParameter().getCustomParam("hbss_entitytype_id"));
        // Each link opened its own form.
        assertEquals(2, list.shownForms().size());
    }

    @Test
    void portalCardCountsOnlyPermittedOrgsForUsersWithThePermission() {
        insert("hbss_permfile", "user", 1L, "adminorg", orgA);
        // There is no hbss_userperm row for the position entity yet, and the filter matches no
        // position although user 1 has a permission file.
        QFilter noPerm = new PositionCardCustomFilter().getCustomFilter();
        assertTrue(ORM.create().load("hbos_position", new QFilter[] {noPerm}, null, 0).isEmpty());
        // The permission item is granted here, and the filter now keeps positions in the orgs of
        // user 1's permission file, which is orgA only.
        insert("hbss_userperm", "user", 1L, "entity", "hbos_position", "permitem", "47150e89000000ac");
        QFilter perm = new PositionCardCustomFilter().getCustomFilter();
        assertEquals(List.of(posA), Arrays.asList(ORM.create().load("hbos_position", new QFilter[] {perm}, null, 0)
                .stream().map(DynamicObject::getPkValue).toArray()));
    }

    @Test
    void employeeListShowsTheLaborRelationOfEachEmployee() {
        long status = insert("hbss_laborrelstatus", "name", "Active");
        DynamicObject statusL = ORM.create().loadSingle("hbss_laborrelstatus", status);
        // The status's zh_CN multilang name is what the list shows, not its base name.
        statusL.getDynamicObjectCollection("multilang").addNew().set("localeid", "zh_CN");
        statusL.getDynamicObjectCollection("multilang").get(0).set("name", "在职");
        ORM.create().save(statusL);
        long type = insert("hbss_laborreltype", "name", "全职");
        // Employee 7's depemp and empentrel rows carry the labor relation status and type that the
        // list shows.
        long depemp = insert("hrpi_depemp", "employee", 7L);
        insert("hrpi_empentrel", "employee", 7L, "laborrelstatus", status, "laborreltype", type);
        long rel = insert("hrpi_empposorgrel", "name", "张三", "position", posA, "depemp", depemp);
        // A relation with businessstatus "0" is left out, as is 王五's relation on posB.
        insert("hrpi_empposorgrel", "name", "李四", "position", posA, "depemp", depemp, "businessstatus", "0");
        insert("hrpi_empposorgrel", "name", "王五", "position", posB, "depemp", depemp);
        ListView list = openList("hbos_positionemp", "currentObjectPKId", String.valueOf(posA));
        assertEquals(List.of(rel), list.rowIds());
        // relstatus and reltype are read from the first row's cells.
        Map<String, Object> cells = list.cells().get(0);
        assertEquals("在职", cells.get("relstatus"));
        assertEquals("全职", cells.get("reltype"));
    }

    @Test
    void mobileListShowsThePositionsOfTheOrgParam() {
        // The adminorg param narrows the list to that org. Without it, both positions show.
        assertEquals(List.of(posB), openList("hbos_positionmoblist", "adminorg", String.valueOf(orgB)).rowIds());
        assertEquals(2, openList("hbos_positionmoblist").rowIds().size());
    }
}
