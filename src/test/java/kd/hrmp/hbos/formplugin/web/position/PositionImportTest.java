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
        insert("hbos_adminorgtype", "id", 1020L, "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1020L));
        company = insert("hbos_adminorg", "number", "C1", "name", "公司", "adminorgtype", 1020L);
        dept = insert("hbos_adminorg", "number", "D1", "name", "财务部", "parent", company, "establishmentdate", "2015-01-01");
        insert("hbss_permfile", "user", 1L, "adminorg", company, "includesub", true);
        insert("hbss_roletype", "id", 1020L, "name", "工作角色");
        p0 = insert("hbos_position", "number", "P0", "name", "经理", "adminorg", dept, "establishmentdate", "2016-01-01");
        r0 = insert("hbss_workroles", "name", "经理角色", "position", p0, "adminorg", dept);
    }

    static JSONObject ref(String prop, String value) {
        return new JSONObject().fluentPut("importprop", prop).fluentPut(prop, value);
    }

    /** A row: the position's number and name, then further fields. */
    static JSONObject row(String number, String name, Object... fields) {
        JSONObject position = new JSONObject().fluentPut("number", number).fluentPut("name", name);
        for (int i = 0; i < fields.length; i += 2) {
            position.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject().fluentPut("hbos_position", position);
    }

    static FormView importRows(String option, Object... rows) {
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
        FormView form = importRows("new", row("P1", "出纳", "adminorg", ref("number", "D1"), "parent", ref("number", "P0"),
                "establishmentdate", "2010-01-01"), row("P2", "会计", "adminorg", ref("name", "不存在")));
        System.out.println(form.messages());
        assertEquals(List.of("error: 第2行：【行政组织】【不存在】不存在，请重新填写；", "message: 引入成功1行，失败1行"), form.messages());
        DynamicObject p1 = byNumber("P1");
        assertEquals(List.of("C", "2", "1020", "出纳", "出纳", String.valueOf(r0), String.valueOf(company), "2016-01-01", "2016-01-01"),
                List.of(p1.getString("status"), p1.getString("enable"), p1.getString("roletype.id"), p1.getString("simplename"),
                        p1.getString("rolename"), p1.getString("parentrole.id"), p1.getString("company.id"), day(p1, "establishmentdate"), day(p1, "effdt")));
    }

    @Test
    void anUpdateTakesTheRoleFieldsFromTheWorkRoleAndAnUnknownNumberIsLogged() {
        long type = insert("hbss_roletype", "name", "管理角色");
        long role = insert("hbss_workroles", "name", "出纳角色", "roletype", type, "description", "管钱", "adminorg", dept);
        insert("hbss_reportingrelation", "role", role, "parent", r0, "enabledate", "2020-01-01");
        long p5 = insert("hbos_position", "number", "P5", "name", "出纳", "adminorg", dept, "workrole", role);
        FormView form = importRows("override", row("P5", "高级出纳"), row("P9", "会计"));
        assertEquals(List.of("error: 第2行：未找到匹配值{P9}，{会计}；", "message: 引入成功1行，失败1行"), form.messages());
        DynamicObject saved = load("hbos_position", p5);
        assertEquals(List.of("高级出纳", type, "管钱", r0), List.of(saved.getString("name"), saved.getLong("roletype.id"),
                saved.getString("roledescription"), saved.getLong("parentrole.id")));
    }
}
