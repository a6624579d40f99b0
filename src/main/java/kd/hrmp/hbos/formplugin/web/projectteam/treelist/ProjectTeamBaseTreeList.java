/*
 * Builds a lazily loaded tree that mixes administrative organisations and project teams, and turns
 * the clicked node into list filters. The root is the common ancestor of the permitted
 * organisations that own project teams, found by comparing '!'-separated structure long numbers.
 * When a node is refreshed or clicked, getChildNodes merges project-team rows and
 * child-organisation rows into maps, turns them into TreeNodes and nests teams under their parent
 * teams. Each node's data holds ADMIN_ORG_FLAG or PROJECT_TEAM_FLAG, and refresh, click and filter
 * handling branch on that flag. Permitted org ids, the permission filter and the show-disabled
 * switch are cached in the page cache, and projectTeamPageInfoModel must be set in initialize()
 * because every lookup reads its page numbers.
 */
package kd.hrmp.hbos.formplugin.web.projectteam.treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * hbos_projteam数据树基类
 */
public class ProjectTeamBaseTreeList extends HRStandardTreeList {

    private static final String ADMINORG_ENABLE     = "adminorg.enable";                                    //行政组织结构状态字段

    private static final String ADMINORG_ID         = "adminorg.id";                                        //行政组织id字段

    private static final String STRUCT_LONG_NUMBER  = "structlongnumber";                                   //结构关系长编码字段

    protected static final String STRUCTNUMBER       = "structnumber";

    protected static final String PROJTEAM_ID        = "projteam.id";                                        //项目团队id字段

    protected static final String PROJECT_TEAM_FLAG  = "projectTeam";                                    //项目团队标识

    protected static final String ADMIN_ORG_FLAG     = "adminOrg";                                          //行政组织标识

    /**
     * The four org type codes below are parsed to Long in getFilterArrayByFilterParams and form
     * the allowed set for adminorgtypest in the tree queries.
     */
    private static final String ID_ORGTYPE_GROUP     = "1010";                                              //行政组织类型:集团

    private static final String ID_ORGTYPE_COMPANY   = "1020";                                              //行政组织类型：公司

    private static final String ID_ORGTYPE_REGION    = "1030";                                              //行政组织类型：大区

    private static final String ID_ORGTYPE_DEPARTMENT= "1040";                                              //行政组织类型：部门

    private static final String PROJTEAM_ENABLE      = "projteam.enable";                                   //项目团队状态字段

    /**
     * Assigned once in initialize() from getProjectTeamPageInfo(). The admin-structure and
     * project-team queries read their page numbers from it, so it is null until initialize() has
     * run.
     */
    protected ProjectTeamPageInfoModel projectTeamPageInfoModel;                                            //项目团队相关页面信息模型

