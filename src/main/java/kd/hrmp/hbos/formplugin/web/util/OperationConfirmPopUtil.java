/*
 * Prepares bulk status operations on selected records and the modal confirm page that follows
 * them. The count methods sort each selected DynamicObject by its enable value ("1", "2" or
 * anything else) and by flags such as isdutypers or issyspreset. Each then returns either a
 * failure with a localized message when no row qualifies or a success whose map is keyed by
 * OperationDataCountConstants. createOperateConfirmPop packs counts, selected ids, callback names
 * and export header and row data into custom parameters of a modal form. getHeadData builds the
 * export header list passed to it.
 */
package kd.hrmp.hbos.formplugin.web.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @description：弹出操作提示的通用弹框
 */
public class OperationConfirmPopUtil {

    /**
     * @Description 批量修改编辑状态
     */
    public static FormShowParameter createOperateConfirmPop(IFormPlugin plugin, Map<String, Integer> countdataMap, String callbackMethod, String excelName, String opertype,
                                                            DynamicObject[] selectDys, String classname, VirtTeamInfoModel infoModel, String operation, List<HRExportHeadObject> headdatalist, List<Map<String, Object>> exportdatalist) {
        //选择的数据ID
        List<Long> ids = OperationConfirmPopUtil.getPkIds(selectDys);
        // The confirm page's form id comes from infoModel. The close callback targets plugin with
        // opertype as its action id, so the plugin's close handler can tell which operation the
        // page belonged to.
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(infoModel.getOperComfirmPage());
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, opertype));
        //统计
        baseShowParameter.setCustomParam("allnum", String.valueOf(countdataMap.get("allnum")));
        baseShowParameter.setCustomParam("fitnum", String.valueOf(countdataMap.get("fitnum")));
        baseShowParameter.setCustomParam("nofitnum", String.valueOf(countdataMap.get("nofitnum")));

        //操作类型
        baseShowParameter.setCustomParam("opertype", opertype);
        //类名
        baseShowParameter.setCustomParam("classname", classname);
        //回调方法
        baseShowParameter.setCustomParam("methodname", callbackMethod);
        //入参
        Map<String, Object> param = Maps.newLinkedHashMapWithExpectedSize(2);
        // The parameters map carries only the ids list from getPkIds, in the order of selectDys;
        // the page receives it together with classname and methodname.
        param.put("ids", ids);
        baseShowParameter.setCustomParam("parameters", param);
        //excel名称
        baseShowParameter.setCustomParam("excelname", excelName);

        baseShowParameter.setCustomParam("operation", operation);

        // Header and row lists are passed on as given; a null header list from getHeadData is
        // passed on unchanged.
        baseShowParameter.setCustomParam("headdatalist", headdatalist);

        baseShowParameter.setCustomParam("exportdatalist", exportdatalist);
        return baseShowParameter;
    }


    /**
     * 获取ID列表
     */
    private static List<Long> getPkIds(DynamicObject[] selectDys) {
        // Reads the id property of each object in array order; an empty array gives an empty list,
        // and every element must be non-null since getLong is called on it.
        List<Long> idList = Lists.newArrayListWithExpectedSize(selectDys.length);
        for (DynamicObject dy : selectDys) {
            idList.add(dy.getLong("id"));
        }
        return idList;
    }


    /**
     * 获取导出列表头信息列表
     */
    public static List<HRExportHeadObject> getHeadData(String[] exportfields, String[] exportfieldnames) {
        // Returns null, not an empty list, when the arrays differ in length or are empty; for
        // example 3 fields with 2 names gives null.
        if (!(exportfields.length == exportfieldnames.length && exportfields.length > 0)) {
            return null;
        }
        List<HRExportHeadObject> headdatalist = new ArrayList<HRExportHeadObject>(exportfields.length);
        HRExportHeadObject headdata = null;
        // Pairs by index: exportfields[i] becomes the column id and exportfieldnames[i] its
        // displayed alias.
        for (int i = 0; i < exportfields.length; i++) {
            headdata = new HRExportHeadObject();
            headdata.setColumnId(exportfields[i]);
            headdata.setColumnAlias(exportfieldnames[i]);
            headdatalist.add(headdata);
        }
        return headdatalist;
    }


    /**
     * 统计选择的数据的各种状态
     */
    public static OperationDataCountResult countDiscardOperData(DynamicObject[] dys) {
        int noUsingCount = 0;
        int alreadyEnableCount = 0;
        int discardCount = 0;
        int isdutypersCount = 0;

        int canDisableCount = 0;
        int notCanDisableCount = 0;


        for (DynamicObject dy : dys) {

            // 是否是主负责角色
            if (dy.getBoolean("isdutypers")) {
                isdutypersCount += 1;
            }

            String enable = dy.getString("enable");
            // Only an enable value of "1" without isdutypers can be disabled; "2" and every other
            // value always count as not disableable. Example: rows "1" flagged, "1" unflagged and
            // "2" give canDisable 1 and notCanDisable 2.
            if ("1".equals(enable)) {
                alreadyEnableCount += 1;
                if (dy.getBoolean("isdutypers")) {
                    notCanDisableCount += 1;
                } else {
                    canDisableCount += 1;
                }
            } else if ("2".equals(enable)) {
                noUsingCount += 1;
                notCanDisableCount += 1;
            } else {
                discardCount += 1;
                notCanDisableCount += 1;
            }
        }

        int sumCount = dys.length;

        // When no row can be disabled, the first nonzero count in the order isdutypers, discard,
        // noUsing picks the message. So a flagged enabled row mixed with a discarded row reports
        // the duty-role message. An empty array passes this test (0 == 0) but all counts are zero,
        // so it falls through to a success with all zeros.
        if (notCanDisableCount == sumCount) {
            // 没有可禁用数据直接报错误
            if (isdutypersCount != 0) {
                return OperationDataCountResult.failture(ResManager.loadKDString("主负责人角色不能被禁用", "OperationConfirmPopUtil_0", "hrmp-hbos-formplugin", new Object[0]));
            } else if (discardCount != 0) {
                return OperationDataCountResult.failture(ResManager.loadKDString("数据已为禁用状态！", "OperationConfirmPopUtil_1", "hrmp-hbos-formplugin", new Object[0]));
            } else if (noUsingCount != 0) {
                return OperationDataCountResult.failture(ResManager.loadKDString("只有已启用的数据才能操作禁用！", "OperationConfirmPopUtil_2", "hrmp-hbos-formplugin", new Object[0]));
            }


        }

        // The returned counts keep sumCount = noUsingCount + alreadyEnableCount + discardCount and
        // sumCount = canDisableCount + notCanDisableCount.
        Map<String, Integer> param = Maps.newHashMapWithExpectedSize(4);
        param.put(OperationDataCountConstants.SUM_COUNT, sumCount);
        param.put(OperationDataCountConstants.NOUSING_COUNT, noUsingCount);
        param.put(OperationDataCountConstants.ALREAYENABLE_COUNT, alreadyEnableCount);
        param.put(OperationDataCountConstants.DISCARD_COUNT, discardCount);
        param.put(OperationDataCountConstants.CAN_DISABLE_COUNT, canDisableCount);
        param.put(OperationDataCountConstants.NOCAN_DISABLE_COUNT, notCanDisableCount);
        param.put(OperationDataCountConstants.ISDUTYERS_COUNT, isdutypersCount);
        return OperationDataCountResult.success(param);
    }

    /**
     * 统计选择的数据的各种状态
     */
    public static OperationDataCountResult countDeleteOperData(DynamicObject[] dys) {
        int noUsingCount = 0;
        int alreadyEnableCount = 0;
        int discardCount = 0;
        int syspresetCount = 0;  //所选数据中有多少个系统预置数据
        int canDeleteCount = 0;
        int notcanDeleteCount = 0;

        for (DynamicObject dy : dys) {

            // 是否是系统预置角色
            if (dy.getBoolean("issyspreset")) {
                syspresetCount += 1;
            }

            String enable = dy.getString("enable");
            // Only rows with enable "2" and no issyspreset flag are deletable. Example: rows "2"
            // preset, "2" not preset and "1" give canDelete 1, notCanDelete 2 and syspreset 1.
            if ("1".equals(enable)) {
                alreadyEnableCount += 1;
                notcanDeleteCount += 1;
            } else if ("2".equals(enable)) {
                noUsingCount += 1;

                if (dy.getBoolean("issyspreset")) {
                    notcanDeleteCount += 1;
                } else {
                    canDeleteCount += 1;
                }
            } else {
                discardCount += 1;
                notcanDeleteCount += 1;
            }

        }

        int sumCount = dys.length;
        // With nothing deletable, the preset message wins over the state message. A nonempty
        // selection with no preset rows and nothing deletable must hold "1" or other-state rows,
        // so the second branch covers it. An empty array falls through to a success with all
        // zeros.
        if (notcanDeleteCount == sumCount) {
            // 没有可删除数据直接报错误
            if (syspresetCount != 0) {
                return OperationDataCountResult.failture(ResManager.loadKDString("不可删除系统预置数据!", "OperationConfirmPopUtil_3", "hrmp-hbos-formplugin", new Object[0]));
            } else if ((discardCount + alreadyEnableCount) != 0) {
                return OperationDataCountResult.failture(ResManager.loadKDString("只能删除待启用的数据！", "OperationConfirmPopUtil_4", "hrmp-hbos-formplugin", new Object[0]));
            }
        }

        Map<String, Integer> param = Maps.newHashMapWithExpectedSize(4);
        param.put(OperationDataCountConstants.SUM_COUNT, sumCount);
        param.put(OperationDataCountConstants.NOUSING_COUNT, noUsingCount);
        param.put(OperationDataCountConstants.ALREAYENABLE_COUNT, alreadyEnableCount);
        param.put(OperationDataCountConstants.DISCARD_COUNT, discardCount);
        param.put(OperationDataCountConstants.CAN_DELETE_COUNT, canDeleteCount);
        param.put(OperationDataCountConstants.NOCAN_DELETE_COUNT, notcanDeleteCount);
        param.put(OperationDataCountConstants.SYSPRESET_COUNT, syspresetCount);
        return OperationDataCountResult.success(param);
    }

    /**
     * 统计选择的数据的各种状态
     */
    public static OperationDataCountResult countEnableOperData(DynamicObject[] dys, VirtTeamInfoModel infoModel) {
        int noUsingCount = 0;
        int alreadyEnableCount = 0;
        int discardCount = 0;
        int canEnableCount = 0;
        int notCanEnableCount = 0;

        int discardVirtteamCount = 0;

        // Loads the enable value of each row's virtual team, found through the virtteamid.id
        // reference, from the entity named by infoModel.getVirtTeamBasePage(), with one query for
        // all rows.
        HRBaseServiceHelper virtteamHelper = new HRBaseServiceHelper(infoModel.getVirtTeamBasePage());
        List<Long> idList = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dynamicObject : dys) {
            idList.add(dynamicObject.getLong("virtteamid.id"));
        }
        QFilter idQFilter = new QFilter("id", "in", idList);
        DynamicObject[] virtteamDys = virtteamHelper.query("enable", new QFilter[]{idQFilter});

        // Maps team id to its enable value. A team missing from the query result yields null,
        // which the checks below treat like a team that is not enabled.
        Map<Long, String> virtteamMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject dy : virtteamDys) {
            virtteamMap.put(dy.getLong("id"), dy.getString("enable"));
        }

        for (int i = 0; i < dys.length; i++) {
            // Counted for every row whatever its own enable state, including rows that are already
            // enabled.
            if (!"1".equals(virtteamMap.get(dys[i].getLong("virtteamid.id")))) {
                discardVirtteamCount += 1;
            }

            String enable = dys[i].getString("enable");
            // A row with enable "1" is never enableable; rows with "2" or any other value are
            // enableable only when their team's enable is "1". Example: with an enabled team, rows
            // "1", "2" and "3" give alreadyEnable 1, canEnable 2 and notCanEnable 1.
            if ("1".equals(enable)) {
                alreadyEnableCount += 1;
                notCanEnableCount += 1;
            } else if ("2".equals(enable)) {
                noUsingCount += 1;
                // 待启用 看所属虚拟团队是否已启用
                if (!"1".equals(virtteamMap.get(dys[i].getLong("virtteamid.id")))) {
                    notCanEnableCount += 1;
                } else {
                    canEnableCount += 1;
                }
            } else {
                discardCount += 1;
                if (!"1".equals(virtteamMap.get(dys[i].getLong("virtteamid.id")))) {
                    notCanEnableCount += 1;
                } else {
                    canEnableCount += 1;
                }
            }


        }

        int sumCount = dys.length;

        // Fails only when all rows are already enabled or all rows sit under a non-enabled team,
        // checked in that order, and an empty array fails with the already-enabled message since 0
        // equals 0. A mix such as one enabled row and one "2" row under a disabled team still
        // returns success, with canEnableCount 0.
        if (alreadyEnableCount == sumCount) {
            return OperationDataCountResult.failture(ResManager.loadKDString("数据为已启用状态！", "OperationConfirmPopUtil_5", "hrmp-hbos-formplugin", new Object[0]));
        } else if (discardVirtteamCount == sumCount) {
            return OperationDataCountResult.failture(ResManager.loadKDString("所属虚拟团队被禁用,角色无法启用", "OperationConfirmPopUtil_6", "hrmp-hbos-formplugin", new Object[0]));
        }

        Map<String, Integer> param = Maps.newHashMapWithExpectedSize(4);
        param.put(OperationDataCountConstants.SUM_COUNT, sumCount);
        param.put(OperationDataCountConstants.NOUSING_COUNT, noUsingCount);
        param.put(OperationDataCountConstants.ALREAYENABLE_COUNT, alreadyEnableCount);
        param.put(OperationDataCountConstants.DISCARD_COUNT, discardCount);
        param.put(OperationDataCountConstants.CAN_ENABLE_COUNT, canEnableCount);
        param.put(OperationDataCountConstants.NOCAN_ENABLE_COUNT, notCanEnableCount);
        param.put(OperationDataCountConstants.DISCARD_VIRTTEAM_COUNT, discardVirtteamCount);
        return OperationDataCountResult.success(param);
    }


    /**
     * 统计选择的数据的各种状态
     */
    public static OperationDataCountResult countOperData(DynamicObject[] dys) {
        int noUsingCount = 0;
        int alreadyEnableCount = 0;
        int discardCount = 0;
        // Only tallies states and never fails; the map holds just the four base keys, with no
        // can/not-can entries.
        for (DynamicObject dy : dys) {
            String enable = dy.getString("enable");
            if ("1".equals(enable) ) {
                alreadyEnableCount += 1;
            } else if ("2".equals(enable)) {
                noUsingCount += 1;
            } else {
                discardCount += 1;
            }
        }

        int sumCount = dys.length;
        Map<String, Integer> param = Maps.newHashMapWithExpectedSize(4);
        param.put(OperationDataCountConstants.SUM_COUNT, sumCount);
        param.put(OperationDataCountConstants.NOUSING_COUNT, noUsingCount);
        param.put(OperationDataCountConstants.ALREAYENABLE_COUNT, alreadyEnableCount);
        param.put(OperationDataCountConstants.DISCARD_COUNT, discardCount);
        return OperationDataCountResult.success(param);
    }

}
