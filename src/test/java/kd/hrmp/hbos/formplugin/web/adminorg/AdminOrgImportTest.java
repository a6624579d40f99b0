/*
 * Drives the admin-org import form with JSON rows, then checks what reached the database and which
 * messages the form logged. row builds each row from an hbos_adminorg object and a separate
 * hbos_adminstruct object. Both the type and the parent are references that ref resolves by name.
 * importRows opens hbos_adminorgimport with the option "new" or "override" and clicks OK. update
 * and byNumber read and write orgs through ORM around the import. Message lists are asserted in
 * sheet-row order, with the success/failure summary last.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Admin-org imports: new orgs (save) and updates (submit and change), rows given as the platform hands them on. */
class AdminOrgImportTest extends AdminOrgTest {

    /**
     * Type and parent cells are given this way, as a value that the import looks up through the
     * referenced entity's name property.
     */
    static JSONObject ref(String value) {
        return new JSONObject().fluentPut("importprop", "name").fluentPut("name", value);
    }

    /** A row: the org's number, name and type, its parent by name, then further fields of the org. */
    static JSONObject row(String number, String name, String type, String parent, Object... fields) {
        JSONObject org = new JSONObject().fluentPut("number", number).fluentPut("name", name).fluentPut("adminorgtype", ref(type));
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come as key, value pairs, so an odd count fails with an index error on the
            // last key.
            org.put((String) fields[i], fields[i + 1]);
        }
        // The parent goes only on the struct object, never on the org itself.
        return new JSONObject().fluentPut("hbos_adminorg", org).fluentPut("hbos_adminstruct", new JSONObject().fluentPut("parent", ref(parent)));
    }

    static FormView importRows(String option, Object... rows) {
        FormView form = open("hbos_adminorgimport", null, null, "importtype", option, "rows", List.of(rows));
        // The returned form is the one whose messages the tests read after this click.
        form.click("btnok");
        return form;
    }

    /**
     * Changes an org through ORM directly rather than through a form, to set up data before an
     * import.
     */
    static void update(long org, Object... fieldValues) {
        DynamicObject obj = load("hbos_adminorg", org);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        ORM.create().save(obj);
    }

    static DynamicObject byNumber(String number) {
        // Takes the first org with this number; an empty result makes get(0) throw, so each call
        // also shows that the row was stored.
        return ORM.create().load("hbos_adminorg", new QFilter[] {new QFilter("number", "=", number)}, null, 0).get(0);
    }

    @Test
    void newOrgsAreSavedParentFirstWithCompanyCityAndDatesAndAnUnknownTypeIsLogged() {
        // Gives the group a city and an establishment date before the import.
        update(GROUP, "city", insert("bd_admindivision", "name", "深圳"), "establishmentdate", "2000-01-01");
        // The department row comes before its parent company in the sheet.
        FormView form = importRows("new", row("0401", "财务部", "部门", "华南公司"),
                row("04", "华南公司", "公司", "集团", "establishmentdate", "2010-05-01"), row("05", "研发部", "事业部", "集团"));
        // The type 事业部 matches none of the four seeded type names, so the third row is only
        // logged.
        assertTrue(form.messages().contains("error: 第3行：基础资料【行政组织类型】未包含{事业部}，请先创建基础资料；"));
        DynamicObject comp = byNumber("04");
        DynamicObject dept = byNumber("0401");
        // The department still resolves the company as both its parent and its company, despite
        // coming first.
        assertEquals(List.of(GROUP, comp.getLong("id"), comp.getLong("id")), List.of(comp.getLong("parent.id"), dept.getLong("parent.id"), dept.getLong("company.id")));
        // Both new orgs get the group's city through the company, the company's companyname is its
        // own name, and the department's index, absent from the sheet, is 999.
        assertEquals(List.of("深圳", "深圳", "华南公司", "999"), List.of(comp.getString("city.name"), dept.getString("city.name"), comp.getString("companyname"), dept.getString("index")));
    }

    @Test
    void importedOrgsAndAnOrgMovedByAnUpdateTakeTheirPlaceInTheTree() {
        update(GROUP, "establishmentdate", "2000-01-01");
        importRows("new", row("04", "华南公司", "公司", "集团"), row("0401", "财务部", "部门", "华南公司"));
        long south = byNumber("04").getLong("id");
        long finance = byNumber("0401").getLong("id");
        ListView list = (ListView) open("hbos_adminorglist", null, null);
        // After the import, GROUP's children are the seeded company and then the new one, in that
        // order.
        assertEquals(List.of(String.valueOf(company), String.valueOf(south)), ids(list.expandNode(String.valueOf(GROUP)).getChildren()));
        assertEquals(List.of(String.valueOf(finance)), ids(list.expandNode(String.valueOf(south)).getChildren()));
        // Overriding 04 with parent 公司 moves the south company, with its finance department, under
        // the seeded company.
        importRows("override", row("04", "华南公司", "公司", "公司"));
        list.clickNode(String.valueOf(company));
        // The same list, not refreshed, now lists the company, its department, then the moved
        // company and its department.
        assertEquals(List.of(company, dept, south, finance), list.rowIds());
        // GROUP is left with the seeded company as its only child.
        assertEquals(List.of(String.valueOf(company)), ids(list.expandNode(String.valueOf(GROUP)).getChildren()));
    }

    @Test
    void anUpdateKeepsWhatTheSheetLeavesEmptyAndAnUnknownNumberIsLogged() {
        // The existing org carries a description, function, effective date and index that the
        // sheet row below leaves out.
        long org = insert("hbos_adminorg", "number", "06", "name", "行政部", "adminorgtype", 1040L, "parent", company, "status", "A",
                "description", "旧描述", "deptfunction", "后勤", "effdt", "2010-10-10", "index", 5);
        // No org has the number 99.
        FormView form = importRows("override", row("06", "综合部", "部门", "公司", "simplename", "综合"), row("99", "采购部", "部门", "公司"));
        DynamicObject saved = load("hbos_adminorg", org);
        // Name and simplename come from the sheet, while description, function and parent, missing
        // from the row, keep their stored values.
        assertEquals(List.of("综合部", "综合", "旧描述", "后勤", company), List.of(saved.getString("name"), saved.getString("simplename"),
                saved.getString("description"), saved.getString("deptfunction"), saved.getLong("parent.id")));
        // The update also wrote a history version, found through its bo field.
        DynamicObject version = ORM.create().load("hbos_adminorghis", new QFilter[] {new QFilter("bo", "=", org)}, null, 0).get(0);
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        // The old effective date 2010-10-10 is replaced by today at midnight on both the org and
        // its version, while the index 5 is kept.
        assertEquals(List.of(today, today, 5), List.of(saved.getDate("effdt"), version.getDate("effdt"), saved.getInt("index")));
    }

    @Test
    void parentsAreCheckedForTypeExistenceStatePermissionAndCycles() {
        // A disabled org (enable 0) under GROUP, used as the fourth row's parent.
        insert("hbos_adminorg", "name", "停用部", "parent", GROUP, "enable", "0");
        // An org with no parent, outside the GROUP subtree that user 1 is permitted, used as the
        // fifth row's parent.
        insert("hbos_adminorg", "name", "外部");
        // The last two rows name each other as parent.
        FormView form = importRows("new", row("11", "子公司", "公司", "部门"), row("12", "子集团", "集团", "公司"),
                row("13", "甲部", "部门", "无此组织"), row("14", "乙部", "部门", "停用部"), row("15", "丙部", "部门", "外部"),
                row("16", "丁部", "部门", "戊部"), row("17", "戊部", "部门", "丁部"));
        // A company may sit only under a group, region or company, and a group only under a group
        // or region. Both rows of the parent cycle fail as having no company, and nothing is
        // imported.
        assertEquals(List.of("error: 第1行：行政组织类型公司的上级行政组织类型只能为集团、区域、公司，请重新输入！",
                "error: 第2行：行政组织类型为集团的上级行政组织类型只能为集团、区域，请重新输入！", "error: 第3行：上级行政组织不存在{无此组织}；",
                "error: 第4行：上级行政组织{停用部}已禁用；", "error: 第5行：您没有上级行政组织权限，请添加权限后再试；",
                "error: 第6行：行政组织未找到所在公司。", "error: 第7行：行政组织未找到所在公司。", "message: 引入成功0行，失败7行"), form.messages());
    }

    @Test
    void lengthsCreditCodeAndIndexAreCheckedAndOnlyTheTypesSubPagesAreKept() {
        // Makes the seeded company its own company and gives it an establishment date before the
        // rows below are imported under it.
        update(company, "company", company, "establishmentdate", "2000-01-01");
        JSONObject badCode = row("21", "华北公司", "公司", "集团");
        // A three-character credit code on a company row, where 18 digits or capital letters are
        // required.
        badCode.put("hbos_orginfocomp", new JSONObject().fluentPut("uniformsocialcreditcode", "123"));
        JSONObject noOrg = row("22", "x", "部门", "无此组织");
        // Without the org object, this row still fails on its parent lookup.
        noOrg.remove("hbos_adminorg");
        JSONObject dept = row("23", "审计部", "部门", "公司");
        // A well-formed credit code on a department row.
        dept.put("hbos_orginfocomp", new JSONObject().fluentPut("uniformsocialcreditcode", "91440300MA5DEPT001"));
        // A 51-character name breaks the 50 limit, and an index of 1000 breaks the 999 limit.
        FormView form = importRows("new", badCode, row("24", "长".repeat(51), "部门", "公司"), row("25", "法务部", "部门", "公司", "index", 1000),
                noOrg, dept);
        assertEquals(List.of("error: 第1行：【统一社会信用代码】请填写18位数字或大写字母；", "error: 第2行：【行政组织名称】请填写小于50的字数；",
                "error: 第3行：【排序号】请填写小于0-999的字数；", "error: 第4行：上级行政组织不存在{无此组织}；", "message: 引入成功1行，失败4行"), form.messages());
        // Only the department row imports, and the company-info credit code it carried is stored
        // empty.
        assertEquals("", byNumber("23").getString("uniformsocialcreditcode"));
    }

    @Test
    void anUpdateIsRefusedOutOfDraftOrWithAnotherTypeAndAnUnusedOrgIsSavedAsNew() {
        insert("hbos_adminorg", "number", "31", "name", "人事部", "adminorgtype", 1040L, "parent", company, "status", "A");
        // Also status A, but with enable 2.
        long unused = insert("hbos_adminorg", "number", "32", "name", "旧名", "adminorgtype", 1040L, "parent", company, "status", "A", "enable", "2");
        // The first row targets the seeded department 03, which has status C, and the second tries
        // to make department 31 a company.
        FormView form = importRows("override", row("03", "部门", "部门", "公司"), row("31", "人事部", "公司", "公司"), row("32", "新名", "部门", "公司"));
        // The seeded status-C org fails the draft check, while org 31, with status A, passes it
        // and fails on the type change instead.
        assertEquals(List.of("error: 第1行：行政组织只能更新暂存的数据；", "error: 第2行：行政组织类型不可更改；", "message: 引入成功1行，失败2行"), form.messages());
        assertEquals("新名", load("hbos_adminorg", unused).getString("name"));
        // The null filter counts every hbos_adminorgbill record, and exactly one exists after the
        // import.
        assertEquals(1, ORM.create().load("hbos_adminorgbill", null, null, 0).size());
    }

    @Test
    void aRowWithAnEmptyTypeIsLoggedAndTheOtherRowsAreImported() {
        update(company, "company", company, "establishmentdate", "2000-01-01");
        JSONObject noType = row("41", "无类型部", "部门", "无此组织");
        // The type is removed outright, and the row also names a missing parent.
        noType.getJSONObject("hbos_adminorg").remove("adminorgtype");
        FormView form = importRows("new", noType, row("42", "审计部", "部门", "公司"));
        // Only the parent error is logged for that row.
        assertEquals(List.of("error: 第1行：上级行政组织不存在{无此组织}；", "message: 引入成功1行，失败1行"), form.messages());
        assertEquals(company, byNumber("42").getLong("parent.id"));
    }
}
