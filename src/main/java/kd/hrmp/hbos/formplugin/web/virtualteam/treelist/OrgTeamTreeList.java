/*
 * Builds a lazily loaded tree that mixes administrative-organization nodes and virtual-team nodes
 * for a tree list page, limited to organizations the current user has permission on. The root is
 * the deepest common structure above the organizations that own permitted teams. Expanding or
 * clicking a node queries its children: teams under an org or under a parent team, plus next-level
 * orgs for org nodes. It then links them into a hierarchy and sets each node's data to "adminOrg"
 * or "orgTeam", so later expansion and list filtering know which query to run. Permitted org ids,
 * the permission filter and the show-disabled flag are kept in the page cache; protected hooks
 * return null or empty values here and can be overridden.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.virtualteam.OrgTeamSeviceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * description: 虚拟团队树形列表描述
 */
public class OrgTeamTreeList extends HRStandardTreeList {

	/**
	 * Map key for the node kind; genTreeNode also copies its value into the node data, which later
	 * lookups branch on.
	 */
	private static final String ADMINORG_ORGTEAM_FLAG = "adminOrgFlag";
	/**
	 * Map key for an admin org's enable value; only admin-org rows set it, so only those nodes can
	 * be greyed out.
	 */
	private static final String ADMINORG_ENABLE_STATUS = "adminOrgEnableStatus";
	/**
	 * Text color applied by genTreeNode when an enable status is present and is not "1".
	 */
	private static final String DISABLED_COLOR = "#999999";
	private static final String ADMINORG = "adminOrg";
	private static final String ORGTEAM = "orgTeam";

	/**
	 * Prefix of every field path in the queries, e.g. "virtteam" gives
	 * "virtteam.belongadminorg.id" and "virtteam.enable".
	 */
	private String baseEntityFieldName;

	/**
	 * Supplies the struct page passed to the superclass and the form id of the tree filter dialog.
	 */
	protected VirtTeamInfoModel virtTeamPageInfoModel;


	public OrgTeamTreeList() {
		// Default setup: a fresh info model, the "virtteam" field prefix and false for the
		// include-child argument.
		this(new VirtTeamInfoModel(), "virtteam", false);
	}

	public OrgTeamTreeList(VirtTeamInfoModel virtTeamPageInfoModel,String baseEntityFieldName,boolean isIncludChild) {
		super(virtTeamPageInfoModel.getVirtTeamStructPage(),isIncludChild);
		this.virtTeamPageInfoModel=virtTeamPageInfoModel;
		this.baseEntityFieldName=baseEntityFieldName;
	}

	@Override
	public void initializeTree(EventObject e) {
		// Only the root is built here; children are loaded on demand by refreshNode and
		// treeNodeClick.
		initStandardTree();
	}

