// Stand-in for the platform: field lists of entities, as history code selects and compares them.
package kd.hr.hbp.business.history.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class HistoryEntityUtils {

    /** The entity's own fields (entries left out), id first. */
    public static List<String> getFieldsNameList(MainEntityType type) {
        return new ArrayList<>(type.getFields().keySet());
    }

    public static List<String> getFieldsNameList(String entityNumber) {
        return getFieldsNameList(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /** The entity's own fields as a select list ("id,number,name,..."). */
    public static String getFieldsNamesString(String entityNumber) {
        return String.join(",", getFieldsNameList(entityNumber));
    }

    /** The fields every version has of its own, left out when two versions are compared. */
    public static List<String> getCompareIgnoreKeyList() {
        return Arrays.asList("id", "bo", "ce", "lme", "bsed", "bsled", "iscurrentversion", "datastatus", "createtime");
    }

    /** The id the field holds (a reference or a plain id); 0 when empty. */
    public static long getDynamicObjectFieldId(DynamicObject obj, String field) {
        return DynamicObject.toLong(obj.get(field));
    }
}
