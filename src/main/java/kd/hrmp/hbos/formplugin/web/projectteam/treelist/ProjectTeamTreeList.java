/*
 * Backs a tree-plus-list page for project teams. The left tree mixes administrative-organization
 * nodes and project-team nodes, and clicking a node narrows the right-hand list of project teams.
 * The root is chosen from the organizations the user holds permission on. Children are loaded per
 * node by refreshNode and treeNodeClick, both through getChildNodes, which returns project-team
 * rows and, under an admin-org node, admin-org rows as well. List filtering runs through
 * buildTreeListFilter and setFilter, each adding a permission filter kept in the page cache.
 * beforeDoOperation intercepts toolbar operations; multi-row delete and enable open a confirmation
 * form that is given the names doDelete and doEnable, and closedCallBack reacts to what that form
 * and the dissolve dialogs return.
 */
package kd.hrmp.hbos.formplugin.web.projectteam.treelist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamExportServiceHelper;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamGenerateRolesHelper;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * Tree list plugin over the project-team structure entity. Each TreeNode carries a data string,
 * adminOrg or projectTeam, and the later handlers switch on that string to decide how to load
 * children, how to filter the list and whether a parent may be preset.
 */
public class ProjectTeamTreeList extends HRStandardTreeList {
   private static final Log logger = LogFactory.getLog(ProjectTeamTreeList.class);
   private static final String ADMINORG_ENABLE = "adminorg.enable";
   private static final String ADMINORG_ID = "adminorg.id";
   private static final String STRUCT_LONG_NUMBER = "structlongnumber";
   protected static final String STRUCTNUMBER = "structnumber";
   protected static final String PROJTEAM_ID = "projteam.id";
   /**
    * These two strings are stored as TreeNode data. refreshNode, treeNodeClick,
    * buildNodeClickFilter and openProjectTeamPage compare node data against them to tell the two
    * node kinds apart.
    */
   protected static final String PROJECT_TEAM_FLAG = "projectTeam";
   protected static final String ADMIN_ORG_FLAG = "adminOrg";
   /**
    * Admin-org type standard ids for group, company, region and department.
    * getFilterArrayByFilterParams turns them into Longs, so that tree queries only return
    * structures whose org type is in this set.
    */
   private static final String ID_ORGTYPE_GROUP = "1010";
   private static final String ID_ORGTYPE_COMPANY = "1020";
   private static final String ID_ORGTYPE_REGION = "1030";
   private static final String ID_ORGTYPE_DEPARTMENT = "1040";
   /**
    * Supplies the entity, form and class numbers used by most queries and forms in this class.
    * initialize replaces it with whatever getProjectTeamPageInfo returns, so an overriding
    * subclass can swap the whole set of page numbers.
    */
   protected ProjectTeamPageInfoModel projectTeamPageInfoModel = new ProjectTeamPageInfoModel();
   /**
    * Application id of the list entity. initialize sets it, doEnable overwrites it from the given
    * form's parent view, and genEventObj writes it into every change event it builds.
    */
   private String appId = null;
   private static final String VIEW = "view";


   public ProjectTeamTreeList() {
      super("hbos_projteamstruct", false);
   }

   private void initProjectTeamPageInfo(ProjectTeamPageInfoModel pageInfoModel) {
      this.projectTeamPageInfoModel = pageInfoModel;
   }