	/**
	 * 
	 *初始化标准树形结构<br>
	 */
	private void initStandardTree() {
		// The root becomes the current node, so the first list filter is built for it.
		TreeNode root=getTreeRootNode();
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());
	}

	/**
	 * 
	 *获取树根节点<br>
	 *返回描述: @return<br> <br>
	 */
	protected TreeNode getTreeRootNode() {
		TreeNode root=new TreeNode();
		// When no struct row is returned, the superclass default root is used instead.
		DynamicObject rootDy=getRootDynamicObject();
		if(rootDy==null) {
			return this.getDefaultRoot();
		}
		String rootId=rootDy.getString("id");
		String rootName=rootDy.getString("name");
		String rootLongNumber=rootDy.getString("structlongnumber");
		root.setId(rootId);
		root.setText(rootName);
		root.setData(rootLongNumber);
		root.setParentid("");
		root.setChildren(new ArrayList<>());
		// The root starts opened with an empty child list, so the tree asks for its children.
		root.setIsOpened(true);
		List<TreeNodeLabel> labelList = getTreeNodeLabel(ADMINORG);
		root.setLabelPara(labelList);
		// The root is always an admin-org node; this replaces the long number stored above, and
		// refreshNode and buildNodeClickFilter read this flag to pick admin-org queries.
		root.setData(ADMINORG);
		return root;
	}

	/**
	 * 
	 *加载根节点数据DynamicObject<br>
	 *返回描述: @return<br> <br>
	 */
	protected DynamicObject getRootDynamicObject() {
		String rootId=getRootId();
		// The computed id is also stored in the superclass before its struct row is loaded.
		super.setRootId(rootId);
		List<Long> idList=new ArrayList<>(1);
		idList.add(Long.valueOf(rootId));
		DynamicObjectCollection adminStructByOrgIds = OrgTeamSeviceHelper.getAdminStructByOrgIds(idList);
		return adminStructByOrgIds.get(0);
	}

	/**
	 * 
	 *获取树根structId
	 * <br>
	 */
	public String getRootId() {
		// These are the owning admin orgs of the permitted teams; the root must sit at or above
		// all of them.
		List<Long> interAdminOrgList=getPermOrgTeamBelongOrgs();
		if(interAdminOrgList.isEmpty()) {
			// Falls back to the fixed id "100000" when no permitted team exists; the same id is
			// returned at each dead end below.
			return "100000";
		}
		DynamicObjectCollection adminStructDyObjs = OrgTeamSeviceHelper.getAdminStructByOrgIds(interAdminOrgList);
		if(adminStructDyObjs.isEmpty()) {
			return "100000";
		}
		if(adminStructDyObjs.size()==1) {
			// A single owning structure is itself the root.
			return adminStructDyObjs.get(0).getString("id");
		}else {
			// With several owners, the root is the structure at their shared long number prefix,
			// e.g. owners "1!2!5" and "1!2!7!9" give "1!2", whose row id is returned.
			String parentStructLongNumer=getParentStructLongNumber(adminStructDyObjs);
			if(HRStringUtils.isEmpty(parentStructLongNumer)||HRStringUtils.equals(parentStructLongNumer, "100000")) {
				return "100000";
			}
			List<String> structNumbers=new ArrayList<>(1);
			structNumbers.add(parentStructLongNumer);
			DynamicObjectCollection adminOrgDy = OrgTeamSeviceHelper.getAdminStructByStructLongNumber(structNumbers);
			if(!adminOrgDy.isEmpty()) {
				DynamicObject parentDy=adminOrgDy.get(0);
				return parentDy.getString("id");
			}else {
				return "100000";
			}
		}
	}

	/**
	 * Finds the deepest long number shared by all given structures. Long numbers are '!'-separated
	 * paths; the shortest one (fewest segments) is the candidate, and each of its segments is kept
	 * while every long number has it at the same position. Example: "1!2!5" and "1!2!7!9" give
	 * "1!2".
	 */
	private String getParentStructLongNumber(DynamicObjectCollection adminStructDyObjs) {
		String minStructLongNumber="";
		Set<String> structLongNumSet=new HashSet<>();
		int minLongNumberCount=Integer.MAX_VALUE;
		for(DynamicObject adminStructDy:adminStructDyObjs) {
			String structLongNum=adminStructDy.getString("structlongnumber");
			// Counts path segments, so "1!2!5" counts 3; the shortest path bounds how deep the
			// shared prefix can go.
			int longNumberCount = structLongNum.split("!").length;
			if(minLongNumberCount>longNumberCount) {
				minStructLongNumber=structLongNum;
				minLongNumberCount=longNumberCount;
			}
			structLongNumSet.add(structLongNum);
		}
		String[] splitStructNumbsers = minStructLongNumber.split("!");
		// The first segment of the shortest path is kept without checking it against the others.
		StringBuilder tempStructNumber=new StringBuilder(splitStructNumbsers[0]);
		tempStructNumber.append('!');
		for(int i=1;i<minLongNumberCount;i++) {
			for(String strucLongNumber:structLongNumSet) {
				// Both sides end with '!' so whole segments are compared: for "1!20!3" against
				// prefix "1!" plus "2", "1!20!3!" does not start with "1!2!", so "1" is returned.
				if(!(strucLongNumber+'!').startsWith(tempStructNumber.toString()+splitStructNumbsers[i]+'!')) {
					// Drops the trailing '!' of the prefix built so far.
					return tempStructNumber.substring(0,tempStructNumber.length()-1);
				}
			}
			tempStructNumber.append(splitStructNumbsers[i]).append('!');
		}
		// Every segment matched, so the shortest path is itself the common ancestor, e.g. "1!2"
		// and "1!2!3" give "1!2".
		return minStructLongNumber;
	}

	/**
	 * 
	 *获取当前用户的权限组织<br>
	 *返回描述: @return<br>
	 * List< Long><br>
	 */
	protected List<Long> getPermOrgs() {
		Long userId=Long.valueOf(RequestContext.get().getUserId());
		List<Long> orgIds;
		// The list is stored as JSON under "permorgids"; only the first call in a page calls the
		// HR service with the user id, and later calls read the cache.
		String orgIdsString=this.getPageCache().get("permorgids");
		if(!HRStringUtils.isEmpty(orgIdsString)) {
			orgIds= SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
		}else {
			orgIds=(List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", 
					"getAllOrgListFromPermFiles", new Object[] {userId});
			this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
		}
		return orgIds;
	}

	/**
	 * 
	 *获取用户组织权限围集合内的虚拟团队所属行政组织id集合<br>
	 *返回描述: @return<br>
	 * List< Long><br>
	 */
	private List<Long> getPermOrgTeamBelongOrgs() {
		List<Long> orgIds=getPermOrgs();
		// No permitted orgs means no teams can be found, so the query is skipped.
		if(orgIds.isEmpty()) {
			return new ArrayList<>(0);
		}
		// The query aliases belongadminorg.id as id and applies the enable filters, so each row
		// gives the owning org of one team; the same org can appear several times.
		DynamicObjectCollection orgTeamStructs = getOrgTeamStructByOrgList(orgIds);
		List<Long> virtualBelongOrgIdList=new ArrayList<>();
		for(DynamicObject orgTeamStruct:orgTeamStructs) {
			Long adminorgId=orgTeamStruct.getLong("id");
			virtualBelongOrgIdList.add(adminorgId);
		}
		return virtualBelongOrgIdList;
	}

	/**
	 * 
	 *根据父节点类型加载整个树所有数据<br>
	 *参数描述:<br>
	 * @param parentId节点前端id
	 * @param adminOrgFlag父节点类型构造树<br>
	 *返回描述: @return<br>
	 * List< Map< String, String>> 树集合<br>
	 */
	protected List<Map<String, String>> getAllTreeViewCollection(String parentId,String adminOrgFlag) {
		List<Long> permOrgs=getPermOrgs();
		List<Map<String, String>> orgTeamDyColl ;
		// Without permitted orgs no team rows are loaded, though admin-org children may still be
		// added below.
		if(permOrgs.isEmpty()) {
			orgTeamDyColl=new ArrayList<>();
		}else {
			orgTeamDyColl=getOrgTeamTreeViewCollection(parentId,adminOrgFlag);
		}
		// Only admin-org parents get admin-org children; team nodes have only team children.
		if(HRStringUtils.equals(ADMINORG,adminOrgFlag)) {
			List<Map<String, String>> orgDyColl = getAdminOrgTreeViewCollection(parentId);
			orgTeamDyColl.addAll(orgDyColl);
		} 
		return orgTeamDyColl;
	}

	/**
	 * 
	 *获得以parentId为root的行政组织结构树，不包含虚拟团队结构树<br>
	 *返回描述: @return<br> <br>
	 */
	private List<Map<String, String>> getAdminOrgTreeViewCollection(String parentId) {
		// Admin-org children are shown only where they lead to a permitted team, so none are
		// returned when there is no such team.
		List<Long> belongOrgIdList=getPermOrgTeamBelongOrgs();
		if(belongOrgIdList.isEmpty()) {
			return new ArrayList<>(0);
		}
		List<Long> idList=new ArrayList<>(1);
		idList.add(Long.valueOf(parentId));
		DynamicObjectCollection parentStructs=OrgTeamSeviceHelper.getAdminStructByOrgIds(idList);
		DynamicObject parentStruct=parentStructs.get(0);
		// Long number of the expanded org, used as the prefix that owners below it must share.
		String structLongNumber=parentStruct.getString("structlongnumber");
		DynamicObjectCollection adminOrgStructByOrgIds = OrgTeamSeviceHelper.getAdminStructByOrgIds(belongOrgIdList);
		Set<String> childLongNumbers=new HashSet<>();
		String tempStructNumber;
		int index;
		// Each owner below the parent is cut back to the one child segment on its path, e.g.
		// parent "1!2" and owner "1!2!7!9" give "1!2!7"; the set merges owners that share that
		// child.
		for(DynamicObject orgStruct:adminOrgStructByOrgIds) {
			String childLongNumber=orgStruct.getString("structlongnumber");
			if(childLongNumber.startsWith(structLongNumber+'!')) {
				tempStructNumber=childLongNumber.substring(structLongNumber.length()+1,childLongNumber.length());
				index=tempStructNumber.indexOf('!');
				if(index>0) {
					tempStructNumber=tempStructNumber.substring(0, index);
				}
				childLongNumbers.add(structLongNumber+'!'+tempStructNumber);
			}
		}
		List<String> childLongNumberList=new ArrayList<>(childLongNumbers);
		DynamicObjectCollection queryColl=OrgTeamSeviceHelper.getAdminStructByStructLongNumber(childLongNumberList);
		List<Map<String, String>> resultList=new ArrayList<>();
		for(DynamicObject dy:queryColl) {
			Map<String, String> map=new HashMap<>();
			map.put("id", dy.getString("id"));
			map.put("name", dy.getString("name"));
			map.put("parent", dy.getString("parent"));
			// Admin-org nodes are always marked non-leaf, so each one can be expanded.
			map.put("isleaf", "0");
			map.put(ADMINORG_ENABLE_STATUS, dy.getString("enable"));
			map.put(ADMINORG_ORGTEAM_FLAG, ADMINORG);
			resultList.add(map);
		}
		return resultList;
	}

	protected List<TreeNode> getTreeChildNodes(String parentId,String adminOrgFlag){
		List<TreeNode> nodes=new ArrayList<>();
		List<Map<String, String>> treeView = getAllTreeViewCollection(parentId,adminOrgFlag);
		if(!treeView.isEmpty()) {
			for(Map<String, String> map:treeView) {
				nodes.add(genTreeNode(map));
			}
		}
		//处理层级关系
		List<TreeNode> list=new ArrayList<>();
		// Indexes the batch by id so each node can find its parent within the same batch.
		Map<String,TreeNode> dctItems=new HashMap<>(nodes.size());
		for(TreeNode node:nodes) {
			dctItems.put(node.getId(), node);
		}
		TreeNode parentNode;
		// A node whose parent is in the batch is nested under it; all others, typically those
		// under the expanded node, become top-level results.
		for(TreeNode node:nodes) {
			parentNode=dctItems.get(node.getParentid());
			if(parentNode!=null) {
				if(parentNode.getChildren()==null) {
					parentNode.addChildren(new ArrayList<>());
				}
				parentNode.getChildren().add(node);
			}else {
				list.add(node);
			}
		}
		return list;
	}

	/**
	 * 
	 *某个节点下的虚拟团队下属组织和所有下级虚拟团队<br>
	 *返回描述: @return<br> <br>
	 */
	private List<Map<String, String>> getOrgTeamTreeViewCollection(String parentId,String adminOrgFlag) {
		// The flag decides whether children are found by parent team or by owning admin org.
		DynamicObjectCollection queryColl=getOrgTeamStructByParentId(parentId,adminOrgFlag);
		List<String> orgTeamIdList=getOrgTeamIdList(queryColl);
		// The stored isleaf is replaced with one based on actual child counts before the maps are
		// built.
		resetOrgTeamIsLeafFieldOfSubTreeNode(queryColl,orgTeamIdList);
		List<Map<String, String>> resultList=new ArrayList<>();
		for(DynamicObject dy:queryColl) {
			Map<String, String> map=new HashMap<>();
			map.put("id", dy.getString("id"));
			map.put("name", dy.getString("name"));
			String parent = dy.getString("parent");
			// Top-level teams have an empty or "0" parent, so they are placed under the node with
			// their owning admin org id instead.
			if(HRStringUtils.isEmpty(parent)||"0".equals(parent)) {
				parent=dy.getString(baseEntityFieldName+".belongadminorg.id");
			}
			map.put("parent", parent);
			// Stored as "1" or "0" because genTreeNode tests for "0" to give a node an expandable
			// child list.
			map.put("isleaf", dy.getBoolean("isleaf")?"1":"0");
			map.put(ADMINORG_ORGTEAM_FLAG, "orgTeam");
			resultList.add(map);
		}
		return resultList;
	}

	/**
	 * 
	 *修正树节点是否为叶子节点<br>
	 *返回描述: @param queryColl<br> <br>
	 */
	private void resetOrgTeamIsLeafFieldOfSubTreeNode(DynamicObjectCollection queryColl,List<String> orgTeamIdList) {
		// With no rows the stored isleaf values are left untouched.
		if(!orgTeamIdList.isEmpty()) {
			Map<String,Integer> subOrgCountMap=getSubOrgTeamCountMap(orgTeamIdList);
			long id;
			int size=queryColl.size();
			for(int i=0;i<size;i++) {
				DynamicObject dynObj=queryColl.get(i);
				id=dynObj.getLong("id");
				// A team is a leaf unless the count query found a child for it; since that query
				// applies the enable filters, a team whose children are all filtered out shows as
				// a leaf.
				if(subOrgCountMap.get(String.valueOf(id))!=null&&subOrgCountMap.get(String.valueOf(id))>0) {
					dynObj.set("isleaf", Boolean.FALSE);
				}else {
					dynObj.set("isleaf", Boolean.TRUE);
				}
			}
		}
	}

	/**
	 * 
	 *根据记录id获得节点上所有下属虚拟团队和虚拟组织<br>
	 *返回描述: @param orgTeamId记录id<br>
	 *DynamicObjectCollection结果集<br>
	 */
	protected DynamicObjectCollection getOrgTeamChildByOrgTeamId(Object orgTeamId) {
		// With include-child on, the result holds the team and its whole subtree; otherwise only
		// the team and its direct children.
		boolean isIncludeChild=isIncludeGrand();
		QFilter structFilter;
		if(isIncludeChild) {
			structFilter=new QFilter(baseEntityFieldName+".id", "=", orgTeamId);
			DynamicObject focusDyObj=OrgTeamSeviceHelper.queryOne(getEntityName(),"structlongnumber" , 
					new QFilter[] {structFilter});
			String structLongNumber=focusDyObj.getString("structlongnumber");
			// The like pattern "<longnumber>!%" matches every structure below the team.
			String conditionStr=structLongNumber+"!"+"%";
			QFilter structLongNumFilter=new QFilter("structlongnumber","like",conditionStr);
			structFilter.or(structLongNumFilter);
		}else {
			// Direct children by parent, or'ed with the team itself.
			structFilter=new QFilter("parent","=", orgTeamId);
			structFilter.or(new QFilter(baseEntityFieldName+".id", "=", orgTeamId));
		}
		// Returns team ids aliased as id; unlike the tree queries, no enable filters are added
		// here.
		return OrgTeamSeviceHelper.getOrgTeamStruct(getEntityName(),baseEntityFieldName+".id id", 
				new QFilter[] {structFilter});
	}

	/**
	 * 
	 *根据行政组织id获得该节点下属的所有虚拟团队<br>
	 *返回描述: @return<br>
	 * DynamicObjectCollection返回虚拟团队结果集<br>
	 */
	protected DynamicObjectCollection getOrgTeamChildByAdminOrgId(String orgId) {
		QFilter structFilter;
		List<Long> ids=new ArrayList<>();
		boolean isIncludeChild=isIncludeGrand();
		// With include-child on, teams owned by this org or by any permitted child org are
		// returned.
		if(isIncludeChild) {
			//展示子节点
			List<Long> orgIdList=new ArrayList<>(1);
			orgIdList.add(Long.valueOf(orgId));
			DynamicObjectCollection adminStructs = OrgTeamSeviceHelper.getAdminStructByOrgIds(orgIdList);
			DynamicObject adminStruct=adminStructs.get(0);
			String structLongNumber=adminStruct.getString("structlongnumber");
			// Child structures are limited to the user's permitted orgs.
			DynamicObjectCollection childAdminStructs=OrgTeamSeviceHelper.getChildAdminStructByStructLongNumber(structLongNumber,getPermOrgs());
			Long adminOrgId;
			for(DynamicObject childAdminStruct:childAdminStructs) {
				adminOrgId=childAdminStruct.getLong("id");
				ids.add(adminOrgId);
			}
			// The org itself is added so its own teams are included.
			ids.add(Long.valueOf(orgId));
			structFilter=new QFilter(baseEntityFieldName+".belongadminorg.id", "in", ids);
		}else {
			//不展示子节点
			QFilter adminOrgFilter=new QFilter(baseEntityFieldName+".belongadminorg.id", "=", orgId);
			DynamicObject[] virtTeamStructDyObjs = HRBaseDaoFactory.getInstance(
					getEntityName()).query("structlongnumber,"+baseEntityFieldName+".id", adminOrgFilter);
			String structNumber;
			for(DynamicObject virtTeamStructDyObj:virtTeamStructDyObjs) {
				structNumber=virtTeamStructDyObj.getString("structlongnumber");
				// Without include-child, only the org's top-level teams are kept, those whose long
				// number has no '!'.
				if(structNumber!=null&&structNumber.indexOf('!')<0) {
					ids.add(Long.valueOf(virtTeamStructDyObj.getLong(baseEntityFieldName+".id")));	
				}
			}
			structFilter=new QFilter(baseEntityFieldName+".id", "in", ids);
		}
		return OrgTeamSeviceHelper.getOrgTeamStruct(getEntityName(),baseEntityFieldName+".id id", 
				new QFilter[] {structFilter});
	}

	/**
	 * 
	 *根据组织集合获取全部虚拟团队<br>
	 *返回描述: @return<br>
	 * DynamicObjectCollection虚拟团队结果集<br>
	 */
	private DynamicObjectCollection getOrgTeamStructByOrgList(List<Long> orgIdList) {
		QFilter permOrgFilter=new QFilter(baseEntityFieldName+".belongadminorg.id", "in", orgIdList);
		StringBuilder selectProperties=new StringBuilder();
		selectProperties.append(baseEntityFieldName)
		.append(".belongadminorg.id")
		.append(" id");
		// The enable filters are appended to the permission filter.
		QFilter[] treeFilter = getFilterArrayByFilterParams(permOrgFilter);
		return OrgTeamSeviceHelper.getOrgTeamStruct(getEntityName(), selectProperties.toString(), treeFilter);
	}

	/**
	 * 
	 *获得某个节点下的所有下属信息<br>
	 *返回描述: @return<br>
	 * DynamicObjectCollection查询结果<br>
	 */
	private DynamicObjectCollection getOrgTeamStructByParentId(String parentId,String adminOrgFlag) {
		StringBuilder selectFields=new StringBuilder();
		selectFields.append(baseEntityFieldName).append(".id id, ");
		selectFields.append(baseEntityFieldName).append(".name name,");
		selectFields.append(baseEntityFieldName).append(".belongadminorg.id");
		// Selects the parent, the long number aliased as longnumber, and isleaf, which the leaf
		// reset overwrites.
		selectFields.append(",parent,structlongnumber longnumber,isleaf");
		QFilter parentIdFilter=null;
		// Any flag other than the two known ones leaves the parent filter null, so only the enable
		// filters apply.
		if(HRStringUtils.equals("orgTeam", adminOrgFlag)) {
			parentIdFilter=new QFilter("parent.id", "=", parentId);
		}else if(HRStringUtils.equals("adminOrg", adminOrgFlag)) {
			parentIdFilter=new QFilter(baseEntityFieldName+".belongadminorg.id", "=", parentId);
		}
		QFilter[] filters=getFilterArrayByFilterParams(parentIdFilter);
		return OrgTeamSeviceHelper.getOrgTeamStruct(getEntityName(), selectFields.toString(), filters);
	}

	/**
	 * 
	 *提取树节点对象id集合<br>
	 *返回描述: @return<br>
	 * List< String><br>
	 */
	private List<String> getOrgTeamIdList(DynamicObjectCollection dynObjColl) {
		List<String> orgIdList=new ArrayList<>(dynObjColl.size());
		int size=dynObjColl.size();
		for(int i=0;i<size;i++) {
			// Ids become strings so they match the string keys of getSubOrgTeamCountMap.
			orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
		}
		return orgIdList;
	}
	
	private TreeNode genTreeNode(Map<String, String> map) {
		TreeNode node=new TreeNode();
		String parentId=map.get("parent");
		node.setParentid(parentId);
		String nodeId=map.get("id");
		String nodeName=map.get("name");
		// A row with no id or name yields a node that carries only its parent id.
		if(HRStringUtils.isEmpty(nodeId)||HRStringUtils.isEmpty(nodeName)) {
			return node;
		}else {
			String longNumber=map.get("longnumber");
			node.setId(nodeId);
			node.setText(nodeName);
			node.setData(longNumber);
			String enableStatus=map.get(ADMINORG_ENABLE_STATUS);
			// Rows without the status key (all team rows) are never greyed.
			if(enableStatus!=null&&!HRStringUtils.equals(enableStatus, "1")) {
				node.setColor(DISABLED_COLOR);
			}
			String isLeaf=map.get("isleaf");
			// Non-leaf nodes get an empty child list so the tree shows them as expandable; leaves
			// keep no list.
			if("0".equals(String.valueOf(isLeaf))) {
				List<TreeNode> list=new ArrayList<>();
				node.setChildren(list);
			}
		
			String adminOrgFlag=map.get(ADMINORG_ORGTEAM_FLAG);
			List<TreeNodeLabel> labelList = getTreeNodeLabel(adminOrgFlag);
			node.setLabelPara(labelList);
			// The kind flag replaces the long number set above; expansion and filtering read this
			// flag.
			node.setData(adminOrgFlag);
			return node;
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId=e.getNodeId().toString();
		TreeNode node=this.getTreeModel().getRoot().getTreeNode(nodeId, 15);
		// The node's kind flag selects which child queries run.
		Object flag=node.getData();
		List<TreeNode> childNodes=getTreeChildNodes(nodeId, flag.toString());
		// The root is never forced open here; other nodes open only when children were found.
		if(!this.getTreeModel().getRoot().getId().equals(nodeId)&&!childNodes.isEmpty()) {
			node.setIsOpened(true);
		}
		// Children are replaced, not merged, so a refresh drops any earlier child nodes.
		node.setChildren(childNodes);
		e.setChildNodes(childNodes);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String currentNodeId=e.getNodeId().toString();
		TreeNode currentNode=this.getTreeModel().getRoot().getTreeNode(currentNodeId, 15);
		if(currentNode!=null) {
			if(currentNode.getChildren()!=null) {
				List<TreeNode> children=currentNode.getChildren();
				int maxDepth=children.size();
				List<String> childIdList=new ArrayList<>(maxDepth);
				// Existing children are removed from the view (last first) and from the model
				// before reloading, so repeated clicks do not add duplicates.
				for(int i=maxDepth-1;i>=0;i--) {
					TreeNode childNode=children.get(i);
					this.treeListView.getTreeView().deleteNode(childNode.getId());
					childIdList.add(childNode.getId());
				}
				if(maxDepth>0) {
					TreeListModel treeListModel=(TreeListModel)this.getTreeModel();
					treeListModel.deleteNodes(childIdList, true);
				}
			}
			Object data=currentNode.getData();
			List<TreeNode> childNodes=getTreeChildNodes(currentNodeId, data.toString());
			// With no children found, the empty list is still passed to the model and the view
			// gets nothing.
			if(childNodes==null||childNodes.isEmpty()) {
				TreeListModel treeListModel=(TreeListModel)this.getTreeModel();
				treeListModel.addNodes(currentNodeId, childNodes);
				return;
			}
			int size=childNodes.size();
			// Each child is added to the view first, then the whole list to the model under the
			// clicked node.
			for(int i=0;i<size;i++) {
				TreeNode treeNode=childNodes.get(i);
				this.treeListView.getTreeView().addNode(treeNode);
			}
			if(!childNodes.isEmpty()) {
				TreeListModel treeList=(TreeListModel)this.getTreeModel();
				treeList.addNodes(currentNodeId, childNodes);
			}
		}
	}
	
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e){
		// The node filter comes from hooks that return null here, so only the permission filter
		// applies unless they are overridden.
		QFilter filter = buildNodeClickFilter(e);
		QFilter permFiter=getPermFilter();
		if(filter!=null) {
			filter.and(permFiter);
			e.addQFilter(filter);
			// Cancelling after adding the filter makes these filters stand in for the event's
			// default handling; when both filters are null nothing is added and the event is not
			// cancelled.
			e.setCancel(true);
		}else if(permFiter!=null) {
			e.addQFilter(permFiter);
			e.setCancel(true);
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The permission filter is added to the list filters, and rows are sorted by "index".
		e.getQFilters().add(getPermFilter());
		e.setOrderBy("index");
	}

	/**
	 * 
	 * 获取虚拟团队列表过滤条件<br>
	 * 返回描述: @return<br>
	 * <br>
	 */
	public QFilter getPermFilter() {
		QFilter permFilter;
		// The filter is stored as JSON under "permfilter" and built only once per page.
		String permFilterString=this.getPageCache().get("permfilter");
		if(!HRStringUtils.isEmpty(permFilterString)) {
			permFilter=(QFilter)SerializationUtils.fromJsonString(permFilterString, QFilter.class);
		}else {
			HRFilterFieldInfo hrFilterFieldInfo;
			hrFilterFieldInfo= getHRFilterFieldInfo();
			// Built from getHRFilterFieldInfo, which here has an empty field list.
			permFilter=HRCommonFilterTool.assembleQFilterInfo(hrFilterFieldInfo);	
			this.getPageCache().put("permfilter", SerializationUtils.toJsonString(permFilter));
		}
		return permFilter;
	}
	
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		String focusNodeId=e.getNodeId().toString();
		QFilter parentFilter=null;
		TreeNode root=this.getTreeModel().getRoot();
		TreeNode treeNode=root.getTreeNode(focusNodeId, 15);
		// A node that cannot be found in the model produces no filter.
		if(treeNode==null) {
			return null;
		}
		Object data=treeNode.getData();
		if(HRStringUtils.equals(ADMINORG,data.toString())) {	
			parentFilter=getAdminOrgFilter(focusNodeId);
		}else if(HRStringUtils.equals(ORGTEAM,data.toString())) {
			parentFilter=getOrgTeamFilter(focusNodeId);
		}
		return parentFilter;
	}


	/**
	 * 
	 *获取是否展示子节点<br>
	 *返回描述: @return<br> <br>
	 */
	protected boolean isIncludeGrand() {
		// Defaults to true when the "chkincludechild" field has no value.
		boolean isIncludeGrand=true;
		Object includeChild = this.getModel().getValue("chkincludechild");
		if(includeChild!=null) {
			isIncludeGrand=Boolean.parseBoolean(includeChild.toString());
		}
		return isIncludeGrand;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Changing the include-child checkbox refreshes the current node so its content matches
		// the new setting.
		if("chkincludechild".equals(e.getProperty().getName())) {
			String currentNodeId=(String)this.getTreeModel().getCurrentNodeId();
			if(!HRStringUtils.isEmpty(currentNodeId)) {
				treeListView.refreshTreeNode(currentNodeId);
			}
		}
	}

	protected QFilter getOrgTeamFilter(String focusNodeId) {
		return null;
	}
	
	protected QFilter getAdminOrgFilter(String focusNodeId) {
		return null;
	}

	/**
	 * 
	 *批量计算下级虚拟团队数目<br>
	 *返回描述: @param orgTeamIdList<br>
	 *Map< String, Integer><br>
	 */
	private Map<String, Integer> getSubOrgTeamCountMap(List<String> orgTeamIdList) {
		// Counts child rows per parent team, e.g. rows with parents 5, 5 and 8 give {"5":2,"8":1};
		// the enable filters apply, so hidden teams are not counted.
		QFilter orgTeamFilter=new QFilter("parent.id", "in", orgTeamIdList);
		String selectProperties="parent.id id";
		QFilter[] treeFilter = getFilterArrayByFilterParams(orgTeamFilter);
		DynamicObjectCollection orgTeamStructs = OrgTeamSeviceHelper.getOrgTeamStruct(
				getEntityName(), selectProperties, treeFilter);
		Map<String, Integer> result=new HashMap<>();		
		Long parentId;
		for(DynamicObject orgTeamStruct:orgTeamStructs) {
			parentId=orgTeamStruct.getLong("id");
			Integer integer = result.get(parentId.toString());
			if(integer==null) {
				integer=1;
			}else {
				integer++;
			}
			result.put(parentId.toString(), integer);
		}
		return result;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Makes click receive events from the "btntreefilter" button.
		this.addClickListeners(new String[] {"btntreefilter"});
	}

	
	private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		return new CloseCallBack(plugin, actionId);
	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		// The key is lowercased before comparing with "btntreefilter".
		if(HRStringUtils.equals("btntreefilter", c.getKey().toLowerCase())) {
			showTreeFilterDialog();
		}
	}
	
	private void showTreeFilterDialog() {
		FormShowParameter formShowParameter = new FormShowParameter();
		OpenStyle openStyle = formShowParameter.getOpenStyle();
		// Opens the filter dialog as a floating form beside the filter button, at its right
		// center.
		openStyle.setShowType(ShowType.Floating);
		openStyle.setFloatingDirection(FloatingDirection.RightCenter);
		openStyle.setTargetKey("btntreefilter");
		// Closing the dialog calls back into this plugin with the action id "treefilteroperation".
		formShowParameter.setCloseCallBack(genClosedCallBack(this,"treefilteroperation"));
		formShowParameter.setFormId(this.virtTeamPageInfoModel.getTreeFilterDialog());
		// Passes on the show-disabled flag last saved by getFilterArrayByFilterParams, so the
		// dialog can show the current setting.
		String chkShowDisable = this.getPageCache().get("chkshowdisable");
		formShowParameter.setCustomParam("chkshowdisable",chkShowDisable);
		this.getView().showForm(formShowParameter);
	}
	
	
	private QFilter[] getFilterArrayByFilterParams(QFilter filterParam) {
		boolean isShowDisable=isShowDisable();
		boolean isShowUnUsing=isShowUnUsing();
		// Each call saves the current show-disabled flag, which the filter dialog later reads.
		this.getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
		List<QFilter> filterList=new ArrayList<>();
		if(filterParam!=null) {
			filterList.add(filterParam);
		}
		// Enable value "2" is excluded unless isShowUnUsing is true; it always is here, so this
		// filter is not added.
		if(!isShowUnUsing) {
			filterList.add(new QFilter(this.baseEntityFieldName+".enable","!=", "2"));
		}
		if(!isShowDisable) {
			// Enable value "0" is excluded unless disabled items are shown, e.g. a null parameter
			// with show-disabled false gives the single filter enable != "0".
			QFilter filterShowEnable=new QFilter(this.baseEntityFieldName+".enable","!=", "0");
			filterList.add(filterShowEnable);
		}
		QFilter[] result=new QFilter[filterList.size()];
		int index=0;
		for(QFilter filter:filterList) {
			result[index++]=filter;
		}
		return result;
	}
	
	protected HRFilterFieldInfo getHRFilterFieldInfo() {
		// No filter fields, so getPermFilter builds its filter from an empty list.
		return new HRFilterFieldInfo(new ArrayList<>());
	}
	
	protected List<TreeNodeLabel> getTreeNodeLabel(String adminOrgFlag) {
		// No labels here, so the nodes built by this class carry an empty label list.
		return new ArrayList<>(0);
	}
	
	protected boolean isShowDisable() {
		// A "chkshowdisable" parameter passed to this form wins; otherwise the cached value is
		// used, and false when neither is set.
		Boolean isShowDisableParam = (Boolean)this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
		if(isShowDisableParam==null) {
			String cacheStrShowDisable = this.getPageCache().get("chkshowdisable");
			return cacheStrShowDisable!=null?Boolean.parseBoolean(cacheStrShowDisable):false;
		}else {
			return isShowDisableParam;
		}
	}
	
	protected boolean isShowUnUsing() {
		// Returns true, so teams with enable value "2" are never filtered out here.
		return true;
	}
	
}
