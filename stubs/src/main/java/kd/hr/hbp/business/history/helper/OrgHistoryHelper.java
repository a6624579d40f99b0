// Stand-in for the platform: reads the versions of a history group's business objects (see HistoryEntityRegister).
package kd.hr.hbp.business.history.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * The callers build the filter of each history entity of the group from the name of the field
 * that holds the business object's id there: the key field when the history entity has a field of
 * that name (adminorg, projteam), else bo.
 */
public class OrgHistoryHelper {

    private final String group;
    private final String keyField;

    public OrgHistoryHelper(String group, String keyField) {
        this.group = group;
        this.keyField = keyField;
    }

    /** The versions passing the filter, by history entity number; entities with none are left out. */
    public Map<String, List<DynamicObject>> getEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> filterOfIdField) {
        Map<String, List<DynamicObject>> versions = new LinkedHashMap<>();
        for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(group)) {
            String number = model.getHisEntityNumber();
            String idField = HistoryEntityUtils.getFieldsNameList(number).contains(keyField) ? keyField : "bo";
            List<DynamicObject> rows = ORM.create().load(number, new QFilter[] { filterOfIdField.apply(idField) }, "bsed", 0);
            if (!rows.isEmpty()) {
                versions.put(number, rows);
            }
        }
        return versions;
    }

    /** The version the change event made, by history entity; entities with none are left out. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(long eventId) {
        return versionByEvent("ce", eventId);
    }

    /** The version the change event ended, by history entity; entities with none are left out. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(long eventId) {
        return versionByEvent("lme", eventId);
    }

    private Map<String, DynamicObject> versionByEvent(String eventField, long eventId) {
        Map<String, DynamicObject> versions = new LinkedHashMap<>();
        getEntityHistoryDynamicObjectByQFilter(idField -> new QFilter(eventField, "=", eventId)).forEach((number, rows) -> versions.put(number, rows.get(0)));
        return versions;
    }

    public boolean isExistsEntityHistoryByQFilters(Function<String, QFilter> filterOfIdField) {
        return !getEntityHistoryDynamicObjectByQFilter(filterOfIdField).isEmpty();
    }
}
