/*
 * Checks which selected collaboration-relation rows can be deleted, enabled or disabled, and
 * builds the header and row data for an export that reports the result for each row. checkStatus
 * splits the rows by each operation's rule on the relation's enable code; for enable it also
 * checks the role and collaborating role codes. getHeadData and getExportData must be called with
 * the same operateType. The header assigns ids exportColumn0, exportColumn1, … to the labels in
 * order, and each data row fills the same keys: key 0 holds the row's sequence number and the
 * per-operation setters fill the rest from key 1. The setters repeat the checkStatus rules, so the
 * exported status and reason match the split, except that for enable the virtual team role's state
 * is read from a record looked up by the row's position id.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;

/**
 * 功能说明：虚拟团队协作关系界面辅助类
 *
 */
public class VirtTeamRoleCptRelHelper {


    public static final String COLUMN_ENABLE = "enable";
    /**
     * Prefix shared by the header column ids and the data map keys. A header with id exportColumnN
     * and a row value under exportColumnN form one cell, so both sides must count positions the
     * same way.
     */
    public static final String EXPORTCOLUMN_PREFIX = "exportColumn";

    /**
     * Leading label for every export, placed before the operation's own labels. Its data cell
     * (exportColumn0) is the row counter set in getExportData.
     */
    protected static final String[] COMMON_EXPOERT_COLUMN = new String[]{ResManager.loadKDString("序号", "VirtTeamRoleCptRelHelper_0", "hrmp-hbos-formplugin", new Object[0])};
    /**
     * Labels for a delete export, in the exact order in which setDeleteColumnValue writes keys
     * exportColumn1 to exportColumn9. Reordering or adding a label here needs the same change
     * there.
     */
    protected static final String[] EXPOERT_DELETECOLUMN = new String[]{ResManager.loadKDString("角色协作关系类型", "VirtTeamRoleCptRelHelper_1", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色编码", "VirtTeamRoleCptRelHelper_2", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色", "VirtTeamRoleCptRelHelper_3", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色编码", "VirtTeamRoleCptRelHelper_4", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色所属组织", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作关系业务状态", "VirtTeamRoleCptRelHelper_11", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("删除状态", "VirtTeamRoleCptRelHelper_7", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("失败原因", "VirtTeamRoleCptRelHelper_8", "hrmp-hbos-formplugin", new Object[0])};
    /**
     * Labels for an enable export. Its eleven entries match exportColumn1 to exportColumn11
     * written by setEnableColumnValue, including the role and collaborating role state columns
     * that the delete and disable exports lack.
     */
    protected static final String[] EXPOERT_ENABLECOLUMN = new String[]{ResManager.loadKDString("角色协作关系类型", "VirtTeamRoleCptRelHelper_1", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色编码", "VirtTeamRoleCptRelHelper_2", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色", "VirtTeamRoleCptRelHelper_3", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色业务状态", "VirtTeamRoleCptRelHelper_9", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色编码", "VirtTeamRoleCptRelHelper_4", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色所属组织", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色业务状态", "VirtTeamRoleCptRelHelper_10", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作关系业务状态", "VirtTeamRoleCptRelHelper_11", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("启用状态", "VirtTeamRoleCptRelHelper_12", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("失败原因", "VirtTeamRoleCptRelHelper_13", "hrmp-hbos-formplugin", new Object[0])};

    /**
     * Labels for a disable export: nine entries matching exportColumn1 to exportColumn9 from
     * setDisableColumnValue.
     */
    protected static final String[] EXPOERT_DISABLECOLUMN = new String[]{ResManager.loadKDString("角色协作关系类型", "VirtTeamRoleCptRelHelper_1", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色编码", "VirtTeamRoleCptRelHelper_2", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("虚拟团队角色", "VirtTeamRoleCptRelHelper_3", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色编码", "VirtTeamRoleCptRelHelper_4", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作角色所属组织", "VirtTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("协作关系业务状态", "VirtTeamRoleCptRelHelper_11", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("禁用状态", "VirtTeamRoleCptRelHelper_14", "hrmp-hbos-formplugin", new Object[0]),
            ResManager.loadKDString("失败原因", "VirtTeamRoleCptRelHelper_13", "hrmp-hbos-formplugin", new Object[0])};


    //判断当前状态是否可操作（删除、启用、禁用），不可操作的数据保存到notCanList中
    public static ArrayList<ArrayList<DynamicObject>> checkStatus(DynamicObjectCollection selectedRows, String operateType) {

        ArrayList<DynamicObject> canList = new ArrayList<>();
        ArrayList<DynamicObject> notCanList = new ArrayList<>();
        // Index 0 will hold the operable rows and index 1 the rejected rows, so callers read the
        // two lists by position.
        ArrayList<ArrayList<DynamicObject>> returnList = new ArrayList<>(2);

        // Each row lands in exactly one of the two lists, and each list keeps the input order.
        for (DynamicObject currentRow : selectedRows) {
            String currentRelationEnable = currentRow.getString("enable");

            if (HRStringUtils.equals("delete", operateType)) {

                // Delete needs code "2" and a reporting type number other than "1010_S". For
                // example, code "2" with type "1010_S" is rejected, and so are codes "1" and "0".
                if (!HRStringUtils.equals(currentRelationEnable, "2") || HRStringUtils.equals(currentRow.getString("reportingtype.number"), "1010_S")) {
                    notCanList.add(currentRow);
                    continue;
                }

            } else if (HRStringUtils.equals("enable", operateType)) {

                //角色已启用、协作角色已启用、协作关系未启用，才可启用
                String virtTeamRoleEnable = currentRow.getString("role.enable");
                String parentRoleEnable = currentRow.getString("parent.enable");
                // Rejects the row if the relation already has code "1" or if either role's code is
                // not "1". Both role states come from the row's role.enable and parent.enable
                // paths.
                if (HRStringUtils.equals(currentRelationEnable, "1") || !HRStringUtils.equals(virtTeamRoleEnable, "1") || !HRStringUtils.equals(parentRoleEnable, "1")) {
                    notCanList.add(currentRow);
                    continue;
                }

            } else if (HRStringUtils.equals("disable", operateType)) {
                // Only code "1" can be disabled; "0", "2" or any other value is rejected.
                if (!HRStringUtils.equals(currentRelationEnable, "1")) {
                    notCanList.add(currentRow);
                    continue;
                }

            }

            // Rows reach here after passing their operation's check. They also reach here when
            // operateType matches none of the three values, in which case every row counts as
            // operable.
            canList.add(currentRow);
        }

        returnList.add(canList);
        returnList.add(notCanList);

        return returnList;
    }


    //导出的表头数据
    public static List<HRExportHeadObject> getHeadData(String operateType) {

        // 10 is only an initial capacity; an enable export produces 12 headers.
        List<HRExportHeadObject> headDataList = new ArrayList<>(10);
        String[] oprateColumn = COMMON_EXPOERT_COLUMN;

        // operateType must not be null, because a switch on a null String throws
        // NullPointerException. An unknown value keeps only the common column, so the export gets
        // a single header.
        switch (operateType) {
            case "delete":
                oprateColumn =
                        (String[]) ArrayUtils.addAll(COMMON_EXPOERT_COLUMN, EXPOERT_DELETECOLUMN);
                break;
            case "enable":
                oprateColumn =
                        (String[]) ArrayUtils.addAll(COMMON_EXPOERT_COLUMN, EXPOERT_ENABLECOLUMN);
                break;
            case "disable":
                oprateColumn =
                        (String[]) ArrayUtils.addAll(COMMON_EXPOERT_COLUMN, EXPOERT_DISABLECOLUMN);
                break;
            default:
                break;
        }

        // Ids count from 0. For delete, the 10 headers get exportColumn0 to exportColumn9, and
        // exportColumn0 is the common sequence label.
        int index = 0;
        for (String columnString : oprateColumn) {
            HRExportHeadObject exportColumn = new HRExportHeadObject();
            exportColumn.setColumnId(EXPORTCOLUMN_PREFIX + index++);
            exportColumn.setColumnAlias(columnString);
            headDataList.add(exportColumn);
        }
        return headDataList;
    }


    //待导出的数据
    public static List<Map<String, Object>> getExportData(String operateType, DynamicObjectCollection selectedRows, String entityKey) {

        List<Map<String, Object>> exportDataList = new ArrayList<>();
        // Row counter written into exportColumn0. It starts at 0, so the first exported row shows
        // 0, the second 1, and so on.
        int columns = 0;

        for (DynamicObject exportRow : selectedRows) {

            // i is the next key position and is 1 after key 0 is written. Because it is passed by
            // value, each setter counts on from 1 itself.
            int i = 0;
            Map<String, Object> map = new HashMap<>();
            map.put(EXPORTCOLUMN_PREFIX + i++, columns);

            // One lookup is made per selected row, using the role's position id and entityKey. The
            // setters read number, name and, for enable, enable from this record, so the lookup
            // must not return null.
            DynamicObject currentVirtteamRole = VirtTeamRoleCptRelServiceHelper.getVirtTeamRoleInfo(exportRow.getLong("role.position.id"), entityKey);

            // For an unknown operateType only the sequence number is filled, which matches the
            // single-column header that getHeadData builds for the same value.
            switch (operateType) {
                case "delete":
                    setDeleteColumnValue(map, i, exportRow, currentVirtteamRole);
                    break;
                case "enable":
                    setEnableColumnValue(map, i, exportRow, currentVirtteamRole);
                    break;
                case "disable":
                    setDisableColumnValue(map, i, exportRow, currentVirtteamRole);
                    break;
                default:
                    break;
            }

            exportDataList.add(map);
            columns++;
        }
        return exportDataList;
    }

    /**
     * Starting from i = 1, writes exportColumn1 to exportColumn9 in this order: relation type,
     * role number and name, collaborating role number, name and admin org, the relation's state
     * name, then status and reason.
     */
    private static void setDisableColumnValue(Map<String, Object> map, int i, DynamicObject exportRow, DynamicObject currentVirtteamRole) {
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("reportingtype.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.adminorg.name"));

        String currentRowEnable = exportRow.getString("enable");
        map.put(EXPORTCOLUMN_PREFIX + i++, VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));

        // Mirrors the disable rule of checkStatus. Code "1" gives a disableable status and a null
        // reason, while "2" and "0" give not-disableable with different reasons. Any other code
        // writes neither key, so that row has no cells in the last two columns.
        switch (currentRowEnable) {
            case "1":
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("可禁用", "VirtTeamRoleCptRelHelper_26", "hrmp-hbos-formplugin", new Object[0]));
                // The null reason is stored explicitly so the key exists for every disableable
                // row.
                map.put(EXPORTCOLUMN_PREFIX + i++, null);
                break;
            case "2":
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不可禁用", "VirtTeamRoleCptRelHelper_27", "hrmp-hbos-formplugin", new Object[0]));
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("只有已启用数据才能禁用！", "VirtTeamRoleCptRelHelper_28", "hrmp-hbos-formplugin", new Object[0]));
                break;
            case "0":
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不可禁用", "VirtTeamRoleCptRelHelper_27", "hrmp-hbos-formplugin", new Object[0]));
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("数据为已禁用状态", "VirtTeamRoleCptRelHelper_29", "hrmp-hbos-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Writes exportColumn1 to exportColumn11. After the relation type and the role number and
     * name, it adds the role's state from the row's role.enable. Then come the collaborating
     * role's number, name, org and state, then the relation's own state, then status and reason.
     */
    private static void setEnableColumnValue(Map<String, Object> map, int i, DynamicObject exportRow, DynamicObject currentVirtteamRole) {
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("reportingtype.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("name"));

        String roleEnable = exportRow.getString("role.enable");
        map.put(EXPORTCOLUMN_PREFIX + i++, VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(roleEnable));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.adminorg.name"));

        String parentEnable = exportRow.getString("parent.enable");
        map.put(EXPORTCOLUMN_PREFIX + i++, VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable));

        String currentRowEnable = exportRow.getString("enable");
        map.put(EXPORTCOLUMN_PREFIX + i++, VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));

        //协作角色或虚拟团队角色未启用时不可启用
        if (!HRStringUtils.equals("1", parentEnable)
                || !HRStringUtils.equals("1", currentVirtteamRole.getString("enable"))) {

            // Reached when either role is not at code "1", whatever the relation's own code is.
            // The virtual team role's code in this check comes from the looked-up record, not from
            // the role.enable value shown in the earlier column.
            map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不可启用", "VirtTeamRoleCptRelHelper_22", "hrmp-hbos-formplugin", new Object[0]));

            String[] params = null;
            // The collaborating role is checked first, so when neither role is enabled the reason
            // names only the collaborating role.
            if (!HRStringUtils.equals("1", parentEnable)) {
                params = new String[]{exportRow.getString("parent.name"),
                        VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable)};
            } else if (!HRStringUtils.equals("1", currentVirtteamRole.getString("enable"))) {
                params = new String[]{currentVirtteamRole.getString("name"),
                        VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(currentVirtteamRole.getString("enable"))};
            }

            // The two params fill the %s slots in order, name first and state name second. For
            // example, a collaborating role with code "0" puts its name and
            // getEnableNameByCode("0") into the message. The message text is loaded from the
            // "hrmp-odvta-opplugin" resource bundle, not this class's bundle.
            String content = params == null ? null : String.format(ResManager.loadKDString("不能启用【%s】业务状态为【%s】的数据",
                    "RoleCptRelationSaveValidator_23", "hrmp-odvta-opplugin", new Object[0]), params);

            map.put(EXPORTCOLUMN_PREFIX + i++, content);

        } else {
            // Reached only when both roles have code "1". Here only the relation's own code "1"
            // blocks enabling.
            if (HRStringUtils.equals("1", currentRowEnable)) {
                //!已启用状态
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不可启用", "VirtTeamRoleCptRelHelper_22", "hrmp-hbos-formplugin", new Object[0]));
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("数据为已启用状态", "VirtTeamRoleCptRelHelper_24", "hrmp-hbos-formplugin", new Object[0]));
            } else {
                //!除已启用状态外的可启用业务状态
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("可启用", "VirtTeamRoleCptRelHelper_25", "hrmp-hbos-formplugin", new Object[0]));
                // Storing null keeps the reason key present for rows that can be enabled.
                map.put(EXPORTCOLUMN_PREFIX + i++, null);
            }
        }
    }


    /**
     * Writes exportColumn1 to exportColumn9 in the order of the delete labels, then applies the
     * same delete rule as checkStatus.
     */
    private static void setDeleteColumnValue(Map<String, Object> map, int i, DynamicObject exportRow, DynamicObject currentVirtteamRole) {
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("reportingtype.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, currentVirtteamRole.getString("name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.number"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.name"));
        map.put(EXPORTCOLUMN_PREFIX + i++, exportRow.getString("parent.adminorg.name"));

        String currentRowEnable = exportRow.getString("enable");
        map.put(EXPORTCOLUMN_PREFIX + i++, VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));


        //判断当前状态是否可删除
        if (!HRStringUtils.equals("2", currentRowEnable) || HRStringUtils.equals(exportRow.getString("reportingtype.number"), "1010_S")) {
            map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不可删除", "VirtTeamRoleCptRelHelper_18", "hrmp-hbos-formplugin", new Object[0]));
            if (HRStringUtils.equals("1", currentRowEnable)) {
                //!已启用状态
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不能删除已启用数据", "VirtTeamRoleCptRelHelper_19", "hrmp-hbos-formplugin", new Object[0]));
            } else if (HRStringUtils.equals("0", currentRowEnable)) {
                //!已禁用状态
                map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("不能删除已禁用数据", "VirtTeamRoleCptRelHelper_20", "hrmp-hbos-formplugin", new Object[0]));
            }
        } else {
            //!除已启用、禁用状态外的可删除业务状态
            map.put(EXPORTCOLUMN_PREFIX + i++, ResManager.loadKDString("可删除", "VirtTeamRoleCptRelHelper_21", "hrmp-hbos-formplugin", new Object[0]));
            // The null reason is stored explicitly so deletable rows still carry the last key.
            map.put(EXPORTCOLUMN_PREFIX + i++, null);
        }
    }
}
