/*
 * Drives the position import form with rows built as JSON, the way the platform hands them on,
 * then checks the form's messages and the saved positions. The seed gives a company of org type
 * 1020 and a department under it. User 1 holds a permission file for the company with its sub
 * orgs. There is also role type 1020 and a position P0 with work role r0. Rows are imported with
 * the new or override option by clicking btnok. Errors come back in row order, followed by a
 * success and failure count.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.HrTest;

/** Position imports: new positions and updates, rows given as the platform hands them on. */
class PositionImportTest extends HrTest {

    long company;
    long dept;
    long p0;
    long r0;

    @BeforeEach
    void seed() {
        // The org type gets the fixed id 1020 so the company can refer to it by that literal.
        insert("hbos_adminorgtype", "id", 1020L, "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1020L));
        company = insert("hbos_adminorg", "number", "C1", "name", "公司", "adminorgtype", 1020L);
        // The department's establishment date 2015-01-01 shows up as the effdt of an updated
        // position in the second test.
        dept = insert("hbos_adminorg", "number", "D1", "name", "财务部", "parent", company, "establishmentdate", "2015-01-01");
        // includesub makes the permission cover the department too. Orgs outside the company, like
        // X1 later, are not covered.
        insert("hbss_permfile", "user", 1L, "adminorg", company, "includesub", true);
        insert("hbss_roletype", "id", 1020L, "name", "工作角色");
        p0 = insert("hbos_position", "number", "P0", "name", "经理", "adminorg", dept, "establishmentdate", "2016-01-01");
        r0 = insert("hbss_workroles", "name", "经理角色", "position", p0, "adminorg", dept);
    }

    /**
     * Builds a reference cell where importprop names the key used to find the record. For example,
     * ref("number", "D1") gives {"importprop":"number","number":"D1"}.
     */
    static JSONObject ref(String prop, String value) {
        return new JSONObject().fluentPut("importprop", prop).fluentPut(prop, value);
    }

    /** A row: the position's number and name, then further fields. */
    static JSONObject row(String number, String name, Object... fields) {
        JSONObject position = new JSONObject().fluentPut("number", number).fluentPut("name", name);
        // fields alternates keys and values. An odd length fails with
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < fields.length; i += 2) {
            position.put((String) fields[i], fields[i + 1]);
        }
        // The row's fields are nested under the entity key hbos_position.
        return new JSONObject().fluentPut("hbos_position", position);
    }

    static FormView importRows(String option, Object... rows) {
        // Import type and rows reach the form as custom params. The import runs only on the btnok
        // click.
        FormView form = open("hbos_positionimport", null, null, "importtype", option, "rows", List.of(rows));
        form.click("btnok");
        return form;
    }

    static DynamicObject byNumber(String number) {
        return new HRBaseServiceHelper("hbos_position").queryOne("id", new QFilter("number", "=", number));
    }

    static String day(DynamicObject obj, String field) {
        return HRDateTimeUtils.format(obj.getDate(field));
    }

    @Test
    void newPositionsGetDefaultsRoleCompanyAndTheParentsDateAndAnUnknownOrgIsLogged() {
        // P1 gives 2010-01-01, earlier than its parent P0's 2016-01-01. P2 names an org that does
        // not exist and fails with its row number.
        FormView form = importRows("new", row("P1", "出纳", "adminorg", ref("number", "D1"), "parent", ref("number", "P0"),
                "establishmentdate", "2010-01-01"), row("P2", "会计", "adminorg", ref("name", "不存在")));
        assertEquals(List.of("error: 第2行：【行政组织】【不存在】不存在，请重新填写；", "message: 引入成功1行，失败1行"), form.messages());
        DynamicObject p1 = byNumber("P1");
        // Expected values in order: status C, enable 2, role type 1020, and simple name and role
        // name copied from the name. Then come the parent role r0 (P0's work role), the
        // department's parent company, and the parent's date for both establishmentdate and effdt.
        assertEquals(List.of("C", "2", "1020", "出纳", "出纳", String.valueOf(r0), String.valueOf(company), "2016-01-01", "2016-01-01"),
                List.of(p1.getString("status"), p1.getString("enable"), p1.getString("roletype.id"), p1.getString("simplename"),
                        p1.getString("rolename"), p1.getString("parentrole.id"), p1.getString("company.id"), day(p1, "establishmentdate"), day(p1, "effdt")));
    }

