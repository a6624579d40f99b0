/*
 * Drives a position list that sits beside an administrative-organization tree. Clicking a tree
 * node narrows the list to the positions of that organization and all its descendants, and the
 * toolbar, hyperlinks and double-clicks open position pages. Page settings such as the related
 * entity type id and the filter dialog form come from getModelInfo. When the tree has no data,
 * getDefaultRoot plants a placeholder node with id "emptyRoot", and beforeDoOperation blocks
 * adding a position while that node has focus. afterDoOperation and showPositionPage pass the
 * focused node id to the opened page as its admin org.
 */
package kd.hrmp.hbos.formplugin.web.position;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 岗位综合树列表
 */
public class PositionTreeList extends HRAdminOrgTreeList {
    /**
     * Calls the service on every use; nothing is stored in this plugin, so each caller reads the
     * page info returned at that moment.
     */
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the tree filter button so that its clicks reach the click handler below.
        this.addClickListeners("btntreefilter");
    }

    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The key is lowercased before matching and compared only with the lowercase constant;
        // clicks from any other control fall through and are ignored.
        switch(c.getKey().toLowerCase()) {
            case "btntreefilter":
                this.showTreeFilterDialog();
                break;
        }
    }

    public void itemClick(ItemClickEvent evt) {
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        ListView view = (ListView) this.getView();
        // Only the toolbar add action reacts here. The new-position tab receives the focused tree
        // node id as "adminorg" plus the related entity type id. If no node has focus, nothing is
        // opened.
        switch(e.getOperateKey()) {
            case "donothing_tblnew":
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId(view.getBillFormId());
                showParameter.setCaption(ResManager.loadKDString("岗位信息", "PositionTreeList_0", "hrmp-hbos-formplugin", new Object[0]));
                TreeView treeView = (TreeView)this.getControl("treeview");
                TreeView.TreeState treeState = treeView.getTreeState();
                Map<String, Object> focusNode = treeState.getFocusNode();
                if (focusNode != null) {
                    showParameter.setCustomParam("adminorg", focusNode.get("id"));
                    showParameter.setCustomParam("hbss_entitytype_id", getModelInfo().getRelatePageId());
                    this.getView().showForm(showParameter);
                }
        }
    }

    /**
     * Opens the filter dialog floating to the left of the filter button, seeded with the two
     * checkbox states last stored in the page cache; either value may be null when it was never
     * stored.
     */
    private void showTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getModelInfo().getPageOrgTreeFilterDlg());
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.LeftCenter);
        openStyle.setTargetKey("btntreefilter");
        // The action id "treefilteroperation" labels this dialog's close, so its result comes back
        // to this plugin under that id.
        formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "treefilteroperation"));
        String chkShowDept = (String)this.getPageCache().get("chkshowdept");
        String chkShowDisable = (String)this.getPageCache().get("chkshowdisable");
        formShowParameter.setCustomParam("chkshowdept", chkShowDept);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * 无数据时构造默认节点
     */
    @Override
    protected TreeNode getDefaultRoot() {
        TreeNode rootNode = super.getDefaultRoot();
        // This id is not numeric and must stay equal to the string beforeDoOperation checks; that
        // check is what stops a position from being added under the placeholder.
        rootNode.setId("emptyRoot");
        rootNode.setText(ResManager.loadKDString("待创建组织", "PositionTreeList_2", "hrmp-hbos-formplugin", new Object[0]));
        return rootNode;
    }

    /**
     * 处理点击左侧树节点的过滤逻辑
     */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        // Clicking the root returns null, which adds no node filter, so the list is not narrowed
        // by organization. Any other node id must parse as a long, or Long.valueOf throws.
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", QCP.equals, Long.valueOf(focusNodeId));
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName())
                    .queryOne("structlongnumber", focusNodeFilter);
            // A clicked org with no row in this entity lists only its own positions.
            if (focusNodeDy == null) {
                return focusNodeFilter;
            }
            String focusNodeLongNumber = (String) focusNodeDy.get("structlongnumber");
            // The "!" separator limits the match to true descendants. For a focus long number
            // "001!002", "001!002!005" matches but "001!0023" does not. The organization itself is
            // added through the OR with its id filter.
            QFilter filter = new QFilter("structlongnumber", QCP.like, focusNodeLongNumber + "!%");
            filter.or(focusNodeFilter);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName())
                    .queryColl("adminorg.id adminorg", filters, null);
            // The query rows are turned into the ids of the focused organization and every
            // organization under it, for example [002, 005]. The list is then filtered with an IN
            // on adminorg.id.
            List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
            for (int i = 0, size = dyColl.size(); i < size; i++) {
                ids.add(dyColl.get(i).getLong("adminorg"));
            }
            nodeClicFilter = new QFilter("adminorg.id", QCP.in, ids);
        }
        return nodeClicFilter;
    }

    /**
     * 如果当前组织树下挂的是虚拟根组织
     * 新增时需进行提示并阻止
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals("donothing_tblnew", op.getOperateKey())) {
            TreeView treeView = (TreeView)this.getControl("treeview");
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // With no focused node this check is skipped, and the add is not cancelled here.
            if (focusNode != null && HRStringUtils.equals("emptyRoot", (String) focusNode.get("id"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先创建行政组织！", "PositionTreeList_3", "hrmp-hbos-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is always cancelled. Clicking the name column opens a modal tips
        // form for the focused row's position, and a click on any other hyperlink column opens the
        // full position page.
        args.setCancel(true);

        IListView listview = (IListView) this.getView();
        String positionId = listview.getFocusRowPkId().toString();

        if(StringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())) {//点击岗位超链接时,弹出岗位信息tips
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hbos_positionlisttips");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("position", positionId);
            this.getView().showForm(showParameter);
        } else {
            showPositionPage();
        }
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        showPositionPage();
    }

    /**
     * Finds the row of this entity whose adminorg equals the tree root id, aliasing the
     * organization id and name to id and name alongside longnumber.
     */
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "adminorg.id id, adminorg.name name,longnumber";
        QFilter filter = new QFilter("adminorg", QCP.equals, Long.valueOf(this.getRootId()));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOriginalOne(selectFields,
                filters);
        return rootDy;
    }

    protected boolean isShowUnUsing() {
        return false;
    }

    /**
     * Both the non-name hyperlink path and the double-click path end here. The focused row's
     * primary key must parse as a long for the caption lookup.
     */
    private void showPositionPage() {
        IListView listview = (IListView) this.getView();
        String positionId = listview.getFocusRowPkId().toString();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListView view = (ListView) this.getView();
        showParameter.setFormId(view.getBillFormId());
        showParameter.setPkId(positionId);
        // The caption gets the position name only when an hbos_position row with that id is found;
        // otherwise no caption is set.
        DynamicObject dy = QueryServiceHelper.queryOne("hbos_position", "name", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(positionId))});
        if (dy != null) {
            showParameter.setCaption(ResManager.loadKDString("岗位 - ", "PositionTreeList_1", "hrmp-hbos-formplugin", new Object[0]) + dy.getString("name"));
        }

        TreeView treeView = (TreeView)this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // The opened page receives readonlyMain as the string "true", not as a boolean.
        showParameter.setCustomParam("readonlyMain", "true");
        // Unlike the new-position path, the page still opens without a focused node; it then
        // gets no admin org parameter.
        if (focusNode != null) {
            showParameter.setCustomParam("adminorg", focusNode.get("id"));
        }
        showParameter.setCustomParam("hbss_entitytype_id", getModelInfo().getRelatePageId());
        this.getView().showForm(showParameter);
    }
}
