/*
 * Keeps the virtual-team tree list in step after a team is created. The team's admin org is
 * compared with the tree's root through their structure long numbers. If the org lies outside the
 * root's subtree, the tree is cleared and rebuilt from the model's root. Otherwise the tree and
 * list are refreshed with the root selected. Every method that takes a list view does nothing when
 * it is null.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.help;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.virtualteam.OrgTeamSeviceHelper;

/**
 * 虚拟团队树的工具类处理类
 *
 */
public class OrgTeamTreeHelper {
    /**
     * 初始化树
     *
     * @param iListView
     */
    public static void initializeTree(IListView iListView) {
        if (iListView == null) {
            return;
        }
        ITreeListView orgTeamTreeView = iListView.getTreeListView();
        // Old nodes are cleared first, so the root added below is the only top-level node after
        // rebuilding.
        orgTeamTreeView.getTreeView().deleteAllNodes();
        ListViewPluginProxy pluginProxy = (ListViewPluginProxy)iListView.getService(FormViewPluginProxy.class);
        //触发树初始化事件
        pluginProxy.fireInitializeTree();
        //初始化当前树列表信息
        ITreeModel treeModel = orgTeamTreeView.getTreeModel();
        // The root is read only after the initialize-tree event has been fired; it is then added
        // to the view, and the tree and list are refreshed.
        TreeNode root = treeModel.getRoot();
        orgTeamTreeView.getTreeView().addNode(root);
        refreshTree(iListView);
    }
    public static void doAfterNewOrgTeam(IListView iListView, Long belongAdminOrgId) {
        if (iListView == null) {
            return;
        }
        ITreeListView orgTeamTreeView = iListView.getTreeListView();
        ITreeModel treeModel = orgTeamTreeView.getTreeModel();
        String roogId = treeModel.getRoot().getId();
        // TRUE means the new team's org is outside the current root's subtree, so the whole tree
        // is rebuilt rather than just refreshed.
        if (isRootChange(belongAdminOrgId, roogId)) {
            initializeTree(iListView);
        } else {
            refreshAndFocusRootTree(iListView, treeModel.getRoot());
        }
    }
    /**
     * 是否需要更改根节点,true 表示需要改变根节点
     *
     * @param belongAdminOrgId
     * @param rootIdStr
     * @return
     */
    public static Boolean isRootChange(Long belongAdminOrgId, String rootIdStr) {
        //如果和树的根节点相同，则不需要修改树的根节点
        if (HRStringUtils.equals(rootIdStr, belongAdminOrgId.toString())) {
            return Boolean.FALSE;
        }
        //查询出两个组织的层级编码是否有父子关系
        Long rootId = Long.valueOf(rootIdStr);
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(belongAdminOrgId);
        orgIds.add(rootId);
        DynamicObjectCollection adminStructs = OrgTeamSeviceHelper.getAdminStructByOrgIds(orgIds);
        // An org missing from the query result keeps an empty structure number; if both are
        // missing, the equality check below returns FALSE.
        String rootStructLongNumber = "";
        String belongStructLongNumber = "";
        for (DynamicObject adminStruct : adminStructs) {
            Long adminOrgId = adminStruct.getLong("id");
            String tempStructLongNumber = adminStruct.getString("structlongnumber");
            if (adminOrgId.longValue() == belongAdminOrgId.longValue()) {
                belongStructLongNumber = tempStructLongNumber;
                continue;
            }
            if (adminOrgId.longValue() == rootId.longValue()) {
                rootStructLongNumber = tempStructLongNumber;
            }
        }
        //如果当前维护组织和根组织层级编码相同，或属于根组织的下级，则不用改变根节点，否则需要更改根节点
        if (HRStringUtils.equals(rootStructLongNumber, belongStructLongNumber) || belongStructLongNumber.startsWith(rootStructLongNumber + "!")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * 树的刷新
     *
     * @param iListView
     */
    public static void refreshTree(IListView iListView) {
        if (iListView == null) {
            return;
        }
        ITreeListView adminOrgTreeView = iListView.getTreeListView();
        // Refreshes the tree view and then the list, without removing nodes as initializeTree
        // does.
        adminOrgTreeView.refreshTreeView();
        iListView.refresh();
    }
    /**
     * 刷新并定位到根节点
     *
     * @param iListView
     * @param root
     */
    public static void refreshAndFocusRootTree(IListView iListView, TreeNode root) {
        if (iListView == null) {
            return;
        }
        ITreeListView adminOrgTreeView = iListView.getTreeListView();
        // Setting the current node id before refreshing makes the root the selected node when the
        // tree and list reload.
        adminOrgTreeView.getTreeModel().setCurrentNodeId(root.getId());
        adminOrgTreeView.refreshTreeView();
        iListView.refresh();
    }
}