   /**
    * Hook for the page model. This class returns a default-constructed ProjectTeamPageInfoModel,
    * and initialize stores whatever is returned here.
    */
   protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
      return new ProjectTeamPageInfoModel();
   }

   public void initialize() {
      // The page model is installed before super.initialize, so any tree building that the base
      // initialization runs already reads the model chosen by getProjectTeamPageInfo.
      initProjectTeamPageInfo(getProjectTeamPageInfo());
      super.initialize();
      // Read after the base initialization, from the data entity type of the list model.
      this.appId = getModel().getDataEntityType().getAppId();
   }

   public void initializeTree(EventObject e) {
      initStandardTree(); // 初始化树
   }

   public void registerListener(EventObject e) {
      // The base listeners stay registered; the button keys below are added on top of them, and
      // click only acts on btntreefilter.
      super.registerListener(e);
      // 添加筛选按钮
      this.addClickListeners(new String[]{"btntreefilter"});
      this.addClickListeners(new String[]{"chkshowdisable"});

   }

   /**
    * 树形列表初始化
    *
    */
   private void initStandardTree() {
      // getRootNode falls back to getDefaultRoot, so a null root can only come from that fallback.
      // In that case the tree model is left untouched.
      TreeNode root = this.getRootNode();
      if (root == null) {
         return;
      }
      this.getTreeModel().setRoot(root);
      // Making the root the current node means later code that reads getCurrentNodeId, such as
      // propertyChanged, has a node to work with from the start.
      this.getTreeModel().setCurrentNodeId(root.getId());
   }

   /**
    * 得到根节点对象
    * @return
    */
   private TreeNode getRootNode() {
      // The root is looked up in this order: the common ancestor of the permitted owning orgs,
      // then the fixed admin-org root row, then the base class default. Only the first two produce
      // an admin-org node built here.
      TreeNode root = new TreeNode();

      DynamicObject rootDy = this.getRootDynamicObject();

      if (rootDy == null){
         rootDy = this.getDefaultRootDynamicObject();
      }

      if(rootDy == null){
         return getDefaultRoot(); // 默认根
      }

      // The id is the admin-org id, aliased as id in the select, not the structure row id. Child
      // queries and getAdminOrgFilter therefore filter on adminorg.id using this node id.
      String rootId = rootDy.getString("id");
      String rootName = rootDy.getString("name");
      String longNumber = rootDy.getString(STRUCT_LONG_NUMBER);
      root.setId(rootId);
      root.setText(rootName);
      root.setLongNumber(longNumber);
      root.setParentid("");
      // An empty children list marks the root as non-leaf, which is the same rule genTreeNode uses
      // for nodes with isleaf 0.
      root.setChildren(new ArrayList<>());
      root.setIsOpened(true);

      List<TreeNodeLabel> labelList2 = new ArrayList<>();
      TreeNodeLabel label = new TreeNodeLabel();
      label.setLabel(ResManager.loadKDString("行政组织", "ProjectTeamTreeList_0", "hrmp-hbos-formplugin"));
      labelList2.add(label);
      root.setLabelPara(labelList2);
      // Because the root carries the admin-org flag, refreshNode loads its children with flag 1,
      // which brings back both project teams and admin orgs.
      root.setData(ADMIN_ORG_FLAG); // 行政组织节点标志
      root.setIcon("kdfont kdfont-xiangmuzuzhi");

      return root;
   }


   /**
    * 若当前用户无行政组织权限，获取行政组织根节点
    * @return
    */
   private DynamicObject getDefaultRootDynamicObject() {
      // Used only when getRootDynamicObject finds nothing. It fetches the same three fields for
      // the one structure row whose admin-org id is given below. getRootNode treats a null result
      // as no root at all.
      String selectFields = "adminorg.id id, adminorg.name name,structlongnumber";

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
      //行政组织根节点ID为100000
      DynamicObject rootDy = serviceHelper.queryOriginalOne(selectFields, new QFilter(ADMINORG_ID, QCP.equals, "100000"));

      return rootDy;
   }

   /**
    * 得到根节点结构对象
    * @return
    */
   protected DynamicObject getRootDynamicObject() {
      // Finds the orgs that own enabled or pending project teams inside the permitted orgs, then
      // loads their enabled admin-org structure rows. It returns either that single row or the row
      // of their deepest common ancestor.
      List<Long> permOrgIdList = getPermOrgs(); // 权限控制的组织id列表

      Set<Long> interAdminOrgList = getParentOrgInPermList(permOrgIdList);

      // The owning orgs, not the permitted orgs themselves, decide the root, so a permitted org
      // with no teams does not widen the tree.
      QFilter adminIdFilter = new QFilter(ADMINORG_ID, QCP.in, interAdminOrgList);
      QFilter adminEnableFilter = new QFilter(ADMINORG_ENABLE, QCP.equals, "1");

      String selectProperties = "adminorg.id id, adminorg.name name,structlongnumber";
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
      DynamicObject[] adminStructDyObjs = serviceHelper.queryOriginalArray(selectProperties, new QFilter[] {adminIdFilter, adminEnableFilter});

      if (HRArrayUtils.isEmpty(adminStructDyObjs)) {
         // When no enabled structure row is found, returning null makes getRootNode try the fixed
         // default root instead.
         return null;
      } else if (adminStructDyObjs.length == 1) {
         // A single owning org becomes the root itself, with no ancestor lookup.
         return adminStructDyObjs[0];
      }
      // 以下处理逻辑：若存在多个节点，则获取根节点
      String parentStructNumer = getParentStructNumber(adminStructDyObjs);

      // The ancestor is matched by exact long number, and no enable filter is applied here. So the
      // common ancestor is returned whether or not it is enabled.
      QFilter[] filters = new QFilter(STRUCT_LONG_NUMBER, "=", parentStructNumer).toArray();
      String selectFields = "adminorg.id id, adminorg.name name,structlongnumber";
      DynamicObject adminStructDy = serviceHelper.queryOriginalOne(selectFields, filters);

      return adminStructDy;
   }

   /**
    * 获取多个行政组织结构共同的上级结构长编码
    * @param adminStructDyObjs
    * @return
    */
   private String getParentStructNumber(DynamicObject[] adminStructDyObjs) {
      // Computes the longest common prefix, in whole segments, of the rows' long numbers. Example:
      // A!B!C, A!B!D!E and A!B!C!F give A!B. The shortest number, A!B!C, is checked segment by
      // segment, and D fails at level 3.
      String minStructLongNumber = "";
      // 得到多个节点的父结构的长编码
      Set<String> structLongNumSet = new HashSet<>(adminStructDyObjs.length);
      // 节点中，最小父结构等级
      int minLongNumberCount = Integer.MAX_VALUE;
      // 找出层级最少的结构长编码，并收集所有结构长编码
      for (DynamicObject adminStructDy : adminStructDyObjs) {
         String structLongNum = adminStructDy.getString(STRUCT_LONG_NUMBER);
         // 结构长编码中，层级关系分隔符为“!”
         int longNumberCount = structLongNum.split("!").length;
         if (minLongNumberCount > longNumberCount) {
            minStructLongNumber = structLongNum;
            minLongNumberCount = longNumberCount;
         }
         structLongNumSet.add(structLongNum);
      }

      // The first segment of the shortest number is put into the prefix without comparison. Each
      // later segment must appear in every collected number before it is appended.
      String[] splitStructNumbsers = minStructLongNumber.split("!");
      StringBuilder tempStructNumber = new StringBuilder(1024);
      tempStructNumber.append(splitStructNumbsers[0]).append('!');
      // 从第二级开始，非根节点所包含的编码
      for (int i = 1; i < minLongNumberCount; i++) {
         for (String strucLongNumber : structLongNumSet) {
            // 若该级编码不在某个结构长编码中，则返回已拼接的公共部分
            if (!(strucLongNumber + '!').startsWith(tempStructNumber + splitStructNumbsers[i] + '!')) {
               // Drops the trailing ! so the result matches the stored long-number format, for
               // example A!B rather than A!B!.
               return tempStructNumber.substring(0, tempStructNumber.length() - 1);
            }
         }
         tempStructNumber.append(splitStructNumbsers[i]).append('!');
      }

      // If every segment of the shortest number is shared by all rows, that shortest number is
      // itself the ancestor. Example: A!B and A!B!C return A!B.
      return minStructLongNumber;
   }

   /**
    * 获取权限组织内项目团队所属的行政组织
    * @param permOrgIdList
    * @return
    */
   private Set<Long> getParentOrgInPermList(List<Long> permOrgIdList) {
      // With no permitted orgs, the result is an empty id set and no team query is run.
      if(permOrgIdList.isEmpty()) {
         return new HashSet<>(0);
      }

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
      // Only enabled (1) and pending (2) teams count, so an org whose teams are all disabled does
      // not take part in choosing the root.
      QFilter enableStatusFilter = new QFilter("enable", "in", new String[] {"1", "2"});

      QFilter permOrgFilter = new QFilter("belongadminorg.id", "in", permOrgIdList);

      String selectProperties = "belongadminorg";
      DynamicObject[] projTeamBaseDyObjs = serviceHelper.query(selectProperties, new QFilter[] {enableStatusFilter, permOrgFilter});

      // The set removes repeated ids, so an org that owns several teams appears once.
      Set<Long> createOrgList = new HashSet<>(projTeamBaseDyObjs.length);
      for (DynamicObject baseDyObj : projTeamBaseDyObjs) {
         createOrgList.add(baseDyObj.getLong("belongadminorg.id"));
      }

      return createOrgList;
   }

   @Override
   protected List<Long> getPermOrgs() {
      List<Long> orgIds = new ArrayList<>();
      Long userId = Long.valueOf(RequestContext.get().getUserId());
      String orgIdsString = this.getPageCache().get("permorgids");
      if (!HRStringUtils.isEmpty(orgIdsString)) {
         orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
      } else {
         orgIds = (List) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[]{userId});
         this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
      }

      return orgIds;
   }


   /**
    * 项目团队，行政组织的树形集合
    *
    * @param parentId
    * @param adminOrgFlag
    *            是否为行政组织，0为项目团队，1为行政组织
    * @return
    */
   protected List<Map<String, String>> getAllTreeViewCollection(String parentId, String adminOrgFlag) {
      // Project-team rows always come first. Under an admin-org node, flag 1, the admin-org
      // children are appended after them, and getChildNodes keeps this order when it builds nodes.
      List<Map<String, String>> projTeamDyColl = getProjTeamTreeViewCollection(parentId, adminOrgFlag);

      if ("1".equals(adminOrgFlag)) {
         // 行政组织的下级结构包括行政组织，项目团队
         List<Map<String, String>> orgDyColl = getAdminOrgTreeViewCollection(parentId);
         projTeamDyColl.addAll(orgDyColl);
      }

      return projTeamDyColl;
   }

   /**
    * Ids of admin orgs that own at least one project team under the permitted orgs. It honours the
    * show-disabled flag and the admin-org type set. With no permitted orgs it returns an empty set
    * without querying.
    */
   private Set<Long> getPermOrgTeamBelongOrgs() {
      List<Long> orgIds = getPermOrgs(); // 行政组织权限
      if(orgIds.isEmpty()) {
         return new HashSet<>(0);
      }

      DynamicObjectCollection orgTeamStructs = getOrgTeamStructByOrgList(orgIds);
      Set<Long> projTeamBelongOrgIdList = new HashSet<>();
      for (DynamicObject orgTeamStruct : orgTeamStructs) {
         // The alias id here is projteam.belongadminorg.id, so each value is an owning admin org.
         // The set collapses orgs that own several teams.
         Long adminOrgId = orgTeamStruct.getLong("id");
         projTeamBelongOrgIdList.add(adminOrgId);
      }

      return projTeamBelongOrgIdList;
   }

   private DynamicObjectCollection getOrgTeamStructByOrgList(List<Long> orgIdList) {
      QFilter permOrgFilter = new QFilter("projteam.belongadminorg.id", "in", orgIdList);
      String selectProperties = "projteam.belongadminorg.id id";

      //是否显示禁用
      boolean showDisable = isShowDisable();
      // When disabled teams are hidden, only enable 0 is excluded. Pending teams still count as
      // owned here.
      if(!showDisable)
         permOrgFilter.and("projteam.enable","!=","0");

      // The helper returns the filter array as given filter followed by org-type filter, with the
      // type filter built on the admin-org structure path.
      QFilter[] treeFilter = this.getFilterArrayByFilterParams(permOrgFilter);
      // Index 1 is the type filter. Its property is rewritten to a path that starts from the
      // project-team structure entity. This depends on the helper keeping that array order.
      treeFilter[1].setProperty("projteam.belongadminorg.adminorgtype.adminorgtypest");

      return HRBaseDaoFactory.getInstance(getEntityName()).queryColl(selectProperties, treeFilter, null);
   }


   /**
    * Finds the direct admin-org children of parentId that lead to orgs owning teams. Example:
    * parent A!B and owning org A!B!C!D give the child A!B!C, so an intermediate org with no teams
    * still appears if a descendant has teams.
    */
   private List<Map<String, String>> getAdminOrgTreeViewCollection(String parentId) {
      Set<Long> belongOrgIdList = getPermOrgTeamBelongOrgs();
      // If no permitted org owns a team, no admin-org children are shown at all.
      if (belongOrgIdList.isEmpty())
         return new ArrayList<>(0);

      String selectFields = "adminorg.id id, adminorg.name name,parent,structlongnumber,isleaf,sortcode";

      IHRBaseDao adminOrgStructInstance = HRBaseDaoFactory.getInstance(projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());

      // The parent's own long number is the prefix that every candidate descendant must extend.
      DynamicObject adminOrgStructDyObj = adminOrgStructInstance.queryOne(selectFields, new QFilter("adminorg.id", QCP.equals, parentId));
      String structLongNumber = adminOrgStructDyObj.getString(STRUCT_LONG_NUMBER);

      QFilter adminIdFilter = new QFilter("adminorg.id", QCP.in, belongOrgIdList);
      QFilter adminEnableFilter = new QFilter(ADMINORG_ENABLE, QCP.equals, "1");
      DynamicObjectCollection coll =
            adminOrgStructInstance.queryColl(selectFields, new QFilter[] {adminIdFilter, adminEnableFilter}, null);
      List<String> childLongNumbers = new ArrayList<>();
      for (DynamicObject orgStruct : coll) {
         String childLongNumber = orgStruct.getString(STRUCT_LONG_NUMBER);
         // The length check leaves out the parent's own row. Any row whose long number only equals
         // the prefix does not count as a child.
         if (childLongNumber.startsWith(structLongNumber) && childLongNumber.length() > structLongNumber.length()) {

            // Skips the prefix and the ! that follows it. For A!B!C!D under A!B, the remainder is
            // C!D.
            String tempLongNumber = childLongNumber.substring(structLongNumber.length() + 1, childLongNumber.length());
            int index = tempLongNumber.indexOf('!');
            // Keeps only the first segment after the parent, C in the example. A direct child like
            // A!B!C has no further !, so it is kept whole.
            if (index > 0) {
               tempLongNumber = tempLongNumber.substring(0, index);
            }

            childLongNumbers.add(new StringBuilder().append(structLongNumber).append('!').append(tempLongNumber).toString());
         }
      }

      // Several descendants under the same child produce repeats in the list. Within an in filter
      // those repeats only match the same row.
      QFilter filter = new QFilter(STRUCT_LONG_NUMBER, "in", childLongNumbers);
      QFilter[] filterParams = this.getFilterArrayByFilterParams(filter);

      DynamicObjectCollection queryColl = adminOrgStructInstance.queryColl(selectFields, filterParams, null);
      List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
      for (DynamicObject dy : queryColl) {
         Map<String, String> map = new HashMap<>();
         map.put("id", dy.getString("id"));
         map.put("name", dy.getString("name"));
         map.put("parent", dy.getString("parent"));
         // Every admin-org child is marked non-leaf, so it always gets a children list. Whether it
         // really has children is only found out when its children are loaded.
         map.put("isleaf", "0");
         map.put("adminOrgFlag", "1");
         map.put("longnumber", dy.getString(STRUCT_LONG_NUMBER));
         resultList.add(map);
      }
      return resultList;
   }

   /**
    * Turns the flat rows for one expanded node into a forest. A row whose parent id is another row
    * in the same batch is nested under it; the rest become direct children of the expanded node.
    */
   private List<TreeNode> getChildNodes(String entityName, String parentId, String adminOrgFlag) {
      List<TreeNode> nodes = new ArrayList<>();
      List<Map<String, String>> treeView = getAllTreeViewCollection(parentId, adminOrgFlag);
      if (treeView.size() > 0) {
         for (Map<String, String> map : treeView) {
            nodes.add(genTreeNode(map));
         }
      }
      List<TreeNode> list = new ArrayList<TreeNode>();
      // 根据父级生成树节点
      Map<String, TreeNode> dctItems = new HashMap<>(nodes.size());
      for (TreeNode node : nodes) {
         // Keyed by node id across both kinds of rows. Admin-org ids and project-team ids share
         // this one map.
         dctItems.put(node.getId(), node);
      }
      for (TreeNode node : nodes) {
         // Teams under an admin org come back at every depth with flag 1. Sub-teams therefore find
         // their parent team here, while top-level teams, whose parent was set to the owning org,
         // land in the returned list.
         TreeNode parentNode = dctItems.get(node.getParentid());
         if (parentNode != null) {
            // A node marked as a leaf has no children list, so one is created when a child from
            // the same batch turns up.
            if (parentNode.getChildren() == null) {
               parentNode.addChildren(new ArrayList<>());
            }
            parentNode.getChildren().add(node);
         } else {
            list.add(node);
         }
      }
      return list;
   }

   /**
    * With flag 0, the query returns the direct sub-teams of the team parentId. With flag 1, it
    * returns every team owned by the admin org parentId, whatever its depth, and getChildNodes
    * nests them.
    */
   private List<Map<String, String>> getProjTeamTreeViewCollection(String parentId, String adminOrgFlag) {
      String selectFields = "projteam.id id, projteam.name name,"
            + "parent,projteam.belongadminorg.id adminorgid,structlongnumber longnumber,"
            + "isleaf, sortcode";
      QFilter parentIdFilter = null;
      if ("0".equals(adminOrgFlag))
         parentIdFilter = new QFilter("parent.id", "=", parentId);
      else
         parentIdFilter = new QFilter("projteam.belongadminorg.id",QCP.equals,parentId);
      //增加权限控制
      List<Long> permOrgs = getPermOrgs();
      // Permission check: only teams whose owning admin org is in the user's permitted org list
      // are returned.
      parentIdFilter.and("projteam.belongadminorg.id", "in", permOrgs);
      //是否显示禁用
      QFilter statusFilter = getEnableFilter();
      boolean showDisable = isShowDisable();
      // getEnableFilter as written here always returns a filter. The null check only matters for
      // an override that returns null.
      if (statusFilter != null)
         parentIdFilter.and(statusFilter);
      // Rows are ordered by sortcode and then by long number, and that order is kept as the order
      // of the tree nodes.
      DynamicObjectCollection queryColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(selectFields, new QFilter[] {parentIdFilter}, "sortcode,longnumber");

      List<String> projTeamIdList = getProjTeamIdList(queryColl);
      boolean showUnUsing = isShowUnUsing();
      // The structure's stored isleaf is replaced by a live count of child teams, using the same
      // show-disabled and show-pending flags. A team whose only children are hidden therefore
      // shows as a leaf.
      resetProjTeamIsLeafFieldOfSubTreeNode(queryColl, projTeamIdList, showDisable, showUnUsing);


      List<Map<String, String>> resultList = new ArrayList<>();
      for (DynamicObject dy : queryColl) {
         Map<String, String> map = new HashMap<>();
         map.put("id", dy.getString("id"));
         map.put("name", dy.getString("name"));
         // 若上级为空，则挂在所属行政组织下
         String parent = dy.getString("parent");
         // A team with an empty parent, or parent 0, is top-level. Using its owning admin-org id
         // as the parent lets getChildNodes place it directly under the admin-org node.
         if (HRStringUtils.isEmpty(parent) || "0".equals(parent)) {
             parent = dy.getString("adminorgid");
         }

         map.put("parent", parent);
         // This is the recalculated flag. genTreeNode gives a children list only to the 0 case.
         map.put("isleaf", dy.getBoolean("isleaf") ? "1" : "0");
         // Flag 0 makes genTreeNode label the node as a project team and give it the project-team
         // data string.
         map.put("adminOrgFlag", "0");
         // 项目团队长编码为组织结构长编码
         map.put("longnumber", dy.getString("longnumber"));
         resultList.add(map);
      }
      return resultList;
   }


   /**
    * Enabled (1) is always included, and the other statuses are OR-ed in. With the default
    * isShowUnUsing of true and show-disabled off, the filter is enable 1 or enable 2. With
    * show-disabled on, it also includes 0.
    */
   protected QFilter getEnableFilter() {
      QFilter statusFilter = new QFilter("projteam.enable","=","1");
      boolean showDisable = isShowDisable();
      if (showDisable) {// 显示禁用
         QFilter disableFilter = new QFilter("projteam.enable","=","0");
         statusFilter.or(disableFilter);
      }
      boolean showUnUsing = isShowUnUsing();
      if (showUnUsing){// 显示待启用
         QFilter unusingFilter = new QFilter("projteam.enable","=","2");
         statusFilter.or(unusingFilter);
      }

      return statusFilter;
   }

   /**
    * 重新设置组织结构树形节点是否有下级的属性
    *
    * @param queryColl
    * @param adminOrgIdList
    * @param showDisable
    */
   private void resetProjTeamIsLeafFieldOfSubTreeNode(DynamicObjectCollection queryColl, List<String> adminOrgIdList,
                                                      boolean showDisable,boolean showUnusing) {
      // An empty id list means no rows to relabel, so the count query is skipped.
      if (adminOrgIdList.size() > 0) {
         Map<String, Integer> subOrgCountMap = getSubProjTeamCountMap(adminOrgIdList, showDisable,showUnusing);

         DynamicObject dynObj = null;
         int size = queryColl.size();
         for (int i = 0; i < size; i++) {
            dynObj = (DynamicObject) queryColl.get(i);
            long id = dynObj.getLong("id");

            // 若组织id存在于结构中，而且下级大于0，则说明有下级
            // 说明组织id不在结构数据中，那么没有下级
            // 说明组织id在结构数据中，但是没有结构下级，那么没有下级
            if (subOrgCountMap.get(String.valueOf(id)) != null
                  && subOrgCountMap.get(String.valueOf(id)).intValue() > 0) {
               dynObj.set("isleaf", false);
            } else {
               dynObj.set("isleaf", true);
            }
         }
      }
   }


   /**
    * 根据树形节点ID获取该树形节点下是否有下级节点（非递归遍历） 返回结果Map<String,Integer> key为parentid val为对应的count
    *
    * @param projTeamIdList
    * @param isShowDisable
    * @param showUnusing
    * @return
    */
   public static Map<String, Integer> getSubProjTeamCountMap(List<String> projTeamIdList, boolean isShowDisable,boolean showUnusing) {
      // Counts child teams per parent in one grouped SQL query over the structure and base tables.
      // The status flags decide which children count. Example: with show-disabled off, a parent
      // with one enabled and one disabled child maps to 1.
      StringBuilder selectSql = new StringBuilder(1024);
      selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fprojteamid) as \"suborgcount\"")
            .append(" from t_haos_projteamstruct orgstruct ")
            .append("inner join t_haos_projteambase projteam on projteam.fid = orgstruct.fprojteamid");
      selectSql.append(" where 1=1");
      // The ids are joined straight into the SQL as numeric literals. With a null or empty list,
      // no parent restriction is added and every parent is counted.
      if (projTeamIdList != null && projTeamIdList.size() > 0) {
         String idString = String.join(",", projTeamIdList);
         selectSql.append(" and orgstruct.FPARENTID in (").append(idString).append(')');
      }
      // Each flag that is off adds one exclusion. With both off, only enable 1 children are
      // counted.
      if (!isShowDisable) {
         selectSql.append(" and projteam.fenable !='").append('0').append('\'');
      }
      if (!showUnusing) {
         selectSql.append(" and projteam.fenable !='").append('2').append('\'');
      }

      selectSql.append(" group by orgstruct.fparentid");

      Map<String, Integer> subOrgCountMap = new HashMap<>();

      // try-with-resources closes the DataSet even if reading a row fails.
      try (
            DataSet rs = HRDBUtil.queryDataSet("hr_haos_getsubprojteamcount", HBOSAdminOrgConstants.DB_ROUTE_HAOS,selectSql.toString(), null)) {
         for (Iterator<Row> iterator = rs.iterator(); iterator != null && iterator.hasNext();) {
            Row data = iterator.next();
            subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
         }
      }

      return subOrgCountMap;
   }


   /**
    * Produces the string ids that getSubProjTeamCountMap joins into its IN clause.
    */
   private List<String> getProjTeamIdList(DynamicObjectCollection dynObjColl) {
      List<String> orgIdList = new ArrayList<>(dynObjColl.size());

      int size = dynObjColl.size();
      for (int i = 0; i < size; i++) {
         orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
      }

      return orgIdList;
   }

   /**
    * 是否显示待启用
    * @return
    */
   protected boolean isShowUnUsing(){
      return true;
   }

   /**
    * Returns the given filter together with an org-type filter on
    * adminorg.adminorgtype.adminorgtypest for the four type ids. getOrgTeamStructByOrgList depends
    * on the type filter being at index 1.
    */
   private QFilter[] getFilterArrayByFilterParams(QFilter filter) {
      Set<Long> idSet = new HashSet<>();

      idSet.add(Long.valueOf(ID_ORGTYPE_COMPANY));// 公司
      idSet.add(Long.valueOf(ID_ORGTYPE_GROUP));// 集团
      idSet.add(Long.valueOf(ID_ORGTYPE_REGION));//大区
      idSet.add(Long.valueOf(ID_ORGTYPE_DEPARTMENT));//部门

      QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", QCP.in, idSet);

      QFilter[] filters = {filter, companyTypeFilter};
      return filters;
   }



   /**
    * Builds one TreeNode from a row map. A row with no id, or with an id but no name, comes back
    * with only the fields set so far and no label, icon or data flag.
    */
   private TreeNode genTreeNode(Map<String, String> map) {
      TreeNode node = new TreeNode();
      String parentId = map.get("parent");
      node.setParentid(parentId);
      String nodeId = map.get("id");
      if (HRStringUtils.isEmpty(nodeId)) {
         return node;
      }
      node.setId(nodeId);
      String nodeName = map.get("name");
      if (HRStringUtils.isEmpty(nodeName))
         return node;
      node.setText(nodeName);
      node.setLongNumber(map.get("longnumber")); // 设置长编码
      // 非叶子节点才加children
      String isLeaf = map.get("isleaf");
      // Only non-leaf rows get a children list. Rows with isleaf 1 have none, and getChildNodes
      // creates one only if a child turns up in the same batch.
      if ("0".equals(isLeaf)) {
         List<TreeNode> list = new ArrayList<>();
         node.setChildren(list);
      }
      // 项目团队为 0，行政组织为 1
      String adminOrgFlag = map.get("adminOrgFlag");
      // The flag chooses the label, data string and icon. A flag other than 0 or 1 leaves the node
      // without data, and refreshNode then loads no children for it.
      if ("0".equals(adminOrgFlag)) {
         List<TreeNodeLabel> labelList2 = new ArrayList<>();
         TreeNodeLabel label = new TreeNodeLabel();
         label.setLabel(ResManager.loadKDString("项目团队", "ProjectTeamTreeList_1", "hrmp-hbos-formplugin"));
         labelList2.add(label);
         node.setLabelPara(labelList2);
         node.setData(PROJECT_TEAM_FLAG); // 项目团队节点标志
         node.setIcon("kdfont kdfont-xiangmutuandui");
      } else if ("1".equals(adminOrgFlag)) {
         List<TreeNodeLabel> labelList2 = new ArrayList<>();
         TreeNodeLabel label = new TreeNodeLabel();
         label.setLabel(ResManager.loadKDString("行政组织", "ProjectTeamTreeList_0", "hrmp-hbos-formplugin"));
         labelList2.add(label);
         node.setLabelPara(labelList2);
         node.setData(ADMIN_ORG_FLAG); // 行政组织节点标志
         node.setIcon("kdfont kdfont-xiangmuzuzhi");
      }
      return node;
   }

   @Override
   public void refreshNode(RefreshNodeEvent e) {
      List<TreeNode> childNodes = new ArrayList<>();
      String nodeId = e.getNodeId().toString();
      TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 15);
      Object data = node.getData();
      if (ADMIN_ORG_FLAG.equals(data)) {
         childNodes = this.getChildNodes(this.getEntityName(), nodeId, "1");
      } else if (PROJECT_TEAM_FLAG.equals(data)) {
         childNodes = this.getChildNodes(this.getEntityName(), nodeId, "0");
      }

      // The root is already opened in getRootNode, so only non-root nodes that actually received
      // children are marked open here.
      if (!this.getTreeModel().getRoot().getId().equals(nodeId) && childNodes.size() > 0) {
         node.setIsOpened(true);
      }

      e.setChildNodes(childNodes);
   }

   /**
    * Clicking a node reloads its children. Existing child nodes are removed from both the tree
    * view and the tree model, then fresh ones are queried and added, so the tree reflects status
    * changes made since the last load.
    */
   public void treeNodeClick(TreeNodeEvent e) {
      String currentNodeId = e.getNodeId().toString();
      TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 15);
      if(currentNode != null){
         List<TreeNode> children = currentNode.getChildren();
         // A leaf node has no children list, so clicking it reloads nothing.
         if(children != null ){
            int maxDepth = children.size();
            List<String> childIdList = new ArrayList<>(maxDepth);
            // Child nodes are removed from the view starting with the last one, and their ids are
            // collected for the model deletion that follows.
            for(int i = maxDepth - 1; i >= 0; i--){
               TreeNode childNode = children.get(i);
               this.treeListView.getTreeView().deleteNode(childNode.getId());
               childIdList.add(childNode.getId());
            }

            if(maxDepth > 0){
               TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
               treeListModel.deleteNodes(childIdList, true);
            }

            List<TreeNode> childNodes = null;
            Object data = currentNode.getData();
            if(ADMIN_ORG_FLAG.equals(data)){
               childNodes = this.getChildNodes(this.getEntityName(), currentNodeId, "1");
            }else{
               childNodes = this.getChildNodes(this.getEntityName(), currentNodeId, "0");
            }

            int size = childNodes.size();
            for (int i = 0; i < size; i++) {
               TreeNode treeNode = childNodes.get(i);
               this.treeListView.getTreeView().addNode(treeNode);
            }


            // The model is only updated when there is something to add, which matches the removal
            // above that only runs when there were children.
            if(childNodes.size() > 0){
               TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
               treeListModel.addNodes(currentNodeId, childNodes);
            }
         }
      }
   }

   @Override
   public void buildTreeListFilter(BuildTreeListFilterEvent e) {
      // 树节点点击过滤
      QFilter filter = this.buildNodeClickFilter(e);
      // 控制权限过滤
      QFilter permFiter = this.getPermFilter();
      if (filter != null) {
         filter.and(permFiter);
         e.addQFilter(filter);
         e.setCancel(true);
      } else if (permFiter != null) {
         e.addQFilter(permFiter);
         e.setCancel(true);
      }
   }

   /**
    * 设置当前包括所有下级的权限过滤器
    */
   @Override
   public void setFilter(SetFilterEvent e) {
      // The permission filter is appended after the base class has filled in the list filters, so
      // every list query is limited to permitted owning orgs.
      super.setFilter(e);
      e.getQFilters().add(this.getPermFilter());
   }

   public void click(EventObject evt) {
      Control c = (Control) evt.getSource();
      // The key is lowercased before matching, so a control key with mixed case still reaches the
      // filter dialog.
      switch (c.getKey().toLowerCase()) {
      case "btntreefilter":
         this.showProjTeamTreeFilterDialog();
         break;
      default:
         break;
      }
   }

   /**
    * Opens the tree filter form floating to the right of the button. It passes on the cached
    * show-disabled value, which isShowDisable stores as the text true or false.
    */
   private void showProjTeamTreeFilterDialog() {
      FormShowParameter formShowParameter = new FormShowParameter();
      OpenStyle openStyle = formShowParameter.getOpenStyle();
      openStyle.setShowType(ShowType.Floating);
      openStyle.setFloatingDirection(FloatingDirection.RightCenter);
      openStyle.setTargetKey("btntreefilter");
      formShowParameter.setFormId(this.projectTeamPageInfoModel.getProjectTeamFilterNumber());

      String chkShowDisable = this.getPageCache().get("chkshowdisable");

      formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);

      this.getView().showForm(formShowParameter);
   }


   /**
    * The permission filter is built once from getHRFilterFieldInfo and then kept in the page cache
    * as JSON. An empty value or the literal text null counts as not cached, so a filter that
    * serializes to null is rebuilt on every call.
    */
   public QFilter getPermFilter() {
      String permFilterString = this.getPageCache().get("permfilter");
      QFilter permFilter = null;
      if (HRStringUtils.isEmpty(permFilterString) || "null".equals(permFilterString)) {
         HRFilterFieldInfo hrFilterFieldInfo = getHRFilterFieldInfo();
         permFilter = HRCommonFilterTool.assembleQFilterInfo(hrFilterFieldInfo);

         // cache->permfilter
         this.getPageCache().put("permfilter", SerializationUtils.toJsonString(permFilter));
      } else {
         permFilter = SerializationUtils.fromJsonString(permFilterString, QFilter.class);
      }

      return permFilter;
   }

   /**
    * Builds the list filter for the focused node. An empty focus id, a node missing from the tree,
    * or a node with neither flag all give null, which leaves only the permission filter in
    * buildTreeListFilter.
    */
   protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
      QFilter parentFilter = null;
      String focusNodeId = e.getNodeId().toString();
      if (!HRStringUtils.isEmpty(focusNodeId)) {
         TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(focusNodeId, 15);
         if(treeNode == null){
            return null;
         }
         Object data = treeNode.getData();
         if (ADMIN_ORG_FLAG.equals(data)) { // 行政组织
            parentFilter = getAdminOrgFilter(focusNodeId, "id");
         } else if (PROJECT_TEAM_FLAG.equals(data)) { // 项目团队
            parentFilter = this.getProjTeamFilter("id", focusNodeId);
         }
      }
      return parentFilter;
   }

   public void filterContainerInit(FilterContainerInitArgs args) {
      super.filterContainerInit(args);
   }

   /**
    * Collects the ids of the focused team and, depending on include-children, either every team
    * below it or only its direct sub-teams. It returns an in filter on the given property.
    * Example: with include-children on and long number A!T1, the like pattern is A!T1!%.
    */
   protected QFilter getProjTeamFilter(String property, String focusNodeId) {
      QFilter structFilter = new QFilter("projteam.id","=",focusNodeId);
      DynamicObject focusDyObj = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("structlongnumber",structFilter);

      boolean includeGrand = this.isIncludeGrand();
      //包括所有下级？节点编码内的项目团队 ： 节点下级的项目团队
      if(includeGrand){
         String structLongNumber = focusDyObj.getString(STRUCT_LONG_NUMBER);
         // The trailing ! keeps sibling numbers like A!T10 out of the descendants of A!T1.
         String conditionStr = new StringBuilder().append(structLongNumber).append("!").append("%").toString();
         QFilter structLongNumFilter = new QFilter(STRUCT_LONG_NUMBER,"like",conditionStr);
         structFilter.or(structLongNumFilter);
      }else {
         QFilter parentFilter = new QFilter("parent.id","=",focusNodeId);
         structFilter.or(parentFilter);
      }

      DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("projteam.id projteam",structFilter.toArray(), null);
      List<Long> projTeamIdList = new ArrayList<>(dyColl.size());
      for (DynamicObject dy : dyColl) {
         projTeamIdList.add(dy.getLong("projteam"));
      }
      return new QFilter(property,"in",projTeamIdList);
   }

   /**
    * First resolves the focused admin org and every org below it by structure long number. Then it
    * finds the project teams of those orgs. With include-children on, their sub-teams are added
    * too; with it off, only the top-level teams of the focused org itself are used.
    */
   protected QFilter getAdminOrgFilter(String focusNodeId, String property) {
      // 获取当前节点下所有下级行政组织
      QFilter orgIdFilter = new QFilter(ADMINORG_ID, "=", focusNodeId);
      // 已启用或已禁用
      orgIdFilter.and(new QFilter(ADMINORG_ENABLE, "in", new String[]{"1", "0"}));
      // 结构
      IHRBaseDao baseDao = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
      DynamicObject[] focusAdminOrgNodeDys = baseDao.query(STRUCT_LONG_NUMBER, orgIdFilter);

      //所有下级结构
      for (DynamicObject focusNodeDy : focusAdminOrgNodeDys) {
         String structLongNumber = focusNodeDy.getString(STRUCT_LONG_NUMBER);
         QFilter filter1 = new QFilter(STRUCT_LONG_NUMBER, "like", new StringBuilder().append(structLongNumber).append("!").append("%").toString());
         orgIdFilter.or(filter1);
      }
      //所有行政组织
      DynamicObjectCollection dyColl = baseDao.queryColl("adminorg.id adminorg",orgIdFilter.toArray(), null);
      List<Long> adminOrgIds = new ArrayList<>(dyColl.size());
      int size = dyColl.size();
      for (int i = 0; i < size; i++) { // 遍历
         adminOrgIds.add(dyColl.get(i).getLong("adminorg")); //加到列表中
      }

      // Teams owned by any org in the focused subtree. The structure rows of these teams are the
      // starting set for the include-children branch.
      QFilter adminOrgFilter = new QFilter("projteam.belongadminorg.id", "in", adminOrgIds);

      //查找属于该行政组织下的项目团队结构
      IHRBaseDao projTeamStructDao = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
      DynamicObject[] focusProjTeamDyObjs = projTeamStructDao.query(STRUCT_LONG_NUMBER, adminOrgFilter);

      boolean includeGrand = isIncludeGrand();

      if (includeGrand) { //含下级
         List<Long> idList = new ArrayList<>(focusProjTeamDyObjs.length);
         QFilter structFilter = new QFilter(ProjectTeamTreeList.PROJTEAM_ID,QCP.in,idList);
         for(DynamicObject projTeamDyObj : focusProjTeamDyObjs){
            idList.add(projTeamDyObj.getLong("id"));    //项目团队结构对应的项目团队id
            String structLongNumber = projTeamDyObj.getString(STRUCT_LONG_NUMBER);
            String parentStructLongNumber = new StringBuilder().append(structLongNumber).append("!").append("%").toString();
            QFilter filter1 = new QFilter(STRUCT_LONG_NUMBER, QCP.like, parentStructLongNumber);
            // Each team contributes both its own long number and its descendants, so sub-teams
            // whose owning org lies outside the subtree are still included through their parent
            // team.
            filter1.or(STRUCT_LONG_NUMBER,QCP.equals,structLongNumber);
            structFilter.or(filter1);
         }
         DynamicObjectCollection projTeamDyColl = projTeamStructDao.queryColl("projteam.id projteam",structFilter.toArray(),null);
         List<Long> projTeamIdList = new ArrayList<>(projTeamDyColl.size());
         for(DynamicObject dy : projTeamDyColl){
            projTeamIdList.add(dy.getLong("projteam"));
         }
         return new QFilter(property,QCP.in,projTeamIdList);
      } else {
      //不包含下级，查找当前行政组织下的项目团队
         List<Long> projTeamIdList = new ArrayList<>();
         // Without children, only the focused org's own top-level teams are used, meaning
         // structure parent 0. Teams of sub-orgs and sub-teams are left out. The org id is bound
         // as a parameter.
         String selectSql = "SELECT projteam.fid id FROM t_haos_projteambase projteam, t_haos_projteamstruct struct"
               + " WHERE projteam.fid = struct.fprojteamid and (projteam.fbelongadminorgid = ? AND struct.fparentid = 0)";

         try (DataSet queryDataSet = HRDBUtil.queryDataSet("ProjectTeamTreeList.getAdminOrgFilter", HBOSAdminOrgConstants.DB_ROUTE_HAOS,selectSql, new Object[] {Long.valueOf(focusNodeId)})) {
            for (Iterator<Row> iterator = queryDataSet.iterator(); iterator != null && iterator.hasNext();) {
               Row data = iterator.next();
               projTeamIdList.add(data.getLong("id"));
            }
         }

         return new QFilter(property, QCP.in, projTeamIdList);
      }
   }

   /** 获取是否包含下级的值 */
   protected boolean isIncludeGrand() {
      boolean isIncludeGrand = true;
      Object includeChild = this.getModel().getValue("chkincludechild");
      if (includeChild != null) {
         isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
      }
      return isIncludeGrand;
   }

   /**
    * A single item that pairs adminorg with belongadminorg. getPermFilter passes it to
    * HRCommonFilterTool.assembleQFilterInfo to build the permission filter on the teams' owning
    * org.
    */
   protected HRFilterFieldInfo getHRFilterFieldInfo() {
      List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
      HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "belongadminorg");
      hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
      HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
      return hrFilterFieldInfo;
   }

   /**
    * A show-disabled custom parameter given to this view wins. Otherwise the cached text is used,
    * and the default is false. The result is written back to the cache on every call, so later
    * requests without the parameter keep the same value.
    */
   private boolean isShowDisable(){
      boolean isShowDisable = false;
      Boolean isShowDisableParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
      if (isShowDisableParam == null) {
         String cacheStrShowDisable = this.getPageCache().get("chkshowdisable");
         isShowDisable = cacheStrShowDisable != null ? Boolean.parseBoolean(cacheStrShowDisable) : false;
      } else {
         isShowDisable = isShowDisableParam;
      }

      this.getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
      return isShowDisable;
   }


   /**
    * The platform operations new, donothing_delete and donothing_enable are cancelled and handled
    * here. Change and dissolve go ahead only if their checks pass, and view-history goes ahead
    * without a check.
    */
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      FormOperate operate = (FormOperate)args.getSource();
      String operateKey = operate.getOperateKey();
      boolean validateFlag;  //校验标识
      switch (operateKey){
         case "donothing_change":
            //变更
            validateFlag = validateSelectRow(args);
            if(validateFlag){
               openChangePage(args);
            }
            break;
         case "donothing_viewdata":
            //变更记录
            openChangeQueryList(args);
            break;
         case "donothing_discard":
            //解散校验
            validateArgs(args);
            break;
         case "new":
            //新增操作
            args.setCancel(true);
            openProjectTeamPage("new",null);
            break;
         case "donothing_delete":
            //删除操作
            validateFlag = validateSelectRow(args);
            if(validateFlag){
               args.setCancel(true);
               // For a single row, deleteOperate calls the delete operation, and enableOperation
               // calls enable. These keys differ from donothing_delete and donothing_enable, so
               // those calls do not come back into this switch.
               deleteOperate();
            }
            break;
         case "donothing_enable":
            //启用操作
            validateFlag = validateSelectRow(args);
            if(validateFlag){
               args.setCancel(true);
               enableOperation();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Cancels the operation with a tip when no list row is selected. It returns whether the
    * operation may go on.
    */
   private boolean validateSelectRow(BeforeDoOperationEventArgs args) {
      IListView view = (IListView) getView();
      if( null == view.getSelectedRows() || 0 == view.getSelectedRows().size()){
         this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！","ProjectTeamTreeList_8","hrmp-hbos-formplugin"));
         args.setCancel(true);
         return false;
      }
      return true;
   }

   /**
    * Opens the change form for exactly one selected team. A selection of more than one is
    * rejected, so the loop runs at most once. The form opens in add-new mode with no pk and the
    * team id as orgId.
    */
   private void openChangePage(BeforeDoOperationEventArgs args) {
      //打开变更界面
      String pageId = this.getView().getPageId();
      IListView listView = (IListView) this.getView();
      ListSelectedRowCollection selectedRows = listView.getSelectedRows();
      Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
      if(primaryKeyValues.length>1){
         getView().showTipNotification(ResManager.loadKDString("变更操作仅支持单选", "ProjectTeamQueryListPlugin_4",
               "hrmp-hbos-formplugin", new Object[0]));
         args.setCancel(true);
         return;
      }else {
         for (int i = 0; i < primaryKeyValues.length; i++) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(null);
            parameter.setCustomParam("orgId",Long.valueOf(primaryKeyValues[i].toString()));
            QFilter idFilter = new QFilter("id","in",Long.valueOf(primaryKeyValues[i].toString()));
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            DynamicObject[] query = hrBaseServiceHelper.query("enable,name", new QFilter[]{idFilter});
            // If the team row is not found, the enabled check and the name caption are skipped,
            // and the form opens with its default caption.
            if (query != null && query.length != 0){
               String enable = query[0].getString("enable");
               // Only enabled (1) teams can be changed. Disabled and pending teams cancel the
               // operation with a tip.
               if (!Objects.equals(enable, "1")){
                  getView().showTipNotification(ResManager.loadKDString("变更操作仅支持变更启用数据", "ProjectTeamQueryListPlugin_5",
                        "hrmp-hbos-formplugin", new Object[0]));
                  args.setCancel(true);
                  return;
               }
               parameter.setCaption(ResManager.loadKDString("变更-", "ProjectTeamQueryListPlugin_0", "hrmp-hbos-formplugin", new Object[0]) + query[0].getString("name"));
            }
            parameter.setParentFormId(pageId);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId(projectTeamPageInfoModel.getProjectTeamModPageNumber());
            getView().showForm(parameter);
         }
      }

   }


   /**
    * Opens the change-history list in a new tab and passes every selected primary key as orgId. No
    * selection is required, so the array may be empty.
    */
   private void openChangeQueryList(BeforeDoOperationEventArgs args) {
      //打开变更历史表单
      IListView listView = (IListView) this.getView();
      ListSelectedRowCollection selectedRows = listView.getSelectedRows();
      Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
      String pageId = this.getView().getPageId();

      ListShowParameter parameter = new ListShowParameter();
      parameter.setParentFormId(pageId);
      parameter.setCustomParam("orgId",primaryKeyValues);
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      parameter.setBillFormId(projectTeamPageInfoModel.getProjTeamChangeQueryList());
      getView().showForm(parameter);
   }

   /**
    * Only clicks on the number column are taken over, and not when the page runs as the bos_listf7
    * lookup. Before opening the team in view mode, the row is checked to still exist, which
    * catches rows deleted since the list was loaded.
    */
   public void billListHyperLinkClick(HyperLinkClickArgs args) {
      //单据列表列字段超链接事件
      if (!HRStringUtils.equals("bos_listf7", this.getView().getEntityId())
            && HRStringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
         args.setCancel(true);
         BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
         Object primaryKeyValue = list.getFocusRowPkId();

         HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
         boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
         if (existsFlag) {
            this.openProjectTeamPage("view", primaryKeyValue); // 打开项目团队单据，以查看方式
         } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
         }
      }
   }

   public void listRowDoubleClick(ListRowClickEvent evt) {
      //当前列表行双击事件
      evt.setCancel(true);

      ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();

      // In lookup mode a double-click returns the row to the caller through returndata instead of
      // opening the team form.
      if (parameter.isLookUp()) {
         this.getView().invokeOperation("returndata");
         return;
      }
      ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
      Object primaryKeyValue = selectedRow.getPrimaryKeyValue();

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
      boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
      if (existsFlag) {
         this.openProjectTeamPage("view", primaryKeyValue); // 打开项目团队单据，以查看方式
      } else {
         this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "ProjectTeamTreeList_7", "hrmp-hbos-formplugin"));
      }
   }

   /**
    * Opens the project-team form in a new tab. If an entity type is linked to the team page, its
    * id is passed on. View mode shows the team's name in the caption. New mode presets the focused
    * tree node as parent, but only when that node is an enabled team.
    */
   private void openProjectTeamPage(String operationStatus, Object primaryKeyValue) {
      BaseShowParameter showParameter = new BaseShowParameter();
      showParameter.setFormId(this.projectTeamPageInfoModel.getProjectTeamPageNumber());
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitytype");
      QFilter qFilter = new QFilter("relatepageinfo","=",projectTeamPageInfoModel.getProjectTeamRelInfo());
      DynamicObject entityType = helper.queryOne("id",qFilter.toArray());
      if (entityType != null)
         showParameter.setCustomParam("hbss_entitytype_id", entityType.getString("id"));


      if (VIEW.equals(operationStatus)) { // 查看区分，浏览状态
         showParameter.setCustomParam("currentObjectPKId", primaryKeyValue);
         DynamicObject queryOne = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber()).queryOne(primaryKeyValue);
         //查看引入用途 动态标题
         String captionName = ResManager.loadKDString("项目团队", "ProjectTeamTreeList_1", "hrmp-hbos-formplugin") + "-" + queryOne.getString("name");
         showParameter.setCaption(captionName);
         showParameter.setCustomParam("caption",captionName);   // 页面自己get
      } else if ("new".equals(operationStatus)) { // 新增状态
         showParameter.setStatus(OperationStatus.ADDNEW);
         showParameter.setFormId(this.projectTeamPageInfoModel.getProjectTeamPageNumber());
         showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
         if (entityType != null)
            showParameter.setCustomParam("hbss_entitytype_id", entityType.getString("id"));
         showParameter.setStatus(OperationStatus.ADDNEW);
         showParameter.setCustomParam("operationStatus", "new");
         String focusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId(); // 树焦点节点
         TreeNode rootNode = this.getTreeModel().getRoot();
         if(rootNode != null){
            TreeNode treeNode = rootNode.getTreeNode(focusNodeId, 15);
            if(treeNode != null ){
               // A focused admin-org node is not passed as parent. Neither is a team that is
               // disabled or pending, because only enable 1 sets the parent parameter.
               if(!ADMIN_ORG_FLAG.equals(treeNode.getData())){
                  HRBaseServiceHelper baseHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
                  DynamicObject baseDyObj = baseHelper.queryOne(focusNodeId);
                  if("1".equals(baseDyObj.getString("enable"))){
                     showParameter.setCustomParam("parent", focusNodeId);
                  }
               }
            }
         }

      }
      // This runs for every status and sets operationStatus last, so it is the value the opened
      // form receives.
      showParameter.setCustomParam("operationStatus", operationStatus);
      this.getView().showForm(showParameter);

   }

   /**
    * Dissolve needs exactly one selected team that is enabled. No selection, several rows,
    * disabled (0) and pending (2) all cancel the operation with a message.
    */
   private void validateArgs(BeforeDoOperationEventArgs args) {
      IListView view = (IListView) getView();
      if( null != view.getSelectedRows() && 0 != view.getSelectedRows().size()){
         //执行解散操作
         if(view.getSelectedRows().size()>1 ){
            getView().showErrorNotification(ResManager.loadKDString("解散操作仅支持单选", "ProjectTeamQueryListPlugin_2",
                  "hrmp-hbos-formplugin", new Object[0]));
            args.setCancel(true);
            return;
         }
         Object proteamId = view.getSelectedRows().get(0).getPrimaryKeyValue();
         QFilter qFilter = new QFilter("id","=",proteamId);
         HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
         DynamicObject discardProteam = serviceHelper.queryOne("enable", new QFilter[]{qFilter});
         String enable = discardProteam.getString("enable");
         if ("0".equals(enable)){
            getView().showErrorNotification(ResManager.loadKDString("数据已为禁用状态！", "ProjectTeamTreeList_9",
                  "hrmp-hbos-formplugin", new Object[0]));
            args.setCancel(true);
            return;
         }else if("2".equals(enable)) {
            getView().showErrorNotification(ResManager.loadKDString("只能解散已启用数据。", "ProjectTeamTreeList_10",
                  "hrmp-hbos-formplugin", new Object[0]));
            args.setCancel(true);
            return;
         }
      }else{
         getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "ProjectTeamQueryListPlugin_1",
               "hrmp-hbos-formplugin", new Object[0]));
         args.setCancel(true);
         return;
      }

   }

   /**
    * After a successful delete the tree is rebuilt. After a successful dissolve, the warning
    * dialog opens, and its close starts the confirm step in closedCallBack.
    */
   public void afterDoOperation(AfterDoOperationEventArgs args) {
      super.afterDoOperation(args);
      String operateKey = args.getOperateKey();
      if("delete".equals(operateKey)){
         OperationResult operationResult = args.getOperationResult();
         if(null!=operationResult && true == operationResult.isSuccess()){
            initializeTreeList();
         }
      }else if("donothing_discard".equals(operateKey)){
         if(true == args.getOperationResult().isSuccess()){
            //展示解散页面
            this.showWarnForm(args);
         }
      }
   }

   /**
    * Shows the dissolve warning dialog as a modal for the first selected team. It is twice as wide
    * for the en_US locale. The close callback uses the dialog's page number as its action id, and
    * closedCallBack matches that id to open the confirm form.
    */
   private void showWarnForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {
      if (null != afterDoOperationEventArgs.getOperationResult() && true == afterDoOperationEventArgs.getOperationResult().isSuccess()){
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId(this.projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber());
         OpenStyle openStyle = showParameter.getOpenStyle();
         openStyle.setShowType(ShowType.Modal);
         showParameter.setStatus(OperationStatus.VIEW);
         // 添加关闭回调
         showParameter.setCloseCallBack(new CloseCallBack(this, this.projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber()));

         String langValue = String.valueOf(RequestContext.get().getLang().getLocale()); // 获取语言信息
         StyleCss styleCss = new StyleCss();
         if ("en_US".equals(langValue)) {
            styleCss.setWidth("840px");
         }else{
            styleCss.setWidth("420px");
         }
         styleCss.setHeight("300px");
         openStyle.setInlineStyleCss(styleCss);


         IListView view = (IListView) getView();
         // The primary key is cast to Long, and the dialog receives it as its id parameter.
         Long id = (Long) view.getSelectedRows().get(0).getPrimaryKeyValue();
         // 设置参数
         showParameter.setCustomParam("id", id);

         getView().showForm(showParameter);
      }
   }


   /**
    * Opens the dissolve confirmation in edit mode for the first selected team. Its page number is
    * the close action id, and closedCallBack uses it to show success and rebuild the tree when the
    * form returns true.
    */
   private void showConfirmForm() {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId(this.projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber());
      showParameter.getOpenStyle().setShowType(ShowType.Modal);

      showParameter.setStatus(OperationStatus.EDIT);
      // 添加关闭回调
      showParameter.setCloseCallBack(new CloseCallBack(this, this.projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber()));
      IListView view = (IListView) getView();
      Long id = (Long) view.getSelectedRows().get(0).getPrimaryKeyValue();
      // 设置参数
      showParameter.setCustomParam("id", id);
      getView().showForm(showParameter);
   }


   /**
    * One selected row goes straight to the platform enable operation. For several rows, only
    * pending (2) teams qualify. All pending goes to enable, all already enabled or all unqualified
    * shows an error, and a mix opens the confirmation form. Example: two pending and one enabled
    * give fitnum 2 and nofitnum 1.
    */
   private void enableOperation() {
      ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
      Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

      if (primaryKeyValues != null && primaryKeyValues.length == 1) {
         this.getView().invokeOperation("enable");
         return;
      }

      // Maps team id to structure parent, so each exported row can show its parent.
      Map<Long, Object> baseStructMap = this.getBaseStructMap(primaryKeyValues);

      DynamicObject[] projTeamDyObjs = this.getProjTeamDyObjs(primaryKeyValues);

      List<DynamicObject> fitDyObjList = new ArrayList<>();
      Set<DynamicObject> notFitDyObjSet = new HashSet<>();
      Set<DynamicObject> enabledDyObjSet = new HashSet<>();

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamPageNumber());
      DynamicObjectCollection projTeamDyObjColl = new DynamicObjectCollection();
      for (DynamicObject projTeamDyObj : projTeamDyObjs) {
         // Each team is copied into an empty object of the team page entity, with the parent from
         // the structure added. These copies are the export data source, not the rows that get
         // enabled.
         DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();

         HRDynamicObjectUtils.copy(projTeamDyObj, emptyDynamicObject);
         emptyDynamicObject.set("parent", baseStructMap.get(projTeamDyObj.getLong("id")));
         projTeamDyObjColl.add(emptyDynamicObject);

         String enable = projTeamDyObj.getString("enable");
         if (!"2".equals(enable)) {
            if("1".equals(enable)) {
               enabledDyObjSet.add(projTeamDyObj);
            }
            // Enabled teams are also in the not-qualifying set. That is why the all-enabled check
            // has to come before the all-unqualified check, or all-enabled selections would get
            // the wrong message.
            notFitDyObjSet.add(projTeamDyObj);
         } else {
            fitDyObjList.add(projTeamDyObj);
         }
      }

      if (fitDyObjList.size() == projTeamDyObjs.length) {
         this.getView().invokeOperation("enable");
         return;
      }

      if (enabledDyObjSet.size() == projTeamDyObjs.length) {
         String errorNotification = ResManager.loadKDString("数据已为启用状态",
               "ProjTeamExportServiceHelper_18", "hrmp-hbos-business");
         this.getView().showErrorNotification(errorNotification);
         return;
      }

      if (notFitDyObjSet.size() == projTeamDyObjs.length) {
         this.getView()
               .showErrorNotification(ResManager.loadKDString("只有待启用的数据才能操作启用", "ProjTeamExportServiceHelper_14",
                     "hrmp-hbos-business"));
         return;
      }

      this.showForm(selectedRows, fitDyObjList, notFitDyObjSet, projTeamDyObjColl, "enable");
   }


   /**
    * 多选操作-启用,当操作条数不唯一时候使用
    * @param obj
    * @param formView
    */
   public void doEnable(Object obj, IFormView formView) {
      JSONArray array = (JSONArray) obj;
      if (array == null || array.isEmpty()) {
         return;
      }else{
         List<Long> projTeamIdList = new ArrayList<>(array.size());
         for (Object object : array) {
            JSONObject jsonObject = (JSONObject)JSONObject.toJSON(object);
            Long Id = jsonObject.getLong("id");
            projTeamIdList.add(Id);
         }
         // genEventObj stamps appId into each event, so it is taken from the given form's parent
         // view model before the history is built.
         this.appId = formView.getParentView().getModel().getDataEntityType().getAppId();
         DynamicObject[] projTeamDyObjs = this.getProjTeamDyObjs(projTeamIdList);

         TXHandle txHandle = TX.required();
         try{
            boolean makeFlag = this.makeProjTeamHis(projTeamDyObjs, formView);
            if (!makeFlag) {
               txHandle.markRollback();
            }
         }catch (Exception e){
            logger.error(e);
            txHandle.markRollback();
            formView.getParentView().showErrorNotification(ResManager.loadKDString("启用失败！","ProjectTeamTreeList_6", "hrmp-hbos-formplugin"));
            formView.sendFormAction(formView.getParentView());
            return;
         }finally{
            txHandle.close();
         }

      }
   }

   /**
    * 生成变更事件单并保存生效历史数据，同步组织团队并生成项目团队角色
    * @param projTeamDyObjs
    * @param formView
    * @return
    */
   private boolean makeProjTeamHis(DynamicObject[] projTeamDyObjs,IFormView formView) {
      if (HRArrayUtils.isEmpty(projTeamDyObjs))
         return true;

      List<HistoryObjectInfoMdoel> historyOrgInfoModels = new ArrayList<>(projTeamDyObjs.length);
      Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>(projTeamDyObjs.length);
      List<Long> projTeamIdList = new ArrayList<>(projTeamDyObjs.length);
      for (DynamicObject projTeamDyObj : projTeamDyObjs) {
         DynamicObject eventDynObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(projectTeamPageInfoModel.getProjectTeamChgEvent()));

         DynamicObject eventObj = genEventObj(projTeamDyObj, eventDynObj);

         // enable is set on the team object before it goes into the history model, so the saved
         // history records the team as enabled.
         projTeamDyObj.set("enable", "1");

         HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventObj, projTeamDyObj, "startdate");
         historyOrgInfoModels.add(model);
         projTeamIdList.add(projTeamDyObj.getLong("id"));

         // The map key is read after genEventObj has set the new event id. Calling it earlier
         // would read an unset id.
         dynamicObjectMap.put(eventObj.getLong("id"), projTeamDyObj);
      }
      EntityHistoryFacade facade = new EntityHistoryFacade(projectTeamPageInfoModel.getProjectTeamCompHisEntity(),"id");

      facade.batchSaveAndEffectDataHis(projectTeamPageInfoModel.getProjectTeamBaseHisNumber(), historyOrgInfoModels); //保存并生效历史数据
      // 同步组织团队
      OrgTeamSynFacade.addNewOrgTeam(1010L, 1020L, dynamicObjectMap, "startdate");
      OperationResult operationResult = ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(projTeamIdList, projTeamDyObjs, null, projectTeamPageInfoModel);
      if (!operationResult.isSuccess()) {
         formView.getParentView().showOperationResult(operationResult);
         formView.sendFormAction(formView.getParentView());
         return false;
      }

      return true;
   }

   /**
    * 获取项目团队基础数据
    * @param checkedProjTeamList
    * @return
    */
   private DynamicObject[] getProjTeamDyObjs(List<Long> checkedProjTeamList) {
      if(checkedProjTeamList == null || checkedProjTeamList.isEmpty()){
         return null;
      }
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
      String selectProperties = "startdate,parent,project,projteam,city,country,enable,status,structnumber,belongadminorg,establishmentdate,index,description,disbanddate,issyspreset,creator,modifier,createtime,modifytime";
      QFilter qFilter = new QFilter("id","in",checkedProjTeamList);
      DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, qFilter.toArray());
      return dynamicObjects;
   }


   /**格式化日期，生成事件单*/
   private Date getCurrentDate(){
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
         return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
      } catch (ParseException e) {
         logger.error(e);
      }
      return null;
   }

   /**
    * 生成变更事件单
    *
    * @param projTeamDyObj
    * @param eventDyObj
    * @return eventDyObj
    */
   private DynamicObject genEventObj(DynamicObject projTeamDyObj, DynamicObject eventDyObj) {
      String userId = RequestContext.get().getUserId();
      Date currentDate = getCurrentDate();


      eventDyObj.set("sourceapp", this.appId);
      eventDyObj.set("sourceentity", this.projectTeamPageInfoModel.getProjectTeamPageNumber());
      eventDyObj.set("sourcebo", projTeamDyObj.getLong("id"));
      eventDyObj.set("operatetype", "3");
      eventDyObj.set("operateuser", userId);
      eventDyObj.set("operatedate", currentDate);
      eventDyObj.set("eventcls", "1");
      eventDyObj.set("status", "1");
      eventDyObj.set("creator", userId);
      eventDyObj.set("modifier", userId);
      eventDyObj.set("createtime", currentDate);
      eventDyObj.set("modifytime", currentDate);

      eventDyObj.set("id", ORM.create().genLongId(projectTeamPageInfoModel.getProjectTeamChgEvent()));
      return eventDyObj;
   }

   /**
    * 多选操作-删除,当操作条数不唯一时候使用
    * @param obj 勾选集合
    * @param formView fromView
    */
   public void doDelete(Object obj, IFormView formView) {
      JSONArray array = (JSONArray) obj;
      if (array == null || array.isEmpty()) {
         return;
      }else{
         List<Long> checkedProjTeamList = new ArrayList<>(array.size());
         for (Object object : array) {
            JSONObject jsonObject = (JSONObject)JSONObject.toJSON(object);
            Long Id = jsonObject.getLong("id");
            checkedProjTeamList.add(Id);
         }
         TXHandle txHandle = TX.required();
         try {
            // 删除历史表中的记录
            EntityHistoryFacade facade = new EntityHistoryFacade(projectTeamPageInfoModel.getProjectTeamCompHisEntity(),"projteam");
            facade.batchPhysicalDeletionDataHis(checkedProjTeamList);

            // 删除当前记录
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamPageNumber());
            QFilter qFilter = new QFilter(PROJTEAM_ID,QCP.in,checkedProjTeamList);
            new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber()).deleteByFilter(qFilter.toArray());
            serviceHelper.deleteByFilter(qFilter.toArray());
         }catch (Exception e){
            logger.error(e);
            txHandle.markRollback();
            return;
         }finally{
            txHandle.close();
         }
      }

   }

   /**
    * One selected row goes straight to the platform delete operation. For several rows, a team
    * qualifies only if it is pending (2) and not system preset. All qualifying goes to delete,
    * none qualifying shows an error, and a mix opens the confirmation form.
    */
   private void deleteOperate() {
      ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
      Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
      if(primaryKeyValues != null && primaryKeyValues.length == 1){
         this.getView().invokeOperation("delete");
         return;
      }
      Map<Long, Object> baseStructMap = this.getBaseStructMap(primaryKeyValues);
      DynamicObject[] projTeamDyObjs = this.getProjTeamDyObjs(primaryKeyValues);

      List<DynamicObject> fitDyObjList = new ArrayList<>();
      Set<DynamicObject> notFitDyObjSet = new HashSet<>();

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamPageNumber());
      DynamicObjectCollection projTeamDyObjColl = new DynamicObjectCollection();
      for (DynamicObject projTeamDyObj : projTeamDyObjs) {
         DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();

         HRDynamicObjectUtils.copy(projTeamDyObj, emptyDynamicObject);
         emptyDynamicObject.set("parent", baseStructMap.get(projTeamDyObj.getLong("id")));
         projTeamDyObjColl.add(emptyDynamicObject);

         if(!"2".equals(projTeamDyObj.getString("enable"))){
            notFitDyObjSet.add(projTeamDyObj);
         }else if(projTeamDyObj.getBoolean("issyspreset")){
            notFitDyObjSet.add(projTeamDyObj);
         }else{
            fitDyObjList.add(projTeamDyObj);
         }
      }

      if(fitDyObjList.size() == projTeamDyObjs.length){
         this.getView().invokeOperation("delete");
         return;
      }
      if(notFitDyObjSet.size() == projTeamDyObjs.length){
         this.getView().showErrorNotification(ResManager.loadKDString("只能删除待启用的数据",
               "ProjTeamExportServiceHelper_10", "hrmp-hbos-business"));
         return;
      }
      this.showForm(selectedRows, fitDyObjList, notFitDyObjSet, projTeamDyObjColl, "delete");
   }

   /**
    * Loads the fields needed to sort rows into qualifying and not qualifying and to export them,
    * including issyspreset and number.
    */
   private DynamicObject[] getProjTeamDyObjs(Object[] primaryKeyValues) {
      HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
      QFilter idFilter = new QFilter("id","in", primaryKeyValues);
      String selectProperties = "id,number,name,project,city,country,description,enable,issyspreset";
      DynamicObject[] projTeamDyObjs = baseServiceHelper.query(selectProperties,idFilter.toArray());
      return projTeamDyObjs;
   }

   /**
    * Maps team id to the parent reference of its structure row. If a team has several structure
    * rows, the last one read wins.
    */
   private Map<Long, Object> getBaseStructMap(Object[] primaryKeyValues) {
      HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
      QFilter projTeamIdFilter = new QFilter("projteam.id","in",primaryKeyValues);
      DynamicObject[] structDyObj = structServiceHelper.query("parent,projteam",projTeamIdFilter.toArray());
      Map<Long,Object> baseStructMap = new HashMap<>(structDyObj.length);
      for (DynamicObject dyObj : structDyObj) {
         baseStructMap.put(dyObj.getLong("projteam.id"), dyObj.get("parent"));
      }
      return baseStructMap;
   }


   /**
    * 打开操作确认及导出页面
    * @param selectedRows 列表勾选项
    * @param fitDyObjList 符合条件数据集合
    * @param notFitDyObjSet 不符合条件数据集合
    * @param projTeamDyObjColl 导出数据源
    * @param opType 启用/删除
    */
   private void showForm(ListSelectedRowCollection selectedRows, List<DynamicObject> fitDyObjList, Set<DynamicObject> notFitDyObjSet, DynamicObjectCollection projTeamDyObjColl, String opType) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId(this.projectTeamPageInfoModel.getOperConfirmPageNumber());
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCustomParam("allnum", String.valueOf(selectedRows.size()));
      showParameter.setCustomParam("fitnum", String.valueOf(fitDyObjList.size()));
      showParameter.setCustomParam("nofitnum", String.valueOf(notFitDyObjSet.size()));
      showParameter.setCustomParam("isvalidedate", false);
      showParameter.setCustomParam("isinvalidedate", false);
      showParameter.setCustomParam("operation", ResManager.loadKDString("项目团队",
            "ProjectTeamTreeList_1", "hrmp-hbos-formplugin"));
      showParameter.setCustomParam("classname", this.projectTeamPageInfoModel.getClassName());
      showParameter.setCustomParam("parameters", fitDyObjList);
      showParameter.setCustomParam("excelname", ResManager.loadKDString("操作数据详情",
            "ProjectTeamTreeList_2", "hrmp-hbos-formplugin"));
      showParameter.setCustomParam("exportdatalist",
            ProjTeamExportServiceHelper.getExportData(opType, projTeamDyObjColl));

      if("delete".equals(opType)){
         showParameter.setCustomParam("methodname", "doDelete");
         showParameter.setCustomParam("headdatalist", ProjTeamExportServiceHelper.getDeleteExportHeadData());
         showParameter.setCustomParam("opertype", "delete");
         showParameter.setCloseCallBack(new CloseCallBack(this, "callBackDelete"));
      }else if("enable".equals(opType)){
         showParameter.setCustomParam("methodname", "doEnable");
         showParameter.setCustomParam("headdatalist", ProjTeamExportServiceHelper.getEnableExportHeadData());
         showParameter.setCustomParam("opertype", "enable");
         showParameter.setCloseCallBack(new CloseCallBack(this, "callBackEnable"));
      }

      getView().showForm(showParameter);
   }


   /**
    * When the include-children checkbox changes, a click on the current node is simulated, so the
    * list filter is built again with the new isIncludeGrand value.
    */
   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      // 修改变更"包括下级"重新刷新下级结构树的项目团队
      if ("chkincludechild".equals(e.getProperty().getName())) {
         // 获取当前焦点选中节点
         Object currentNodeId = this.getTreeModel().getCurrentNodeId();
         if (StringUtils.isNotBlank(currentNodeId)) {
            this.treeListView.getTreeView().treeNodeClick("", currentNodeId.toString());
         }
      }
   }

   /**
    * Handles four returns: bulk enable, bulk delete, dissolve confirm and the dissolve warning
    * dialog. Each one returns early when there is no return data.
    */
   @Override
   public void closedCallBack(ClosedCallBackEvent event) {
      super.closedCallBack(event);
      String actionId = event.getActionId(); // 标识

      // 接收启用操作，返回值 true返回刷新列表
      if ("callBackEnable".equals(actionId)) {
         Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
         if (returnData == null)
            return;

         JSONArray jsonArray = (JSONArray) returnData.get("parameters");
         if (jsonArray == null || jsonArray.isEmpty())
            return;

         List<Long> projTeamIdList = new ArrayList<>(jsonArray.size());
         for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject)JSONObject.toJSON(object);
            Long Id = jsonObject.getLong("id");
            projTeamIdList.add(Id);
         }

         HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
         QFilter qFilter = new QFilter("enable","=","1");
         qFilter.and("id",QCP.in,projTeamIdList);
         DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("enable",qFilter.toArray());
         // Success is shown only when every returned id now has enable 1. Example: three ids
         // returned with two enabled shows nothing and does not refresh.
         if(collection.size() == jsonArray.size()){
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功！", "ProjectTeamTreeList_5", "hrmp-hbos-formplugin"));
            getView().invokeOperation("refresh");
         }

      } else if ("callBackDelete".equals(actionId)) {
         Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
         if (returnData == null) {
            return;
         }
         // Any non-empty parameters list counts as a successful delete, and the tree is then
         // rebuilt.
         List<DynamicObject> object = (List<DynamicObject>) returnData.get("parameters");
         if (object == null || object.isEmpty()) {
            return;
         } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！","ProjectTeamTreeList_4", "hrmp-hbos-formplugin"));
            this.initializeTreeList();
         }
      } else if (this.projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber().equals(actionId)) {
         //解散
         if(event.getReturnData() == null){
            return;
         }
         // A true return from the confirm form means the team was dissolved, so the tree is
         // rebuilt and the list is refreshed.
         if( (boolean)event.getReturnData()){
            this.getView().showSuccessNotification(ResManager.loadKDString("解散成功", "ProjectTeamQueryListPlugin_3", "hrmp-hbos-formplugin"));
            this.initializeTreeList();
            getView().invokeOperation("refresh");
         }
      }else if(this.projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber().equals(actionId)){
         //解散操作弹窗
         if(event.getReturnData() == null){
            return;
         }else if( (boolean)event.getReturnData()){
            // A true return from the warning dialog moves on to the confirm form. False ends the
            // flow.
            this.showConfirmForm();
         }
      }
   }

   /**
    * Rebuilds the tree from scratch. It clears every node from the view and fires tree
    * initialization again through the plugin proxy. Then it sets the model's root as the current
    * node, puts that root back into the view, and refreshes both the tree and the list.
    */
   private void initializeTreeList() {
      ITreeListView treeListView = this.getTreeListView();
      treeListView.getTreeView().deleteAllNodes();
      ListViewPluginProxy service = (ListViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
      service.fireInitializeTree();

      ITreeModel treeModel = this.getTreeModel();
      TreeNode root = treeModel.getRoot();
      this.getTreeListView().getTreeModel().setCurrentNodeId(root.getId());
      this.treeListView.getTreeView().addNode(root);
      this.treeListView.refreshTreeView();

      ((ListView)this.getView()).refresh();
   }
}
