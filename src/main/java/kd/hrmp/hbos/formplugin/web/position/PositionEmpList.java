/*
 * Lists the employee assignments of one position and adds two display-only columns, labour
 * relation status and type, that are not fields of the list entity. The list is filtered by the
 * position id passed in the show parameter and by business status 1. A custom data provider loads
 * each page, then queries the status and type names for that page's row ids and stores them in
 * processDataMap. packageData reads that map while formatting cells, so it depends on getData
 * having already run for the current page.
 */
package kd.hrmp.hbos.formplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 岗位下属员工列表插件
 */
public class PositionEmpList extends HRDataBaseList {

    /**
     * Maps each row id to a map holding the relstatus and reltype names; the whole map is replaced
     * on each non-empty page load, so it covers only the last page fetched.
     */
    private Map<Long, Object> processDataMap = new HashMap<>();
    private static final String FIELD_STATUSNAME = "relstatus";
    private static final String FIELD_TYPENAME = "reltype";

    @Override
    public void setFilter(SetFilterEvent e) {
        //重写setFilter方法
        super.setFilter(e);
        //获取页面参数的当前的id
        String positionId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        //组织业务状态为生效
        QFilter businessstatusqf = new QFilter("businessstatus", "=", "1");
        //设置过滤条件
        e.getQFilters().add(new QFilter("position.id", "in", positionId));
        e.getQFilters().add(businessstatusqf);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // 通过查询服务获取列表数据

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Long> rowIds = new ArrayList<>();
                for (DynamicObject row : rows) {
                    rowIds.add(row.getLong("id"));
                }
                if (!rowIds.isEmpty()) {
                    // Only the ids on this page are queried, so the lookup cost grows with page
                    // size rather than with the total number of matching rows.
                    PositionEmpList.this.processDataMap = PositionEmpList.querylaborrelTypeAndStatus(rowIds);
                }
                return rows;
            }
        });

    }

    /**
     * 查询任职岗位信息，例如劳动关系类型，劳动关系状态
     *
     * @param rowIds 任职关系ID列表
     * @return Map<Long, Object> 任职关系ID到劳动关系状态、类型的映射
     */
    public static Map<Long, Object> querylaborrelTypeAndStatus(List<Long> rowIds) {
        //国际化
        String localeId =  String.valueOf(RequestContext.get().getLang().getLocale());
        // Falls back to zh_CN when the locale text is empty, so the localized-name joins still
        // have a locale to match.
        if(HRStringUtils.isEmpty(localeId)){
            localeId = "zh_CN";
        }
        Map<Long, Object> extendDataMap = new HashMap<>();

        // 查询条件构造
        StringBuilder sql = new StringBuilder();
        // Each name column uses the localized row for the current locale and falls back to the
        // base table name when the localized name is null or blank. The left joins keep
        // assignments that have no employment relation, which then get null names.
        sql.append(" SELECT REL.FID FID, ")
                .append(" CASE WHEN LABSTATUSL.FNAME IS NULL OR LABSTATUSL.FNAME = ' ' THEN LABSTATUS.FNAME ELSE LABSTATUSL.FNAME END STATUSNAME, ")
                .append(" CASE WHEN LABTYPEL.FNAME IS NULL OR LABTYPEL.FNAME = '' THEN LABTYPE.FNAME  ELSE LABTYPEL.FNAME END TYPENAME ")
                .append(" FROM T_HRPI_EMPPOSORGREL REL ")
                .append(" LEFT JOIN T_HRPI_DEPEMP DEP ON DEP.FID = REL.FDEPEMPID  ")
                .append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON DEP.FEMPLOYEEID = ENTREL.FEMPLOYEEID ")
                .append(" LEFT JOIN T_HBSS_LABORRELSTATUS LABSTATUS ON ENTREL.FLABORRELSTATUSID = LABSTATUS.FID ")
                .append(" LEFT JOIN T_HBSS_LABORRELTYPE LABTYPE ON ENTREL.FLABORRELTYPEID = LABTYPE.FID ")
                .append(" LEFT JOIN T_HBSS_LABORRELSTATUS_L LABSTATUSL ON LABSTATUS.FID = LABSTATUSL.FID AND LABSTATUSL.FLOCALEID =  ")
                .append(" '").append(localeId).append("' ")
                .append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABTYPEL ON LABTYPEL.FID = LABTYPE.FID  AND LABTYPEL.FLOCALEID = ")
                .append(" '").append(localeId).append("' ")
                .append(" where rel.FID in (");
        StringBuilder idStr = new StringBuilder();
        final List<Object> paramList = Lists.newArrayListWithExpectedSize(rowIds.size());
        // Adds one placeholder per id and binds the values as parameters; for ids 11, 12, 13 the
        // clause ends in (?,?,?). The list must not be empty, because trimming the trailing comma
        // of an empty builder fails; getData guarantees this by returning early on an empty page.
        for (Long id : rowIds) {
            idStr.append("?,");
            paramList.add(id);
        }
        sql.append(idStr.substring(0, idStr.length() - 1)).append(')');
        final Object[] params = paramList.stream().toArray();
        extendDataMap = HRDBUtil.query(new DBRoute("hers"), sql.toString(), params, new ResultSetHandler<Map<Long, Object>>() {
            @Override
            public Map<Long, Object> handle(ResultSet rs) throws Exception {
                Map<Long, Object> extendDataMap = Maps.newHashMapWithExpectedSize(16);
                while (rs.next()) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(FIELD_STATUSNAME, rs.getString("statusname"));
                    dataMap.put(FIELD_TYPENAME, rs.getString("typename"));
                    // If the joins return several rows for the same assignment id, the last row
                    // read wins.
                    extendDataMap.put(Long.valueOf(rs.getLong("fid")), dataMap);
                }
                return extendDataMap;
            }
        });
        return extendDataMap;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Before any page has loaded, the map is empty, so every lookup below misses and cells
        // keep their default value.
        if (processDataMap == null) {
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        Long rowId = (Long) e.getRowData().get("id");
        Map extendMap = (Map) processDataMap.get(rowId);
        if (extendMap == null) {
            return;
        }
        // Only the two virtual columns are overwritten; all other columns keep their normal
        // formatting.
        if (FIELD_STATUSNAME.equals(columnDesc.getFieldKey())) {
            e.setFormatValue(extendMap.get(FIELD_STATUSNAME));
        }
        if (FIELD_TYPENAME.equals(columnDesc.getFieldKey())) {
            e.setFormatValue(extendMap.get(FIELD_TYPENAME));
        }

    }
}
