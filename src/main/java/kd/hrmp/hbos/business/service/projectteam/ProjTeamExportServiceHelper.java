/*
 * Builds the rows and column heads of the export that lists project teams a batch delete or enable
 * refuses. getExportData keeps only the teams for which getReason returns a message. Each row is
 * keyed by the same five ids as FIELDS, so the heads from getDeleteExportHeadData or
 * getEnableExportHeadData line up with the rows column for column. Captions, state names and
 * reasons all come from the BUNDLE resource bundle.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * The export of the teams a batch delete or enable cannot act on, with the reason of each.
 */
public class ProjTeamExportServiceHelper {

    private static final String BUNDLE = "hrmp-hbos-business";
    /**
     * Column ids in export order; getHeadData pairs them by index with its captions array, so both
     * must keep the same length and order.
     */
    private static final String[] FIELDS = { "number", "name", "parent", "enable", "reason" };

    /** One row per team the operation ("delete" or "enable") cannot act on. */
    public static List<Map<String, Object>> getExportData(String operation, DynamicObjectCollection teams) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject team : teams) {
            String reason = getReason(operation, team);
            // Teams the operation can act on give no row, so a selection that holds only such
            // teams yields an empty list.
            if (reason == null) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("number", team.getString("number"));
            row.put("name", team.getString("name"));
            DynamicObject parent = team.getDynamicObject("parent");
            // A team without a parent shows an empty cell rather than null.
            row.put("parent", parent == null ? "" : parent.getString("name"));
            row.put("enable", getEnableName(team.getString("enable")));
            row.put("reason", reason);
            rows.add(row);
        }
        return rows;
    }

    public static List<HRExportHeadObject> getDeleteExportHeadData() {
        return getHeadData(ResManager.loadKDString("不可删除原因", "ProjTeamExportServiceHelper_5", BUNDLE));
    }

    public static List<HRExportHeadObject> getEnableExportHeadData() {
        return getHeadData(ResManager.loadKDString("不可启用原因", "ProjTeamExportServiceHelper_6", BUNDLE));
    }

    /** Why the operation cannot act on the team; null when it can. */
    private static String getReason(String operation, DynamicObject team) {
        String enable = team.getString("enable");
        // Delete takes only pending teams ("2"), and even then refuses a preset one. For example,
        // enable "1" returns the pending-only reason before issyspreset is read.
        if ("delete".equals(operation)) {
            if (!"2".equals(enable)) {
                return ResManager.loadKDString("只能删除待启用的数据", "ProjTeamExportServiceHelper_10", BUNDLE);
            }
            return team.getBoolean("issyspreset")
                    ? ResManager.loadKDString("不可删除系统预置数据", "ProjTeamExportServiceHelper_11", BUNDLE) : null;
        }
        // Any operation other than "delete" is checked as enable: "1" is already enabled, "2"
        // passes, and anything else, including "0" or null, gets the pending-only reason.
        if ("1".equals(enable)) {
            return ResManager.loadKDString("数据已为启用状态", "ProjTeamExportServiceHelper_18", BUNDLE);
        }
        return "2".equals(enable) ? null
                : ResManager.loadKDString("只有待启用的数据才能操作启用", "ProjTeamExportServiceHelper_14", BUNDLE);
    }

    private static String getEnableName(String enable) {
        // Null becomes the empty string because a switch on a null String throws. It, and every
        // value other than "0" and "1", shows as pending.
        switch (enable == null ? "" : enable) {
            case "0":
                return ResManager.loadKDString("禁用", "ProjTeamExportServiceHelper_0", BUNDLE);
            case "1":
                return ResManager.loadKDString("启用", "ProjTeamExportServiceHelper_1", BUNDLE);
            default:
                return ResManager.loadKDString("待启用", "ProjTeamExportServiceHelper_2", BUNDLE);
        }
    }

    private static List<HRExportHeadObject> getHeadData(String reasonCaption) {
        String[] captions = { ResManager.loadKDString("编码", "ProjTeamExportServiceHelper_3", BUNDLE),
            ResManager.loadKDString("名称", "ProjTeamExportServiceHelper_4", BUNDLE),
            ResManager.loadKDString("上级项目团队", "ProjTeamExportServiceHelper_7", BUNDLE),
            ResManager.loadKDString("使用状态", "ProjTeamExportServiceHelper_8", BUNDLE), reasonCaption };
        List<HRExportHeadObject> heads = new ArrayList<>(FIELDS.length);
        // The captions array must have at least FIELDS.length entries; the reason caption, fifth,
        // lands under the "reason" column.
        for (int i = 0; i < FIELDS.length; i++) {
            HRExportHeadObject head = new HRExportHeadObject();
            head.setColumnId(FIELDS[i]);
            head.setColumnAlias(captions[i]);
            heads.add(head);
        }
        return heads;
    }
}
