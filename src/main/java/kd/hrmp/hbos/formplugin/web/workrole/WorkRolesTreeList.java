/*
 * Shows work roles beside an admin-org tree, filtering the list by the clicked node's subtree.
 * initialize loads the default page model from WorkRoleServiceHelper; itemClick and
 * showTreeFilterDialog later read form numbers from it. buildNodeClickFilter turns a node click
 * into an "in" filter covering the node and all its descendants, which it finds by a longnumber
 * prefix. The bar_new button first checks that the focused admin org is enabled. It then opens the
 * work-role list in a modal with that org as a custom parameter. Closing the modal with the "role"
 * callback refreshes the view.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * 工作角色树结构列表插件
 */
public class WorkRolesTreeList extends HRAdminOrgTreeList implements ClickListener {
	/**
	 * Assigned in initialize; itemClick and showTreeFilterDialog dereference it, so both need
	 * initialize to have run first.
	 */
	private WorkRolesPageInfoModel workRolesPageInfoModel;

	/**
	 * 行政组织结构类型：集团
	 */
	public static final String ID_ORGTYPE_GROUP = "1010";
	/**
	 * 行政组织结构类型：公司
	 */
	public static final String ID_ORGTYPE_COMPANY = "1020";
	/**
	 * 行政组织结构类型：区域
	 */
	public static final String ID_ORGTYPE_REGION = "1030";
	/**
	 * 行政组织结构类型：部门
	 */
	public static final String ID_ORGTYPE_DEPARTMENT = "1040";

	public static final String LBL_PERSONLIST = "personlist";

	/**
	 * 初始化工作角色列表页面插件
	 *
	 * @param workRolesPageInfoModel 工作角色列表页面模型
	 */
	private void initWorkRolesPageInfo(WorkRolesPageInfoModel workRolesPageInfoModel) {
		this.workRolesPageInfoModel = workRolesPageInfoModel;
	}

	/**
	 * 获取工作角色列表页面描述类
	 *
	 * @return 工作角色列表页面模型
	 */
	protected WorkRolesPageInfoModel getWorkRolesPageInfo() {
		return WorkRoleServiceHelper.getDefaultModel();
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		initWorkRolesPageInfo(getWorkRolesPageInfo());
	}

	protected DynamicObject getRootDynamicObject() {
		// Aliases the adminorg id and name as id and name and also reads longnumber for the row
		// whose adminorg equals getRootId().
		String selectFields = "adminorg.id id, adminorg.name name,longnumber";
		QFilter filter = new QFilter("adminorg", "=", getRootId());
		QFilter[] filters = { filter };
		DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
		return rootDy;
	}
	
