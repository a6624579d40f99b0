/*
 * Checks how the admin-org form drives its management strategy fields. seed() builds a group org
 * with type standard 1010, a company under it with 1020 and two departments under the company
 * sharing standard 1040. It adds strategy rows: stratgytype 3 with their own hrbu for group and
 * company, and stratgytype 0 for dept, inheriting from the company. The tests read the stratgytype
 * combo items and the inheritedorg, hrbu and sourceorg values after the type or the parent is
 * changed.
 */
package kd.hrmp.hbos.formplugin.web.stratgy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hbos.HrTest;

class DefManageRelStratgyEditTest extends HrTest {

    long group;
    long company;
    long dept;
    long hrbuGroup;
    long hrbuCompany;

    /**
     * Each call inserts a standard row with the given id and a type pointing to it, so seed()
     * calls it once for 1040 and shares that type between both departments.
     */
    private long type(long standard) {
        return insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", standard));
    }

    @BeforeEach
    void seed() {
        group = insert("hbos_adminorg", "id", 100000L, "name", "集团", "adminorgtype", type(1010));
        company = insert("hbos_adminorg", "name", "公司", "parent", group, "adminorgtype", type(1020));
        long deptType = type(1040);
        dept = insert("hbos_adminorg", "name", "部门", "parent", company, "adminorgtype", deptType);
        insert("hbos_adminorg", "name", "部门二", "parent", company, "adminorgtype", deptType);
        hrbuGroup = insert("bos_org", "name", "集团HR");
        hrbuCompany = insert("bos_org", "name", "公司HR");
        insert("haos_defmanagestratgy", "adminorg", group, "stratgytype", "3", "hrbu", hrbuGroup, "sourceorg", group);
        insert("haos_defmanagestratgy", "adminorg", company, "stratgytype", "3", "hrbu", hrbuCompany, "sourceorg", company);
        // Dept's row records the company both as inheritedorg and as sourceorg.
        insert("haos_defmanagestratgy", "adminorg", dept, "stratgytype", "0", "hrbu", hrbuCompany,
                "inheritedorg", company, "sourceorg", company);
    }

    /**
     * Returns the combo values in the order the control holds them, so the assertions also check
     * item order.
     */
    private static List<String> items(FormView view) {
        ComboEdit combo = view.getControl("stratgytype");
        return combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    void strategyFieldsFollowTheStrategyType() {
        FormView view = open("hbos_adminorg", dept, null);
        DynamicObject data = view.getModel().getDataEntity();
        // Opening dept loads its stored strategy; hrbu stays locked for type 0, and loading does
        // not count as a change.
        assertEquals("0", data.getString("stratgytype"));
        assertEquals(company, data.getLong("inheritedorg.id"));
        assertEquals(List.of("0", "2", "1", "3"), items(view));
        assertFalse(((Control) view.getControl("hrbu")).isEnable());
        assertFalse(view.getModel().getDataChanged());

        // With type 2, inheritedorg, hrbu and sourceorg all switch to the group and the group's
        // hrbu, not the company's.
        view.setValue("stratgytype", "2");
        assertEquals(group, data.getLong("inheritedorg.id"));
        assertEquals(hrbuGroup, data.getLong("hrbu.id"));
        assertEquals(group, data.getLong("sourceorg.id"));

        // Type 3 unlocks hrbu and clears it to 0.
        view.setValue("stratgytype", "3");
        assertTrue(((Control) view.getControl("hrbu")).isEnable());
        assertEquals(0, data.getLong("hrbu.id"));

        // The company is offered 0, 2 and 3 but not 1, and the group only 3.
        assertEquals(List.of("0", "2", "3"), items(open("hbos_adminorg", company, null)));
        assertEquals(List.of("3"), items(open("hbos_adminorg", group, null)));
    }

    @Test
    void aCompanyStrategyMovedUnderAParentWithoutCompanyIsOfferedTheOtherTypes() {
        FormView view = open("hbos_adminorg", dept, null);
        // Dept is set to type 1 and then moved directly under the group; its offer becomes 0, 2
        // and 3.
        view.setValue("stratgytype", "1");
        view.setValue("parent", group);
        assertEquals(List.of("0", "2", "3"), items(view));
    }
}
