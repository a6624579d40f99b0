/*
 * Checks that createStratgyListPanelAp turns the employee strategy entries of a saved default
 * management strategy into a panel with one row panel per entry. Each row holds labels for the
 * business field, the employee scope and the HR business unit, and a null id yields a panel
 * without rows.
 */
package kd.hrmp.hbos.formplugin.web.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.hrmp.hbos.HrTest;

class ManageRelStratgyHelperTest extends HrTest {

    @Test
    void strategyPanelHasARowPerEntry() {
        long hrbu = insert("bos_org", "name", "公司HR");
        long field = insert("hbss_bussinessfield", "name", "薪酬");
        DynamicObject stratgy = ORM.create().newDynamicObject("haos_defmanagestratgy");
        // This entry has only an HR unit, with no business field or employee collection, so its
        // row shows the "all" placeholder texts.
        DynamicObject all = stratgy.getDynamicObjectCollection("empstratgyentry").addNew();
        all.set("hrbu", hrbu);
        DynamicObject pay = stratgy.getDynamicObjectCollection("empstratgyentry").addNew();
        pay.set("hrbu", hrbu);
        pay.set("bussinessfield", field);
        ORM.create().save(stratgy);

        FlexPanelAp panel = ManageRelStratgyHelper.createStratgyListPanelAp(stratgy.getLong("id"));
        assertEquals(2, panel.getItems().size());
        List<String> first = ((FlexPanelAp) panel.getItems().get(0)).getItems().stream()
                .map(ap -> ((LabelAp) ap).getName().getLocaleValue()).collect(Collectors.toList());
        // Label order in a row: business field, employee scope, HR unit.
        assertEquals(List.of("全部领域", "全部员工", "公司HR"), first);
        // The second entry sets a business field, so its first label shows that field's name
        // instead of the placeholder.
        assertEquals("薪酬", ((LabelAp) ((FlexPanelAp) panel.getItems().get(1)).getItems().get(0)).getName().getLocaleValue());
        // A null strategy id gives an empty panel rather than an error.
        assertTrue(ManageRelStratgyHelper.createStratgyListPanelAp(null).getItems().isEmpty());
    }

    @Test
    void entryWithAnEmployeeCollectionShowsTheCollectionsName() {
        DynamicObject stratgy = ORM.create().newDynamicObject("haos_defmanagestratgy");
        DynamicObject entry = stratgy.getDynamicObjectCollection("empstratgyentry").addNew();
        entry.set("hrbu", insert("bos_org", "name", "公司HR"));
        // Setting an employee collection replaces the all-employees placeholder with the
        // collection's name.
        entry.set("empcollection", insert("hbss_empcollection", "name", "研发人员"));
        ORM.create().save(stratgy);

        FlexPanelAp row = (FlexPanelAp) ManageRelStratgyHelper.createStratgyListPanelAp(stratgy.getLong("id")).getItems().get(0);
        // Index 1 is the employee scope label, following the order checked in the first test.
        assertEquals("研发人员", ((LabelAp) row.getItems().get(1)).getName().getLocaleValue());
    }
}
