/*
 * Builds a tree of base organizations from view 01 that do not yet exist as HR administrative
 * organizations, adding their missing ancestors so the remaining nodes hang under one root.
 * buildBaseOrgTreeNodes loads the HR org ids and all base org ids, removes the overlap, and loads
 * structure rows for both the full and the reduced id sets, indexing each by longnumber. Parents
 * are found purely by string, by cutting the last segment, so A!B!C is a child of A!B. The root
 * picked while completing ancestors is kept in rootOrgStruct and read by the tree step, so these
 * steps must run in this order on one instance.
 */
package kd.hrmp.hbos.formplugin.web.help;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.BaseOrgServiceHelper;

/**
 * 解析基础组织到HR组织，生成树
 */
public class BaseOrgTreeParseHelper {
    private static final Log logger = LogFactory.getLog(BaseOrgTreeParseHelper.class);
    /**
     * Passed as the starting id when listing the existing HR administrative organizations.
     */
    public static final String TREE_ROOTID = "100000";
    public static final String ORG_ID = "org.id";
    public static final String ORG_NAME = "org.name";
    /**
     * Separator between segments of a longnumber; every parent-child link in the tree is derived
     * from it.
     */
    public static final String SEPERATOR = "!";
    /**
     * Root of the tree, set to a row whose longnumber has a single segment. When several such rows
     * are met, the last one visited wins and only its subtree is built.
     */
    private DynamicObject rootOrgStruct = null;
    /**
     * Returns a fresh instance on each call, so rootOrgStruct is never shared between builds.
     */
    public static BaseOrgTreeParseHelper getInstance(){
        return new BaseOrgTreeParseHelper();
    }

    public TreeNode buildBaseOrgTreeNodes() {
        TreeNode treeNode;
        logger.info("1、获取全部HR组织");
        Map<String, DynamicObject> finishOrgMap = new HashMap<>();
        finishOrgMap.clear();
        rootOrgStruct = null;
        List<Long> hrOrgIds = AdminOrgBusinesServiceHelper.getSubAdminOrgList(TREE_ROOTID);
        logger.info("2、获取全部基础组织ids");
        List<Long> baseOrgIds = OrgUnitServiceHelper.getAllOrg("01");
        logger.info("3、去除hr组织中已经存在的组织");
        // Base org ids that are also HR org ids are dropped; the remaining ids are the ones the
        // tree offers.
        List<Long> orgIds = removeExistOrgIds(baseOrgIds, hrOrgIds);
        QFilter viewFilters = new QFilter("view", "=", "01");
        // This first query covers every base org, so ancestors that already exist as HR orgs can
        // still be looked up when completing levels.
        QFilter idFilters = new QFilter(ORG_ID, "in", baseOrgIds);
        // 全部组织
        DynamicObjectCollection allBaseOrgColl = BaseOrgServiceHelper.getBaseOrgstructColl(new QFilter[]{idFilters, viewFilters});

        // The id filter is reassigned to the reduced list, while the view filter is reused
        // unchanged.
        idFilters = new QFilter(ORG_ID, "in", orgIds);
        // hr组织中尚不存在的组织
        DynamicObjectCollection baseOrgColl = BaseOrgServiceHelper.getBaseOrgstructColl(new QFilter[]{idFilters, viewFilters});

        // Rows sharing a longnumber collapse to the last one read.
        Map<String, DynamicObject> allBaseOrgMap = changeCollectionToMap(allBaseOrgColl);
        Map<String, DynamicObject> baseOrgMap = changeCollectionToMap(baseOrgColl);
        logger.info("4、补全上级");
        Map<String, DynamicObject> fullLevelOrgMap = assembleFullLevelOrgMap(baseOrgMap, allBaseOrgMap);
        logger.info("5、生成树");
        treeNode = assembleTreeNodes(fullLevelOrgMap,finishOrgMap);
        return treeNode;
    }


    private Map<String, DynamicObject> changeCollectionToMap(DynamicObjectCollection orgColl) {
        Map<String, DynamicObject> baseOrgMap = new HashMap<>();
        String longNumber;
        for (DynamicObject org : orgColl) {
            longNumber = org.getString("longnumber");
            baseOrgMap.put(longNumber, org);
        }
        return baseOrgMap;
    }


