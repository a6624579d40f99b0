package kd.hrmp.hbos.business.service.virtualteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamServiceHelper;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * What the change events of virtual teams changed. An event made a version of its team in each
 * history entity it touched (ce) and ended the version before it (lme); the fields whose values
 * differ between the two are the changed fields.
 */
public class VirtTeamChangeServiceHelper {

    /** Fields every version has of its own, or that name the team, left out of a comparison. */
    private static final List<String> NOT_COMPARED = Arrays.asList("datastatus", "createtime", "virtteam");

    /**
     * The versions the events made or ended, by team (the events' source objects) and history
     * entity.
     */
    public Map<Long, Map<String, List<DynamicObject>>> getVirtTeamInfo(List<Long> eventIds, List<Long> sourceBoIds,
            List<HistoryEntityModel> historyEntityModels) {
        Map<Long, Map<String, List<DynamicObject>>> result = new LinkedHashMap<>();
        for (HistoryEntityModel model : historyEntityModels) {
            String his = model.getHisEntityNumber();
            // Picks the versions each event either made or ended.
            QFilter byEvent = new QFilter("ce", "in", eventIds).or(new QFilter("lme", "in", eventIds));
            // Both filters in the array must hold: the version belongs to one of the teams and to
            // one of the events.
            for (DynamicObject version : new HRBaseServiceHelper(his).query(new QFilter[] { new QFilter("bo", "in", sourceBoIds), byEvent })) {
                result.computeIfAbsent(version.getLong("bo"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(his, k -> new ArrayList<>()).add(version);
            }
        }
        return result;
    }

    /**
     * The change of one event: changefield (the captions of the changed fields), and
     * beforechangefield / afterchangefield (caption to value, before and after the event; an empty
     * value before the event that made the team's first version).
     */
    public Map<String, Object> getChangeListDataProvider(VirtTeamInfoModel model, DynamicObject event,
            Map<Long, Map<String, List<DynamicObject>>> virtTeamInfo, List<HistoryEntityModel> historyEntityModels,
            OrgBillConvertHelper convertHelper) {
        Map<String, Object> before = new LinkedHashMap<>();
        Map<String, Object> after = new LinkedHashMap<>();
        // A team without versions here gives no changes rather than failing.
        Map<String, List<DynamicObject>> teamVersions = virtTeamInfo.getOrDefault(event.getLong("sourcebo"), new LinkedHashMap<>());
        long eventId = event.getLong("id");
        for (HistoryEntityModel his : historyEntityModels) {
            String number = his.getHisEntityNumber();
            DynamicObject made = null;
            DynamicObject ended = null;
            for (DynamicObject version : teamVersions.getOrDefault(number, new ArrayList<>())) {
                // Should several versions match, the last one in the list wins.
                made = version.getLong("ce") == eventId ? version : made;
                ended = version.getLong("lme") == eventId ? version : ended;
            }
            // A history entity in which the event made no version adds nothing, even if the event
            // ended one there.
            if (made == null) {
                continue;
            }
            for (String field : getCompareFields(number)) {
                // No ended version means the event made the first one. Every before value is then
                // empty, so each non-empty field counts as changed.
                String was = ended == null ? "" : text(ended.get(field));
                String now = text(made.get(field));
                if (!Objects.equals(was, now)) {
                    // Keyed by caption, so a caption shared by two history entities keeps its
                    // first position and takes the later values.
                    String caption = convertHelper.getDisplayName(number, field);
                    before.put(caption, was);
                    after.put(caption, now);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // Captions in the order first found, joined by commas.
        result.put("changefield", String.join(",", after.keySet()));
        result.put("beforechangefield", before);
        result.put("afterchangefield", after);
        return result;
    }

    /** The fields of the history entity that a comparison of two versions looks at. */
    public static List<String> getCompareFields(String hisEntityNumber) {
        // Works on a copy, so removeAll never alters the list that HistoryEntityUtils returns.
        List<String> fields = new ArrayList<>(HistoryEntityUtils.getFieldsNameList(hisEntityNumber));
        fields.removeAll(HistoryEntityUtils.getCompareIgnoreKeyList());
        // Both lists are removed: the platform's ignore keys and this class's own exclusions.
        fields.removeAll(NOT_COMPARED);
        return fields;
    }

    /** A value as it is shown: a reference by its name, a date as yyyy-MM-dd; empty when there is none. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // A reference without a name is shown by its primary key.
            return ref.containsProperty("name") ? ref.getString("name") : DynamicObject.toText(ref.getPkValue());
        }
        if (value instanceof Date) {
            return HRDateTimeUtils.formatDate((Date) value);
        }
        String text = DynamicObject.toText(value);
        // Null becomes "", so a missing value and an empty one compare as equal.
        return text == null ? "" : text;
    }

    /** The rows of an export, numbered (seq) from 1, with their values of the fields as shown. */
    public static List<Map<String, Object>> getExportData(List<Map<String, Object>> rows, String[] fields) {
        return ProjTeamServiceHelper.getExportData(rows, fields);
    }

    /** The heads of an export: each field with its caption. */
    public static List<HRExportHeadObject> getHeadData(String[] fields, String[] names) {
        return ProjTeamServiceHelper.getHeadData(fields, names);
    }
}