    @Test
    void anUpdateTakesTheRoleFieldsFromTheWorkRoleAndAnUnknownNumberIsLogged() {
        long type = insert("hbss_roletype", "name", "管理角色");
        long role = insert("hbss_workroles", "name", "出纳角色", "roletype", type, "description", "管钱", "adminorg", dept);
        // A reporting relation from the new role up to r0. The update takes its parent role from
        // this relation.
        insert("hbss_reportingrelation", "role", role, "parent", r0, "enabledate", "2020-01-01");
        long p5 = insert("hbos_position", "number", "P5", "name", "出纳", "adminorg", dept, "workrole", role);
        // P9 has no stored position, so the override cannot match it and reports its number and
        // name.
        FormView form = importRows("override", row("P5", "高级出纳"), row("P9", "会计"));
        assertEquals(List.of("error: 第2行：未找到匹配值{P9}，{会计}；", "message: 引入成功1行，失败1行"), form.messages());
        DynamicObject saved = load("hbos_position", p5);
        // Role type and description come from the position's work role and the parent role from
        // the reporting relation. effdt equals the department's establishment date.
        assertEquals(List.of("高级出纳", type, "管钱", r0, "2015-01-01"), List.of(saved.getString("name"), saved.getLong("roletype.id"),
                saved.getString("roledescription"), saved.getLong("parentrole.id"), day(saved, "effdt")));
    }