    public ProjectTeamBaseTreeList() {
        // Passes the project-team structure entity name to the parent standard tree list.
        super("hbos_projteamstruct", false);
    }

    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel){
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        // Returns a default-constructed model. Subclasses override this to supply the admin-org
        // and project-team page numbers that the queries below rely on.
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void initialize() {

        //双树加载第一个页面，树的相关页面信息
        ProjectTeamPageInfoModel projectTeamPageInfoModel = this.getProjectTeamPageInfo();
        // Set before super.initialize() so the field is already populated while the parent class
        // initialises.
        this.initProjectTeamPageInfo(projectTeamPageInfoModel);

        super.initialize();
    }

    public void initializeTree(EventObject e) {
        initStandardTree(); // kick off tree initialization
    }

    /**
     * 构造树视图模型
     */
    private void initStandardTree() {
        // When no root can be built at all, the tree model is left untouched and no current node
        // is set.
        TreeNode root = getRootNode();

        if (root == null) {
            return;
        }

        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * 获取树的跟节点
     * @return
     */
    private TreeNode getRootNode() {

        //构造跟节点对象
        TreeNode root = new TreeNode();

        // Fallback order: the permission-derived root, then the structure row of the fixed admin
        // org id, then the parent class's getDefaultRoot().
        DynamicObject rootDy = this.getRootDynamicObject();
        if (rootDy == null) {
            rootDy = this.getDefaultRootDynamicObject();
        }

        if (rootDy == null) {
            return this.getDefaultRoot();
        }

        String rootId = rootDy.getString("id");
        String rootName = rootDy.getString("name");
        String longNumber = rootDy.getString(STRUCT_LONG_NUMBER);

        //根节点传值
        root.setId(rootId);
        root.setText(rootName);
        root.setLongNumber(longNumber);

        // An empty parent id and an opened node with an empty children list mark this as the top
        // node; its children arrive through refreshNode.
        root.setParentid("");
        root.setChildren(new ArrayList<TreeNode>());
        root.setIsOpened(true);

        List<TreeNodeLabel> labelList = new ArrayList<TreeNodeLabel>();
        TreeNodeLabel label = new TreeNodeLabel();
        label.setLabel(ResManager.loadKDString("行政组织","ProjectTeamTreeList_0","hrmp-hbos-formplugin"));
        labelList.add(label);
        root.setLabelPara(labelList);
        // The admin-org flag makes refreshNode, treeNodeClick and buildNodeClickFilter treat the
        // root as an organisation. Its children therefore come from getChildNodes with flag "1",
        // and its list filter comes from getAdminOrgFilter.
        root.setData(ADMIN_ORG_FLAG);
        return root;
    }

    private DynamicObject getDefaultRootDynamicObject() {
        // Aliases adminorg.id and adminorg.name as id and name, so getRootNode reads every
        // candidate row with the same keys.
        String selectFields = "adminorg.id id, adminorg.name name," + STRUCT_LONG_NUMBER;

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                this.projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
        DynamicObject rootDy = serviceHelper.queryOriginalOne(selectFields,
                new QFilter("adminorg.id", "=", "100000"));
        return rootDy;
    }

    /**
     * Picks the root from permissions. The permitted orgs that own project teams are looked up in
     * the admin structure, keeping only enabled rows. No match yields null so the caller falls
     * back; one row is used as is. Several rows are replaced by the structure row whose long
     * number equals their common prefix from getParentStructNumber.
     */
    protected DynamicObject getRootDynamicObject() {
        //1.计算权限文件
        List<Long> permOrgIdList = this.getPermOrgs();

        //2.获取权限范围内创建过项目团队的行政组织集合
        Set<Long> interAdminOrgList = this.getParentOrgInPermList(permOrgIdList);

        //3.取最小深度的那个节点
        QFilter adminIdFilter = new QFilter(ADMINORG_ID, "in", interAdminOrgList);

        QFilter adminEnableFilter = new QFilter(ADMINORG_ENABLE, "=", "1");
        String selectProperties = "adminorg.id id, adminorg.name name," + STRUCT_LONG_NUMBER;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                this.projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
        DynamicObject[] adminStructDyObjs = serviceHelper.queryOriginalArray(selectProperties, new QFilter[] {
                adminIdFilter, adminEnableFilter });

        if (HRArrayUtils.isEmpty(adminStructDyObjs)) {
            return null;
        }

        if (adminStructDyObjs.length == 1) {
            return adminStructDyObjs[0]; //只有一个节点直接返回它
        }

        String parentStructNumer = getParentStructNumber(adminStructDyObjs); //取这些节点共同上级的结构长编码
        // Exact match on the shared prefix. If no row has that long number, the null result makes
        // getRootNode fall back to the default root.
        QFilter[] filters = new QFilter(STRUCT_LONG_NUMBER, "=", parentStructNumer).toArray();
        String selectFields = "adminorg.id id, adminorg.name name," + STRUCT_LONG_NUMBER;
        DynamicObject adminStructDy = serviceHelper.queryOriginalOne(selectFields, filters);
        return adminStructDy;
    }

    /**
     * Returns the longest '!'-delimited prefix shared by every long number, capped at the
     * shallowest one. Example with "A!B!C", "A!B!D!E" and "A!B": the shallowest is "A!B" with 2
     * segments, every value starts with "A!B!" once '!' is appended, so "A!B" is returned. With
     * "A!B!C" and "A!D!E", the first row stays the minimum because ties do not replace it.
     * "A!D!E!" then fails the "A!B!" test at i=1, and "A" is returned.
     */
    private String getParentStructNumber(DynamicObject[] adminStructDyObjs) {
        String minStructLongNumber = "";
        Set<String> structLongNumSet = new HashSet<>(adminStructDyObjs.length);
        String structLongNum;
        int longNumberCount;
        // Starts at the largest int so the first row always becomes the initial minimum.
        int minLongNumberCount = Integer.MAX_VALUE;
        for (DynamicObject adminStructDy : adminStructDyObjs) {
            structLongNum = adminStructDy.getString(STRUCT_LONG_NUMBER);
            // The segment count is the depth, so "A!B!C" has depth 3.
            longNumberCount = structLongNum.split("!").length;
            if (minLongNumberCount > longNumberCount) { // 选取结构层次比较小的
                minStructLongNumber = structLongNum;
                minLongNumberCount = longNumberCount;
            }
            structLongNumSet.add(structLongNum);
        }

        // The first segment is appended without comparison; the per-segment checks start at index
        // 1.
        String[] splitStructNumbsers = minStructLongNumber.split("!");
        StringBuilder tempStructNumber = new StringBuilder(1024);
        tempStructNumber.append(splitStructNumbsers[0]).append('!');
        for (int i = 1; i < minLongNumberCount; i++) { // 编码中的每个层级一一比较，找到分叉重复的那一层
            for (String strucLongNumber : structLongNumSet) {
                // The segment counts as shared only where it follows the shared prefix, at the same depth.
                if (!(strucLongNumber + '!').startsWith(tempStructNumber + splitStructNumbsers[i] + '!')) { // 发现不是同一层的，返回前一层的分值
                    return tempStructNumber.substring(0, tempStructNumber.length() - 1); // 去掉末尾'!'
                }
            }
            tempStructNumber.append(splitStructNumbsers[i]).append('!');
        }
        // Reached only when every segment of the shallowest number is shared, so that number is
        // itself the common prefix of all rows.
        return minStructLongNumber;
    }

    /**
     * 获取权限方案中在项目团队中创建过源数据的组织
     * @param permOrgIdList
     * @return
     */
    private Set<Long> getParentOrgInPermList(List<Long> permOrgIdList) {

        // Empty permissions return an empty set without querying.
        if (permOrgIdList.isEmpty()){
            return new HashSet<Long>(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        // Only project teams with enable 1 or 2 count toward an owning org; enable 0 is left out.
        QFilter enableStatusFilter = new QFilter("enable", "in", new String[]{"1","2"});
        QFilter permOrgFilter = new QFilter("belongadminorg.id", "in", permOrgIdList);
        String selectProperties = "belongadminorg";
        DynamicObject[] projTeamBaseDyObjs = serviceHelper.query(selectProperties, new QFilter[] { enableStatusFilter,permOrgFilter});

        // A set, so an org owning several teams appears once.
        Set<Long> createOrgList = new HashSet<Long>(projTeamBaseDyObjs.length);
        for (DynamicObject baseDyObj : projTeamBaseDyObjs) {
            createOrgList.add(baseDyObj.getLong("belongadminorg.id"));
        }
        return createOrgList;
    }

    @Override
    protected List<Long> getPermOrgs() {
        List<Long> orgIds = new ArrayList<Long>();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String orgIdsString = getPageCache().get("permorgids");

        if (!HRStringUtils.isEmpty(orgIdsString)) {
            orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        } else {
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
                    new Object[] { userId });
            getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        }
        return orgIds;
    }

    /**
     * 获取parentid下的子项目团队数据集和行政组织数据集的合集
     *
     * @param parentId
     * @param adminOrgFlag
     *            是否是行政组织标志
     * @return 以map为元素的列表，map包含id，name,isleaf,longnumber属性
     */
    protected List<Map<String, String>> getAllTreeViewCollection(String parentId, String adminOrgFlag) {
        // 查找项目团队子节点
        List<Map<String, String>> projTeamDyColl = this.getProjTeamTreeViewCollection(parentId, adminOrgFlag);

        // Project-team rows are always queried. Organisation children are appended only when the
        // parent is an org, so the list holds teams first and then orgs.
        if ("1".equals(adminOrgFlag)) {
            // 查找行政组织子节点
            List<Map<String, String>> orgDyColl = this.getAdminOrgTreeViewCollection(parentId);
            projTeamDyColl.addAll(orgDyColl);
        }
        return projTeamDyColl;
    }

    /**
     * 获取有行政组织中在组织项目团队结构树中创建过源数据的组织集合
     *
     * @return
     */
    private Set<Long> getPermOrgTeamBelongOrgs() {
        // Yields the ids of permitted orgs that own at least one project-team structure row
        // passing the type and enable filters. Empty permissions give an empty set.
        List<Long> orgIds = this.getPermOrgs();
        if (orgIds.isEmpty()) {
            return new HashSet<Long>(0);
        }
        DynamicObjectCollection orgTeamStructs = getOrgTeamStructByOrgList(orgIds);
        Set<Long> projTeamBelongOrgIdList = new HashSet<Long>();
        for (DynamicObject orgTeamStruct : orgTeamStructs) {
            Long adminOrgId = orgTeamStruct.getLong("id");
            projTeamBelongOrgIdList.add(adminOrgId);
        }
        return projTeamBelongOrgIdList;
    }

    /**
     * 获取权限范围内所有的项目团队结构树所在的行政组织
     *
     * @param orgIdList
     *            权限方案内的行政组织id集合
     * @return 所有组织下面中所有有数据的节点
     */
    private DynamicObjectCollection getOrgTeamStructByOrgList(List<Long> orgIdList) {
        // Teams with enable 0 are excluded unless the show-disabled switch is on.
        QFilter permOrgFilter = new QFilter("projteam.belongadminorg.id", "in", orgIdList);
        String selectProperties = "projteam.belongadminorg.id id";
        boolean showDisable = this.isShowDisable();
        if (!showDisable) {
            permOrgFilter.and(new QFilter(PROJTEAM_ENABLE, "!=", "0"));
        }
        QFilter[] treeFilter = getFilterArrayByFilterParams(permOrgFilter);
        // The helper's second filter targets adminorg.adminorgtype.adminorgtypest, but this query
        // runs on the project-team structure entity. The property is therefore repointed to the
        // owning org's type. This relies on the helper placing the type filter at index 1.
        treeFilter[1].setProperty("projteam.belongadminorg.adminorgtype.adminorgtypest");

        return HRBaseDaoFactory.getInstance(this.getEntityName())
            .queryColl(selectProperties, treeFilter, null);
    }

    /**
     * Finds the direct child orgs of parentId that lead down to permitted orgs owning teams. Each
     * such org's long number is cut to the one segment just below the parent, and those immediate
     * children are then loaded through the org-type filter.
     */
    private List<Map<String, String>> getAdminOrgTreeViewCollection(String parentId) {
        // 获取有数据的组织集合
        Set<Long> belongOrgIdList = this.getPermOrgTeamBelongOrgs();
        if (belongOrgIdList.isEmpty()) {
            return new ArrayList<Map<String, String>>(0);
        }

        String selectFields = "adminorg.id id, adminorg.name name,parent,structlongnumber,isleaf,sortcode";
        IHRBaseDao adminOrgStructInstance = HRBaseDaoFactory.getInstance(
                this.projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
        DynamicObject adminOrgStructDyObj = adminOrgStructInstance.queryOne(selectFields,
            new QFilter(ADMINORG_ID, "=", parentId));

        // The parent's structure long number is the prefix used to recognise descendants.
        String structLongNumber = adminOrgStructDyObj.getString(STRUCT_LONG_NUMBER);
        QFilter adminIdFilter = new QFilter(ADMINORG_ID, "in", belongOrgIdList);
        QFilter adminEnableFilter = new QFilter(ADMINORG_ENABLE, "=", "1");
        DynamicObjectCollection coll = adminOrgStructInstance.queryColl(selectFields, new QFilter[] { adminIdFilter, adminEnableFilter }, null);

        List<String> childLongNumbers = new ArrayList<String>();
        for (DynamicObject orgStruct : coll) {
            String childLongNumber = orgStruct.getString(STRUCT_LONG_NUMBER);
            // 当前节点的一级子节点
            if (childLongNumber.startsWith(structLongNumber) && (childLongNumber.length() > structLongNumber.length())) {
                String tempLongNumber = childLongNumber.substring(structLongNumber.length() + 1, childLongNumber.length());
                int index = tempLongNumber.indexOf('!');
                if (index > 0){
                    tempLongNumber = tempLongNumber.substring(0, index);
                }
                childLongNumbers.add(structLongNumber + '!' + tempLongNumber);
            }
        }

        QFilter filter = new QFilter(STRUCT_LONG_NUMBER, "in", childLongNumbers);
        QFilter[] filterParams = getFilterArrayByFilterParams(filter);
        DynamicObjectCollection queryColl = adminOrgStructInstance.queryColl(selectFields, filterParams, null);

        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        for (DynamicObject dy : queryColl) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dy.getString("id"));
            map.put("name", dy.getString("name"));
            map.put("parent", dy.getString("parent"));
            // Org nodes are always marked non-leaf so they show as expandable. A later click that
            // finds nothing simply adds no children.
            map.put("isleaf", "0");
            // Flag "1" makes genTreeNode label the node as an organisation and store
            // ADMIN_ORG_FLAG.
            map.put("adminOrgFlag", "1");
            map.put("longnumber", dy.getString(STRUCT_LONG_NUMBER));
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * 获取项目团队树的子节点数据集合
     *
     * @param entityName
     * @param parentId
     *            父节点id
     * @param adminOrgFlag
     *            是否为行政组织标志
     * @return 子节点集合
     */
    private List<TreeNode> getChildNodes(String entityName, String parentId, String adminOrgFlag) {
        // Every merged row becomes a node; genTreeNode decides children list, label and flag from
        // the map.
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        List<Map<String, String>> treeView = this.getAllTreeViewCollection(parentId, adminOrgFlag);

        TreeNode n;
        if (treeView.size() > 0) {
            for (Map<String, String> map : treeView) {
                n = genTreeNode(map);
                nodes.add(n);
            }
        }

        List<TreeNode> list = new ArrayList<TreeNode>();
        // Indexed by id so parents in the same batch can be found. A later node with a duplicate
        // id replaces the earlier entry here.
        Map<String, TreeNode> dctItems = new HashMap<String, TreeNode>(nodes.size());
        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }

        // A node whose parent id is in this batch is nested under it; the rest are returned as
        // direct children of the refreshed node. A team whose parent team came back in the same
        // query thus ends up beneath that team rather than beside it.
        for (TreeNode node : nodes) {
            TreeNode parentNode = dctItems.get(node.getParentid());

            if (parentNode != null) {
                // Leaf nodes from genTreeNode carry no children list, so one is created before the
                // first child is attached.
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<TreeNode>());
                }
                parentNode.getChildren().add(node);

            } else {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Flag "0" means parentId is a project team, and its direct child teams are selected. Any
     * other flag means parentId is an org, and every team owned by that org is selected. Both
     * cases are limited to permitted owning orgs and the enable filter, and sorted by sortcode,
     * then longnumber.
     */
    private List<Map<String, String>> getProjTeamTreeViewCollection(String parentId, String adminOrgFlag) {
        String selectFields = PROJTEAM_ID + " id, projteam.name name,parent,projteam.belongadminorg.id adminorgid,structlongnumber longnumber,isleaf, sortcode";

        QFilter parentIdFilter = null;
        if ("0".equals(adminOrgFlag)){
            parentIdFilter = new QFilter("parent.id", "=", parentId);
        }else {
            parentIdFilter = new QFilter("projteam.belongadminorg.id", "=", parentId);
        }
        List<Long> permOrgs = this.getPermOrgs();
        parentIdFilter.and(new QFilter("projteam.belongadminorg.id", "in", permOrgs));

        // A null status filter, possible only from a subclass override, adds no status
        // restriction.
        QFilter statusFilter = this.getEnableFilter();
        boolean showDisable = this.isShowDisable();
        if (statusFilter != null){
            parentIdFilter.and(statusFilter);
        }

        DynamicObjectCollection queryColl = HRBaseDaoFactory.getInstance(this.getEntityName())
                .queryColl(selectFields, new QFilter[]{parentIdFilter}, "sortcode,longnumber");
        List<String> dimOrgIdList = getProjTeamIdList(queryColl);

        // The stored isleaf is overwritten by a live count of child teams, so a team shows as
        // expandable only when sub-teams visible under the disable setting exist.
        this.resetProjTeamIsLeafFieldOfSubTreeNode(queryColl, dimOrgIdList, showDisable);

        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        for (DynamicObject dy : queryColl) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dy.getString("id"));
            map.put("name", dy.getString("name"));
            String parent = dy.getString("parent");
            // Top-level teams have an empty or zero parent. Their owning org id is used as the
            // parent instead, so in getChildNodes they either attach to the org node or, as
            // unmatched nodes, are returned as its children.
            if (HRStringUtils.isEmpty(parent) || "0".equals(parent)){
                parent = dy.getString("adminorgid");
            }
            map.put("parent",parent);
            // The boolean becomes "1" or "0"; genTreeNode gives "0" nodes an empty children list
            // so they can be expanded.
            map.put("isleaf", dy.getBoolean("isleaf") ? "1" : "0");
            map.put("adminOrgFlag", "0");
            map.put("longnumber", dy.getString("longnumber"));
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * Always matches enable 1. It OR-adds 0 when disabled teams are shown and 2 when
     * isShowUnUsing() is true, which holds unless a subclass overrides it, so by default the
     * filter admits 1 or 2.
     */
    protected QFilter getEnableFilter() {
        QFilter statusFilter = new QFilter(PROJTEAM_ENABLE, "=", "1");
        boolean showDisable = this.isShowDisable();
        if (showDisable){
            QFilter disableFilter = new QFilter(PROJTEAM_ENABLE, "=", "0");
            statusFilter.or(disableFilter);
        }

        boolean showUnUsing = this.isShowUnUsing();
        if (showUnUsing){
            QFilter unusingFilter = new QFilter(PROJTEAM_ENABLE, "=", "2");
            statusFilter.or(unusingFilter);
        }
        return statusFilter;
    }

    private void resetProjTeamIsLeafFieldOfSubTreeNode(DynamicObjectCollection queryColl, List<String> projTeamIdList,
            boolean showDisable) {
        // An empty id list skips the count query and leaves the loaded isleaf values as they are.
        if (projTeamIdList.size() > 0) {
            Map<String, Integer> subOrgCountMap = getSubProjTeamCountMap(projTeamIdList, showDisable);

            DynamicObject dynObj = null;
            int size = queryColl.size();
            for (int i = 0; i < size; i++) {
                dynObj = queryColl.get(i);

                long id = dynObj.getLong("id");
                // A team missing from the count map, or with a count of 0, becomes a leaf.
                if (subOrgCountMap.get(String.valueOf(id)) != null && subOrgCountMap.get(String.valueOf(id)) > 0) {
                    dynObj.set("isleaf", false);// 不是最底层节点
                } else {
                    dynObj.set("isleaf", true);// 是最底层节点
                }
            }
        }
    }

    /**
     * Counts child structure rows per parent id in one grouped SQL query on the haos route. Keys
     * are parent ids as strings, matching the String.valueOf(id) lookups of the caller. Children
     * whose team has fenable 0 are not counted unless disabled teams are shown.
     */
    public static Map<String,Integer> getSubProjTeamCountMap(List<String> projTeamIdList,
        boolean isShowDisable) {
        StringBuilder selectSql = new StringBuilder(1024);
        selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fprojteamid) as \"suborgcount\"")
                .append(" from t_haos_projteamstruct orgstruct ")
                .append("inner join t_haos_projteambase projteam on projteam.fid = orgstruct.fprojteamid");
        selectSql.append(" where 1=1");

        String idString;
        // With a null or empty list no parent restriction is added, so the counts then cover every
        // parent.
        if (projTeamIdList != null && projTeamIdList.size() > 0) {
            idString = String.join(",", projTeamIdList);
            selectSql.append(" and orgstruct.FPARENTID in (").append(idString).append(')');
        }
        if (!isShowDisable) {
            selectSql.append(" and projteam.fenable !='").append('0').append('\'');
        }
        selectSql.append(" group by orgstruct.fparentid");

        Map<String, Integer> subOrgCountMap = new HashMap<String, Integer>();
        try (DataSet rs = HRDBUtil.queryDataSet("hr_haos_getsubprojteamcount", HBOSAdminOrgConstants.DB_ROUTE_HAOS, selectSql.toString(), null)) {
            Iterator<Row> iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                Row data = iterator.next();
                subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
            }
        }
        return subOrgCountMap;
    }

    /**
     * Stringifies each row's id for the SQL IN list and for the count-map keys.
     */
    private List<String> getProjTeamIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList<String>(dynObjColl.size());
        int size = dynObjColl.size();
        for (int i = 0; i < size; i++) {
            orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
        }
        return orgIdList;
    }

    /**
     * On by default, so getEnableFilter also admits status 2; subclasses may override it.
     */
    protected boolean isShowUnUsing() {
        return true;
    }

    /**
     * Returns a pair of filters: the given filter first, the org-type filter second.
     * getOrgTeamStructByOrgList depends on this order.
     */
    private QFilter[] getFilterArrayByFilterParams(QFilter filter) {
        Set<Long> idSet = new HashSet<>();
        idSet.add(Long.valueOf(ID_ORGTYPE_COMPANY));
        idSet.add(Long.valueOf(ID_ORGTYPE_GROUP));
        idSet.add(Long.valueOf(ID_ORGTYPE_REGION));
        idSet.add(Long.valueOf(ID_ORGTYPE_DEPARTMENT));
        QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", "in", idSet);
        QFilter[] filters = { filter, companyTypeFilter};
        return filters;
    }

    /**
     * A missing id, or a missing name, returns a node with only its parent id (and id) set,
     * without text, label or flag.
     */
    private TreeNode genTreeNode(Map<String, String> map) {
        TreeNode node = new TreeNode();
        String parentId = map.get("parent");
        node.setParentid(parentId);
        String id = map.get("id");
        if (HRStringUtils.isEmpty(id)) {
            return node;
        }
        node.setId(id);

        String name = map.get("name");
        if (HRStringUtils.isEmpty(name)) {
            return node;
        }
        node.setText(name);
        node.setLongNumber(map.get("longnumber"));

        String isLeaf = map.get("isleaf");
        // Only non-leaf rows get an empty children list, which marks the node as expandable.
        if ("0".equals(isLeaf)) {
            List<TreeNode> list = new ArrayList<>();
            node.setChildren(list);
        }

        // Any other flag value leaves the node without data, so refreshNode loads no children for
        // it and treeNodeClick queries it as a project team.
        String adminOrgFlag = map.get("adminOrgFlag");
        if ("0".equals(adminOrgFlag)) {
            List<TreeNodeLabel> labelList = new ArrayList<TreeNodeLabel>();
            TreeNodeLabel label = new TreeNodeLabel();
            label.setLabel(ResManager.loadKDString("项目团队","ProjectTeamTreeList_1","hrmp-hbos-formplugin"));
            labelList.add(label);
            node.setLabelPara(labelList);
            node.setData(PROJECT_TEAM_FLAG);

        }else if ("1".equals(adminOrgFlag)){
            List<TreeNodeLabel> labelList = new ArrayList<TreeNodeLabel>();
            TreeNodeLabel label = new TreeNodeLabel();
            label.setLabel(ResManager.loadKDString("行政组织","ProjectTeamTreeList_0","hrmp-hbos-formplugin"));
            labelList.add(label);
            node.setLabelPara(labelList);
            node.setData(ADMIN_ORG_FLAG);
        }

        return node;
    }


    @Override
    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> childNodes = new ArrayList<TreeNode>();
        String nodeId = e.getNodeId().toString();
        // The node is looked up in the model's tree from the root.
        TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 15);
        Object data = node.getData();
        // Nodes with neither flag keep the empty child list.
        if (ADMIN_ORG_FLAG.equals(data)){
            childNodes = getChildNodes(this.getEntityName(), nodeId, "1");
        }else if (PROJECT_TEAM_FLAG.equals(data)){
            childNodes = getChildNodes(this.getEntityName(), nodeId, "0");
        }
        // The root is opened already in getRootNode; other nodes are opened only when children
        // were found.
        if (!this.getTreeModel().getRoot().getId().equals(nodeId) && childNodes.size() > 0) {
            node.setIsOpened(true);
        }
        e.setChildNodes(childNodes);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String currentNodeId = e.getNodeId().toString();
        TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 15);
        if (currentNode != null) {
            List<TreeNode> children = currentNode.getChildren();
            if (children != null) {
                int maxDepth = children.size();
                List<String> childIdList = new ArrayList<String>(maxDepth);
                // Walks the current children from the last index down, deleting each from the view
                // and collecting its id for the model.
                for (int i = maxDepth - 1; i >= 0; i--) {
                    TreeNode childNode = children.get(i);
                    this.treeListView.getTreeView().deleteNode(childNode.getId());
                    childIdList.add(childNode.getId());
                }
                if (maxDepth > 0) {
                    TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
                    treeListModel.deleteNodes(childIdList, true);
                }
                List<TreeNode> childNodes = null;
                Object data = currentNode.getData();
                // Unlike refreshNode, any node not flagged as an org is queried as a project team.
                if (ADMIN_ORG_FLAG.equals(data)){
                    childNodes = getChildNodes(this.getEntityName(), currentNodeId, "1");
                }else {
                    childNodes = getChildNodes(this.getEntityName(), currentNodeId, "0");
                }
                int size = childNodes.size();
                for (int i = 0; i < size; i++) {
                    TreeNode treeNode = childNodes.get(i);
                    treeListView.getTreeView().addNode(treeNode);
                }
                // The model is updated only when the reload produced children.
                if (childNodes.size() > 0) {
                    TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
                    treeListModel.addNodes(currentNodeId, childNodes);
                }
            }
        }
    }

    /**
     * The node filter is ANDed with the permission filter and added. With no node filter, the
     * permission filter alone is added if present. setCancel(true) is called only when a filter
     * was added.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = this.buildNodeClickFilter(e);
        QFilter permFiter = this.getPermFilter();
        if (filter != null) {
            filter.and(permFiter);
            e.addQFilter(filter);
            e.setCancel(true);
        } else {
            if (permFiter != null) {
                e.addQFilter(permFiter);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(getPermFilter());
    }

    /**
     * Built from getHRFilterFieldInfo() on first use and cached as JSON under "permfilter". An
     * empty cache value or the literal "null" is treated like no entry, so the filter is rebuilt
     * and stored again.
     */
    public QFilter getPermFilter() {
        String permFilterString = getPageCache().get("permfilter");
        QFilter permFilter = null;
        if (!HRStringUtils.isEmpty(permFilterString) && !"null".equals(permFilterString)) {
            permFilter = (QFilter)SerializationUtils.fromJsonString(permFilterString, QFilter.class);
        } else {
            HRFilterFieldInfo hrFilterFieldInfo = this.getHRFilterFieldInfo();
            permFilter = HRCommonFilterTool.assembleQFilterInfo(hrFilterFieldInfo);
            getPageCache().put("permfilter", SerializationUtils.toJsonString(permFilter));
        }
        return permFilter;
    }

    /**
     * 如果单击某节点，构造过滤条件
     *
     * @param e
     * @return
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();

        QFilter parentFilter = null;
        if (!HRStringUtils.isEmpty(focusNodeId)) {
            TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(focusNodeId, 15);
            if (treeNode == null){
                return null;
            }
            Object data = treeNode.getData();

            if (ProjectTeamBaseTreeList.ADMIN_ORG_FLAG.equals(data)) {
                parentFilter = this.getAdminOrgFilter(focusNodeId, "id");
            } else if (ProjectTeamBaseTreeList.PROJECT_TEAM_FLAG.equals(data)) {
                parentFilter = this.getProjTeamFilter( "id", focusNodeId);
            }
        }
        return parentFilter;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    /**
     * 根据项目团队结构下的节点，返回该节点及其下级项目团队id拼的过滤条件
     *
     * @param property
     *            过滤条件所用的字段
     * @param focusNodeId
     *            父节点id
     * @return 父节点及其下级项目团队id的过滤条件
     */
    protected QFilter getProjTeamFilter(String property, String focusNodeId) {

        QFilter structFilter = new QFilter(PROJTEAM_ID, "=", focusNodeId);
        DynamicObject focusDyObj = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne(STRUCT_LONG_NUMBER, structFilter);

        // 所有下级包括项目团队
        boolean includeGrand = this.isIncludeGrand();

        if (includeGrand) {
            String structLongNumber = focusDyObj.getString(STRUCT_LONG_NUMBER);
            String conditionStr = structLongNumber + "!" + '%';
            QFilter structLongNumFilter = new QFilter(STRUCT_LONG_NUMBER, "like", conditionStr);
            structFilter.or(structLongNumFilter);
        } else {
            QFilter parentFilter =new QFilter("parent.id", "=", focusNodeId);
            structFilter.or(parentFilter);
        }

        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName())
                .queryColl(PROJTEAM_ID + " projteam", structFilter.toArray(), null);

        List<Long> projTeamIdList = new ArrayList<Long>(dyColl.size());
        for (DynamicObject dy : dyColl) {
            projTeamIdList.add(dy.getLong("projteam"));
        }
        return new QFilter(property, "in", projTeamIdList);
    }


    /**
     * Expands the focus org into itself and every org under its structure long number, then finds
     * project-team structure rows owned by those orgs. With descendants included, the result
     * covers those teams and the teams under their long numbers. Otherwise it holds only the
     * top-level teams, with parent id 0, owned directly by the focus org, read with a
     * parameterised SQL query.
     */
    protected QFilter getAdminOrgFilter(String focusNodeId,String property){
        QFilter orgIdFilter = new QFilter(ADMINORG_ID , "=", focusNodeId);
        // Org rows with enable 1 or 0 are both accepted for the focus org.
        orgIdFilter.and(new QFilter("adminorg.enable", "in", new String[]{"1","0"}));
        IHRBaseDao baseDao = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
        DynamicObject[] focusAdminOrgNodeDys = baseDao.query(STRUCT_LONG_NUMBER, orgIdFilter);
        for (DynamicObject focusNodeDy : focusAdminOrgNodeDys) {
            String structLongNumber = focusNodeDy.getString(STRUCT_LONG_NUMBER);
            // One LIKE filter per matching row adds every org whose long number lies below it.
            QFilter filter1 = new QFilter(STRUCT_LONG_NUMBER, "like", structLongNumber + "!" + "%");
            orgIdFilter.or(filter1);
        }


        DynamicObjectCollection dyColl = baseDao.queryColl("adminorg.id adminorg", orgIdFilter.toArray(), null);
        List<Long> adminOrgIds = new ArrayList<>(dyColl.size());
        for (int i = 0, size = dyColl.size(); i < size; i++) {
            adminOrgIds.add(dyColl.get(i).getLong("adminorg"));
        }
        QFilter adminOrgFilter = new QFilter("projteam.belongadminorg.id", "in", adminOrgIds);
        IHRBaseDao projTeamStructDao = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        DynamicObject[] focusProjTeamDyObjs = projTeamStructDao.query(STRUCT_LONG_NUMBER, adminOrgFilter);

        boolean includeGrand = this.isIncludeGrand();
        if (includeGrand) { //包括所有下级
            List<Long> idList = new ArrayList<Long>(focusProjTeamDyObjs.length);

            QFilter structFilter = new QFilter(PROJTEAM_ID, "in", idList);
            for (DynamicObject projTeamDyObj : focusProjTeamDyObjs) {
                idList.add(projTeamDyObj.getLong("id"));
                String structLongNumber = projTeamDyObj.getString(STRUCT_LONG_NUMBER);
                String parentStructLongNumber = structLongNumber + "!" + '%';
                QFilter filter1 = new QFilter(STRUCT_LONG_NUMBER, "like", parentStructLongNumber);
                filter1.or(STRUCT_LONG_NUMBER, "=", structLongNumber);
                structFilter.or(filter1);
            }

            DynamicObjectCollection projTeamDyColl = projTeamStructDao.queryColl(PROJTEAM_ID + " projteam" , structFilter.toArray(), null);
            List<Long> projTeamIdList = new ArrayList<Long>(projTeamDyColl.size());
            for (DynamicObject dy : projTeamDyColl) {
                projTeamIdList.add(dy.getLong("projteam"));
            }
            return new QFilter(property, "in", projTeamIdList);
        }else {
            List<Long> projTeamIdList = new ArrayList<>();
            String selectSql = "SELECT projteam.fid id FROM t_haos_projteambase projteam, t_haos_projteamstruct struct WHERE projteam.fid = struct.fprojteamid "
                    + "and (projteam.fbelongadminorgid = ? AND struct.fparentid = 0)";
            try (DataSet queryDataSet = HRDBUtil.queryDataSet("ProjectTeamTreeList.getAdminOrgFilter",
                HBOSAdminOrgConstants.DB_ROUTE_HAOS, selectSql, new Object[] { Long.valueOf(focusNodeId) })) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator != null && iterator.hasNext()) {
                    Row data = iterator.next();
                    projTeamIdList.add(data.getLong("id"));
                }
            }
            return new QFilter(property, "in", projTeamIdList);
        }
    }


    /**
     * 是否需要带入所有下级项目团队
     *
     * @return
     */
    protected boolean isIncludeGrand() {
        // Defaults to true when the chkincludechild field has no value. Otherwise its string form
        // is parsed, so any value other than "true", ignoring case, limits filters to direct
        // children.
        boolean isIncludeGrand = true; // 默认包括所有下级
        Object includeChild = this.getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeGrand;
    }

    /**
     * Builds one permission field item from "adminorg" and "belongadminorg"; getPermFilter turns
     * this into the permission QFilter through HRCommonFilterTool.
     */
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg","belongadminorg");
        hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
        HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
        return hrFilterFieldInfo;
    }


    /**
     * 是否要显示禁用数据
     *
     * @return
     */
    protected boolean isShowDisable() {
        boolean isShowDisable = false;
        // The form's custom parameter wins. Without it, the page-cache value is used, defaulting
        // to false. The result is written back to the cache, so later calls on this page give the
        // same answer when the parameter is absent.
        Boolean isShowDisableParam = (Boolean)this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (isShowDisableParam == null) { // 如果参数为空，则以页面缓存的为准
            String cacheStrShowDisable = this.getPageCache().get("chkshowdisable");
            isShowDisable = cacheStrShowDisable != null ? Boolean.parseBoolean(cacheStrShowDisable) : false;
        } else {
            isShowDisable = isShowDisableParam;
        }
        this.getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
        return isShowDisable;
    }

}
