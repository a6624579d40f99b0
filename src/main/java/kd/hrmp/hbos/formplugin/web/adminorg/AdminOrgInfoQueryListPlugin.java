/*
 * Backs an administrative-organization tree list: the focused tree node decides which
 * organizations the bill list shows, and list clicks either move the tree focus or open a view
 * form. Toolbar items are checked in beforeItemClick and then acted on in afterDoOperation, which
 * opens the new-organization dialog or the base-organization import tree; closedCallBack receives
 * the ids picked in that tree and passes them to syncBaseOrgToHR. State is shared across events
 * through the page model set in initialize, through the page-cache keys "parentId", "focusnodeid"
 * and the checkbox flags, and through processDataMap. processDataMap is filled by the custom data
 * provider before packageData reads it to format the leader column. initialize must run before any
 * method that opens a form, because those methods read form ids from the page model.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hrmp.hbos.business.dataservice.AdminOrgDataServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.BaseOrgServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.formplugin.web.help.BaseOrgTreeParseHelper;
import kd.hrmp.hbos.formplugin.web.help.OrgTreeHelper;
import kd.hrmp.hbos.formplugin.web.userguide.help.AdminOrgUserGuideHelper;

public class AdminOrgInfoQueryListPlugin extends HRAdminOrgTreeList implements TabSelectListener,
		TreeNodeClickListener {
	private static Log logger = LogFactory.getLog(AdminOrgInfoQueryListPlugin.class);
	/**
	 * Supplies form ids, the bill entity number, the history entity type id and the related-page
	 * map used whenever a dialog is opened or organizations are synced. It stays null until
	 * initialize runs.
	 */
	private AdminOrgPageInfoModel adminOrgPageInfoModel;

	private void initAdminOrgPageInfo(AdminOrgPageInfoModel adminOrgPageInfoModel) {
		this.adminOrgPageInfoModel = adminOrgPageInfoModel;
	}

	/**
	 * Overridable factory that is called once from initialize; a subclass can return a model that
	 * points the same list logic at different forms.
	 */
	protected AdminOrgPageInfoModel getAdminOrgPageInfo() {
		return new AdminOrgPageInfoModel();
	}

	@Override
	public void initialize() {
		super.initialize();
		// Runs after super.initialize, so the model is ready before any event handler that reads
		// it.
		initAdminOrgPageInfo(getAdminOrgPageInfo());
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelling the default double-click handling means the row is opened only through
		// clickRow, which shows the organization's view form.
		evt.setCancel(true);
		clickRow(evt.getRow());
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 判断是否进行过基础组织数据的引入，如果没有，启动后台自动同步
		TreeView tv = this.getView().getControl("treeview");
		Map<String, Object> nodes = tv.getTreeState().getFocusNode();
		// A null focus node triggers a silent sync from the root id. Because init is TRUE, no
		// "import complete" notice is shown, and checkIds equal to "100000" returns at the root
		// check after syncing, with no message and no refresh.
		if (nodes == null) {
			this.syncBaseOrgToHR("100000", Boolean.TRUE);
		}

	}

	/**
	 * Maps a row id to the main charge person names for the page most recently fetched. Each
	 * non-empty page replaces the whole map, and packageData reads it by the row's Long id.
	 */
	private Map<Long, String> processDataMap = new HashMap<>();

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so that each page fetch also loads the leader names for
		// exactly the rows on that page.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				// On an empty page the early return leaves the previous page's map in place.
				if (rows.isEmpty()) {
					return rows;
				}

				List<Long> idList = new ArrayList<>();
				for (DynamicObject row : rows) {
					idList.add(row.getLong("id"));
				}
				if (!idList.isEmpty()) {
					processDataMap = AdminOrgDataServiceHelper.getMainChargePersonNameMap(idList);
				}
				return rows;
			}
		});
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Returns early when the map is null, in which case every column keeps its default
		// formatting.
		if (processDataMap == null) {
			return;
		}
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		// Only the leadername column is overridden. When a row has no names in the map, the
		// platform's own formatted value stays.
		if (HRStringUtils.equals(fieldKey, "leadername")) {
			// The cast requires the row's id to be a Long, because the map's keys are Long and a
			// different numeric type would never match.
			Long rowId = (Long) e.getRowData().get("id");
			String names = processDataMap.get(rowId);
			if (!HRStringUtils.isEmpty(names)) {
				e.setFormatValue(names);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Of the controls registered here, click acts only on btntreefilter. The chkshowdisable
		// change is handled in propertyChanged through the model value.
		this.addClickListeners(new String[] { "btntreefilter" });
		this.addClickListeners(new String[] { "btncardedit" });// 编辑卡片
		TreeView tv = this.getView().getControl("treeview");
		tv.addTreeNodeClickListener(this);
		this.addClickListeners(new String[] { "chkshowdisable" });
	}

	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Refreshes the cached parentId before dispatching, so a later refreshNode can fall back
		// to the parent of the focused node.
		findParentNode();
		String nodeId = getPageCache().get("focusnodeid");
		this.findParentNode();
		if (nodeId == null)
			nodeId = "0";

		// Lower-casing the key lets the switch match regardless of how the control key is cased.
		switch (c.getKey().toLowerCase()) {
			case "btntreefilter":
				showTreeFilterDialog();
				break;
		}

	}

	private void showTreeFilterDialog() {
		FormShowParameter formShowParameter = new FormShowParameter();
		OpenStyle openStyle = formShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Floating);
		openStyle.setFloatingDirection(FloatingDirection.RightCenter);
		openStyle.setTargetKey("btntreefilter");
		// The action id "treefilteroperation" identifies this floating dialog when it returns
		// through closedCallBack.
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "treefilteroperation"));
		formShowParameter.setFormId(adminOrgPageInfoModel.getAdminOrgtreefilterdialog());

		// Passes the cached checkbox states on to the dialog. If they were never cached, null
		// values are passed.
		String chkShowDept = this.getPageCache().get("chkshowdept");
		String chkShowDisable = this.getPageCache().get("chkshowdisable");

		formShowParameter.setCustomParam("chkshowdept", chkShowDept);
		formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);

		this.getView().showForm(formShowParameter);
	}

	/**
	 * Matches the clicked row index against the row keys of the currently selected rows and opens
	 * the first match with its primary key. A click on a row that is not in the selection opens
	 * nothing.
	 */
	private void clickRow(int rowIndex) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (col == null || col.size() == 0) {
			return;
		} else {
			for (ListSelectedRow listRow : col) {
				if (rowIndex == listRow.getRowKey()) {
					this.showAdminOrgInfoForm(listRow.getPrimaryKeyValue());
					break;
				}
			}
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey.toLowerCase()) {
			case "tbldel":
				// Delete is cancelled when nothing is selected; isSelectedRow has already shown
				// the tip in that case.
				evt.setCancel(!this.isSelectedRow(Boolean.FALSE));
				break;
			case "tbldisable":
			case "tblenable":
				// Caches the focused node's parent first, so that if enabling or disabling removes
				// the node, refreshNode can refresh the parent instead.
				this.findParentNode();
				evt.setCancel(!this.isSelectedRow(Boolean.TRUE));
				break;
			case "sycnbaseorg":
				// The import is cancelled unless every organization pattern in use maps to an
				// administrative organization type. validOrgPattern reports the missing patterns
				// itself.
				evt.setCancel(!this.validOrgPattern());
				break;
			case "tblrefresh":// 刷新时，明细上的缓存全部清空，然后重新刷
				// Clears the cached tree ids and permission filter, so the refresh recomputes them
				// instead of reusing stale values.
				this.getPageCache().put("treeOrgIds", null);
				this.getPageCache().put("permorgids", null);
				this.getPageCache().put("permfilter", null);
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		OperationResult result = e.getOperationResult();

		// A failed result stops all follow-up actions. A null result is allowed through and
		// treated as success.
		if (!ObjectUtils.isEmpty(result)) {
			if (!result.isSuccess()) {
				return;
			}
		}

		switch (e.getOperateKey()) {
			// After a delete, the whole tree is refocused on the root, because the deleted node
			// may have been the focus.
			case "delete":
				this.refreshPage();
				break;
			case "donothing_tblnew":
				// Passes on to showAdminOrgInfoForm with a null key, which selects the add path.
				this.openAdminOrgInfoForm(e);
				break;
			case "donothing_sycnbaseorg":
				this.showSyncBaseOrgTreeList(e);
				break;
		}
	}

	private void showSyncBaseOrgTreeList(AfterDoOperationEventArgs e){
		// A null operation result counts as success here as well.
		if(e.getOperationResult() == null || e.getOperationResult().isSuccess()){
			this.showSyncBaseOrgTreeList();
		}
	}

	private void openAdminOrgInfoForm(AfterDoOperationEventArgs e) {
		if (e.getOperationResult() == null || e.getOperationResult().isSuccess()) {
			this.showAdminOrgInfoForm((Object) null);
		}

	}

	/**
	 * 删除确认回调，刷新billlist
	 * 
	 * @param event
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {

		// The list is refreshed only when the user answered Yes and the event came from the list
		// view.
		if (event.getResult() == MessageBoxResult.Yes) {
			if (event.getSource() instanceof ListView) {
				this.refreshBillList();
			}
		}
	}

	protected HRFilterFieldInfo getHRFilterFieldInfo() {
		List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
		// Builds a single-item filter description pairing the "adminorg" field with "id".
		HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg",
				"id");
		hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
		HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
		return hrFilterFieldInfo;
	}

	/**
	 * 级联树删除控件负责刷新树列表，此方法刷新billlist
	 */

	public void refreshBillList() {
		BillList billList = (BillList) this.getControl("billlistap");
		billList.getEntryState().setCurrentPageIndex(0);// 删除之后需要把billlist的翻页重置，否则删除子页面的最后1个子元素后，billlist刷新会显示错误
		billList.refresh();

	}

	public void refreshPage() {
		// Sets the model's current node before refreshing, so the tree model and the view agree.
		// The final treeNodeClick re-runs the node-click filter, which reloads the bill list for
		// the root.
		this.getTreeModel().setCurrentNodeId("100000");
		TreeNode parentNode = this.getTreeModel().refreshNode("100000");// 强制刷新根节点
		if (parentNode != null) {
			this.getTreeListView().getTreeView().updateNode(parentNode);
			this.getTreeListView().getTreeView().focusNode(parentNode);
			this.getTreeListView().getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
		}

	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// 节点已不存在时，改为刷新其父节点
		if (hasNodes(nodeId)) {
			super.refreshNode(e);
		} // end if
		else {
			// The parentId comes from findParentNode. When it is empty, nothing is refreshed, not
			// even the original node.
			String parentId = getPageCache().get("parentId");
			if(!HRStringUtils.isEmpty(parentId)) {
				// The event is redirected to the parent, so the super call below refreshes the
				// parent's subtree in place of the missing node.
				e.setNodeId(parentId);
				this.getTreeModel().setCurrentNodeId(parentId);
				TreeNode parentNode = this.getTreeModel().refreshNode(parentId);
				this.getTreeListView().getTreeView().updateNode(parentNode);
				this.getTreeListView().getTreeView().focusNode(parentNode);

				super.refreshNode(e);
			}
		}
	}

	private boolean hasNodes(String nodeId) {
		// The node id must be numeric; Long.valueOf throws NumberFormatException otherwise.
		QFilter filter = new QFilter("adminorg.id", "=", Long.valueOf(nodeId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection nodeCollection = QueryServiceHelper.query(getEntityName(), "id",
				filters);
		if (nodeCollection.size() == 0) {
			return false;
		} // end if
		else {
			return true;
		} // end else
	}

	/**
	 * 级联树找父节点，父节点id放入页面缓存
	 */
	private void findParentNode() {

		TreeView tv = this.treeListView.getTreeView();
		// Reads the focus from the tree view's state rather than from the tree model, so it
		// reflects what the user currently sees.
		String nodeId = tv.getTreeState().getFocusNodeId();

		if (HRStringUtils.isEmpty(nodeId))// 未选择节点时取根节点
			nodeId = "100000";

		QFilter filter = new QFilter("adminorg.id", "=", Long.valueOf(nodeId));
		final QFilter[] filters = { filter };

		// Fetches only the parent reference of the focused organization. When no row matches, the
		// cached parentId keeps its previous value.
		DynamicObject parent = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("adminorg.parent", filters);
		if (parent != null){
			String parentId = parent.getString("adminorg.parent.id");
			getPageCache().put("parentId", parentId);
		}
	}

	/**
	 * 弹出新增或查看界面
	 * 
	 * @param structurePk
	 */
	private void showAdminOrgInfoForm(Object structurePk) {
		// A null key means add and any other key means view/edit; afterDoOperation uses the null
		// case for new records, and clickRow passes the key of a selected row.
		if (structurePk == null) {
			this.showAdminOrgInfoAddForm();
		} else {
			this.showAdminOrgInfoEditForm(structurePk);
		}
	}

	/**
	 * 引入前进行检验，基础组织的组织形态没有对应的行政组织类型时，则无法引入
	 */
	public boolean validOrgPattern() {
		// 先判断是否存在该组织形态
		List<Long> baseOrgIds = OrgUnitServiceHelper.getAllOrg("01");
		QFilter viewFilters = new QFilter("view", "=", "01");// 行政组织视图
		QFilter idFilters = new QFilter("org.id", "in", baseOrgIds);
		DynamicObjectCollection allBaseOrgColl =
				BaseOrgServiceHelper.getBaseOrgstructColl(new QFilter[] { idFilters,
						viewFilters });
		// Keyed by pattern number, so each pattern is reported at most once. Rows that lack a
		// number or a name are skipped.
		Map<String, String> orgPatter = new HashMap<>();
		for (DynamicObject baseOrg : allBaseOrgColl) {
			String number = baseOrg.getString("org.orgpattern.number");
			String name = baseOrg.getString("org.orgpattern.name");
			if (number == null || name == null)
				continue;
			orgPatter.put(number, name);
		}
		StringBuilder names = new StringBuilder();
		Map<String, Long> orgTypesMap = BaseOrgServiceHelper.changeOrgpatternToOrgType();
		// Example: the patterns used are {P1: Company, P2: Unit}, and the type map contains only
		// P1. The message then starts with " 【Unit】 ", and the method returns false.
		for (Map.Entry<String, String> orgPatternEntry : orgPatter.entrySet()) {
			String key = orgPatternEntry.getKey();
			if (orgTypesMap.get(key) == null) {
				names.append(" 【").append(orgPatternEntry.getValue()).append("】 ");
			}
		}
		if (names.length() > 0) {
			this.getView().showErrorNotification(
					names
							+ ResManager.loadKDString(
									" 的基础行政组织形态没有对应的行政组织类型，请在‘基础资料 — 组织类型’下新增对应关系后再试！",
									"AdminOrgInfoListPlugIn_5", "hrmp-hbos-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 弹出引入基础组织列表
	 */
	private void showSyncBaseOrgTreeList() {

		// Modal dialog whose action id "sycnbaseorg" routes the returned comma-separated ids to
		// syncBaseOrgToHR in closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hbos_baseorgtreelist");

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "sycnbaseorg"));
		TreeNode treeNode = BaseOrgTreeParseHelper.getInstance().buildBaseOrgTreeNodes();
		// When the helper builds no tree, an error is shown and the dialog is not opened.
		if(treeNode== null){
			this.getView().showErrorNotification(
					ResManager.loadKDString("没有可引入的组织！",
							"AdminOrgInfoListPlugIn_12", "hrmp-hbos-formplugin"));
			return ;
		}

		// The tree is sent to the dialog as JSON in the "treeNodes" custom parameter.
		String nodesJson = SerializationUtils.toJsonString(treeNode);
		formShowParameter.getCustomParams().put("treeNodes", nodesJson);

		this.getView().showForm(formShowParameter);
	}

	private void showAdminOrgInfoEditForm(Object orgId) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The form always opens in view status in a new main tab. The callback id starts as EDIT
		// and is switched to VIEW below for some statuses.
		formShowParameter.setBillStatus(BillOperationStatus.VIEW);
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, OperationStatus.EDIT.name()));
		String orgIdString = orgId.toString();
		// The same id is passed under both "orgId" and "currentObjectPKId", and the list page id
		// lets the opened form refer back to this list.
		formShowParameter.setCustomParam("orgId", orgIdString);
		formShowParameter.setCustomParam("currentObjectPKId",orgIdString);
		formShowParameter.setCustomParam("listPageId", this.getView().getPageId());
		QFilter filter = new QFilter("adminorg", "=", orgId);

		QFilter[] filters = new QFilter[] { filter };
		String entityName = "hbos_adminstruct";
		String selectProperties =
				"id,adminorg,adminorg.name,adminorg.adminorgtype.adminorgtypest.id,parent,isleaf,adminorg.status,adminorg.adminorgtype.name";

		// Looks up the structure row of the organization to get its type standard, its parent, its
		// leaf flag and its status.
		DynamicObject adminOrgDynObj =
					QueryServiceHelper.queryOne(entityName, selectProperties, filters);
		if (adminOrgDynObj != null) {
			Long adminorglayerStdId = (Long) adminOrgDynObj.get("adminorg.adminorgtype.adminorgtypest.id");
			// The type-standard id decides which form entity is shown, through
			// getSpecialFormShowParameterByOrgTypeId, which also replaces the caption and the form
			// id.
			formShowParameter = getSpecialFormShowParameterByOrgTypeId(formShowParameter, adminorglayerStdId,
					adminOrgDynObj.getString("adminorg.adminorgtype.name"),
					adminOrgDynObj.getString("adminorg.name"));
			formShowParameter.setCustomParam("parent", adminOrgDynObj.get("parent"));
			formShowParameter.setCustomParam("readonlyMain", "true");// 查看单据
			formShowParameter.setCustomParam("isleaf",
					adminOrgDynObj.get("isleaf"));
			// For status "C" or "B", the callback id becomes VIEW in place of EDIT.
			if (adminOrgDynObj.get("adminorg.status").equals("C")
					|| adminOrgDynObj.get("adminorg.status").equals("B")) {
				formShowParameter.setCloseCallBack(this.genClosedCallBack(this, OperationStatus.VIEW.name()));
			}
			this.getView().showForm(formShowParameter);

		} else {
			// When the row is gone, an error is shown and no form opens.
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "AdminOrgInfoListPlugIn_15",
					"hrmp-hbos-formplugin"));
		}
	} // end func

	private BillShowParameter getSpecialFormShowParameterByOrgTypeId(BillShowParameter oformShowParameter,
																					 Long adminorglayerStdId, String type, String name) {
		// 重置标题
		oformShowParameter.setCaption(type + " - " + name);
		oformShowParameter.setFormId(adminOrgPageInfoModel.getBillEntityNumber());
		// String.valueOf turns a null type-standard id into the text "null" before it reaches the
		// helper, together with the model's related-page map.
		AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById(String.valueOf(adminorglayerStdId),
				oformShowParameter, adminOrgPageInfoModel.getRelatePageIdMap());
		return oformShowParameter;
	}

	private void showAdminOrgInfoAddForm() {
		// Only types that match both the enable filter and the status filter count.
		DynamicObject[] OrgTypes = this.getOrgTypeDys();

		// With no usable types, the selection form opens read-only under the action
		// "hbos_hasnoorgtype". If it returns "A", closedCallBack opens the organization type list.
		if (OrgTypes == null || OrgTypes.length == 0) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId(adminOrgPageInfoModel.getAdminSelectorgtype());
			formShowParameter.setStatus(OperationStatus.VIEW);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "hbos_hasnoorgtype"));
			this.getView().showForm(formShowParameter);
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId(adminOrgPageInfoModel.getAdminSelectorgtype());
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			formShowParameter.setCloseCallBack(this.genClosedCallBack(this,
					OperationStatus.ADDNEW.name()));
			// The new organization's parent is the focused tree node, which may be null when
			// nothing is focused.
			formShowParameter.setCustomParam("parent",
					this.treeListView.getTreeView().getTreeState().getFocusNodeId());
			formShowParameter.setCustomParam("relatepageidmap",
					adminOrgPageInfoModel.getRelatePageIdMap());
			formShowParameter.setCustomParam("adminorgbillnumber",
					adminOrgPageInfoModel.getBillEntityNumber());
			formShowParameter.setCustomParam("listPageId", this.getView().getPageId());
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The "A" check runs for every returning dialog, whatever its action id.
		Object status = e.getReturnData();
		if ("A".equals(status)) {
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setFormId("bos_list");
			formShowParameter.setBillFormId("hbos_adminorgtype");

			this.getView().showForm(formShowParameter);
		}
		if ("sycnbaseorg".equals(e.getActionId())) {
			// The import dialog returns a comma-separated id string, and syncing it with init
			// FALSE means every result is reported to the user.
			String checkIds = (String) e.getReturnData();
			this.syncBaseOrgToHR(checkIds, Boolean.FALSE);
		}
	}

	private boolean syncBaseOrgToHR(String checkIds, Boolean init){
		// Empty input returns false with no message and without syncing.
		if (HRStringUtils.isEmpty(checkIds)) {
			return false;
		}
		List<Long> syncOrgIds = getSyncOrgIds(checkIds);
		// When every id is already in HR, there is nothing to sync. Only an interactive call (init
		// FALSE) shows the completion notice.
		if(syncOrgIds == null || syncOrgIds.size() == 0){
			if(!init){
				this.getView().showSuccessNotification(
						ResManager.loadKDString("引入完成！", "AdminOrgInfoListPlugIn_9", "hrmp-hbos-formplugin"));
			}
			return false;
		}
		List<String> unSyncOrgName = BaseOrgServiceHelper.syncBaseOrgToHRHis(syncOrgIds,
				adminOrgPageInfoModel.getBillEntityNumber(), adminOrgPageInfoModel.getHisEntityTypeId());
		// Root-id calls, made from beforeBindData, end here after syncing and skip both the
		// messages and the refresh.
		if(HRStringUtils.equals(checkIds,"100000") || syncOrgIds.size() == 0){
			return false;
		}

		// Any organization that was not synced produces one error message, and the page is not
		// refreshed.
		if (unSyncOrgName.size() > 0) {
			StringBuilder errorMessage = buildSyncResultInfo(syncOrgIds, unSyncOrgName);

			this.getView().showErrorNotification(errorMessage.toString());
			return false;
		}
		this.getView().showSuccessNotification(
					ResManager.loadKDString("引入成功！", "AdminOrgInfoListPlugIn_9", "hrmp-hbos-formplugin"));
		this.refreshPage();
		return true;
	}

	private StringBuilder buildSyncResultInfo(List<Long> syncOrgIds, List<String> unSyncOrgName) {
		StringBuilder errorMessage = new StringBuilder();

		// Lists at most two names and then appends the "etc." text. Example: unsynced [X, Y, Z]
		// gives "【X】【Y】等" followed by the main message.
		for (int i = 0; i < unSyncOrgName.size(); i++) {
			if (i == 2) {
				errorMessage.append(
						ResManager.loadKDString("等", "AdminOrgInfoListPlugIn_6", "hrmp-hbos-formplugin"));
				break;
			}
			errorMessage.append('【').append(unSyncOrgName.get(i)).append('】');
		}
		errorMessage.append(ResManager.loadKDString(
				"行政组织没有维护组织形态信息，请在“系统服务云-基础服务-行政组织”下补充完整",
				"AdminOrgInfoListPlugIn_7", "hrmp-hbos-formplugin"));

		// Example: with 5 ids synced and 3 not synced, 5 > 3, so "the rest imported successfully"
		// is appended. If all of them failed, only a full stop is added.
		if (syncOrgIds.size() > unSyncOrgName.size()) {
			errorMessage.append(
					ResManager.loadKDString("，其余引入成功。", "AdminOrgInfoListPlugIn_8", "hrmp-hbos-formplugin"));
		} else {
			errorMessage.append("。 ");
		}
		return errorMessage;
	}

	private List<Long> getSyncOrgIds(String checkIds) {
		List<Long> syncOrgIds = new ArrayList<>();
		String[] OrgIds = HRStringUtils.split(checkIds, ",");
		// These are the organizations already under the HR root. Ids in this list are dropped, so
		// nothing is imported twice.
		List<Long> hrOrgIds = AdminOrgBusinesServiceHelper.getSubAdminOrgList("100000");
		for (int i = 0; i < OrgIds.length; i++) {
			String orgIdString = OrgIds[i];
			// The loop stops at the first empty entry, and any entries after it are ignored.
			if (HRStringUtils.isEmpty(orgIdString)) {
				break;
			}

			Long orgId = Long.valueOf(orgIdString);

			// 避免重复引入
			if (!hrOrgIds.contains(orgId)) {
				syncOrgIds.add(orgId);
			}
		}
		logger.info("syncOrgIds sizs is:" + syncOrgIds.size());
		return syncOrgIds;
	}

	private DynamicObject[] getOrgTypeDys() {
		// Both filters are passed together, so only types with enable "1" and status "C" are
		// returned.
		QFilter filter = new QFilter("enable", "=", "1");
		QFilter filter2 = new QFilter("status", "=", "C");
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
		final DynamicObject[] results = serviceHelper.query(
				new QFilter[] { filter, filter2 });
		return results;
	}

	private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		return new CloseCallBack(plugin, actionId);
	}

	/**
	 * 未选择数据时进行提示，返回false
	 * 
	 * @param isMulit
	 */
	private boolean isSelectedRow(Boolean isMulit) {

		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if (listSelect == null || listSelect.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据！", "AdminOrgInfoListPlugIn_10", "hrmp-hbos-formplugin"));
			return false;
		} else {

			return true;
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
	}

	public void tabSelected(TabSelectEvent evt) {
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Example: with app id "hbos", rows sort by "hbos_adminstruct.sortcode" and then by
		// "hbos_adminstruct.longnumber".
		final String appId = this.getView().getFormShowParameter().getAppId();
		e.setOrderBy(appId + "_adminstruct.sortcode," + appId + "_adminstruct.longnumber");

	}

	private List<QFilter> getListFilterArrayByFilterParams(boolean isShowDepartment,
																			 boolean isShowDisable, boolean isShowUnUsing) {
		int initSize = 20;
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(initSize);

		if (!isShowUnUsing) {
			QFilter unUsingFilter = new QFilter("enable", "!=", "2");
			qFilters.add(unUsingFilter);
		}

		if (!isShowDepartment) {
			Set<Long> idSet = new HashSet<Long>();
			idSet.add(1020L);
			idSet.add(1010L);
			idSet.add(1030L);
			QFilter companyTypeFilter = new QFilter("adminorgtype.adminorgtypest", "in", idSet);

			if (isShowDisable) {
				qFilters.add(companyTypeFilter);
			} else {
				QFilter filterShowEnable = new QFilter("enable", "!=", "0");// 不显示无效的
				qFilters.add(companyTypeFilter);
				qFilters.add(filterShowEnable);
			}
		} else {
			if (!isShowDisable) {
				QFilter filterShowEnable = new QFilter("enable", "!=", "0");// 不显示无效的
				qFilters.add(filterShowEnable);
			}
		}
		return qFilters;
	}

	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		// Each tree node click replaces the list filter with the ids of the clicked organization
		// and its subordinates.
		QFilter subOrgFilter = getBillListFilter(e.getNodeId().toString());

		return subOrgFilter;
	}

	private QFilter getBillListFilter(String nodeId) {
		// An empty node id yields a null filter.
		if (HRStringUtils.isEmpty(nodeId)) {
			return null;
		}
		// The checkbox decides whether all descendants are included or only direct children.
		// isIncludeFreeze is TRUE, so disabled organizations are not filtered out.
		List<Long> subOrgList = getSubOrgId(Collections.singletonList(Long.valueOf(nodeId)),
				this.isIncludeGrand(), this.isIncludeFreeze());

		return new QFilter("id", "in", subOrgList);
	}

	private List<Long> getSubOrgId(List<Long> orgIds, boolean isIncludeGrand, boolean includeDisabled) {
		if (isIncludeGrand) {
			return getSubOrgIdIncludeGrand(orgIds, includeDisabled);
		}
		return getSubAdminOrgListNotIncludeGrand(orgIds, includeDisabled);
	}

	public List<Long> getSubAdminOrgListNotIncludeGrand(List<Long> orgIds, boolean includeDisabled) {
		if (orgIds == null || orgIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		// Matches the given organizations themselves plus the rows whose parent is one of them,
		// which means one level down only.
		QFilter filter = new QFilter("parent", "in", orgIds);
		filter = filter.or(new QFilter("adminorg.id", "in", orgIds));
		QFilter[] filters;

		if (includeDisabled) {
			filters = new QFilter[] { filter };
		} else {
			QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
			filters = new QFilter[] { filter, enableFilter };
		}
		DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl(
				"adminorg.id adminorg", filters, null);
		List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
		for (int i = 0, size = dyColl.size(); i < size; ++i) {
			DynamicObject dy = dyColl.get(i);
			ids.add(dy.getLong("adminorg"));
		}
		return ids;
	}

	public List<Long> getSubOrgIdIncludeGrand(List<Long> orgIds, Boolean includeDisabled) {
		if (orgIds == null || orgIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		// The starting filter matches the given organizations themselves; descendant filters are
		// added to it below.
		QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
		DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("hbos_adminstruct").query(
				"structlongnumber", orgIdFilter);
		// When the query returns no array, an empty list is returned and no filter is built.
		if (focusNodeDys == null) {
			return new ArrayList<Long>();
		}
		for (DynamicObject focusNodeDy : focusNodeDys) {
			String longNumber = (String) focusNodeDy.get("structlongnumber");
			// Descendants share the ancestor's structure long number followed by "!". Example:
			// "A!B" yields the pattern "A!B!%", which matches "A!B!C" but not "A!BC".
			QFilter filter = new QFilter("structlongnumber", "like", longNumber + "!"
					+ "%");
			orgIdFilter.or(filter);
		}
		QFilter[] filters;
		if (includeDisabled) {
			filters = new QFilter[] { orgIdFilter };
		} else {
			QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
			filters = new QFilter[] { orgIdFilter, enableFilter };
		}
		DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl(
				"adminorg.id adminorg", filters, null);
		List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
		for (int i = 0, size = dyColl.size(); i < size; ++i) {
			DynamicObject dy = dyColl.get(i);
			ids.add(dy.getLong("adminorg"));
		}
		return ids;
	}

	/**
	 * Public and always TRUE, so disabled organizations stay in the list unless a subclass
	 * overrides this.
	 */
	public Boolean isIncludeFreeze() {
		return Boolean.TRUE;
	}

	private Boolean isIncludeGrand() {
		Boolean isIncludeGrand = Boolean.TRUE;
		// An unset checkbox defaults to TRUE, meaning all descendants; otherwise the value's text
		// is parsed as a boolean.
		Object includeChild = this.getModel().getValue("chkincludechild");
		if (includeChild != null)
			isIncludeGrand = Boolean.valueOf(includeChild.toString());
		return isIncludeGrand;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 是否包含下级...
		if ("chkincludechild".equals(e.getProperty().getName())) {
			Object currentNodeId = this.getTreeModel().getCurrentNodeId();
			// Re-clicking the current node rebuilds the list filter with the new include-children
			// setting. A blank current node does nothing.
			if (StringUtils.isNotBlank(currentNodeId)) {
				this.treeListView.getTreeView().treeNodeClick("", currentNodeId.toString());
			}
		} else if ("chkshowdisable".equals(e.getProperty().getName())) {
			boolean isShowDisable = Boolean.parseBoolean(this.getModel()
					.getValue("chkshowdisable").toString());
			Map<String, Object> customParamMap = this.getView().getFormShowParameter()
					.getCustomParams();
			// The flag is stored in the form's custom parameters before the tree refreshes, so the
			// tree rebuild can read the new setting.
			customParamMap.put("chkshowdisable", isShowDisable);
			this.treeListView.refresh();
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// The base handling runs first, then the parent of the newly focused node is cached for
		// refreshNode.
		super.treeNodeClick(e);
		// 根节点要显示总览引导页
		findParentNode();

		String orgId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
		String currentActiveTab = this.getPageCache().get("currentActiveTab");
		// The overview guide is shown only when the "tabpageorginfo" tab is active and the focused
		// node id is "0".
		if ("tabpageorginfo".equals(currentActiveTab) && "0".equals(orgId)) {
			AdminOrgUserGuideHelper.adminOrgInitOverview(this.getView());
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only hyperlinks in the "number" column are intercepted; they open the organization the
		// same way a double-click does.
		if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
			clickRow(rowIndex);
		}

	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// A single click never opens a form. When the row's organization differs from the tree
		// focus, the tree searches for and focuses that node.
		evt.setCancel(true);
		if (evt.getCurrentListSelectedRow() != null) {
			String rowPkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString();
			String focusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
			if (!rowPkId.equals(focusNodeId)) {
				OrgTreeHelper.searchTreeNode(rowPkId, this.getView(), this.treeListView, this.getOrgViewType());
			}
		}
	}


	private String getOrgViewType(){
		String orgViewType = "";
		if (HRStringUtils.isEmpty(orgViewType)) {
			return orgViewType;
		}
		String orgViewTypeStr = this.getPageCache().get(this.getView().getPageId() + ".orgViewType");
		if(HRStringUtils.isEmpty(orgViewTypeStr)){
			orgViewType = (String)SerializationUtils.fromJsonString(orgViewTypeStr, String.class);
		}
		return orgViewType;
	}
}
