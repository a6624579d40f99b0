/*
 * Covers the two exits of the hbos_oper_confirm form. A delete over two work groups with different
 * enable values shows the confirm form, and cancel must keep both rows and post no message. An OK
 * whose callback names a method absent from this class must return ret false, post an error on the
 * parent list and leave the row in place.
 */
package kd.hrmp.hbos.formplugin.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

class OperationConfirmPluginTest extends HrTest {

    @Test
    void cancelLeavesTheRowsAndAFailedCallBackIsReported() {
        long org = insert("hbos_adminorg", "name", "总部");
        long g1 = insert("hbos_workgroup", "name", "G1", "adminorg", org, "enable", "1");
        long g2 = insert("hbos_workgroup", "name", "G2", "adminorg", org, "enable", "2");
        ListView list = list("hbos_workgroup", null);
        list.select(g1, g2);
        list.invokeOperation("delete_donothing");
        list.lastShown().click("btncancel");
        assertEquals(2, list.rowIds().size());
        assertTrue(list.messages().isEmpty());
        // classname, methodname and parameters name the callback run on OK; this class declares no
        // method named missing.
        FormView confirm = open("hbos_oper_confirm", null, list, "classname", OperationConfirmPluginTest.class.getName(),
                "methodname", "missing", "parameters", List.of(g2));
        confirm.click("btnok");
        assertEquals(Map.of("ret", false), confirm.getReturnData());
        assertTrue(list.messages().get(0).startsWith("error: "));
        assertTrue(load("hbos_workgroup", g2) != null);
    }
}
