/*
 * Backs a list of virtual team change events: it limits which events are shown, fills a computed
 * change-field column, and exports events to an Excel download. setFilter builds an id filter
 * either from the orgId custom parameter, through the history entities registered under "1030", or
 * from the user's permission organisations. It then narrows the rows to events whose source entity
 * is the change page and which have rows in those history entities, newest operatedate first. The
 * wrapped data provider computes a per-row map for each fetched page and stores it in
 * processDataMap, which packageData reads back when the column is drawn, so getData must run first
 * for the same rows. The donothing_export operation repeats a similar id selection, loads the
 * events and their change bills, and flattens them into one export row per changed field.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.operate.FormOperate;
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
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamChangeServiceHelper;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟组织变更查询插件
 */
public class VirtTeamChangeQueryListPlugin extends HRDataBaseList {
    /**
     * Used only to log a failed export in exportVirtTeamChangeInfo.
     */
    private static final Log logger = LogFactory.getLog(VirtTeamChangeQueryListPlugin.class);
    /**
     * Supplies the entity numbers of the change page and the change event page that every query
     * here uses.
     */
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
    /**
     * Export column keys in output order; they pair by position with the nine comma-separated
     * header names loaded in exportVirtTeamChangeInfo, so both must change together.
     */
    private static final String[] exportFields = {"seq", "changeoper", "customnumber", "customname", "changefield",
            "beforechangefield", "afterchangefield", "operateuser", "operatedate"};
    /**
     * Filled by getData with one map per fetched row, keyed by the row's id, and read by
     * packageData; entries are only added in this class, so maps from earlier pages stay.
     */
    private Map<Long, Object> processDataMap = new HashMap<>();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider so each fetched page gets its change details computed in one
        // batch, before any column is packaged.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start,limit);
                // An empty page needs no change details and skips the service calls below.
                if(null == rows || rows.size() == 0){
                    return rows;
                }
                // Both lists are filled in the same loop, so index i of each refers to the same
                // row.
                List<Long> idList = Lists.newArrayListWithExpectedSize(20);
                List<Long> eventIdList = Lists.newArrayListWithExpectedSize(20);
                for(DynamicObject row : rows){
                    idList.add(row.getLong("sourcebo"));
                    eventIdList.add((Long) row.getPkValue());
                }
                if(idList.isEmpty()){
                    return rows;
                }
                // 获取所有业组历史实体
                List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList("1030");
                OrgBillConvertHelper convertHelper = new OrgBillConvertHelper("1030",virtTeamInfoModel.getVirtTeamCHGPage());
               // The returned map is not kept; the call is made on convertHelper before the helper
               // is handed to getChangeListDataProvider below.
               convertHelper.getHistoryEntityModelMap();
                VirtTeamChangeServiceHelper changeHelper = new VirtTeamChangeServiceHelper();
                // One batched lookup for the whole page, keyed by a Long id; each row then takes
                // its part in the loop below instead of querying on its own.
                Map<Long, Map<String,List<DynamicObject>>> virtTeamChange=changeHelper.getVirtTeamInfo(eventIdList,idList,historyEntityModels);