	/**
	 * 工具栏按钮点击事件
	 *
	 * @param evt 事件
	 */
	public void itemClick(ItemClickEvent evt) {
		// The item key is lowercased before the comparison, so "BAR_NEW" also matches.
		if ("bar_new".equals(evt.getItemKey().toLowerCase())) {
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The form id is the page number plus "list"; for example "abc" gives "abclist".
			showParameter.setFormId(this.workRolesPageInfoModel.getWorkRolesPageNumber() + "list");
			showParameter
					.setCaption(ResManager.loadKDString("工作角色", "WorkRolesTreeList_0", "hrmp-hbos-formplugin", new Object[0]));
			TreeView treeView = (TreeView) this.getControl("treeview");
			TreeView.TreeState treeState = treeView.getTreeState();
			Map<String, Object> focusNode = treeState.getFocusNode();
			showParameter.setCloseCallBack(new CloseCallBack(this, "role"));
			Object adminOrgId = null;
			// Takes the focused tree node's id, or the fixed id "100000" when no node has focus.
			if (focusNode != null) {
				adminOrgId = focusNode.get("id");
			} else {
				adminOrgId = "100000";
			}
			// 行政组织未启用时不允许新增
			if (adminOrgId != null && !isEnabled(String.valueOf(adminOrgId))) {
				this.getView().showErrorNotification(ResManager.loadKDString("行政组织未启用，请先启用行政组织后重试",
						"WorkRolesTreeList_1", "hrmp-hbos-formplugin"));
				return;
			}
			// The opened list receives the org under the custom parameter "adminorg".
			showParameter.setCustomParam("adminorg", adminOrgId);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		super.buildNodeClickFilter(e);
		String focusNodeId = e.getNodeId().toString();
		QFilter nodeClicFilter = null;
		// For the root node this method returns null, so no subtree filter is built.
		if (!getTreeModel().getRoot().getId().equals(focusNodeId)) {
			QFilter focusNodeFilter = new QFilter("adminorg.id", "=", focusNodeId);
			DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber",
					focusNodeFilter);
			String focusNodeLongNumber = focusNodeDy.getString("longnumber");
			// Matches descendants by longnumber prefix plus "!"; for example "A!B" matches "A!B!C"
			// but not "A!BC". The or-clause adds the node itself.
			QFilter filter1 = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
			filter1.or(focusNodeFilter);
			QFilter[] filters = { filter1 };
			DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName())
					.queryColl("adminorg.id adminorg", filters, (String) null);
			// Collects the org ids of the node and its descendants for the final "in" filter.
			List<Long> ids = new ArrayList(dyColl.size());
			int size = dyColl.size();
			for (int i = 0; i < size; i++) {
				ids.add(dyColl.get(i).getLong("adminorg"));
			}
			nodeClicFilter = new QFilter("adminorg.id", "in", ids);
		}
		return nodeClicFilter;
	}

	/**
	 * 关闭回调
	 *
	 * @param e 事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (actionId.equals("role")) {
			this.getView().updateView();
		}
	}

	protected boolean isShowUnUsing() {
		return false;
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		super.buildTreeListFilter(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btntreefilter");
		this.addClickListeners(LBL_PERSONLIST);
	}

	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lowercased, and only btntreefilter leads to an action here.
		switch (c.getKey().toLowerCase()) {
		case "btntreefilter":
			showTreeFilterDialog();
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

	private void showTreeFilterDialog() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(this.workRolesPageInfoModel.getOrgTreeFilterdlg());
		OpenStyle openStyle = formShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Floating);
		openStyle.setFloatingDirection(FloatingDirection.BottomCenter);
		// Anchors the floating dialog below the btntreefilter control.
		openStyle.setTargetKey("btntreefilter");
		formShowParameter.setCloseCallBack(genClosedCallBack(this, "treefilteroperation"));
		// Hands the checkbox values cached under chkshowdept and chkshowdisable to the dialog as
		// custom parameters; they are null if nothing has been cached.
		String chkShowDept = (String) this.getPageCache().get("chkshowdept");
		String chkShowDisable = (String) this.getPageCache().get("chkshowdisable");
		formShowParameter.setCustomParam("chkshowdept", chkShowDept);
		formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 关闭回调
	 *
	 * @param plugin   插件
	 * @param actionId 操作id
	 * @return 回调
	 */
	private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		return new CloseCallBack(plugin, actionId);
	}

	/**
	 * 判断行政组织是否启用
	 *
	 * @param adminOrgId 行政组织Id
	 * @return 是否启用
	 */
	private boolean isEnabled(String adminOrgId) {
		// Only the exact string "1" counts as enabled. getAdminorg reads just the enable field of
		// hbos_adminorg, looking the org up by its id.
		String enable = getAdminorg(adminOrgId).getString("enable");
		if (!HRStringUtils.equals("1", enable)) {
			return false;
		}
		return true;
	}

	/**
	 * 获取行政组织数据
	 *
	 * @param adminorgId 行政组织Id
	 * @return 行政组织数据包
	 */
	private DynamicObject getAdminorg(String adminorgId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_adminorg");
		return helper.queryOriginalOne("enable", adminorgId);
	}

	@Override
	public void setCustomerParam() {
		super.setCustomerParam();
		// Sets all three parameters to the group type code "1010".
		this.getView().getFormShowParameter().setCustomParam("teamType", ID_ORGTYPE_GROUP);
		this.getView().getFormShowParameter().setCustomParam("orgType", ID_ORGTYPE_GROUP);
		this.getView().getFormShowParameter().setCustomParam("sourceTypeId", ID_ORGTYPE_GROUP);
	}
}