    /** A row of a new position in the department with the job fields given by number. */
    static JSONObject jobRow(String number, String hrbu, String scheme, String job, String low, String high) {
        // Fields given as null are left out of the row, so the import sees them as not filled.
        JSONObject row = row(number, number, "adminorg", ref("number", "D1"));
        String[] fields = {"jobhrbu", hrbu, "jobscm", scheme, "job", job, "lowjobgrade", low, "highjobgrade", high};
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                row.getJSONObject("hbos_position").put(fields[i], ref("number", fields[i + 1]));
            }
        }
        return row;
    }

    @Test
    void jobGradesAreCheckedAgainstTheJobsRangeAndSchemeInOrderAndComplete() {
        insert("hbss_userperm", "user", 1L, "entity", "hbos_position", "org", 0L);
        insert("bos_org", "number", "H1", "name", "人力");
        long scheme = insert("hjms_jobscm", "number", "S1", "name", "通用");
        insert("hjms_jobscm", "number", "S2", "name", "专业");
        long gradeScheme = insert("hjms_jobgradescm", "name", "职等方案");
        // Grades G1 to G3 get seq 1 to 3 in one grade scheme. Job J1 below spans G1 to G2 and has
        // no level range.
        long[] grades = new long[3];
        for (int i = 0; i < 3; i++) {
            grades[i] = insert("hjms_jobgrade", "number", "G" + (i + 1), "name", (i + 1) + "等", "seq", i + 1, "jobgradescm", gradeScheme);
        }
        insert("hjms_job", "number", "J1", "name", "出纳岗", "jobscm", scheme, "lowjobgrade", grades[0], "highjobgrade", grades[1]);
        JSONObject levels = jobRow("P16", "H1", "S1", "J1", null, null);
        // P16 gives job levels instead of grades, which fails because J1 has no level range.
        levels.getJSONObject("hbos_position").fluentPut("lowjoblevel", ref("number", "L1")).put("highjoblevel", ref("number", "L2"));
        insert("hjms_joblevel", "number", "L1", "name", "L1");
        insert("hjms_joblevel", "number", "L2", "name", "L2");
        // Rows in order: P11 valid; P12 with grades reversed; P13 ending at G3, outside J1's
        // range; P14 naming scheme S2, which does not hold J1; P15 without an HR unit; P16 with
        // levels.
        FormView form = importRows("new", jobRow("P11", "H1", "S1", "J1", "G1", "G2"), jobRow("P12", "H1", "S1", "J1", "G2", "G1"),
                jobRow("P13", "H1", "S1", "J1", "G1", "G3"), jobRow("P14", "H1", "S2", "J1", null, null),
                jobRow("P15", null, "S1", "J1", null, null), levels);
        assertEquals(List.of("error: 第2行：请检查【职等】顺序是否填写正确；", "error: 第3行：请填写职位{出纳岗}范围内的职等信息；",
                "error: 第4行：请填写职位体系方案【专业】下的职位；", "error: 第5行：请将职位信息维护完整；", "error: 第6行：【职位】{出纳岗}未设置职级范围；",
                "message: 引入成功1行，失败5行"), form.messages());
        // Only P11 is saved, with the upper grade it was given.
        assertEquals(grades[1], byNumber("P11").getLong("highjobgrade.id"));
    }

    @Test
    void newPositionsAreCheckedForPermissionDatesOrgStateAndAmbiguousParentsAndMayHaveAParentInTheFile() {
        insert("hbos_adminorg", "number", "X1", "name", "外部");
        // D2 lies under the company but is disabled.
        insert("hbos_adminorg", "number", "D2", "name", "停用部", "parent", company, "enable", "0");
        // P7 has the same name as P0, so a parent given by name matches two positions.
        insert("hbos_position", "number", "P7", "name", "经理", "adminorg", dept);
        // P35 refers to P36, which comes later in the same file. The import still resolves it.
        FormView form = importRows("new", row("P31", "甲", "adminorg", ref("number", "X1")),
                row("P32", "乙", "adminorg", ref("number", "D1"), "establishmentdate", "2999-01-01"),
                row("P33", "丙", "adminorg", ref("number", "D2")), row("P34", "丁", "adminorg", ref("number", "D1"), "parent", ref("name", "经理")),
                row("P35", "戊", "adminorg", ref("number", "D1"), "parent", ref("number", "P36")), row("P36", "己", "adminorg", ref("number", "D1")));
        assertEquals(List.of("error: 第1行：您没有行政组织【外部】的权限；", "error: 第2行：设立日期不能晚于当前日期；", "error: 第3行：【行政组织】{停用部}已禁用",
                "error: 第4行：【上级岗位】请填写上级岗位的编码；", "message: 引入成功2行，失败4行"), form.messages());
        // P35's parent is the P36 created by the same import.
        assertEquals(byNumber("P36").getLong("id"), byNumber("P35").getLong("parent.id"));
    }

    @Test
    void anUpdateNeedsADraftAndAParentOutsideItsOwnBranch() {
        // P3 sits under P0, so making P3 the parent of P0 would close a loop.
        long p3 = insert("hbos_position", "number", "P3", "name", "副经理", "adminorg", dept, "parent", p0);
        // P4 is stored with status C, which the update rejects as not a draft.
        insert("hbos_position", "number", "P4", "name", "助理", "adminorg", dept, "status", "C");
        // The third row makes P3 its own parent.
        FormView form = importRows("override", row("P0", "经理", "parent", ref("number", "P3")), row("P4", "助理"),
                row("P3", "副经理", "parent", ref("number", "P3")));
        assertEquals(List.of("error: 第1行：岗位【副经理】是当前的下级，不能作为当前岗位的上级岗位，请重新填写；", "error: 第2行：只能更新暂存的数据；",
                "error: 第3行：不能将当前岗位设置为【上级岗位】，请重新填写；", "message: 引入成功0行，失败3行"), form.messages());
        // Every row failed, so P3 still has P0 as its parent.
        assertEquals(p0, load("hbos_position", p3).getLong("parent.id"));
    }
}
