/*
 * Builds a lazily expanded tree of administrative organizations. Each expansion loads the direct
 * children of one parent from the structure entity, applying show-department and show-disabled
 * filters. It then recomputes each child's leaf flag from a grouped child-count SQL query and
 * drops children outside the permitted set. That set is the permission orgs plus all their
 * ancestors, derived from structure long numbers and cached as JSON under "treeOrgIds". The
 * refresh toolbar item clears that cache. The two show flags are read from form parameters first,
 * then from the page cache, and written back after every load.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;

public class HRHBOSAdminOrgQueryTreeList extends HRStandardTreeList {

    public static final String CHK_INCLUDE_CHILD = "chkincludechild";
    public static final String CHK_SHOW_DEPT = "chkshowdept";
    public static final String CHK_SHOW_DISABLE = "chkshowdisable";

    /*
     * 组织单元身份-集团
     */
    public static final String ID_ORGTYPE_GROUP = "1010";

    /*
     * 组织单元身份-公司
     */
    public static final String ID_ORGTYPE_COMPANY = "1020";

    /*
     * 组织单元身份-区域
     */
    public static final String ID_ORGTYPE_REGION = "1030";

    /*
     * 组织单元身份-部门
     */
    public static final String ID_ORGTYPE_DEPARTMENT = "1040";

    public HRHBOSAdminOrgQueryTreeList() {
        // Binds the list to the hbos_adminstruct entity; getRootDynamicObject later looks up the
        // root row by matching adminorg against getRootId().
        super("hbos_adminstruct", "100000", false);
    }

    protected DynamicObject getRootDynamicObject() {
        // Aliases adminorg.id, adminorg.name and structlongnumber to id, name and longnumber so
        // the root row carries the same field names as the child rows loaded in
        // getTreeViewCollection.
        String selectFields = "adminorg.id id, adminorg.name name,structlongnumber longnumber";
        QFilter filter = new QFilter("adminorg", "=", this.getRootId());
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * 取得单级树节点
     *
     * @param dataEntityType 实体
     * @param parentId 父Id
     * @return 树节点集合
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String dataEntityType, String parentId) {
        super.getTreeViewCollection(dataEntityType, parentId);
        String selectFields =
            "adminorg.id id, adminorg.name name,parent,structlongnumber longnumber,isleaf, sortcode";
        // Children are the structure rows whose parent equals parentId; the query below sorts them
        // by sortcode, then longnumber.
        QFilter filter = new QFilter("parent", "=", parentId);
        final boolean isShowDepartment = isShowDepartment();
        final boolean isShowDisable = isShowDisable();
        final boolean isShowUnUsing = isShowUnUsing();
        // 根据参数设置过滤条件
        QFilter[] filters = this.getFilterArrayByFilterParams(filter, isShowDepartment, isShowDisable, isShowUnUsing);
        // 加载子节点
        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(dataEntityType).queryColl(selectFields, filters,
            "sortcode,longnumber");

        // Leaf flags are recomputed only for the loaded children, and child counts consider only
        // org ids in the permitted tree set. A child whose sub-orgs are all outside that set is
        // therefore shown as a leaf.
        final List<String> orgIdList = this.getOrgIdList(dynObjColl);
        final AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable, isShowUnUsing);
        // This call also fills the "treeOrgIds" page cache, so the getAllTreeOrgIds call inside
        // getAllHasPermOrgs reads the cached list instead of querying again.
        final List<String> allTreeOrgIds = this.getAllTreeOrgIds();
        this.resetIsLeafFieldOfSubTreeNode(dynObjColl, orgIdList, queryParamInfo, allTreeOrgIds);
        // 缓存显示部门、显示禁用参数
        this.getPageCache().put(CHK_SHOW_DEPT, String.valueOf(isShowDepartment));
        // Writing both flags back lets isShowDepartment and isShowDisable return the same choice
        // on later expansions when the form parameter is absent.
        this.getPageCache().put(CHK_SHOW_DISABLE, String.valueOf(isShowDisable));
        // 过滤有权限的
        return this.getAllHasPermOrgs(dynObjColl);
    }

    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "adminorg");
        hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
        HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
        return hrFilterFieldInfo;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey().toLowerCase()) {
            case "tblrefresh":// 权限过滤结果缓存
                // Clearing treeOrgIds makes the next getAllTreeOrgIds call rebuild the permitted
                // tree instead of returning the cached list.
                this.getPageCache().put("treeOrgIds", null);
                this.getPageCache().put("permorgids", null);
                this.getPageCache().put("permfilter", null);
                break;
            default:
                break;
        }
    }

    /**
     * The custom parameter wins when present; otherwise the cached string is parsed; with neither,
     * disabled orgs are hidden. Example: parameter absent and cache "true" gives true.
     */
    protected boolean isShowDisable() {
        boolean isShowDisable = false;
        final Boolean isShowDisableParam = (Boolean)this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE);
        if (isShowDisableParam == null) {
            final String cacheStrShowDisable = this.getPageCache().get(CHK_SHOW_DISABLE);
            isShowDisable = cacheStrShowDisable != null ? Boolean.parseBoolean(cacheStrShowDisable) : false;
        } else {
            isShowDisable = isShowDisableParam;
        }
        return isShowDisable;
    }

    /**
     * Same precedence as isShowDisable, but the default with no parameter and no cache is true, so
     * departments are shown.
     */
    protected boolean isShowDepartment() {
        boolean isShowDepartment = true;
        final Boolean isShowDepartmentParam =
            (Boolean)this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DEPT);
        if (isShowDepartmentParam == null) {
            final String cacheStrShowDept = this.getPageCache().get(CHK_SHOW_DEPT);
            isShowDepartment = cacheStrShowDept != null ? Boolean.parseBoolean(cacheStrShowDept) : true;
        } else {
            isShowDepartment = isShowDepartmentParam;
        }
        return isShowDepartment;
    }

    /**
     * Always true here, so neither the QFilter nor the SQL count adds the enable != 2 condition
     * unless a subclass overrides this.
     */
    protected boolean isShowUnUsing() {
        return true;
    }

    /**
     * 根据参数添加相应的过滤条件
     * @param filter 过滤条件
     * @param isShowDepartment 是否显示部门
     * @param isShowDisable 是否显示禁用
     * @param isShowUnUsing 是否显示停用
     * @return 过滤条件
     */
    private QFilter[] getFilterArrayByFilterParams(QFilter filter, boolean isShowDepartment, boolean isShowDisable,
        boolean isShowUnUsing) {
        // The result has one to three filters: the parent filter, the type-standard filter when
        // departments are hidden, and the enable != 0 filter when disabled orgs are hidden.
        // Example: showDepartment=false, showDisable=false gives {filter, companyTypeFilter,
        // filterShowEnable}.
        QFilter[] filters = null;
        if (!isShowUnUsing) {
            QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "2");
            filter.and(filterShowEnable);
        }
        if (!isShowDepartment) {
            Set<Long> idSet = new HashSet<>();
            // These are the same group, company and region type-standard ids that appendSql puts
            // into its orgtypestd.fid IN list, so the tree rows and the child counts apply the
            // same type restriction.
            idSet.add(Long.valueOf(ID_ORGTYPE_COMPANY));
            idSet.add(Long.valueOf(ID_ORGTYPE_GROUP));
            idSet.add(Long.valueOf(ID_ORGTYPE_REGION));

            QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", "in", idSet);
            if (isShowDisable) {
                filters = new QFilter[] {filter, companyTypeFilter};
            } else {
                QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
                filters = new QFilter[] {filter, companyTypeFilter, filterShowEnable};
            }
        } else if (isShowDisable) {
            filters = new QFilter[] {filter};
        } else {
            QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
            filters = new QFilter[] {filter, filterShowEnable};
        }
        return filters;
    }

    /**
     * Reads the "id" alias used by the tree queries. Ids are turned into strings so they match the
     * string keys of the count map and the permitted-id list.
     */
    private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList<>(dynObjColl.size());
        for (int i = 0, size = dynObjColl.size(); i < size; i++) {
            orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
        }
        return orgIdList;
    }

    /**
     * This overload reads "adminorg.id" because the query in getAllTreeOrgIds selects that field
     * without an alias.
     */
    private List<String> getOrgIdList(DynamicObject[] dynObjColl) {
        List<String> orgIdList = new ArrayList<>(dynObjColl.length);
        for (DynamicObject dynamicObject : dynObjColl) {
            orgIdList.add(String.valueOf(dynamicObject.get("adminorg.id")));
        }
        return orgIdList;
    }

    /**
     * 给树列表中的节点标记叶子结点，挂载了子节点的节点标记为非叶子节点
     * 
     * @param dynObjColl 树列表的根节点下的直属子节点
     * @param orgIdList 树列表的根节点下的直属子节点的行政组织id集合
     * @param queryParamInfo 组织查询参数信息类
     * @param treeOrgIdList 有权限的树节点组织id集合
     */
    private void resetIsLeafFieldOfSubTreeNode(DynamicObjectCollection dynObjColl, List<String> orgIdList,
        AdminOrgQueryParamInfo queryParamInfo, List<String> treeOrgIdList) {
        // The guard matters because appendSql omits the parent condition for an empty list, which
        // would count children of every parent.
        if (orgIdList.size() > 0) {
            DynamicObject dynObj = null;
            final Map<String, Integer> subOrgCountMap = getSubAdminOrgCountMap(queryParamInfo, orgIdList, treeOrgIdList);
            Long id = 0L;
            for (int i = 0, size = dynObjColl.size(); i < size; i++) {
                dynObj = dynObjColl.get(i);
                id = dynObj.getLong("id");
                // A missing map entry means no child row passed the SQL conditions. Example:
                // counts {5=2} mark child 5 as non-leaf, and child 7, absent from the map, as a
                // leaf.
                if (subOrgCountMap.get(String.valueOf(id)) != null
                    && subOrgCountMap.get(String.valueOf(id)).intValue() > 0) {
                    // 有子节点，则为非叶子节点
                    dynObj.set("isleaf", Boolean.FALSE);
                } else {
                    // 无子节点，则为叶子节点
                    dynObj.set("isleaf", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 获取当前人员有权限的组织树集合
     * @param dynObjColl 树列表中未过滤用户权限的节点集合
     * @return 当前人员有权限的组织树
     */
    private DynamicObjectCollection getAllHasPermOrgs(final DynamicObjectCollection dynObjColl) {
        // 1，取出所有树结构需要的HBOS组织id
        final List<String> allTreeOrgIds = this.getAllTreeOrgIds();
        // Keeps the order of dynObjColl and retains only rows whose id is in the permitted tree
        // list; an empty permitted list yields an empty collection.
        final DynamicObjectCollection hasPermTreeOrgDys = new DynamicObjectCollection();
        String orgId = "";
        for (DynamicObject dynamicObject : dynObjColl) {
            orgId = String.valueOf(dynamicObject.get("id"));
            if (allTreeOrgIds.contains(orgId)) {
                hasPermTreeOrgDys.add(dynamicObject);
            }
        }
        return hasPermTreeOrgDys;
    }

    /**
     * 获取有权限的组织及其所有上级组织的id集合
     * @return id集合
     */
    private List<String> getAllTreeOrgIds() {
        List<String> result = null;
        // 先从缓存中获取
        final String pageCacheData = this.getPageCache().get("treeOrgIds");
        // A cached, non-empty JSON list short-circuits both database queries below.
        if (!HRStringUtils.isEmpty(pageCacheData)) {
            result = SerializationUtils.fromJsonStringToList(pageCacheData, String.class);
            return result;
        }
        // 根据有权限组织的长编码，逐级截取出所有上级的长编码
        final QFilter orgIdFilter = new QFilter("adminorg.id", "in", this.getPermOrgs());
        // Loads the structure long number of every org returned by getPermOrgs.
        final DynamicObject[] orgDys = HRBaseDaoFactory.getInstance(this.getEntityName()).query("structlongnumber", orgIdFilter);
        final List<String> structLongNumbers = new ArrayList<>();
        String structLongNumber = "";
        for (DynamicObject orgDyc : orgDys) {
            structLongNumber = orgDyc.getString("structlongnumber");
            // Walks up the hierarchy by cutting the last "!" segment each time. Example: "A!B!C"
            // adds "A!B!C", "A!B", "A". The loop stops once the cut yields an empty or unchanged
            // string. Ancestors shared by several orgs are added once per descendant; the IN
            // filter below accepts the repeats.
            while(!HRStringUtils.isEmpty(structLongNumber)) {
                structLongNumbers.add(structLongNumber);
                final String tag = HRStringUtils.substringBeforeLast(structLongNumber, "!");
                if (HRStringUtils.equals(structLongNumber, tag)) {
                    break;
                }
                structLongNumber = tag;
            }
        }
        // 取出所有的父节点对应的HBOS组织id
        final QFilter structLongNumberFilter = new QFilter("structlongnumber", "in", structLongNumbers);
        // Maps every collected long number back to its adminorg id, giving the permitted orgs
        // together with all their ancestors.
        final DynamicObject[] allTreeDys = HRBaseDaoFactory.getInstance(this.getEntityName())
            .query("adminorg.id", structLongNumberFilter);
        // 2，取出当前页面有权限的所有组织
        final List<String> allTreeOrgIds = this.getOrgIdList(allTreeDys);
        // Cached as JSON so later expansions on this page skip both queries until refresh clears
        // the entry.
        this.getPageCache().put("treeOrgIds", SerializationUtils.toJsonString(allTreeOrgIds));
        return allTreeOrgIds;
    }

    /**
     * 批量获取组织Id对应的直接下级组织个数
     * 
     * @param queryParamInfo 组织查询参数信息类
     * @param orgIdList 直接上级组织id集合
     * @param treeOrgIdList 有权限的树节点组织id集合
     * @return 组织的直接下级组织个数集合
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(final AdminOrgQueryParamInfo queryParamInfo,
        final List<String> orgIdList, List<String> treeOrgIdList) {
        // Counts structure rows per parent. Joins to org, org type and type standard so the
        // department and enable conditions used for the tree rows can be applied to the counted
        // children too.
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fadminorgid) as \"suborgcount\"")
            .append(" from t_haos_adminstruct orgstruct ")
            .append(" inner join t_haos_adminorg adminOrg on adminOrg.fid=orgstruct.fadminorgid")
            .append(" inner join t_haos_adminorgtype orgtype on orgtype.fid=adminOrg.fadminorgtypeid")
            .append(" inner join t_haos_adminorgtypestd orgtypestd on orgtypestd.fid=orgtype.fadminorgtypestdid");
        // 添加条件
        selectSql.append(" where 1=1");    
        // 动态拼接SQL
        appendSql(queryParamInfo, orgIdList, treeOrgIdList, selectSql);
        // Grouping yields one row per parent that has at least one matching child; parents with
        // none are absent from the result map.
        selectSql.append(" group by orgstruct.fparentid");
        final Map<String, Integer> subOrgCountMap = new HashMap<>();
        DataSet rs = null;
        try {
            // Runs on the "haos" route with no bound parameters, since every value is already
            // written into the SQL text.
            rs = HRDBUtil.queryDataSet("hr_haos_getsuborgcount",
                new DBRoute("haos"), selectSql.toString(), null);
            final Iterator<Row> iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                final Row data = iterator.next();
                // Keys are the parent ids as strings, matching how resetIsLeafFieldOfSubTreeNode
                // looks them up.
                subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The DataSet is closed in finally whether iteration completes or throws.
            if (rs != null) {
                rs.close();
            }
        }
        return subOrgCountMap;
    }

    /**
     * 动态拼接SQL
     * @param queryParamInfo 组织查询参数信息类
     * @param orgIdList 直接上级组织id集合
     * @param treeOrgIdList 有权限的树节点组织id集合
     * @param selectSql sql
     */
    private static void appendSql(final AdminOrgQueryParamInfo queryParamInfo, final List<String> orgIdList,
        final List<String> treeOrgIdList, StringBuilder selectSql) {
        // Ids are joined directly into the IN lists; a null or empty list leaves that condition
        // out entirely rather than matching nothing.
        if (null != orgIdList && orgIdList.size() > 0) {
            String idString = String.join(",", orgIdList);
            selectSql.append(" and orgstruct.FPARENTID in (").append(idString).append(')');
        }
        if (null != treeOrgIdList && treeOrgIdList.size() > 0) {
            String idString = String.join(",", treeOrgIdList);
            selectSql.append(" and adminOrg.FID in (").append(idString).append(')');
        }
        // 不显示部门时只查集团、公司、区域
        if (!queryParamInfo.isShowDept()) {
            selectSql.append(" and orgtypestd.fid in (").append(ID_ORGTYPE_GROUP)
                .append(',').append(ID_ORGTYPE_COMPANY)
                .append(',').append(ID_ORGTYPE_REGION)
                .append(')');
        }
        // 显示禁用状态
        if (!queryParamInfo.isShowDisable()) {
            // Mirrors the enable != "0" QFilter used when disabled orgs are hidden.
            selectSql.append(" and adminOrg.fenable!='").append('0').append('\'');
        }
        // 显示停用状态
        if (!queryParamInfo.isShowUnUsing()) {
            // Mirrors the enable != "2" condition in getFilterArrayByFilterParams.
            selectSql.append(" and adminOrg.fenable!='").append('2').append('\'');
        }
    }
}
