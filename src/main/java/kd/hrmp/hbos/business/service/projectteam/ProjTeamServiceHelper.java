package kd.hrmp.hbos.business.service.projectteam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * The change records of project teams: what a change event changed, found by comparing the
 * version it made (ce) with the version it ended (lme), and their export.
 */
public class ProjTeamServiceHelper {

    /** The versions of the teams, by team and by history entity. */
    public Map<Long, Map<String, List<DynamicObject>>> getProjTeamInfo(List<Long> boIds, List<HistoryEntityModel> models) {
        // Holds every version of each team, not only those of one event. changes() picks the
        // versions by event id.
        Map<Long, Map<String, List<DynamicObject>>> teams = new HashMap<>();
        for (HistoryEntityModel model : models) {
            String number = model.getHisEntityNumber();
            for (DynamicObject version : new HRBaseServiceHelper(number).query(new QFilter[] { new QFilter("bo", "in", boIds) })) {
                teams.computeIfAbsent(version.getLong("bo"), k -> new HashMap<>())
                        .computeIfAbsent(number, k -> new ArrayList<>()).add(version);
            }
        }
        return teams;
    }

    /** What the event of the row changed on the team the map names for it (see the 5-argument form). */
    public Map<String, Object> getChangeListDataProvider(DynamicObject row, Map<Long, Map<String, List<DynamicObject>>> teams,
            List<HistoryEntityModel> models, OrgBillConvertHelper convertHelper, Map<Long, Long> eventIdSourceBoMap,
            ProjectTeamPageInfoModel pageInfoModel) {
        // The team comes from the map, not from the row. An event missing from the map gives a
        // null team, which finds no versions and so no changed fields.
        return changes(row.getLong("id"), eventIdSourceBoMap.get(row.getLong("id")), teams, models, convertHelper);
    }

    /**
     * What the event (a row of the change events) changed on its team: changefield (the captions
     * of the changed fields), beforechangefield and afterchangefield (caption to shown value).
     */
    public Map<String, Object> getChangeListDataProvider(DynamicObject row, Map<Long, Map<String, List<DynamicObject>>> teams,
            List<HistoryEntityModel> models, OrgBillConvertHelper convertHelper, ProjectTeamPageInfoModel pageInfoModel) {
        return changes(row.getLong("id"), row.getLong("sourcebo"), teams, models, convertHelper);
    }

    private static Map<String, Object> changes(long eventId, Long boId, Map<Long, Map<String, List<DynamicObject>>> teams,
            List<HistoryEntityModel> models, OrgBillConvertHelper convertHelper) {
        Map<String, Object> before = new LinkedHashMap<>();
        Map<String, Object> after = new LinkedHashMap<>();
        // A team with no versions gives empty maps rather than failing.
        Map<String, List<DynamicObject>> versions = teams.getOrDefault(boId, new HashMap<>());
        for (HistoryEntityModel model : models) {
            String number = model.getHisEntityNumber();
            List<DynamicObject> list = versions.getOrDefault(number, new ArrayList<>());
            // The version the event ended is the before side and the one it made is the after
            // side. With neither found, both sides are empty and nothing counts as changed. With
            // only the made one (a first version), every non-empty field counts.
            for (String[] diff : compare(version(list, "lme", eventId), version(list, "ce", eventId), convertHelper, number)) {
                if (diff[3] != null) {
                    // Keyed by caption, so a caption shared by two history entities keeps its
                    // first position but takes the later entity's values.
                    before.put(diff[0], diff[1]);
                    after.put(diff[0], diff[2]);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        // Captions in the order first found, joined by commas.
        result.put("changefield", String.join(",", after.keySet()));
        result.put("beforechangefield", before);
        result.put("afterchangefield", after);
        return result;
    }

    private static DynamicObject version(List<DynamicObject> versions, String eventField, long eventId) {
        // Takes the first match only. Null when the event touched no version in this entity.
        return versions.stream().filter(v -> v.getLong(eventField) == eventId).findFirst().orElse(null);
    }

    /**
     * Each field the bill shares with the history entity: {caption, value before, value after,
     * non-null when it changed}. A missing version has empty values.
     */
    public static List<String[]> compare(DynamicObject before, DynamicObject after, OrgBillConvertHelper convertHelper, String hisEntity) {
        List<String[]> diffs = new ArrayList<>();
        for (String field : convertHelper.getBillFields(hisEntity)) {
            String old = before == null ? "" : text(before.get(field));
            String now = after == null ? "" : text(after.get(field));
            // Compared as shown text, so values that print alike count as unchanged.
            diffs.add(new String[] { convertHelper.getCaption(field), old, now, Objects.equals(old, now) ? null : "changed" });
        }
        return diffs;
    }

    /** The shown text of a value: a reference by its name, a date as yyyy-MM-dd. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            // A reference shows its name, which may itself be localized and so passes through this
            // method again.
            return text(((DynamicObject) value).get("name"));
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /** Rows of shown texts by field, numbered in the field "seq" from 1. */
    public static List<Map<String, Object>> getExportData(List<Map<String, Object>> rows, String[] fields) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> line = new HashMap<>();
            for (String field : fields) {
                // seq counts the rows already added, so the first row gets "1". A field the row
                // lacks shows as empty.
                line.put(field, "seq".equals(field) ? String.valueOf(data.size() + 1) : text(row.get(field)));
            }
            data.add(line);
        }
        return data;
    }

    /** The export heads: each field under its name. */
    public static List<HRExportHeadObject> getHeadData(String[] fields, String[] names) {
        List<HRExportHeadObject> heads = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            HRExportHeadObject head = new HRExportHeadObject();
            head.setColumnId(fields[i]);
            // names must be at least as long as fields; names[i] heads fields[i].
            head.setColumnAlias(names[i]);
            heads.add(head);
        }
        return heads;
    }
}
