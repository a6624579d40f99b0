/*
 * Supplies rows to a project-role change list. For each row on the fetched page, it compares the
 * project-role history version written by that change event with the version the event replaced.
 * Changed field names per event go into the page cache as JSON under "changefield", and their
 * display text goes under "displayName". Both maps are keyed by the row's primary key as a string,
 * and both cache keys are rewritten on every non-empty page load with only the current page's
 * events.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * @Description 项目角色变更列表分页插件
 */
public class ProjRolesChangeDataProvider extends ListDataProvider{
    private ProjectRoleInfoModel projectRoleInfoModel;
    private IPageCache iPageCache;

    public ProjRolesChangeDataProvider(IPageCache iPageCache, ProjectRoleInfoModel projectRoleInfoModel) {
        this.iPageCache = iPageCache;
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // 没有数据就不必做额外处理
        if (rows.isEmpty()) {
            return rows;
        }
        Map<String, Collection<String>> cacheDifferenceName = new HashMap<>();
        Map<String, String> cacheDisplayName = new HashMap<>();
        // 生成变更字段缓存
        for (DynamicObject row : rows) {
            createChangeField(row, cacheDifferenceName, cacheDisplayName);
        }
        iPageCache.put("changefield", SerializationUtils.toJsonString(cacheDifferenceName));
        iPageCache.put("displayName", SerializationUtils.toJsonString(cacheDisplayName));
        return rows;
    }
    /**
     * 比对历史数据,获取变更字段
     *
     * @param row                操作历史记录行
     * @param cacheDifferenceName 存储变更字段,后续放入iPageCache中
     */
    private void createChangeField(DynamicObject row,
                                   Map<String, Collection<String>> cacheDifferenceName,
                                   Map<String, String> cacheDisplayName) {
        // 基础数据
        long pkValue = (long) row.getPkValue();
        // The primary key is cast to long on the line above, so a row with a key of another type
        // fails there. Its string form becomes the key in both cache maps.
        String eventId = String.valueOf(pkValue);
        // 查询操作后的历史版记录
        OrgHistoryHelper helper = new OrgHistoryHelper("899316851740269568", "projectroles");
        Map<String, DynamicObject> afterChangedMap = helper.getEntityHistoryDynamicObjectByCeEventId(pkValue);
        // Only the entry under the project-role history entity number is taken from each map; any
        // other entries are ignored.
        DynamicObject afterData = afterChangedMap.get(projectRoleInfoModel.getProjectRolesHisPageNumber());
        // 查询操作前的历史版业务数据
        Map<String, DynamicObject> beforeChangedMap = helper.getEntityHistoryDynamicObjectByLmeEventId(pkValue);
        DynamicObject beforeData = beforeChangedMap.get(projectRoleInfoModel.getProjectRolesHisPageNumber());
        // 转换器获取字段名称
        OrgBillConvertHelper convertHelper =
            new OrgBillConvertHelper("899316851740269568", projectRoleInfoModel.getProjectRolesPageNumber());
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(projectRoleInfoModel.getProjectRolesHisPageNumber());
        // The compared fields are the ones listed in the history entity's metadata, so fields
        // added to that entity are compared without changes here.
        Collection<String> compareFieldList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        // 计算变更内容对比结果
        Collection<String> difference = ProjectRolesServiceHelper.getDifferenceName(beforeData, afterData, compareFieldList);
        // 放入缓存,供业务插件使用
        cacheDifferenceName.put(eventId, difference);
        // 变更字段显示名称放入缓存
        String displayName = ProjectRolesServiceHelper.getDifferenceDisplayName(convertHelper, difference);
        // An event whose display text is empty gets no displayName entry, but its changefield
        // entry is still stored.
        if (displayName.length() > 0) {
            cacheDisplayName.put(eventId, displayName);
        }

    }
}