    /**
     * For each remaining org, adds the org and every ancestor along its longnumber. Trace for
     * A!B!C: tag becomes A!B!C and longNumber becomes A!B, which is looked up. Then tag becomes
     * A!B and longNumber becomes A, which is looked up and taken as root. The loop ends once
     * cutting yields a string as long as its input, meaning nothing was removed.
     */
    private Map<String, DynamicObject> assembleFullLevelOrgMap(Map<String, DynamicObject> orgMap, Map<String, DynamicObject> allOrgMap) {
        Map<String, DynamicObject> fullOrgMap = Maps.newHashMapWithExpectedSize(orgMap.size());
        for (Map.Entry<String, DynamicObject> orgMapEntry : orgMap.entrySet()) {
            String key = orgMapEntry.getKey();
            String[] numbers = HRStringUtils.split(key, SEPERATOR);
            if (!HRStringUtils.isEmpty(key) && numbers.length == 1) {
                rootOrgStruct = orgMapEntry.getValue();
            }
            DynamicObject org = orgMapEntry.getValue();
            fullOrgMap.put(key, org);
            String longNumber = key;
            String tag = "";
            while (tag.length() != longNumber.length()) {
                tag = longNumber;
                longNumber = HRStringUtils.substringBeforeLast(tag, SEPERATOR);
                if (tag.length() == longNumber.length()){
                    break;
                }
                findParentInLoop(orgMap, allOrgMap, fullOrgMap, longNumber);
            }
        }
        return fullOrgMap;
    }

    /**
     * Looks the ancestor up first among the remaining orgs, then among all base orgs. If neither
     * holds it, a null is stored; the tree step later returns null for that key, which drops that
     * branch.
     */
    private void findParentInLoop(Map<String, DynamicObject> orgMap, Map<String, DynamicObject> allOrgMap, Map<String, DynamicObject> fullOrgMap, String longNumber) {
        DynamicObject parentOrg = orgMap.get(longNumber);
        if (parentOrg == null) {
            parentOrg = allOrgMap.get(longNumber);
        }
        fullOrgMap.put(longNumber, parentOrg);
        String[] parentNumbers = HRStringUtils.split(longNumber, SEPERATOR);
        if (!HRStringUtils.isEmpty(longNumber) && parentNumbers.length == 1) {
            rootOrgStruct = parentOrg;
        }
    }


    /**
     * Without a single-segment root, the result is null.
     */
    private TreeNode assembleTreeNodes(Map<String, DynamicObject> fullLevelOrgMap,Map<String, DynamicObject> finishOrgMap) {
        if(rootOrgStruct != null) {
            TreeNode rootNode = findNextLevelOrgNodes(rootOrgStruct.getString("longnumber"), fullLevelOrgMap, null,finishOrgMap);
            return rootNode;
        }else {
            return null;
        }
    }



    /**
     * Builds the node for parentLongNumber and recurses into keys whose longnumber, minus its last
     * segment, equals it. The whole map is scanned for every node, and finishOrgMap records
     * visited longnumbers so no org is attached twice. Returns null for an empty map or for a key
     * with no row.
     */
    private TreeNode findNextLevelOrgNodes(String parentLongNumber, Map<String, DynamicObject> orgMap, String parentId,Map<String, DynamicObject> finishOrgMap) {
        List<TreeNode> treeNodes = new ArrayList<>();
        treeNodes.clear();
        if(orgMap == null || orgMap.size() == 0) {
            return null;
        }

        DynamicObject orgStruct = orgMap.get(parentLongNumber);
        if(orgStruct == null){
            return null;
        }
        logger.info("递归----》key:"+parentLongNumber);
        TreeNode treeNode = new TreeNode();

        // Node ids are org ids, and each child carries its parent's org id as parentid.
        treeNode.setId(orgStruct.getString(ORG_ID));// 组织id作为节点id
        treeNode.setText(orgStruct.getString(ORG_NAME));
        treeNode.setData(orgStruct);
        if (parentId != null) {
            treeNode.setParentid(parentId);
        } else {
            // Only the root node, the one built without a parent id, starts opened.
            treeNode.setIsOpened(true);// 只展开第一层

        }

        finishOrgMap.put(parentLongNumber,orgStruct);

        String key;
        for (String s : orgMap.keySet()) {
            key = s;
            DynamicObject finishOrg = finishOrgMap.get(key);
            if(finishOrg != null) {
                continue;
            }
            //处理组织
            String longNumebr = HRStringUtils.substringBeforeLast(key, SEPERATOR);
            if (HRStringUtils.equals(longNumebr, parentLongNumber)) {
                TreeNode childrenNode = findNextLevelOrgNodes(key, orgMap,orgStruct.getString(ORG_ID),finishOrgMap);
                if (childrenNode != null) {
                    treeNode.addChild(childrenNode);
                    treeNodes.add(childrenNode);
                }
            }
        }
        if(treeNodes.size() > 0){
        }
        return treeNode;
    }



    /**
     * Keeps the order of baseOrgIds. Calling contains on a list makes each check linear in the
     * number of HR ids.
     */
    private List<Long> removeExistOrgIds(List<Long> baseOrgIds, List<Long> hrOrgIds) {
        List<Long> orgIds = new ArrayList<>();
        for(int i = 0 ;i < baseOrgIds.size(); i ++){
            Long baseOrgId = baseOrgIds.get(i);
            if(!hrOrgIds.contains(baseOrgId)){
                orgIds.add(baseOrgId);
            }
        }
        return orgIds;
    }

}
