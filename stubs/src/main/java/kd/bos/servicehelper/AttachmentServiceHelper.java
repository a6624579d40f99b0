// Stand-in for the platform: the attachments of an object, kept in the store (bos_attachment).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private static QFilter[] of(String formId, Object pkId) {
        return new QFilter[] { new QFilter("formid", "=", formId), new QFilter("pkid", "=", String.valueOf(pkId)) };
    }

    /** The attachments of the object, each a map with uid, name and url. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter[] filters = of(formId, pkId);
        QFilter panel = new QFilter("panel", "=", panelKey);
        for (DynamicObject a : ORM.create().load("bos_attachment", new QFilter[] { filters[0], filters[1], panel }, null, 0)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", a.getString("uid"));
            map.put("name", a.getString("name"));
            map.put("url", a.getString("url"));
            list.add(map);
        }
        return list;
    }

    /** Keeps uploaded files as attachments of the object: panel key to its list of files (uid, name, url). */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> att : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject a = ORM.create().newDynamicObject("bos_attachment");
                a.set("formid", formId);
                a.set("pkid", String.valueOf(pkId));
                a.set("panel", panel.getKey());
                a.set("uid", att.get("uid"));
                a.set("name", att.get("name"));
                a.set("url", att.get("url"));
                ORM.create().save(a);
            }
        }
    }

    /** Removes every attachment of the object. */
    public static void remove(String formId, Object pkId) {
        ORM.create().delete("bos_attachment", of(formId, pkId));
    }

    public static void remove(String formId, Object pkId, Object uid) {
        QFilter[] filters = of(formId, pkId);
        ORM.create().delete("bos_attachment", new QFilter[] { filters[0], filters[1], new QFilter("uid", "=", uid) });
    }
}
