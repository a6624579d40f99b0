package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel.CompareItem;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.model.FormShowParameterModel;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamServiceHelper;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * The project roles of teams: reading and writing them, their change records (compared as the
 * team's are), the checks of the list's operations, and their work roles (hbss_workroles, whose
 * position holds the role's id; see DutyWorkRolesSynFacade).
 */
public class ProjectRolesServiceHelper {

    private static final String WORK_ROLES = "hbss_workroles";
    private static final String BUNDLE = "hrmp-hbos-business";

    // ---- change records ----

    /** The fields whose shown values differ between the two versions (either may be missing). */
    public static Collection<String> getDifferenceName(DynamicObject before, DynamicObject after, Collection<String> fields) {
        List<String> names = new ArrayList<>();
        for (String field : fields) {
            // Fields in the history compare-ignore list never count. A missing version compares as
            // "", so a field differs when the other side shows any other text.
            if (!HistoryEntityUtils.getCompareIgnoreKeyList().contains(field) && !Objects.equals(
                    before == null ? "" : ProjTeamServiceHelper.text(before.get(field)), after == null ? "" : ProjTeamServiceHelper.text(after.get(field)))) {
                names.add(field);
            }
        }
        return names;
    }

    /** The bill's captions of the fields, joined by commas; "" when there is none. */
    public static String getDifferenceDisplayName(OrgBillConvertHelper convertHelper, Collection<String> names) {
        List<String> captions = new ArrayList<>();
        // Captions follow the order of the names.
        names.forEach(field -> captions.add(convertHelper.getCaption(field)));
        return String.join(",", captions);
    }

    /** The version the change event made, by history entity. */
    public static Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long eventId, HRBaseServiceHelper his, ProjectRoleInfoModel model) {
        return versionOf(his, "ce", eventId);
    }

    /** The version the change event ended, by history entity. */
    public static Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long eventId, HRBaseServiceHelper his, ProjectRoleInfoModel model) {
        return versionOf(his, "lme", eventId);
    }

    private static Map<String, DynamicObject> versionOf(HRBaseServiceHelper his, String eventField, Long eventId) {
        Map<String, DynamicObject> versions = new HashMap<>();
        // The map holds at most one entry, keyed by the history entity's name, and is empty when
        // the event has no version.
        DynamicObject version = his.queryOne(new QFilter[] { new QFilter(eventField, "=", eventId) });
        if (version != null) {
            versions.put(his.getEntityName(), version);
        }
        return versions;
    }

    /** The role's fields before (left) and after (right) the change; null when the change made no version. */
    public static CompareViewModel buildCompareView(Map<String, DynamicObject> after, Map<String, DynamicObject> before,
            OrgBillConvertHelper convertHelper, ProjectRoleInfoModel model) {
        String his = model.getProjectRolesHisPageNumber();
        // A missing after version returns null. A missing before version is passed on to the
        // compare.
        if (after.get(his) == null) {
            return null;
        }
        List<CompareItem> left = new ArrayList<>();
        List<CompareItem> right = new ArrayList<>();
        for (String[] diff : ProjTeamServiceHelper.compare(before.get(his), after.get(his), convertHelper, his)) {
            // diff[0] labels the row on both sides, diff[1] goes left and diff[2] right. A
            // non-null diff[3] flags the row on both sides.
            left.add(new CompareItem(diff[0], diff[1], diff[3] != null));
            right.add(new CompareItem(diff[0], diff[2], diff[3] != null));
        }
        return new CompareViewModel(left, right);
    }

    public static HistoryEntityModel getHistoryEntityModel(ProjectRoleInfoModel model) {
        return new HistoryEntityModel(model.getProjectRolesHisPageNumber());
    }

    /** The versions of the roles, by role and by history entity. */
    public static Map<Long, Map<String, List<DynamicObject>>> getProjectRoleTeamInfo(List<Long> boIds, List<HistoryEntityModel> models) {
        return new ProjTeamServiceHelper().getProjTeamInfo(boIds, models);
    }

    /** What the event (a row of the change events) changed on its role: changefield, beforechangefield, afterchangefield. */
    public static Map<String, Object> getProjectRoleChangeListData(DynamicObject event, Map<Long, Map<String, List<DynamicObject>>> roles,
            List<HistoryEntityModel> models, OrgBillConvertHelper convertHelper, ProjectRoleInfoModel model) {
        return new ProjTeamServiceHelper().getChangeListDataProvider(event, roles, models, convertHelper, null);
    }

    /** The same, the event's role found in the map of event ids to roles. */
    public static Map<String, Object> getProjectRoleChangeListData(DynamicObject event, Map<Long, Map<String, List<DynamicObject>>> roles,
            List<HistoryEntityModel> models, OrgBillConvertHelper convertHelper, Map<Long, Long> eventIdSourceBoMap, ProjectRoleInfoModel model) {
        return new ProjTeamServiceHelper().getChangeListDataProvider(event, roles, models, convertHelper, eventIdSourceBoMap, null);
    }

    // ---- reading and writing roles ----

    public static List<Long> getRowsIdsList(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            // Keys go through their text, so any key whose text is a number works; other text
            // throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }

    public static Set<Long> getRowsIds(ListSelectedRowCollection rows) {
        // Duplicates are dropped, and the order of first selection is kept.
        return new LinkedHashSet<>(getRowsIdsList(rows));
    }

    public static DynamicObject[] queryByIds(String selectFields, Collection<Long> ids, ProjectRoleInfoModel model) {
        return new HRBaseServiceHelper(model.getProjectRolesPageNumber()).query(selectFields, new QFilter[] { new QFilter("id", "in", ids) });
    }

    public static DynamicObject[] getDynamicObjectArrayByIds(Collection<Long> ids, ProjectRoleInfoModel model) {
        return new HRBaseServiceHelper(model.getProjectRolesPageNumber()).query(new QFilter[] { new QFilter("id", "in", ids) });
    }

    public static DynamicObject[] getProjectRolesInfoList(List<Long> ids, ProjectRoleInfoModel model) {
        return getDynamicObjectArrayByIds(ids, model);
    }

    public static void delete(Object[] ids, ProjectRoleInfoModel model) {
        ORM.create().delete(model.getProjectRolesPageNumber(), Arrays.asList(ids));
    }

    public static void update(DynamicObject[] rows, ProjectRoleInfoModel model) {
        new HRBaseServiceHelper(model.getProjectRolesPageNumber()).save(rows);
    }

    public static void updateDynamicFieldValue(DynamicObject[] rows, String field, String value) {
        for (DynamicObject row : rows) {
            // Values are set in memory only, and the caller saves them.
            row.set(field, value);
        }
    }

    /** The main responsible role of the team; null when it has none (or no team is given). */
    public static DynamicObject getMianProjRolesByProjectTean(DynamicObject team, ProjectRoleInfoModel model) {
        return team == null ? null : new HRBaseServiceHelper(model.getProjectRolesPageNumber()).queryOne(new QFilter[] {
            new QFilter("projteam", "=", team.getPkValue()), new QFilter("isdutypers", "=", true) });
    }

    /** The parent team of the team; null when it is a root. */
    public static DynamicObject getParentProjTeamByProjId(DynamicObject team, ProjectRoleInfoModel model) {
        // team must not be null, since its id is read.
        return getParentProjTeamByProjId(team.getLong("id"), model);
    }

    public static DynamicObject getParentProjTeamByProjId(Long teamId, ProjectRoleInfoModel model) {
        DynamicObject team = new HRBaseServiceHelper(model.getProjTeamBasePageNumber()).queryOne(teamId);
        // Returns null when the team is not found or has no parent.
        return team == null ? null : team.getDynamicObject("parent");
    }

    /** Whether the text holds a Chinese character. */
    public static boolean isContainChinese(String text) {
        // Only the basic CJK ideograph range counts, so characters of the extension blocks do not.
        // A null text returns false.
        return text != null && text.matches(".*[\\u4e00-\\u9fa5].*");
    }

    // ---- checks of the list's operations ----

    /** Whether some row has the source ("2": preset). */
    public static boolean checkSource(DynamicObject[] rows, String source) {
        // source must not be null. A row with a null source simply does not match.
        return Arrays.stream(rows).anyMatch(r -> source.equals(r.getString("source")));
    }

    /** Whether no row has both the source and the state (none can be deleted). */
    public static boolean checkSourceAndEnableDelete(DynamicObject[] rows, String source, String enable) {
        // An empty array returns true.
        return Arrays.stream(rows).noneMatch(r -> fits(r, source, enable));
    }

    /** Whether every row has both the source and the state. */
    public static boolean checkSourceAndEnable(DynamicObject[] rows, String source, String enable) {
        // An empty array returns true.
        return Arrays.stream(rows).allMatch(r -> fits(r, source, enable));
    }

    private static boolean fits(DynamicObject row, String source, String enable) {
        return source.equals(row.getString("source")) && enable.equals(row.getString("enable"));
    }

    /** Whether some row is a main responsible role. */
    public static boolean checkIsDutypers(DynamicObject[] rows) {
        // A null array returns false.
        return rows != null && Arrays.stream(rows).anyMatch(r -> r.getBoolean("isdutypers"));
    }

    /** Whether every row has the state. */
    public static boolean checkEnable(DynamicObject[] rows, String code) {
        return Arrays.stream(rows).allMatch(r -> code.equals(r.getString("enable")));
    }

    /** 1 when every row is enabled, 0 when none is, 2 when some are. */
    public static int checkEnable2(DynamicObject[] rows) {
        long enabled = Arrays.stream(rows).filter(r -> BusinessStateEnum.ENABLE.getCode().equals(r.getString("enable"))).count();
        // An empty array returns 1, because equality with the length is tested first. For example,
        // 3 rows with 1 enabled return 2.
        return enabled == rows.length ? 1 : enabled == 0 ? 0 : 2;
    }

    // ---- work roles ----

    public static long getTeamType() {
        return 1010L;
    }

    public static long getOrgType() {
        return 1020L;
    }

    /** The work roles the roles already have, as they are before the change. */
    public static DynamicObject[] createWorkRole(DynamicObject[] rows, ProjectRoleInfoModel model) {
        // Only reads, and must run before the roles change so saveWorkRole can enable these same
        // work roles again.
        return workRoles(rows);
    }

    /** Enables again the work roles the roles had before they were enabled (new ones come from DutyWorkRolesSynFacade). */
    public static void saveWorkRole(DynamicObject[] oldWorkRoles, String opKey) {
        setWorkRolesEnable(oldWorkRoles, BusinessStateEnum.ENABLE.getCode());
    }

    /** Disables the work roles of the roles. */
    public static void saveWorkRoleDisable(DynamicObject[] rows, String opKey, ProjectRoleInfoModel model) {
        setWorkRolesEnable(workRoles(rows), BusinessStateEnum.DISABLE.getCode());
    }

    private static DynamicObject[] workRoles(DynamicObject[] rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        // Work roles are matched by position id equal to the role's id.
        return new HRBaseServiceHelper(WORK_ROLES).query(new QFilter[] { new QFilter("position.id", "in", ids) });
    }

    private static void setWorkRolesEnable(DynamicObject[] workRoles, String enable) {
        // A null array saves nothing.
        if (workRoles != null) {
            updateDynamicFieldValue(workRoles, "enable", enable);
            new HRBaseServiceHelper(WORK_ROLES).save(workRoles);
        }
    }

    // ---- the batch-operation confirm form ----

    public static String[] getExportFields() {
        return new String[] { "number", "name", "projteam", "enable", "reason" };
    }

    public static String[] getExportFieldsName(String opType) {
        // Captions are split on commas and line up with getExportFields, so the text must keep
        // five comma-separated parts in that order.
        return ResManager.loadKDString("编码,名称,项目团队,使用状态,原因", "ProjectRolesServiceHelper_0", BUNDLE).split(",");
    }

    public static List<HRExportHeadObject> getHeadData(String[] fields, String[] names) {
        return ProjTeamServiceHelper.getHeadData(fields, names);
    }

    /** The rows the operation cannot act on, with the reason. */
    public static List<Map<String, Object>> getExportData(DynamicObject[] rows, String[] fields, String opType) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            String reason = unfitReason(row, opType);
            if (reason != null) {
                Map<String, Object> line = new HashMap<>();
                for (String field : fields) {
                    // The reason column takes the reason; the other columns take their shown text.
                    line.put(field, "reason".equals(field) ? reason : ProjTeamServiceHelper.text(row.get(field)));
                }
                // The enable code is replaced by its state's name. A code that matches no state
                // keeps its text.
                for (BusinessStateEnum state : BusinessStateEnum.values()) {
                    if (state.getCode().equals(row.getString("enable"))) {
                        line.put("enable", state.getName());
                    }
                }
                data.add(line);
            }
        }
        return data;
    }

    /**
     * Returns null when the row can be acted on. For doenable an enabled row fails; for dodisable
     * only an enabled row passes.
     */
    private static String unfitReason(DynamicObject row, String opType) {
        String enable = row.getString("enable");
        if ("doenable".equals(opType)) {
            return BusinessStateEnum.ENABLE.getCode().equals(enable) ? ResManager.loadKDString("数据已为启用状态！", "ProjectRolesServiceHelper_1", BUNDLE) : null;
        }
        if ("dodisable".equals(opType)) {
            return BusinessStateEnum.ENABLE.getCode().equals(enable) ? null : ResManager.loadKDString("只有已启用的数据才能操作禁用！", "ProjectRolesServiceHelper_2", BUNDLE);
        }
        // Any other operation is treated as delete. A preset row (source "2") fails before its
        // state is looked at, and then only rows waiting to be enabled pass.
        if ("2".equals(row.getString("source"))) {
            return ResManager.loadKDString("不可删除系统预置数据", "ProjectRolesServiceHelper_3", BUNDLE);
        }
        return BusinessStateEnum.UNCREATE.getCode().equals(enable) ? null : ResManager.loadKDString("只能删除待启用的数据！", "ProjectRolesServiceHelper_4", BUNDLE);
    }

    public static String getExportName(String opType) {
        return ResManager.loadKDString("项目角色操作详情", "ProjectRolesServiceHelper_5", BUNDLE);
    }

    /** The confirm form of the model's operation; its close is heard by the model's plug-in under the operation. */
    public static FormShowParameter getFormShowParameter(FormShowParameterModel parameterModel, ProjectRoleInfoModel model) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbos_oper_confirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allnum", parameterModel.getAllnum());
        parameter.setCustomParam("fitnum", parameterModel.getFitnum());
        parameter.setCustomParam("nofitnum", parameterModel.getNofitnum());
        parameter.setCustomParam("operation", ResManager.loadKDString("项目角色", "ProjectRolesServiceHelper_6", BUNDLE));
        parameter.setCustomParam("opertype", parameterModel.getOpType());
        // The confirm form gets the plug-in's class and method name and the parameters. Its close
        // reaches the plug-in with the operation type as the action id.
        parameter.setCustomParam("classname", parameterModel.getPlugin().getClass().getName());
        parameter.setCustomParam("methodname", parameterModel.getMethodName());
        parameter.setCustomParam("parameters", parameterModel.getParams());
        parameter.setCustomParam("headdatalist", parameterModel.getHeadData());
        parameter.setCustomParam("exportdatalist", parameterModel.getExportData());
        parameter.setCustomParam("excelname", parameterModel.getExcelName());
        parameter.setCloseCallBack(new CloseCallBack(parameterModel.getPlugin(), parameterModel.getOpType()));
        return parameter;
    }
}
