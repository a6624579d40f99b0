// Stand-in for the platform: the base of tree lists over a tree entity (rows with id, name, parent, longnumber, isleaf): root, one level of children per node, node and permission filters.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hr.hbss.mservice.IHBSSService;

public class HRStandardTreeList extends AbstractTreeListPlugin {

    protected ITreeListView treeListView;
    private final String entityName;
    private String rootId;
    private final boolean includeChild;

    public HRStandardTreeList(String entityName, boolean includeChild) {
        this(entityName, null, includeChild);
    }

    public HRStandardTreeList(String entityName, String rootId, boolean includeChild) {
        this.entityName = entityName;
        this.rootId = rootId;
        this.includeChild = includeChild;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = ((IListView) view).getTreeListView();
    }

    protected String getEntityName() {
        return entityName;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    /** The admin orgs the current user's permission files grant. */
    protected List<Long> getPermOrgs() {
        return IHBSSService.getOrgListFromPermFiles(RequestContext.get().getCurrUserId());
    }

    protected boolean isShowUnUsing() {
        return true;
    }

    /** A root node for the root id, with no text of its own. */
    protected TreeNode getDefaultRoot() {
        TreeNode root = new TreeNode("", getRootId(), "");
        root.setIsOpened(true);
        return root;
    }

    /** The row of the root (id, name, longnumber); null when the tree entity has none. */
    protected DynamicObject getRootDynamicObject() {
        if (getRootId() == null) {
            return null;
        }
        return HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne("id,name,longnumber",
                new QFilter[] { new QFilter("id", "=", getRootId()) });
    }

    /** The rows one level under the parent (id, name, parent, longnumber). */
    protected DynamicObjectCollection getTreeViewCollection(String dataEntityType, String parentId) {
        return HRBaseDaoFactory.getInstance(dataEntityType).queryColl("id,name,parent,longnumber",
                new QFilter[] { new QFilter("parent", "=", parentId) }, "longnumber");
    }

    /** The permission fields of the list rows (none here); getPermFilter makes the filter of them. */
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        return null;
    }

    /** The rows the current user may see: the permitted orgs on the fields getHRFilterFieldInfo names; null for none. */
    public QFilter getPermFilter() {
        HRFilterFieldInfo info = getHRFilterFieldInfo();
        return info == null ? null : HRCommonFilterTool.assembleQFilterInfo(info);
    }

    /** The list is limited to what getPermFilter allows. */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter perm = getPermFilter();
        if (perm != null) {
            e.getQFilters().add(perm);
        }
    }

    /** The list filter of the clicked node: what buildNodeClickFilter gives. */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
        }
    }

    /** The rows of the clicked node; null (all rows) here. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }

    /** The root from getRootDynamicObject (or getDefaultRoot) with its first level of children. */
    @Override
    public void initializeTree(EventObject e) {
        DynamicObject rootDy = getRootDynamicObject();
        TreeNode root;
        if (rootDy == null) {
            root = getDefaultRoot();
        } else {
            root = new TreeNode("", rootDy.getString("id"), rootDy.getString("name"));
            root.setLongNumber(rootDy.getString("longnumber"));
            root.setIsOpened(true);
        }
        root.setChildren(toNodes(getTreeViewCollection(getEntityName(), root.getId()), root.getId()));
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        e.setChildNodes(toNodes(getTreeViewCollection(getEntityName(), String.valueOf(e.getNodeId())), String.valueOf(e.getNodeId())));
    }

    private static List<TreeNode> toNodes(DynamicObjectCollection rows, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : rows) {
            TreeNode node = new TreeNode(parentId, row.getString("id"), row.getString("name"));
            node.setLongNumber(row.getString("longnumber"));
            node.setData(row);
            if (row.containsProperty("isleaf") && !row.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>()); // expandable: its children load when it opens
            }
            nodes.add(node);
        }
        return nodes;
    }
}