                for(DynamicObject row : rows){
                    Map<String,Object> changeListDateProviderMap=changeHelper.getChangeListDataProvider(virtTeamInfoModel,row,virtTeamChange,historyEntityModels,convertHelper);
                    // Stored under the row's id field, the same key packageData reads from
                    // e.getRowData().
                    processDataMap.put(row.getLong("id"),changeListDateProviderMap);
                }
                return rows;
            }
        });
    }
    @Override
    public void packageData(PackageDataEvent e){
        if(null == processDataMap){
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the changefield column gets a computed value; every other column keeps its normal
        // formatting.
        if("changefield".equals(fieldKey)){
            Long rowId = (Long)e.getRowData().get("id");
            // Reads the map that getData stored for this row; its changefield entry is the text to
            // show.
            String changefield = (String)((Map)processDataMap.get(rowId)).get("changefield");
            // An empty value leaves the column's own content in place.
            if(HRStringUtils.isNotEmpty(changefield)){
                e.setFormatValue(changefield);
            }
        }
    }

    /** The expanded row's change event goes to the detail form as its pkId. */
    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
        if (e.getPkId() != null) {
            // Stored as a string custom parameter on this list's show parameter.
            this.getView().getFormShowParameter().setCustomParam("pkId", e.getPkId().toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The orgId parameter selects the events by team; without it, events are limited by the
        // user's permission organisations.
        List<Long> orgIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("orgId");
        if(null != orgIds && orgIds.size() > 0){
            // For orgIds [A, B], this is every ce value in any history entity whose virtteam or bo
            // field is A or B.
            Set<Long> ceSet = getEventIdsByOrgIds(orgIds);
            QFilter eventIdQfilter=new QFilter("id","in",ceSet);
            e.getQFilters().add(eventIdQfilter);
        } else {
            List<Long> permOrgIds = getPermOrgs();
            // This may be empty when no permission rows match, and the empty set is passed straight
            // into the "in" filter.
            Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
            QFilter permissionFilter = new QFilter("id","in",permissionEventIds);
            e.getQFilters().add(permissionFilter);
        }
        // This filter applies in both branches: it keeps only events whose source entity is the
        // change page and that some history entity refers to by ce.
        QFilter sourceEntityFilter = new QFilter("sourceentity","in",virtTeamInfoModel.getVirtTeamCHGPage());
        HRBaseServiceHelper eventChgServiceHelper=new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamCHGEventPage());
        DynamicObject[] eventChg = eventChgServiceHelper.query("id",new QFilter[]{sourceEntityFilter});
        List<Long> idList = Lists.newArrayListWithExpectedSize(eventChg.length);
        for(DynamicObject dynamicObject:eventChg){
            idList.add(dynamicObject.getLong("id"));
        }
        QFilter ceQfilter=new QFilter("ce","in",idList);
        List<HistoryEntityModel> entityHistoryList = HistoryEntityRegister.getEntityHistoryList("1030");
        // The set drops duplicate ce values when several history entities refer to the same event.
        Set<Long> ceSet = Sets.newHashSetWithExpectedSize(idList.size());
        for(HistoryEntityModel historyEntityModel : entityHistoryList){
            String hisEntityNumber=historyEntityModel.getHisEntityNumber();
            HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper(hisEntityNumber);
            DynamicObject[] ceDys=hrBaseServiceHelper.query("ce",new QFilter[]{ceQfilter});
            for(DynamicObject ce : ceDys){
                ceSet.add(ce.getLong("ce"));
            }
        }
        QFilter ceFilter=new QFilter("id","in",ceSet);
        // Added to the same filter list as the branch filter above, so a shown row has to meet
        // both.
        e.getQFilters().add(ceFilter);
        //获取操作时间倒序
        e.setOrderBy("operatedate desc");
    }

    /**
     * 根据组织Id获取需要的业务日志Id
     * @param orgIds 组织Id
     * @return 业务日志Id集合
     */
    private Set<Long> getEventIdsByOrgIds(List<Long> orgIds) {
        //获取所有的需要的业务日志id
        Set<Long> ceSet = Sets.newHashSetWithExpectedSize(orgIds.size());
        //获取所有业务组历史实体
        List<HistoryEntityModel> entityHistoryList = HistoryEntityRegister.getEntityHistoryList("1030");
        // Each history entity is queried separately because each one names its team reference
        // field in its own way.
        for(HistoryEntityModel historyEntityModel:entityHistoryList){
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityNumber);
            String mainField = "";
            // Entities with a virtteam field match on it; all others fall back to bo. For example,
            // an entity with fields bo and virtteam matches on virtteam.
            if (fieldsNameList.contains("virtteam")) {
                mainField = "virtteam";
            } else {
                mainField = "bo";
            }
            QFilter mainFieldQfilter=new QFilter(mainField,"in",orgIds);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
            // Only ce is read; the same event found in several entities is kept once by the set.
            DynamicObject[] results = hrBaseServiceHelper.query("ce",new QFilter[]{mainFieldQfilter});
            for(DynamicObject dynamicObject:results){
                ceSet.add(dynamicObject.getLong("ce"));
            }
        }
        return ceSet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Export runs here, inside the before-operation event, and the event is not cancelled; any
        // other key is left to the parent's handling, which has already run.
        switch (key) {
            case "donothing_export":
                exportData();
                break;
            default:
                break;
        }
    }

    /**
     * 获取权限组织集合
     * @return 权限组织集合
     */
    protected List<Long> getPermOrgs() {
        // The user id is needed only when the page cache has no stored list.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The permission list is cached as JSON in the page cache, so the HR service is called
        // only when that entry is empty.
        String orgIdsString = (String)this.getPageCache().get("permorgids");
        List<Long> orgIds;
        if (!HRStringUtils.isEmpty(orgIdsString)) {
            orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        } else {
            // On a cache miss the list comes from the hbss service for this user and is saved for
            // later calls on the same page.
            orgIds = (List)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getAllOrgListFromPermFiles", new Object[]{userId});
            this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        }

        return orgIds;
    }

    /**
     * 查询有权限的事件Id
     * @param permOrgIds 有权限的组织Id集合
     * @return 有权限的事件Id集合，无结果时为空集合
     */
    private Set<Long> getPermissionEventIds(List<Long> permOrgIds) {
        // Permission is checked on the change bills through belongadminorg, but the result is
        // their event ids, not the bills' own ids.
        QFilter permissionFilter = new QFilter("belongadminorg","in",permOrgIds);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamCHGPage());
        DynamicObject[] results = hrBaseServiceHelper.query("event",new QFilter[]{permissionFilter});
        // This stays empty when the query returns no rows.
        Set<Long> permissionEventIds = new HashSet<>();
        if(results != null && results.length != 0){
            // Swaps in a set sized for the results; its contents are the same either way.
            permissionEventIds = new HashSet<>(results.length);
            for(DynamicObject dynamicObject:results){
                permissionEventIds.add(dynamicObject.getLong("event"));
            }
        }
        return permissionEventIds;
    }

    /**
     * 业组变更信息导出
     */
    private void exportData() {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Long> orgIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("orgId");

        QFilter idFilter=null;
        // Ids come from one of three sources, in priority order: selected rows, then the orgId
        // parameter, then the permission organisations. With two rows selected, only those two
        // events are exported even when orgId is set.
        if (Objects.nonNull(primaryKeyValues) && primaryKeyValues.length != 0) {
            idFilter=new QFilter("id","in",primaryKeyValues);
        } else if (orgIds !=  null && orgIds.size() != 0){
            // Unlike setFilter, the ce values are gathered into a list, so an event that several
            // history entities refer to appears more than once; the in filter still matches it
            // once.
            Set<Long> ceIds = getEventIdsByOrgIds(orgIds);
            QFilter ceQfilter=new QFilter("ce","in",ceIds);
            List<HistoryEntityModel> entityHistoryList = HistoryEntityRegister.getEntityHistoryList("1030");
            List<Long> eventIdList = Lists.newArrayListWithExpectedSize(20);
            for(HistoryEntityModel historyEntityModel : entityHistoryList){
                String hisEntityNumber=historyEntityModel.getHisEntityNumber();
                HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper(hisEntityNumber);
                DynamicObject[] ceDys=hrBaseServiceHelper.query("ce",new QFilter[]{ceQfilter});
                for(DynamicObject ce : ceDys){
                    eventIdList.add(ce.getLong("ce"));
                }
            }
            idFilter = new QFilter("id","in",eventIdList);
        } else {
            // Same permission lookup as setFilter, but here the permitted event ids are also
            // passed through the history entities, just as in the org branch.
            List<Long> permOrgIds = getPermOrgs();
            Set<Long> permissionEventIds = getPermissionEventIds(permOrgIds);
            QFilter ceQfilter=new QFilter("ce","in",permissionEventIds);
            List<HistoryEntityModel> entityHistoryList = HistoryEntityRegister.getEntityHistoryList("1030");
            List<Long> eventIdList = Lists.newArrayListWithExpectedSize(20);
            for(HistoryEntityModel historyEntityModel : entityHistoryList){
                String hisEntityNumber=historyEntityModel.getHisEntityNumber();
                HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper(hisEntityNumber);
                DynamicObject[] ceDys=hrBaseServiceHelper.query("ce",new QFilter[]{ceQfilter});
                for(DynamicObject ce : ceDys){
                    eventIdList.add(ce.getLong("ce"));
                }
            }
            idFilter = new QFilter("id","in",eventIdList);
        }

        // The same source entity limit as setFilter, so exports include only change page events.
        QFilter sourceEntityFilter = new QFilter("sourceentity","in",virtTeamInfoModel.getVirtTeamCHGPage());
        HRBaseServiceHelper virtteamChgEventServiceHelper=new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamCHGEventPage());
        // Loads every field of the event page, because the row building below reads changeoper,
        // operateuser, operatedate and sourcebo from these events.
        String fieldNames = HistoryEntityUtils.getFieldsNamesString(virtTeamInfoModel.getVirtTeamCHGEventPage());
        DynamicObject[] eventList = virtteamChgEventServiceHelper.query(fieldNames,new QFilter[]{idFilter,sourceEntityFilter});
        List<Long> idList = Lists.newArrayListWithExpectedSize(eventList.length);
        for(DynamicObject event : eventList){
            idList.add(event.getLong("id"));
        }
        // Change bills are linked to events by their event field, the same link
        // getPermissionEventIds reads.
        QFilter eventIdFilter=new QFilter("event","in",idList);
        HRBaseServiceHelper virtteamChgServiceHelper=new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamCHGPage());
        // These rows are later paired with eventList by their event.
        DynamicObject[] virtteamHisList=virtteamChgServiceHelper.query("name,number,event",new QFilter[]{eventIdFilter});

        // Rows are built first and then written to a file; an empty list still goes to the export
        // call.
        List<Map<String,Object>> exportDataModelMapList=getVirtTeamChangeCollection(eventList,virtteamHisList);

        exportVirtTeamChangeInfo(exportDataModelMapList);

    }

    /**
     * 导出虚拟组织变更信息
     * @param exportDataModelMapList 导出数据信息集合
     */
    private void exportVirtTeamChangeInfo(List<Map<String,Object>> exportDataModelMapList) {
        // The localized header is split on commas, so any translation has to keep nine names in
        // exportFields order.
        String exportHead = ResManager.loadKDString("序号,变更操作,编码,名称,字段,变更前,变更后,操作人,操作日期","VirtTeamChangeQueryListPlugin_0" , "hrmp-hbos-formplugin", new Object[0]);
        String[] exportFieldsName = exportHead.split(",");
        //导出信息
        List<Map<String, Object>> exportDataList = VirtTeamChangeServiceHelper.getExportData(exportDataModelMapList, exportFields);
        List<HRExportHeadObject> headDataList = VirtTeamChangeServiceHelper.getHeadData(exportFields, exportFieldsName);

        String exportUrl = null;
        try {
            // A failure is only logged; exportUrl stays null and no download is sent to the
            // client.
            exportUrl = HRExportDataHelper.getExportExcelUrl( ResManager.loadKDString("变更结果导出","VirtTeamChangeQueryListPlugin_1" , "hrmp-hbos-formplugin", new Object[0]), exportDataList, headDataList);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        //下载导出文件
        if(!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            // The client receives a download action pointing at the generated file's URL.
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 获取虚拟组织变更导出数据集合
     * @param eventList 变更事件表集合
     * @param virtteamHisDys 虚拟组织变更批次表集合
     * @return 导出数据集合
     */
    private List<Map<String,Object>> getVirtTeamChangeCollection(DynamicObject[] eventList,DynamicObject[] virtteamHisDys) {
        VirtTeamChangeServiceHelper changeServiceHelper = new VirtTeamChangeServiceHelper();
        //导出数据集合
        List<Map<String,Object>> exportDataModelMapList = new ArrayList<>();
        // The same setup as getData, so the exported before and after values match what the list
        // shows for the same events.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList("1030");
        OrgBillConvertHelper convertHelper =
                new OrgBillConvertHelper("1030", virtTeamInfoModel.getVirtTeamCHGPage());
        convertHelper.getHistoryEntityModelMap();
        List<Long> idList=Lists.newArrayListWithExpectedSize(20);
        List<Long> eventIdList=Lists.newArrayListWithExpectedSize(20);
        for(DynamicObject event:eventList){
            idList.add(event.getLong("sourcebo"));
            eventIdList.add((Long) event.getPkValue());
        }
        Map<Long, Map<String,List<DynamicObject>>> virtTeamChange=changeServiceHelper.getVirtTeamInfo(eventIdList,idList,historyEntityModels);
        // Bills are indexed by their event; if two bills share one event, the later one in the
        // array wins.
        Map<Long, DynamicObject> virtteamHisByEvent = new HashMap<>();
        for (DynamicObject virtteamHis : virtteamHisDys) {
            virtteamHisByEvent.put(virtteamHis.getLong("event"), virtteamHis);
        }
        // Export rows are built per event and per changed field; one event with three changed
        // fields gives three rows. Name and number come from the change bill of the event.
        for(int i=0;i<eventList.length;i++){
            Map<String,Object> changeListDateProviderMap=changeServiceHelper.getChangeListDataProvider(virtTeamInfoModel,eventList[i],virtTeamChange,historyEntityModels,convertHelper);
            Map<String,Object> beforeChangedFieldMap=(Map<String,Object>)changeListDateProviderMap.get("beforechangefield");
            Map<String,Object> afterChangedFieldMap=(Map<String,Object>)changeListDateProviderMap.get("afterchangefield");
            // An event without a beforechangefield map produces no export rows.
            if (Objects.nonNull(beforeChangedFieldMap)){
                Set<Map.Entry<String, Object>> entrySet=beforeChangedFieldMap.entrySet();
                for(Map.Entry<String,Object>entry:entrySet){
                    String beforeChangedField=String.valueOf(entry.getValue());
                    // The after value is looked up under the same field key; a missing key turns
                    // into the text "null" through String.valueOf.
                    String afterChangedField=String.valueOf(afterChangedFieldMap.get(entry.getKey()));
                    Map<String,Object> exportDataModelMap= new HashMap();
                    exportDataModelMap.put("changeoper",eventList[i].getDynamicObject("changeoper"));
                    // Name and number come from the bill indexed under this event's id.
                    exportDataModelMap.put("customname",virtteamHisByEvent.get(eventList[i].getLong("id")).get("name"));
                    exportDataModelMap.put("customnumber",virtteamHisByEvent.get(eventList[i].getLong("id")).get("number"));
                    exportDataModelMap.put("changefield",entry.getKey());
                    exportDataModelMap.put("beforechangefield",beforeChangedField);
                    exportDataModelMap.put("afterchangefield",afterChangedField);
                    exportDataModelMap.put("operateuser",eventList[i].getDynamicObject("operateuser"));
                    exportDataModelMap.put("operatedate",eventList[i].getDate("operatedate"));
                    exportDataModelMapList.add(exportDataModelMap);
                }
            }
        }
        return exportDataModelMapList;
    }
}
