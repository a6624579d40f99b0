/*
 * Custom flows for the enable, disable, delete, change and change-result operations on a list of
 * virtual team roles. beforeDoOperation first checks that rows are selected and reloads those
 * roles from the database. OperationConfirmPopUtil then counts how many of them can take the
 * action. If none is blocked, the batch runs at once through VirtTeamRolesHelper and the list
 * refreshes; otherwise each role is exported with its blocking reason and a confirmation popup
 * opens. The popup is handed the name of a handle...ConfirmCallBack method and this class name,
 * and closedCallBack refreshes the list when the popup returns a true ret. When the list was
 * opened with currentObjectPKId, that team id filters the rows and is passed on to each role form
 * opened.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRolesHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.formplugin.web.util.OperationConfirmPopUtil;
import kd.hrmp.hbos.formplugin.web.util.OperationDataCountResult;

/**
 * 虚拟团队-角色 list插件
 */
public class VirtTeamRolesList extends HRDataBaseList {

	/**
	 * Fully qualified name of this class, handed to the confirm popup together with the name of
	 * one of the handle...ConfirmCallBack methods below.
	 */
	protected String className = "kd.hrmp.hbos.formplugin.web.virtualteam.VirtTeamRolesList";

	/**
	 * Key under which the confirm callbacks read the list of role ids to operate on.
	 */
	private static final String IDS = "ids";

	/**
	 * Key in a closed popup's return data; only a Boolean true value there leads to the refresh
	 * and success tip.
	 */
	private static final String RET = "ret";

	/**
	 * 不可操作原因的标识
	 */
	private static final String NOCANOPER_COURSE = "notCanOperCourse";

	/**
	 * 导出的字段
	 */
	protected static final String[] EXPORT_FIELDS = {"seq", "number", "name", "rolestypeid", "isdutypers",
			"virtteamid", "parentid", "startdate", "enable", "notCanOperCourse"};

	/**
	 * Supplies every form id used here: roles page, team base page, change-list page and F7 page.
	 * It is also passed into the count, popup and batch helpers.
	 */
	protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();

