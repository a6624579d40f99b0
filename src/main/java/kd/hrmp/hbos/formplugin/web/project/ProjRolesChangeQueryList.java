/*
 * Runs a list of project-role change events. It limits the rows to events the user may see, adds
 * per-field change details to each loaded page, and exports those details to Excel through a
 * download link. initialize must run first, because every query reads its entity keys from the
 * ProjectRoleInfoModel it stores. setFilter and the export choose event ids the same way: from the
 * "pkIds" form parameter when it is present, otherwise from the admin organisations the current
 * user has permission for. The list data provider fills processDataMap for each page, and
 * packageData later reads it to show each row's changed-field text.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamServiceHelper;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

public class ProjRolesChangeQueryList extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(ProjRolesChangeQueryList.class);
    /**
     * Maps an event row id to the change-list map built for it in getData. It is written page by
     * page and never cleared, so entries from earlier pages remain, and a reloaded id replaces its
     * older entry.
     */
    private Map<Long, Object> processDataMap = new HashMap<>();
    /**
     * Export column keys, in column order. The localized header in exportProjTeamChangeInfo is
     * split on commas and matched to these by position, so both must keep the same nine entries in
     * the same order.
     */
    private static final String[] exportFields = {"seq", "changeoper", "customnumber", "customname", "changefield", "beforechangefield", "afterchangefield", "operateuser", "operatedate"};
    //导出操作
    private static final String DONOTHING_EXPORT = "donothing_export";
    /**
     * Client action name; passing it with the Excel URL tells the client to download the file.
     */
    private static final String DOWNLOAD = "download";
    //历史实体模型
    private ProjectRoleInfoModel projectRoleInfoModel;

    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel) {
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    /**
     * Factory for the model that holds the entity keys. It is protected, so a subclass can supply
     * a different model before initialize stores it.
     */
    protected ProjectRoleInfoModel getProjectRoleInfo() {
        return new ProjectRoleInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Must run before any filter, query or export, since they all dereference
        // projectRoleInfoModel.
        initProjectRoleInfo(getProjectRoleInfo());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        Object source = e.getSource();
        // The built-in list export needs at least one selected row and is cancelled otherwise. The
        // custom donothing_export below falls back to the whole filtered list instead.
        if (source instanceof ExportList) {
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            if (selectedRows.size() <= 0) {
                e.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请选择需要导出的数据。", "ProjRolesChangeQueryList_0", "hrmp-hbos-formplugin", new Object[0]));
            }
        } else if (source instanceof Donothing) {
            Donothing operation = (Donothing) source;
            String opKey = operation.getOperateKey();
            switch (opKey) {
                case DONOTHING_EXPORT:
                    exportInfo(e);
                    break;
                default:
                    break;
            }
        }
    }

    private void exportInfo(BeforeDoOperationEventArgs e) {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Long> pkIds = (List<Long>) getView().getFormShowParameter().getCustomParam("pkIds");
        QFilter qFilter = null;
        QFilter eventFilter  = null;
        // Picks the events to export, in this order: the selected rows first, then the events of
        // the business objects in "pkIds", then every event the user's organisations permit. The
        // "id" filter targets the event entity, and the matching "ce" filter targets the role
        // history entity.
        if (!Objects.nonNull(primaryKeyValues) || primaryKeyValues.length == 0) {
            // 如果未选择行，则认为是导出整个列表数据
            if (pkIds == null || pkIds.size() == 0) {
                // 权限过滤
                List<Long> permOrgIds = getPermOrgs();
                // Same permission chain setFilter uses, so exporting with nothing selected covers
                // the same events the list shows.
                Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
                qFilter = new QFilter("id", "in", permissionEventIds);
                eventFilter = new QFilter("ce", "in", permissionEventIds);
            } else {
                Set<Long> ceIds =  getEventIdsByRoleIds(pkIds);
                qFilter = new QFilter("id", "in", ceIds);
                eventFilter = new QFilter("ce", "in", ceIds);
            }
        } else {
            // The selected primary keys are event ids, so they can serve directly for both the
            // event id and the history ce filters.
            qFilter = new QFilter("id", "in", primaryKeyValues);
            eventFilter = new QFilter("ce", "in", primaryKeyValues);
        }
        // Keeps only events whose source entity is project roles, matching the filter that
        // setFilter adds to the list.
        QFilter sourceEntityFilter =  new QFilter("sourceentity", "in", "projectrolesmod");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjRolesEventPageNumber());
        String filedNames = HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjRolesEventPageNumber());
        // Loads every field of the event entity, because getProjectRoleChangeListData and the
        // export rows read changeoper, operateuser, operatedate and sourcebo from these objects.
        DynamicObject[] eventInfoList = hrBaseServiceHelper.query(filedNames, new QFilter[]{qFilter, sourceEntityFilter});
        //查询操作事件对应的项目团队信息
        hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesHisPageNumber());
        DynamicObject[] projRolesHisList = hrBaseServiceHelper.query("number,name,ce", new QFilter[]{eventFilter});
        Map<Long, String> eventIdProjTeamNumberMap = new HashMap<>(eventInfoList.length);
        Map<Long, String> eventIdProjTeamNameMap = new HashMap<>(eventInfoList.length);
        // Indexes history rows by event id. If several history rows share one ce, the last one
        // queried supplies the number and name.
        Arrays.stream(projRolesHisList).forEach(projteamMod -> {
            eventIdProjTeamNumberMap.put(projteamMod.getLong("ce"), projteamMod.getString("number"));
            eventIdProjTeamNameMap.put(projteamMod.getLong("ce"), projteamMod.getString("name"));
        });
        // Collects distinct source business object ids in first-seen order. For example, events
        // with sourcebo 5, 9, 5 give [5, 9].
        List<Long> sourceBoList = new ArrayList<>(eventInfoList.length);
        for (DynamicObject dynamicObject : eventInfoList) {
            Long boId = dynamicObject.getLong("sourcebo");
            if (!sourceBoList.contains(boId)) {
                sourceBoList.add(boId);
            }
        }
        ProjTeamServiceHelper helper = new ProjTeamServiceHelper();
        //获取导出数据
        List<Map<String, Object>> exportDataModelMapList = getDynamicObjectCollection(helper, sourceBoList, eventInfoList, eventIdProjTeamNumberMap, eventIdProjTeamNameMap);
        //导出数据
        exportProjTeamChangeInfo(helper, exportDataModelMapList);
    }

    /**
     * 通过角色业务对象id获取事件id
     *
     * @param pkIds 角色业务对象id
     * @return 查询结果
     */
    private Set<Long> getEventIdsByRoleIds(List<Long> pkIds) {
        // Returns null for a null or empty input, an empty set when no history row matches, and
        // otherwise the distinct ce (event) ids of history rows whose bo is in pkIds.
        Set<Long> eventIds = null;
        if (pkIds == null || pkIds.size() == 0) {
            return eventIds;
        }
        eventIds = new HashSet<>(pkIds.size());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesHisPageNumber());
        QFilter projRolesBoFilter = new QFilter("bo", "in", pkIds);
        DynamicObject[] projRolesCeResults = hrBaseServiceHelper.query("ce", new QFilter[]{projRolesBoFilter});
        if (projRolesCeResults == null || projRolesCeResults.length == 0) {
            return eventIds;
        }
        for (DynamicObject projRolesCe : projRolesCeResults) {
            eventIds.add(projRolesCe.getLong("ce"));
        }
        return eventIds;
    }

    /**
     * 导出
     * @param helper         操作对象
     * @param exportDataModelList 操作事件集合
     */
    private void exportProjTeamChangeInfo(ProjTeamServiceHelper helper, List<Map<String, Object>> exportDataModelList) {
        // Localized column titles, comma-separated in the same order as exportFields.
        String exportHead = ResManager.loadKDString("序号,变更操作,编码,名称,字段,变更前,变更后,操作人,操作日期", "ProjTeamChangeQueryListPlugin_0", "hrmp-hbos-formplugin", new Object[0]);
        String[] exportFieldsName = exportHead.split(",");
        // Turns the per-field maps into rows keyed by exportFields and pairs each key with its
        // title to form the header.
        List<Map<String, Object>> exportDataList = ProjTeamServiceHelper.getExportData(exportDataModelList, exportFields);
        List<HRExportHeadObject> headDataList = ProjTeamServiceHelper.getHeadData(exportFields, exportFieldsName);
        String exportUrl = null;
        // A failure while building the file is only logged. exportUrl then stays null and no
        // download is sent.
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(ResManager.loadKDString("变更结果导出", "ProjTeamChangeQueryListPlugin_1", "hrmp-hbos-formplugin", new Object[0]), exportDataList, headDataList);
        } catch (Exception ex) {
            logger.error(ex);
        }

        // The file is offered to the user only when a URL was produced.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction(DOWNLOAD, exportUrl);
        }
    }

    /**
     * 获取导出数据
     *
     * @param helper                  操作对象
     * @param sourceBoList            业务对象id集合
     * @param eventInfoList           列表数据
     * @param eventIdProjTeamNumberMap 事件对应项目团队编码
     * @param eventIdProjTeamNameMap   事件对应项目团队名称
     * @return 导出数据集合
     */
    private List<Map<String, Object>> getDynamicObjectCollection(ProjTeamServiceHelper helper, List<Long> sourceBoList, DynamicObject[] eventInfoList, Map<Long, String> eventIdProjTeamNumberMap, Map<Long, String> eventIdProjTeamNameMap) {
        // Builds one export row for each changed field of each event, rather than one row per
        // event. For example, an event that changed name and number yields two rows that share the
        // same operation, operator and date.
        List<Map<String, Object>> exportDataModelMapList = new ArrayList<>();
        HistoryEntityModel historyEntityModel = ProjectRolesServiceHelper.getHistoryEntityModel(projectRoleInfoModel);
        List<HistoryEntityModel> historyEntityModels = new ArrayList<>();
        historyEntityModels.add(historyEntityModel);
        // Converts between the role history entity and the role entity; the same helper is passed
        // to every event's change-data call.
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(projectRoleInfoModel.getProjectRolesHisPageNumber(), projectRoleInfoModel.getProjectRolesPageNumber());
        // Loads team information once for all source business objects, keyed by bo id, so the
        // per-event loop needs no further lookup.
        Map<Long, Map<String, List<DynamicObject>>> projTeamMap = ProjectRolesServiceHelper.getProjectRoleTeamInfo(sourceBoList, historyEntityModels);
        for (Object anEventInfoList : eventInfoList) {
            Map<String, Object> changeListDateProviderMap = ProjectRolesServiceHelper.getProjectRoleChangeListData((DynamicObject) anEventInfoList, projTeamMap, historyEntityModels, convertHelper, projectRoleInfoModel);
            Map<String, Object> beforeChangedFieldMap = (Map<String, Object>) changeListDateProviderMap.get("beforechangefield");
            Map<String, Object> afterChangedFieldMap = (Map<String, Object>) changeListDateProviderMap.get("afterchangefield");
            // An event whose result has no "beforechangefield" map adds no rows to the export.
            if (Objects.nonNull(beforeChangedFieldMap)) {
                Set<Map.Entry<String, Object>> entrySet = beforeChangedFieldMap.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Values are made into text with String.valueOf, so a missing value appears as
                    // the text "null".
                    String beforeChangedField = String.valueOf(entry.getValue());
                    String afterChangedField = String.valueOf(afterChangedFieldMap.get(entry.getKey()));
                    Map<String, Object> exportDataModelMap = new HashMap<>();
                    exportDataModelMap.put("changeoper", ((DynamicObject) anEventInfoList).getDynamicObject("changeoper"));
                    // Name and number come from the history row whose ce equals this event's id.
                    // They stay null when no such row was found.
                    exportDataModelMap.put("customname", eventIdProjTeamNameMap.get(((DynamicObject) anEventInfoList).getLong("id")));
                    exportDataModelMap.put("customnumber", eventIdProjTeamNumberMap.get(((DynamicObject) anEventInfoList).getLong("id")));
                    exportDataModelMap.put("changefield", entry.getKey());
                    exportDataModelMap.put("beforechangefield", beforeChangedField);
                    exportDataModelMap.put("afterchangefield", afterChangedField);
                    exportDataModelMap.put("operateuser", ((DynamicObject) anEventInfoList).getDynamicObject("operateuser"));
                    exportDataModelMap.put("operatedate", ((DynamicObject) anEventInfoList).getDate("operatedate"));
                    exportDataModelMapList.add(exportDataModelMap);
                }
            }
        }
        return exportDataModelMapList;
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so each fetched page is enriched before packageData
        // formats its cells.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loads the page normally; an empty page is returned at once without any extra
                // query.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                // Distinct event ids of this page, used for a single batched lookup of their
                // source business objects.
                List<Long> eventIdList = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Long pkValue = (Long) row.getPkValue();
                    if (!eventIdList.contains(pkValue)) {
                        eventIdList.add(pkValue);
                    }
                }
                // 根据事件id获取业务对象id
                List<Long> boIdList = new ArrayList<>();
                Map<Long, Long> eventIdSourceBoMap = new HashMap<>();
                if (!eventIdList.isEmpty()) {
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjRolesEventPageNumber());
                    // One query for the whole page instead of one query per row.
                    DynamicObject[] sourceBoList = hrBaseServiceHelper.query("sourcebo", new QFilter[]{new QFilter("id", "in", eventIdList)});
                    Arrays.stream(sourceBoList).forEach(sourceBoDyn -> {
                        if (!boIdList.contains(sourceBoDyn.getLong("sourcebo"))) {
                            boIdList.add(sourceBoDyn.getLong("sourcebo"));
                        }
                        // Records each event's source bo so the change-data call can locate the
                        // team information for that row.
                        eventIdSourceBoMap.put(sourceBoDyn.getLong("id"), sourceBoDyn.getLong("sourcebo"));
                    });
                }
                // When no source bo was found, nothing is cached for this page and the rows go
                // back unchanged.
                if (!boIdList.isEmpty()) {
                    HistoryEntityModel historyEntityModel = ProjectRolesServiceHelper.getHistoryEntityModel(projectRoleInfoModel);
                    List<HistoryEntityModel> historyEntityModels = new ArrayList<>();
                    historyEntityModels.add(historyEntityModel);
                    OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(projectRoleInfoModel.getProjectRolesHisPageNumber(), projectRoleInfoModel.getProjectRolesPageNumber());
                    Map<Long, Map<String, List<DynamicObject>>> projTeamMap = ProjectRolesServiceHelper.getProjectRoleTeamInfo(boIdList, historyEntityModels);
                    for (DynamicObject row : rows) {
                        Map<String, Object> changeListDateProviderMap = ProjectRolesServiceHelper.getProjectRoleChangeListData(row, projTeamMap, historyEntityModels, convertHelper, eventIdSourceBoMap, projectRoleInfoModel);
                        // Cached by row id so packageData, which formats cells after the page is
                        // loaded, can find the row's change data.
                        processDataMap.put(row.getLong("id"), changeListDateProviderMap);
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (processDataMap == null) {
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the "changefield" column is reformatted; every other column keeps the value set by
        // super.packageData.
        if (HRStringUtils.equals(fieldKey, "changefield")) {
            Long rowId = (Long) e.getRowData().get("id");
            // The row's change-list map is looked up by its id in processDataMap, filled earlier
            // by getData for this page.
            String changefield = (String) ((Map<String, Object>) processDataMap.get(rowId)).get("changefield");
            // An empty or missing changed-field text is shown as a blank cell.
            if (!HRStringUtils.isEmpty(changefield)) {
                e.setFormatValue(changefield);
            } else {
                e.setFormatValue("");
            }
        }
    }
    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
        // Stores the expanded row's key as the "pkId" parameter of this form, overwriting any
        // earlier value.
        if (e.getPkId() != null) {
            String pkId = (e.getPkId()).toString();
            getView().getFormShowParameter().setCustomParam("pkId", pkId);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The "pkIds" parameter narrows the list to the events of those business objects' history
        // rows; without it the list falls back to the permission-based event filter.
        List<Long> orgIds = (List<Long>) getView().getFormShowParameter().getCustomParam("pkIds");
        if (orgIds != null && orgIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", getEventIdsByRoleIds(orgIds));
            e.getQFilters().add(filter);
        } else {
            // 权限过滤
            List<Long> permOrgIds = getPermOrgs();
            Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
            QFilter permissionFilter = new QFilter("id", "in", permissionEventIds);
            e.getQFilters().add(permissionFilter);
        }
        // Limits the list to project-role events in both branches above.
        QFilter sourceEntityFilter =  new QFilter("sourceentity", "in", "projectrolesmod");
        e.getQFilters().add(sourceEntityFilter);
        // Shows the newest operations first.
        e.setOrderBy("operatedate desc");
    }

    protected List<Long> getPermOrgs() {
        // Asks the HR service for the admin organisation ids granted to the current user through
        // permission files. The method is protected, so a subclass can change where the
        // organisations come from.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[]{userId});
    }

    /**
     * 获取拥有权限的事件id集合
     *
     * @param permOrgIds 行政组织id
     * @return 事件id
     */
    private Set<Long> getPermissionEventIds(List<Long> permOrgIds) {
        // Resolves events in two steps: admin organisations to project teams through
        // belongadminorg, then teams to role history rows through projteam. It collects those
        // rows' ce values. For example, org 10 might own teams 100 and 101, whose history rows
        // carry ce 7, 7 and 8; the result is then {7, 8}.
        QFilter permissionFilter = new QFilter("belongadminorg", "in", permOrgIds);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjTeamBasePageNumber());
        DynamicObject[] results = hrBaseServiceHelper.query("id", new QFilter[]{permissionFilter});
        Set<Long> permissionEventIds = null;
        // Returns null rather than an empty set when no team or no history row matches.
        if (results == null || results.length == 0) {
            return permissionEventIds;
        }
        Set<Long> projTeamIds = new HashSet<>(results.length);
        for (DynamicObject dynamicObject : results) {
            projTeamIds.add(dynamicObject.getLong("id"));
        }
        QFilter permissionProjTeamFilter = new QFilter("projteam", "in", projTeamIds);
        HRBaseServiceHelper projectRoleHisServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesHisPageNumber());
        DynamicObject[] projRolesCeResults = projectRoleHisServiceHelper.query("ce", new QFilter[]{permissionProjTeamFilter});
        if (projRolesCeResults == null || projRolesCeResults.length == 0) {
            return permissionEventIds;
        }
        permissionEventIds = new HashSet<>(projRolesCeResults.length);
        for (DynamicObject projRolesCe : projRolesCeResults) {
            permissionEventIds.add(projRolesCe.getLong("ce"));
        }
        return permissionEventIds;
    }
}
