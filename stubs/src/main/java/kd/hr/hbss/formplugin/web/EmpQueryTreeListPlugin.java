// Stand-in for the platform: the plug-in of another app's person picker (hbss_empquerytreelist).
package kd.hr.hbss.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;

/** On returndata the picker answers its opener with one map a picked row: {person: the person's id}. */
public class EmpQueryTreeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!"returndata".equals(((FormOperate) args.getSource()).getOperateType())) {
            return;
        }
        args.setCancel(true);
        List<Map<String, Object>> persons = new ArrayList<>();
        for (ListSelectedRow row : args.getListSelectedData()) {
            Map<String, Object> person = new HashMap<>();
            person.put("person", ORM.create().loadSingle("hbss_personquery", row.getPrimaryKeyValue()).getLong("person.id"));
            persons.add(person);
        }
        getView().returnDataToParent(persons);
        getView().close();
    }
}
