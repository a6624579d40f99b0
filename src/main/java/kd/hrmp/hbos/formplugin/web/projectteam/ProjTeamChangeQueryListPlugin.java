/*
 * Shows project team change events in a list, fills the change-field column with details computed
 * per loaded page, and exports change records to an Excel download. initialize stores the page
 * info model that every later step reads for entity and page numbers. setFilter limits the query
 * to events of passed-in ids or of the user's permitted orgs. The custom data provider caches
 * per-row change details, keyed by row id, for packageData to read. beforeDoOperation sends the
 * export operation through exportInfo, getDynamicObjectCollection and exportProjTeamChangeInfo.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * List plugin for project team change events; every query below depends on
 * projectTeamPageInfoModel being set in initialize.
 */
public class ProjTeamChangeQueryListPlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(ProjTeamChangeQueryListPlugin.class);

    /**
     * Null until initialize runs, so the data provider, filter and export paths must only run
     * after initialization.
     */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;

    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    /**
     * Supplies the page/entity numbers used by this list; subclasses may override.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // super.initialize runs first, then the model is cached once, so filtering, loading and
        // export share the same entity and page numbers.
        initProjectTeamPageInfo(getProjectTeamPageInfo());
    }

    /**
     * Written by the data provider for each loaded row and read back by packageData using the
     * row's "id". Reloading an id overwrites its entry; entries are never removed.
     */
    private Map<Long, Object> processDataMap = new HashMap<>(); // change details per event row id

    /**
     * Positions must line up with the comma-separated header names built in
     * exportProjTeamChangeInfo, since both arrays are passed together to build the export head.
     */
    private static final String[] exportFields = {"seq", "changeoper", "customnumber", "customname", "changefield",
            "beforechangefield", "afterchangefield", "operateuser", "operatedate"};

    /**
     * Operate key that beforeDoOperation routes to exportInfo.
     */
    private static final String DONOTHING_EXPORT = "donothing_export";

    /**
     * Client action name used to hand the generated export URL to the browser.
     */
    private static final String DOWNLOAD = "download";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Computes the change details of each loaded row and caches them in processDataMap for packageData
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // super loads the page as usual; an empty page is returned at once and skips every
                // lookup below.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                // contains keeps the list free of duplicates in first-seen order; this is linear
                // per row, which is acceptable for one page.
                List<Long> eventIdList = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Long pkValue = (Long)row.getPkValue();
                    if (!eventIdList.contains(pkValue)) {
                        eventIdList.add(pkValue);
                    }
                }
                // Resolve the project team ids behind the change events
                List<Long> boIdList = new ArrayList<>();
                Map<Long, Long> eventIdSourceBoMap = new HashMap<>();
                if (!eventIdList.isEmpty()) {
                    HRBaseServiceHelper hrBaseServiceHelper =
                        new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamChgEvent());
                    DynamicObject[] sourceBoList =
                        hrBaseServiceHelper.query("sourcebo", new QFilter[] {new QFilter("id", "in", eventIdList)});
                    Arrays.stream(sourceBoList).forEach(sourceBoDyn -> {
                        if (!boIdList.contains(sourceBoDyn.getLong("sourcebo"))) {
                            boIdList.add(sourceBoDyn.getLong("sourcebo"));
                        }
                        eventIdSourceBoMap.put(sourceBoDyn.getLong("id"), sourceBoDyn.getLong("sourcebo"));
                    });
                }

                // If no event resolves to a team, rows are returned without adding anything to
                // processDataMap.
                if (!boIdList.isEmpty()) {
                    List<HistoryEntityModel> historyEntityModels =
                        HistoryEntityRegister.getEntityHistoryList(projectTeamPageInfoModel.getProjectTeamCompHisEntity());
                    OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(
                        projectTeamPageInfoModel.getProjectTeamCompHisEntity(), projectTeamPageInfoModel.getProjectTeamModPageNumber());
                    // Called on the helper before it is passed into getChangeListDataProvider.
                    convertHelper.getHistoryEntityModelMap();

                    // Team history is fetched in one batch for all team ids on the page; each
                    // row's details are then built from that shared map.
                    ProjTeamServiceHelper helper = new ProjTeamServiceHelper();
                    Map<Long, Map<String, List<DynamicObject>>> projTeamMap =
                        helper.getProjTeamInfo(boIdList, historyEntityModels);
                    for (DynamicObject row : rows) {
                        Map<String, Object> changeListDateProviderMap = helper.getChangeListDataProvider(row, projTeamMap,
                                historyEntityModels, convertHelper, eventIdSourceBoMap, projectTeamPageInfoModel);
                        // Keyed by the row's "id", the same key packageData reads through
                        // e.getRowData().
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
        // Only the changefield column is overridden; every other column keeps the formatting set
        // by super.packageData.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "changefield")) {
            Long rowId = (Long)e.getRowData().get("id");
            String changefield = (String)((Map)processDataMap.get(rowId)).get("changefield");
            // An empty or null cached value is shown as an empty string.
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
        // The expanded row's primary key is stored as a string custom parameter "pkId"; each
        // expand replaces the previous value.
        if (e.getPkId() != null) {
            String pkId = e.getPkId().toString();
            this.getView().getFormShowParameter().setCustomParam("pkId", pkId);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The opener is expected to pass "orgId" as a list of Long ids.
        List<Long> orgIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("orgId");

        // The same ids are used twice: to find event ids in the history entities, and as allowed
        // sourcebo values. Both filters are added to the query.
        if (orgIds != null && orgIds.size() != 0) {
            Set<Long> ceIds = getEventIdsByOrgIds(orgIds);
            QFilter eventIdFilter = new QFilter("id", "in", ceIds);
            e.getQFilters().add(eventIdFilter);

            QFilter projTeamIdFilter = new QFilter("sourcebo", "in", orgIds);
            e.getQFilters().add(projTeamIdFilter);
        } else {
            // No org passed in: restrict to events of orgs the user has permission on
            List<Long> permOrgIds = getPermOrgs();
            Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
            QFilter permissionFilter = new QFilter("id", "in", permissionEventIds);
            e.getQFilters().add(permissionFilter);
        }
        // Every branch also keeps only events whose sourceentity is the project team modification
        // page number, and lists them newest operatedate first.
        QFilter sourceEntityFilter = new QFilter("sourceentity", "in", projectTeamPageInfoModel.getProjectTeamModPageNumber());
        e.getQFilters().add(sourceEntityFilter);
        e.setOrderBy("operatedate desc");
    }

    /**
     * Returns the change event ids of project teams under the given orgs, or null if there are none.
     */
    private Set<Long> getPermissionEventIds(List<Long> permOrgIds) {
        // Matches modification records by administrative org and collects their "event" values
        // into a set, so shared events appear once.
        QFilter permissionFilter = new QFilter("belongadminorg", "in", permOrgIds);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamModPageNumber());
        DynamicObject[] results = hrBaseServiceHelper.query("event", new QFilter[] {permissionFilter});
        Set<Long> permissionEventIds = null;
        if (results != null && results.length != 0) {
            permissionEventIds = new HashSet<>(results.length);
            for (DynamicObject dynamicObject : results) {
                permissionEventIds.add(dynamicObject.getLong("event"));
            }
        }
        return permissionEventIds;
    }

    protected List<Long> getPermOrgs() {
        // Asks the remote "hbss" service for the orgs in the current user's permission files; the
        // result is cast to List<Long> unchecked.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return (List<Long>)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
            new Object[] {userId});
    }

    /**
     * Collects the change event ids recorded in the history entities for the given project team ids.
     */
    private Set<Long> getEventIdsByOrgIds(List<Long> orgIds) {
        // Each registered history entity of the team is queried separately, and the event ids
        // ("ce") found across all of them are merged.
        List<HistoryEntityModel> historyEntityModels =
            HistoryEntityRegister.getEntityHistoryList(projectTeamPageInfoModel.getProjectTeamCompHisEntity());
        HRBaseServiceHelper hrBaseServiceHelper = null;
        Set<Long> ceIds = new HashSet<>();
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            QFilter entityFilter = null;
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            // History entities with a projteam field are matched on it, and the rest on bo. For
            // example, if two entities both record ce 100 for team 5, the set holds 100 once.
            if (fieldsNameList.contains("projteam")) {
                entityFilter = new QFilter("projteam", "in", orgIds);
            } else {
                entityFilter = new QFilter("bo", "in", orgIds);
            }
            hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
            DynamicObject[] results = hrBaseServiceHelper.query("ce", new QFilter[] {entityFilter});
            if (results != null && results.length != 0) {
                for (DynamicObject dynamicObject : results) {
                    ceIds.add(dynamicObject.getLong("ce"));
                }
            }
        }
        return ceIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only Donothing operations are inspected, and only the export key triggers work; the
        // operation is not cancelled, so it continues after the export.
        if (source instanceof Donothing) {
            Donothing operation = (Donothing)source;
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

    /**
     * Exports the selected rows, or all rows visible under the current org/permission scope.
     */
    @SuppressWarnings("unchecked")
    private void exportInfo(BeforeDoOperationEventArgs e) {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Long> orgIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("orgId");
        QFilter qFilter = null;
        QFilter eventFilter = null;
        // Scope precedence is the selected rows first, then the orgId parameter, then the user's
        // permitted orgs. In each case qFilter matches event ids on the change event entity, and
        // eventFilter matches the same ids on the modification entity.
        if (Objects.nonNull(primaryKeyValues) && primaryKeyValues.length != 0) {
            qFilter = new QFilter("id", "in", primaryKeyValues);
            eventFilter = new QFilter("event", "in", primaryKeyValues);
        } else if (orgIds != null && orgIds.size() != 0) {
            Set<Long> ceIds = getEventIdsByOrgIds(orgIds);
            qFilter = new QFilter("id", "in", ceIds);
            eventFilter = new QFilter("event", "in", ceIds);
        } else {
            List<Long> permOrgIds = getPermOrgs();
            Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
            qFilter = new QFilter("id", "in", permissionEventIds);
            eventFilter = new QFilter("event", "in",  permissionEventIds);
        }
        QFilter sourceEntityFilter = new QFilter("sourceentity", "in", projectTeamPageInfoModel.getProjectTeamModPageNumber());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamChgEvent());
        // Loads every field of the change event entity for the chosen events, still limited to
        // this page's sourceentity.
        String filedNames = HistoryEntityUtils.getFieldsNamesString(projectTeamPageInfoModel.getProjectTeamChgEvent());
        DynamicObject[] eventInfoList = hrBaseServiceHelper.query(filedNames, new QFilter[] {qFilter, sourceEntityFilter});
        hrBaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamModPageNumber());
        // Team number and name are read from modification records by event id, so each event's
        // record is labelled with the team as it was at that change.
        DynamicObject[] projteamModList =
            hrBaseServiceHelper.query("number,name,event", new QFilter[] {eventFilter});
        Map<Long, String> eventIdProjTeamNumberMap = new HashMap<>(eventInfoList.length);
        Map<Long, String> eventIdProjTeamNameMap = new HashMap<>(eventInfoList.length);
        // If several modification records share an event, the last one read wins in both maps.
        Arrays.stream(projteamModList).forEach(projteamMod -> {
            eventIdProjTeamNumberMap.put(projteamMod.getLong("event"), projteamMod.getString("number"));
            eventIdProjTeamNameMap.put(projteamMod.getLong("event"), projteamMod.getString("name"));
        });

        // Distinct sourcebo ids let getDynamicObjectCollection load team history once for all
        // exported events.
        List<Long> sourceBoList = new ArrayList<>(eventInfoList.length);
        for (DynamicObject dynamicObject : eventInfoList) {
            Long boId = dynamicObject.getLong("sourcebo");
            if (!sourceBoList.contains(boId)) {
                sourceBoList.add(boId);
            }
        }
        ProjTeamServiceHelper helper = new ProjTeamServiceHelper();
        List<Map<String, Object>> exportDataModelMapList = getDynamicObjectCollection(helper, sourceBoList, eventInfoList, eventIdProjTeamNumberMap, eventIdProjTeamNameMap);
        exportProjTeamChangeInfo(helper, exportDataModelMapList);
    }

    private void exportProjTeamChangeInfo(ProjTeamServiceHelper helper,
        List<Map<String, Object>> exportDataModelMapList) {
        // The localized header is one comma-separated string. Splitting it gives one display name
        // per entry of exportFields, matched by position.
        String exportHead =
            ResManager.loadKDString("\u5e8f\u53f7,\u53d8\u66f4\u64cd\u4f5c,\u7f16\u7801,\u540d\u79f0,\u5b57\u6bb5,\u53d8\u66f4\u524d,\u53d8\u66f4\u540e,\u64cd\u4f5c\u4eba,\u64cd\u4f5c\u65e5\u671f", "ProjTeamChangeQueryListPlugin_0",
                "hrmp-hbos-formplugin", new Object[0]);
        String[] exportFieldsName = exportHead.split(",");
        List<Map<String, Object>> exportDataList =
                ProjTeamServiceHelper.getExportData(exportDataModelMapList, exportFields);
        List<HRExportHeadObject> headDataList = ProjTeamServiceHelper.getHeadData(exportFields, exportFieldsName);
        String exportUrl = null;
        // Any failure while building the Excel file is logged and swallowed, leaving exportUrl
        // null so no download is offered.
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(ResManager.loadKDString("\u53d8\u66f4\u7ed3\u679c\u5bfc\u51fa", "ProjTeamChangeQueryListPlugin_1",
                    "hrmp-hbos-formplugin", new Object[0]), exportDataList, headDataList);
        } catch (Exception ex) {
            logger.error(ex);
        }
        // The file is sent to the client only when a URL was produced, through the "download"
        // action.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction(DOWNLOAD, exportUrl);
        }
    }

    /**
     * Builds one export row per changed field of each change event.
     */
    private List<Map<String, Object>> getDynamicObjectCollection(ProjTeamServiceHelper helper, List<Long> sourceBoList, DynamicObject[] eventInfoList, Map<Long, String> eventIdProjTeamNumberMap, Map<Long, String> eventIdProjTeamNameMap) {
        // Builds the same team history context as the data provider, but for all exported events
        // at once.
        List<Map<String, Object>> exportDataModelMapList = new ArrayList<>();
        List<HistoryEntityModel> historyEntityModels =
                HistoryEntityRegister.getEntityHistoryList(projectTeamPageInfoModel.getProjectTeamCompHisEntity());
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(
                projectTeamPageInfoModel.getProjectTeamCompHisEntity(), projectTeamPageInfoModel.getProjectTeamModPageNumber());
        convertHelper.getHistoryEntityModelMap();
        Map<Long, Map<String, List<DynamicObject>>> projTeamMap = helper.getProjTeamInfo(sourceBoList, historyEntityModels);
        for (DynamicObject dynamicObject : eventInfoList) {
            // Unlike the list path, this overload is called without the event-to-team map.
            Map<String, Object> changeListDateProviderMap =  helper.getChangeListDataProvider(dynamicObject, projTeamMap, historyEntityModels, convertHelper, projectTeamPageInfoModel);
            // The result's "beforechangefield" and "afterchangefield" entries are maps keyed by
            // changed field.
            Map<String, Object> beforeChangedFieldMap = (Map<String, Object>) changeListDateProviderMap.get("beforechangefield");
            Map<String, Object> afterChangedFieldMap = (Map<String, Object>) changeListDateProviderMap.get("afterchangefield");
            // Events without a before map produce no export rows.
            if (Objects.nonNull(beforeChangedFieldMap)) {
                Set<Map.Entry<String, Object>> entrySet = beforeChangedFieldMap.entrySet();
                // One export row is written per changed field. For example, an event whose before
                // map holds two fields yields two rows that share changeoper, operateuser and
                // operatedate.
                for (Map.Entry<String, Object> entry : entrySet) {
                    // String.valueOf turns a missing or null value into the text "null" rather
                    // than failing.
                    String beforeChangedField = String.valueOf(entry.getValue());
                    String afterChangedField = String.valueOf(afterChangedFieldMap.get(entry.getKey()));
                    Map<String, Object> exportDataModelMap = new HashMap<>();
                    exportDataModelMap.put("changeoper", dynamicObject.getDynamicObject("changeoper"));
                    // Team number and name are looked up by the event's own id from the maps built
                    // in exportInfo.
                    exportDataModelMap.put("customname", eventIdProjTeamNameMap.get(dynamicObject.getLong("id")));
                    exportDataModelMap.put("customnumber", eventIdProjTeamNumberMap.get(dynamicObject.getLong("id")));
                    exportDataModelMap.put("changefield", entry.getKey());
                    exportDataModelMap.put("beforechangefield", beforeChangedField);
                    exportDataModelMap.put("afterchangefield", afterChangedField);
                    exportDataModelMap.put("operateuser", dynamicObject.getDynamicObject("operateuser"));
                    exportDataModelMap.put("operatedate", dynamicObject.getDate("operatedate"));
                    exportDataModelMapList.add(exportDataModelMap);
                }
            }
        }
        return exportDataModelMapList;
    }
}
