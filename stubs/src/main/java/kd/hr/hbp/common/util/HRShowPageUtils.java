// Stand-in for the platform: opens the list of an entity from a parameter map (formId, showType, customParam).
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class HRShowPageUtils {

    @SuppressWarnings("unchecked")
    public static void showWebList(Map<String, Object> params, AbstractFormPlugin plugin) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId((String) params.get("formId"));
        if (params.get("showType") != null) {
            p.getOpenStyle().setShowType((ShowType) params.get("showType"));
        }
        Map<String, Object> custom = (Map<String, Object>) params.get("customParam");
        if (custom != null) {
            p.getCustomParams().putAll(custom);
        }
        plugin.getView().showForm(p);
    }
}
