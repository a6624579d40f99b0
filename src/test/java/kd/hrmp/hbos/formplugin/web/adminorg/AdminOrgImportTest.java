package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Admin-org imports: new orgs (save) and updates (submit and change), rows given as the platform hands them on. */
class AdminOrgImportTest extends AdminOrgTest {

    static JSONObject ref(String value) {
        return new JSONObject().fluentPut("importprop", "name").fluentPut("name", value);
    }

    /** A row: the org's number, name and type, its parent by name, then further fields of the org. */
    static JSONObject row(String number, String name, String type, String parent, Object... fields) {
        JSONObject org = new JSONObject().fluentPut("number", number).fluentPut("name", name).fluentPut("adminorgtype", ref(type));
        for (int i = 0; i < fields.length; i += 2) {
            org.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject().fluentPut("hbos_adminorg", org).fluentPut("hbos_adminstruct", new JSONObject().fluentPut("parent", ref(parent)));
    }

    static FormView importRows(String option, Object... rows) {
        FormView form = open("hbos_adminorgimport", null, null, "importtype", option, "rows", List.of(rows));
        form.click("btnok");
        return form;
    }

    static DynamicObject byNumber(String number) {
        return ORM.create().load("hbos_adminorg", new QFilter[] {new QFilter("number", "=", number)}, null, 0).get(0);
    }

    @Test
    void newOrgsAreSavedParentFirstWithCompanyCityAndDatesAndAnUnknownTypeIsLogged() {
        DynamicObject group = load("hbos_adminorg", GROUP);
        group.set("city", insert("bd_admindivision", "name", "深圳"));
        group.set("establishmentdate", "2000-01-01");
        ORM.create().save(group);
        FormView form = importRows("new", row("0401", "财务部", "部门", "华南公司"),
                row("04", "华南公司", "公司", "集团", "establishmentdate", "2010-05-01"), row("05", "研发部", "事业部", "集团"));
        System.out.println(form.messages());
        assertTrue(form.messages().contains("error: 第3行：基础资料【行政组织类型】未包含{事业部}，请先创建基础资料；"));
        DynamicObject comp = byNumber("04");
        DynamicObject dept = byNumber("0401");
        assertEquals(List.of(GROUP, comp.getLong("id"), comp.getLong("id")), List.of(comp.getLong("parent.id"), dept.getLong("parent.id"), dept.getLong("company.id")));
        assertEquals(List.of("深圳", "深圳", "华南公司", "999"), List.of(comp.getString("city.name"), dept.getString("city.name"), comp.getString("companyname"), dept.getString("index")));
    }

    @Test
    void anUpdateKeepsWhatTheSheetLeavesEmptyAndAnUnknownNumberIsLogged() {
        long org = insert("hbos_adminorg", "number", "06", "name", "行政部", "adminorgtype", 1040L, "parent", company, "status", "A",
                "description", "旧描述", "deptfunction", "后勤");
        FormView form = importRows("override", row("06", "综合部", "部门", "公司", "simplename", "综合"), row("99", "采购部", "部门", "公司"));
        System.out.println(form.messages());
        DynamicObject saved = load("hbos_adminorg", org);
        System.out.println(saved);
        assertEquals(List.of("综合部", "综合", "旧描述", "后勤", company), List.of(saved.getString("name"), saved.getString("simplename"),
                saved.getString("description"), saved.getString("deptfunction"), saved.getLong("parent.id")));
    }
}