	/**
	 * Only the donothing_ keys are intercepted; any other key passes through untouched. Every
	 * branch except change result first requires at least one selected row.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "donothing_enable":
				// validateIsSelectData has already cancelled the operation when it returns false,
				// so the branch just skips its handler.
				if (validateIsSelectData(args)){
					beforeEnableOperate(args);
				}
				break;
			case "donothing_disable":
				if (validateIsSelectData(args)){
					beforeDiscardOperate(args);
				}
				break;
			case "donothing_delete":
				if (validateIsSelectData(args)){
					beforeDeleteOperate(args);
				}
				break;
			case "donothing_change":
				if (validateIsSelectData(args)){
					openChangepage();
				}
				break;
			case "donothing_changeresult":
				// No selection check here; with nothing selected, getRoleIds yields an empty list,
				// which is sent as pkIds.
				openChangeResultView();
				break;
			default:
				break;
		}
	}

	/**
	 * 校验是否选择了数据
	 * @param args
	 * @return
	 */
	private boolean validateIsSelectData(BeforeDoOperationEventArgs args) {
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		// An empty selection shows a tip and cancels the pending operation, so the framework runs
		// nothing further for it.
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e", "VirtTeamRolesList_22", "hrmp-hbos-formplugin", new Object[0]));
			args.setCancel(true);
			return false;
		}
		return true;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Base filters are applied first.
		super.setFilter(e);
		Object currentObjectId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
		// Without currentObjectPKId all roles are listed; with it, only roles whose virtteamid
		// equals that id.
		if (null == currentObjectId) {
			return;
		}
		e.getQFilters().add(new QFilter("virtteamid", "=", currentObjectId));
	}

	/**
	 * @param e 在打开虚拟团队角色时，获取树节点上的节点
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		ListView listView = (ListView) this.getView();
		ITreeListView treeListView = listView.getTreeListView();
		// With a tree panel, the focused node's id and its data go to the opened form as nodeId
		// and nodeType. The node is looked up from the root with the depth argument shown, and the
		// fixed entity type id is added alongside.
		if (null != treeListView) {
			Object currentNodeId = treeListView.getTreeModel().getCurrentNodeId();
			TreeNode treeNode = treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId.toString() , 15);
			Object data = treeNode.getData();
			BillShowParameter parameter = e.getParameter();
			parameter.setCustomParam("nodeType", data);
			parameter.setCustomParam("nodeId", currentNodeId);
			// 传递历史版本的实体id
			parameter.setCustomParam("hbss_entitytype_id", "1220");
		}
		// Independently of the tree, the team id the list was opened with is forwarded, so the
		// role form keeps the same team context.
		Object currentObjectId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
		BillShowParameter parameter = e.getParameter();
		if (currentObjectId != null) {
			parameter.setCustomParam("currentObjectPKId", currentObjectId);
		}
	}

	/**
	 * 人为覆写超链接事件
	 * @param e the event information of {@link HyperLinkClickArgs}
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		// Default hyperlink handling is cancelled first; the role is opened here instead, in view
		// status in a new main tab.
		e.setCancel(true);
		BillList bill = (BillList) e.getHyperLinkClickEvent().getSource();
		HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
		// Re-reads the focused row's id and name, so a row deleted since the list loaded gives an
		// error notification instead of opening a form.
		DynamicObject role = rolesHelper.queryOne("id,name", bill.getFocusRowPkId());
		if (role == null) {
			getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u88ab\u5176\u4ed6\u4eba\u5220\u9664\u4e86", "VirtTeamRolesList_21", "hrmp-hbos-formplugin", new Object[0]));
			return;
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setPkId(role.getLong("id"));
		baseShowParameter.setFormId(virtTeamInfoModel.getVirtTeamRolesPage());
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.VIEW);
		// The caption is a localized prefix followed by the role's name in the current locale.
		baseShowParameter.setCaption(ResManager.loadKDString("\u865a\u62df\u89d2\u8272-", "VirtTeamRolesList_0", "hrmp-hbos-formplugin", new Object[0]) + role.getLocaleString("name"));
		baseShowParameter.setCustomParam("hbss_entitytype_id", "1220");
		Object currentObjectId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
		Map<String, Object> customVariablesMap = new HashMap<>(5);
		// customvariables records whether the form came from a team context (source_virtteam) or
		// from the plain roles list (source_virtteamrole).
		if (currentObjectId != null) {
			baseShowParameter.setCustomParam("currentObjectPKId", currentObjectId);
			customVariablesMap.put("virtteam_relatesource", "source_virtteam");
		} else {
			customVariablesMap.put("virtteam_relatesource", "source_virtteamrole");
		}
		baseShowParameter.setCustomParam("customvariables", customVariablesMap);
		// 标识是不是从列表的超链接跳转的
		baseShowParameter.setCustomParam("isBillListHyperLink", Boolean.TRUE);
		baseShowParameter.setCustomParam("pkId", role.getLong("id"));
		getView().showForm(baseShowParameter);
		// When this list's entity is the role F7 page, the cancel is lifted after the form is
		// shown, so the default hyperlink handling runs as well.
		if (HRStringUtils.equals(virtTeamInfoModel.getVirtteamrolef7(), this.getView().getEntityId())) {
			e.setCancel(false);
		}
	}

	/**
	 * 从数据库重新查询启用状态后打开变更页面
	 */
	private void openChangepage() {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		DynamicObject[] selectRowRoles = getSelectRowRoles();
		// Change works on one role only; two or more loaded roles give an error and open nothing.
		if (selectRowRoles.length > 1) {
			getView().showErrorNotification(ResManager.loadKDString("\u53d8\u66f4\u64cd\u4f5c\u4ec5\u652f\u6301\u5355\u9009", "VirtTeamRolesList_1", "hrmp-hbos-formplugin", new Object[0]));
			return;
		}

		Long id = (Long) selectRowRoles[0].getPkValue();
		// Re-queries id and enable so the check below uses the stored status, not the value cached
		// in the list.
		HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
		QFilter idQfilter = new QFilter("id", "=", id);
		DynamicObject role = rolesHelper.queryOne("id,enable", new QFilter[]{idQfilter});
		// Only a role whose enable code is "1" may be changed; for example, a role stored with "0"
		// or "2" stops here with an error.
		if (!role.get("enable").equals("1")) {
			getView().showErrorNotification(ResManager.loadKDString("\u4ec5\u652f\u6301\u5df2\u542f\u7528\u6570\u636e\u53d8\u66f4", "VirtteamRolesList_2", "hrmp-hbos-formplugin", new Object[0]));
			return;
		}
		baseShowParameter.setPkId(role.getLong("id"));
		baseShowParameter.setFormId(virtTeamInfoModel.getVirtTeamRolesPage());
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Opened in edit status, with the id set both as primary key and as the pkId custom
		// parameter, and isSetModifyView false.
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setCaption(ResManager.loadKDString("\u53d8\u66f4-","VirtteamRolesList_20",  "hrmp-hbos-formplugin", new Object[0]) + selectRowRoles[0].getString("name"));
		baseShowParameter.setCustomParam("pkId", role.getLong("id"));
		baseShowParameter.setCustomParam("isSetModifyView", Boolean.FALSE);
		getView().showForm(baseShowParameter);
	}

	private void openChangeResultView() {
		// Opens the roles change list in a new main tab, passing the selected ids as pkIds.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setCustomParam("pkIds", getRoleIds());
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setBillFormId(virtTeamInfoModel.getVirtRolesChangeListPage());
		getView().showForm(parameter);
	}

	private void beforeEnableOperate(BeforeDoOperationEventArgs args) {
		// 获取当前选择的虚拟团队角色，能执行多个启用操作
		DynamicObject[] roledys = getSelectRowRoles();
		// 对可操作和不可操作进行计数
		OperationDataCountResult countOperData = OperationConfirmPopUtil.countEnableOperData(roledys, virtTeamInfoModel);
		Map<String, Integer> countData = countOperData.getCountData();
		// A failed count shows its message and stops; the operation args are left uncancelled.
		if (!countOperData.isSuccess()) {
			this.getView().showErrorNotification(countOperData.getMessage());
			return;
		}
		int sumCount = countData.get("sumCount");
		int canEnableCount = countData.get("canEnableCount");
		int notCanEnableCount = countData.get("notCanEnableCount");
		// 没有不可操作的数据时直接启用
		if (notCanEnableCount == 0) {
			List<Long> roleIds = getRoleIds();
			this.doOperate("donothing_enable", roleIds);
			this.refreshAndEnableSuc();
		}
		else {
			// The export file name is a localized title followed by today's date as yyyyMMdd.
			String excelName = ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272\u542f\u7528", "VirtteamRolesList_4", "hrmp-hbos-formplugin", new Object[0]) + HRDateTimeUtils
					.format(new Date() , "yyyyMMdd");
			Map<String, Integer> statusCountMap = Maps.newHashMapWithExpectedSize(3);
			statusCountMap.put("allnum", sumCount);
			statusCountMap.put("fitnum", canEnableCount);
			statusCountMap.put("nofitnum", notCanEnableCount);
			// Header captions come from getEntryFieldAliasArray and line up with EXPORT_FIELDS by
			// position; rows come from judgeNoCanOperCourse, keyed by role id.
			List<HRExportHeadObject> headData = VirtTeamRolesHelper.getHeadData(EXPORT_FIELDS, this.getEntryFieldAliasArray());
			Map<Long, Map<String, Object>> judgeNoCanOperCourse = this
					.judgeNoCanOperCourse("donothing_enable", virtTeamInfoModel.getVirtTeamRolesPage() , roledys);
			List<Map<String, Object>> exportData = VirtTeamRolesHelper.getExportData(judgeNoCanOperCourse, EXPORT_FIELDS);
			// The action string enable passed here is the same value closedCallBack switches on to
			// pick the success tip.
			FormShowParameter createOperateConfirmPop = OperationConfirmPopUtil.createOperateConfirmPop(this, statusCountMap, "handleEnableConfirmCallBack", excelName, "enable", roledys, className, virtTeamInfoModel, ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272", "VirtteamRolesList_5", "hrmp-hbos-formplugin", new Object[0]), headData, exportData);
			this.getView().showForm(createOperateConfirmPop);
		}

	}

	private void beforeDiscardOperate(BeforeDoOperationEventArgs args) {
		// 获取当前选择的虚拟团队角色，能执行多个禁用操作
		DynamicObject[] roledys = getSelectRowRoles();
		// 对可操作和不可操作进行计数
		OperationDataCountResult countOperData = OperationConfirmPopUtil.countDiscardOperData(roledys);
		// Here the success flag is checked before the counts are read, whereas the enable path
		// reads the map first.
		if (!countOperData.isSuccess()) {
			this.getView().showErrorNotification(countOperData.getMessage());
			return;
		}
		Map<String, Integer> countData = countOperData.getCountData();
		int sumCount = countData.get("sumCount");
		int canDisableCount = countData.get("canDisableCount");
		int notCanDisableCount = countData.get("notCanDisableCount");
		// 没有不可操作的数据时直接禁用
		if (notCanDisableCount == 0) {
			List<Long> roleIds = getRoleIds();
			this.doOperate("donothing_disable", roleIds);
			this.refreshAndDisableSuc();
		}
		else {
			Map<String, Integer> statusCountMap = Maps.newHashMapWithExpectedSize(3);
			statusCountMap.put("allnum", sumCount);
			statusCountMap.put("fitnum", canDisableCount);
			statusCountMap.put("nofitnum", notCanDisableCount);
			String excelName = ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272\u7981\u7528", "VirtteamRolesList_6", "hrmp-hbos-formplugin", new Object[0]) + HRDateTimeUtils
					.format(new Date() , "yyyyMMdd");
			List<HRExportHeadObject> headData = VirtTeamRolesHelper.getHeadData(EXPORT_FIELDS, this.getEntryFieldAliasArray());
			Map<Long, Map<String, Object>> judgeNoCanOperCourse = this
					.judgeNoCanOperCourse("donothing_disable", virtTeamInfoModel.getVirtTeamRolesPage() , roledys);
			List<Map<String, Object>> exportData = VirtTeamRolesHelper.getExportData(judgeNoCanOperCourse, EXPORT_FIELDS);
			FormShowParameter createOperateConfirmPop = OperationConfirmPopUtil.createOperateConfirmPop(this, statusCountMap, "handleDiscardConfirmCallBack", excelName, "disable", roledys, className, virtTeamInfoModel, ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272", "VirtteamRolesList_5", "hrmp-hbos-formplugin", new Object[0]), headData, exportData);
			this.getView().showForm(createOperateConfirmPop);
		}

	}

	private void beforeDeleteOperate(BeforeDoOperationEventArgs args) {
		// 获取当前选择的虚拟团队角色，能执行多个删除操作
		DynamicObject[] roledys = getSelectRowRoles();
		// 对可操作和不可操作进行计数
		OperationDataCountResult countOperData = OperationConfirmPopUtil.countDeleteOperData(roledys);
		if (!countOperData.isSuccess()) {
			this.getView().showErrorNotification(countOperData.getMessage());
			return;
		}
		Map<String, Integer> countData = countOperData.getCountData();
		int sumCount = countData.get("sumCount");
		int canDeleteCount = countData.get("canDeleteCount");
		int notCanDeleteCount = countData.get("notCanDeleteCount");
		// 全部可删除时直接删除
		if (sumCount == canDeleteCount) {
			List<Long> roleIds = getRoleIds();
			this.doOperate("donothing_delete", roleIds);
			this.refreshAndDeleteSuc();
			args.setCancel(true);
		}
		else {
			String excelName = ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272\u5220\u9664", "VirtteamRolesList_7", "hrmp-hbos-formplugin", new Object[0]) + HRDateTimeUtils
					.format(new Date() , "yyyyMMdd");
			Map<String, Integer> statusCountMap = Maps.newHashMapWithExpectedSize(3);
			statusCountMap.put("allnum", sumCount);
			statusCountMap.put("fitnum", canDeleteCount);
			statusCountMap.put("nofitnum", notCanDeleteCount);
			List<HRExportHeadObject> headData = VirtTeamRolesHelper.getHeadData(EXPORT_FIELDS, this.getEntryFieldAliasArray());
			Map<Long, Map<String, Object>> judgeNoCanOperCourse = this
					.judgeNoCanOperCourse("donothing_delete", virtTeamInfoModel.getVirtTeamRolesPage() , roledys);
			List<Map<String, Object>> exportData = VirtTeamRolesHelper.getExportData(judgeNoCanOperCourse, EXPORT_FIELDS);
			FormShowParameter createOperateConfirmPop = OperationConfirmPopUtil.createOperateConfirmPop(this, statusCountMap, "handleDeleteConfirmCallBack", excelName, "delete", roledys, className, virtTeamInfoModel, ResManager.loadKDString("\u865a\u62df\u56e2\u961f\u89d2\u8272", "VirtteamRolesList_5", "hrmp-hbos-formplugin", new Object[0]), headData, exportData);
			this.getView().showForm(createOperateConfirmPop);
		}
	}

	private DynamicObject[] getSelectRowRoles() {
		// Selected ids, in selection order, drive the reload below.
		List<Long> idList = getRoleIds();
		// 按选中的id从数据库重新加载角色
		HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
		QFilter idQfilter = new QFilter("id", "in", idList);
		// Roles whose ids are no longer stored produce no entry, so the array can be shorter than
		// the selection.
		DynamicObject[] roles = rolesHelper.loadDynamicObjectArray(new QFilter[]{idQfilter});
		return roles;
	}

	/**
	 * 获取不可操作的原因集合
	 * @param operate
	 * @param pageVirtteamRoles
	 * @param roles
	 * @return key 是角色的id，value是导出行数据及不可操作的原因
	 */
	private Map<Long, Map<String, Object>> judgeNoCanOperCourse(String operate, String pageVirtteamRoles,
																DynamicObject[] roles) {
		// One export row per role, keyed by role id; index numbers the rows from 1 in array order.
		Map<Long, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(roles.length);
		// Field names of the roles entity. The reasons based on virtteamid, isdutypers or
		// issyspreset are only checked when that field exists there.
		List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(pageVirtteamRoles);
		int index = 1;
		Map<Long, String> virtteamMap = Maps.newHashMapWithExpectedSize(10);
		// Only for enable, the owning teams' enable codes are read in one query into virtteamMap,
		// which maps team id to code.
		if ("donothing_enable".equals(operate)) {
			HRBaseServiceHelper virtteamHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
			List<Long> idList = Lists.newArrayListWithExpectedSize(roles.length);
			for (DynamicObject roleDy : roles) {
				idList.add(roleDy.getLong("virtteamid.id"));
			}
			QFilter idQFilter = new QFilter("id", "in", idList);
			// 所属虚拟团队已禁用，角色不可以被启用
			DynamicObject[] virtteamDys = virtteamHelper.query("enable", new QFilter[]{idQFilter});
			for (DynamicObject dy : virtteamDys) {
				virtteamMap.put(dy.getLong("id"), dy.getString("enable"));
			}
		}
		for (int i = 0; i < roles.length; i++) {
			Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(EXPORT_FIELDS.length + 1);
			// 序号字段
			fieldMap.put("seq", index++);
			// The reason checks sit inside this field loop, so they run again for each field;
			// every pass writes the same reason, giving the same result as a single check.
			for (String field : EXPORT_FIELDS) {
				// 不可操作原因和序号单独处理
				if (NOCANOPER_COURSE.equals(field) || "seq".equals(field)) {
					// do nothing
				}
				// 基础资料字段取名称
				else if (field.equals("rolestypeid") || field.equals("virtteamid") || field.equals("parentid")) {
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) roles[i].get(field + ".name");
					if (ormLocaleValue != null) {
						fieldMap.put(field, ormLocaleValue.getLocaleValue());
					}
				} else if (field.equals("name")) {
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) roles[i].get(field);
					if (ormLocaleValue != null) {
						fieldMap.put(field, ormLocaleValue.getLocaleValue());
					}
				} else {
					// Remaining fields, such as number, isdutypers, startdate and enable, are
					// exported as stored.
					fieldMap.put(field, roles[i].get(field));
				}

				if ("donothing_enable".equals(operate)) {
					// 虚拟团队被禁用，不可操作
					if (fieldsNameList.contains("virtteamid")
							&& !"1"
							.equals(virtteamMap.get(roles[i].getLong("virtteamid.id")))) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u6240\u5c5e\u865a\u62df\u56e2\u961f\u88ab\u7981\u7528,\u89d2\u8272\u65e0\u6cd5\u542f\u7528", "VirtteamRolesList_14", "hrmp-hbos-formplugin", new Object[0]));
					}
					// 状态不正确，不可操作
					else if (roles[i].getString("enable").equals("1")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u6570\u636e\u4e3a\u5df2\u542f\u7528\u72b6\u6001\uff01", "VirtteamRolesList_3", "hrmp-hbos-formplugin", new Object[0]));
					}
				} else if ("donothing_disable".equals(operate)) {
					// 主负责人角色不能被禁用
					if (fieldsNameList.contains("isdutypers") && roles[i].getBoolean("isdutypers")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u4e3b\u8d1f\u8d23\u4eba\u89d2\u8272\u4e0d\u80fd\u88ab\u7981\u7528", "VirtteamRolesList_15", "hrmp-hbos-formplugin", new Object[0]));
					}
					// 状态不正确，不可操作
					else if (roles[i].getString("enable").equals("0")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u6570\u636e\u5df2\u4e3a\u7981\u7528\u72b6\u6001\uff01", "VirtteamRolesList_16", "hrmp-hbos-formplugin", new Object[0]));
					} else if (roles[i].getString("enable").equals("2")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u53ea\u6709\u5df2\u542f\u7528\u7684\u6570\u636e\u624d\u80fd\u64cd\u4f5c\u7981\u7528\uff01", "VirtteamRolesList_17", "hrmp-hbos-formplugin", new Object[0]));
					}
				} else if ("donothing_delete".equals(operate)) {
					// 系统预置数据不可删除
					if (fieldsNameList.contains("issyspreset") && roles[i].getBoolean("issyspreset")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664\u7cfb\u7edf\u9884\u7f6e\u6570\u636e!", "VirtteamRolesList_18", "hrmp-hbos-formplugin", new Object[0]));
					}
					// 状态不正确，不可操作
					else if (!roles[i].getString("enable").equals("2")) {
						fieldMap.put(NOCANOPER_COURSE, ResManager.loadKDString("\u53ea\u80fd\u5220\u9664\u5f85\u542f\u7528\u7684\u6570\u636e\uff01", "VirtteamRolesList_19", "hrmp-hbos-formplugin", new Object[0]));
					}
				}
			}

			dataMap.put(roles[i].getLong("id"), fieldMap);
		}
		return dataMap;
	}

	private List<Long> getRoleIds() {
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		ArrayList<Long> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
		// Primary keys are cast to Long, so the selected rows must carry Long keys.
		selectedRows.forEach(row -> idList.add((Long) row.getPrimaryKeyValue()));
		return idList;
	}

	/**
	 * Maps an operation key to the matching batch call on a fresh VirtTeamRolesHelper; an unknown
	 * key does nothing.
	 */
	private void doOperate(String operate, List<Long> idList) {
		VirtTeamRolesHelper virtteamRolesHelper = new VirtTeamRolesHelper();
		switch (operate) {
			case "donothing_enable":
				virtteamRolesHelper.batchEnable(idList, virtTeamInfoModel);
				break;
			case "donothing_disable":
				virtteamRolesHelper.batchDiscard(idList, virtTeamInfoModel);
				break;
			case "donothing_delete":
				virtteamRolesHelper.batchDelete(idList, virtTeamInfoModel);
				break;
			default:
				break;
		}
	}

	/**
	 * The confirm callbacks read the id list under IDS from the popup's map and run the batch. The
	 * refresh and success tip come later, from closedCallBack.
	 */
	public void handleDeleteConfirmCallBack(Object object, IFormView view) {
		Map<String, Object> param = (Map<String, Object>) object;
		List<Long> idList = (List<Long>) param.get(IDS);
		this.doOperate("donothing_delete", idList);
	}


	public void handleDiscardConfirmCallBack(Object object, IFormView view) {
		Map<String, Object> param = (Map<String, Object>) object;
		List<Long> idList = (List<Long>) param.get(IDS);
		this.doOperate("donothing_disable", idList);
	}

	public void handleEnableConfirmCallBack(Object object, IFormView view) {
		Map<String, Object> param = (Map<String, Object>) object;
		List<Long> idList = (List<Long>) param.get(IDS);
		this.doOperate("donothing_enable", idList);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Acts only when the popup returns a map whose ret is Boolean true; null data, a missing
		// ret or false return without doing anything.
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (null == returnData) {
			return;
		}
		Object ret = returnData.get(RET);
		if (null == ret || !(Boolean) ret) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		// The action id chooses which refresh helper runs; an unknown id does nothing.
		switch (actionId) {
			case "enable":
				this.refreshAndEnableSuc();
				break;
			case "disable":
				this.refreshAndDisableSuc();
				break;
			case "delete":
				this.refreshAndDeleteSuc();
				break;
			default:
				break;
		}
	}

	/**
	 * Each refresh helper reruns the list's refresh operation and then shows its own localized
	 * success tip.
	 */
	private void refreshAndDeleteSuc() {
		this.getView().invokeOperation("refresh");
		this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f", "VirtteamRolesList_8", "hrmp-hbos-formplugin", new Object[0]));
	}

	private void refreshAndDisableSuc() {
		this.getView().invokeOperation("refresh");
		this.getView().showSuccessNotification(ResManager.loadKDString("\u7981\u7528\u6210\u529f", "VirtteamRolesList_9", "hrmp-hbos-formplugin", new Object[0]));
	}

	private void refreshAndEnableSuc() {
		this.getView().invokeOperation("refresh");
		this.getView().showSuccessNotification(ResManager.loadKDString("\u542f\u7528\u6210\u529f", "VirtteamRolesList_10", "hrmp-hbos-formplugin", new Object[0]));
	}

	/**
	 * 获取导出的表头数据
	 */
	private String[] getEntryFieldAliasArray() {
		// Header captions are aligned with the 10 EXPORT_FIELDS. Position 0 (seq) and position 9
		// (notCanOperCourse) get fixed localized captions, and positions 1 to 8 take the display
		// name from the roles entity metadata.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(virtTeamInfoModel.getVirtTeamRolesPage());
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		String[] entryFieldArray = VirtTeamRolesList.EXPORT_FIELDS;
		String[] entryFieldAlias = new String[entryFieldArray.length];
		entryFieldAlias[0] = ResManager.loadKDString("\u5e8f\u53f7", "VirtteamRolesList_11", "hrmp-hbos-formplugin", new Object[0]);
		for (int i = 1; i < entryFieldArray.length - 1; i++) {
			String entryField = entryFieldArray[i];
			// Every middle export field has to exist on the roles entity, since its property is
			// dereferenced without a null check.
			IDataEntityProperty property = allFields.get(entryField);
			entryFieldAlias[i] = property.getDisplayName().getLocaleValue();
		}
		entryFieldAlias[entryFieldArray.length - 1] = ResManager.loadKDString("\u4e0d\u53ef\u64cd\u4f5c\u539f\u56e0", "VirtteamRolesList_12", "hrmp-hbos-formplugin", new Object[0]);
		return entryFieldAlias;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Only delegates to the base list behaviour; the custom operations above finish in
		// beforeDoOperation or in the popup callbacks.
		super.afterDoOperation(afterDoOperationEventArgs);
	}


}
