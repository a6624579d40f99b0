/*
 * Drives a work-role list page that can be narrowed to one admin org and that opens related lists
 * from selected roles. initialize builds the page model, which click and beforeDoOperation later
 * read for form numbers, so it must run before either of them. setFilter limits rows to the org
 * passed in the "currentObjectPKId" custom parameter. The personlist control and the "donothing"
 * operation open the relation list through WorkRolesPageUtil. The "new" operation is swapped for a
 * modal work-role list, and closing that form refreshes this view.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;
import kd.hrmp.hbos.formplugin.web.util.WorkRolesPageUtil;

/**
 * 工作角色列表插件
 */
public class WorkRolesPageList extends HRDataBaseList implements ClickListener {
	/**
	 * Holds the page model; it is null until initialize assigns it.
	 */
	private WorkRolesPageInfoModel workRolesPageInfoModel;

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
		// Returns a fresh default model; a subclass can override this to supply different form
		// numbers.
		return new WorkRolesPageInfoModel();
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		initWorkRolesPageInfo(getWorkRolesPageInfo());
	}

	/**
	 * 设置列表过滤条件
	 *
	 * @param setfilterevent 事件
	 */
	@Override
	public void setFilter(SetFilterEvent setfilterevent) {
		super.setFilter(setfilterevent);
		// The parameter is cast to String, so it must arrive as text; for example "123" becomes
		// the filter adminorg.id = 123L, and a non-numeric value makes Long.valueOf throw.
		String currentOrgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
		// With no org id, only the filters added by the base class apply.
		if (HRStringUtils.isEmpty(currentOrgId)) {
			return;
		}
		setfilterevent.getQFilters().add(new QFilter("adminorg.id", "=", Long.valueOf(currentOrgId)));
	}

	/**
	 * 注册监听事件
	 *
	 * @param e 事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registration is needed so that clicks on personlist reach click.
		this.addClickListeners(LBL_PERSONLIST);
	}

	/**
	 * 当有点击事件时，会执行此方法 工作角色中按钮的逻辑编写在这里，如果绑定需要在registerListener中注册监听此方法，如果是元数据绑定了，就不需要注册
	 *
	 * @param evt 事件对象
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control verify = (Control) evt.getSource();
		String key = verify.getKey();
		if (HRStringUtils.equals(key, LBL_PERSONLIST)) {
			IListView listview = (IListView) this.getView();
			// Only the row under the current selection focus is used, and its primary key is cast
			// to Long.
			ListSelectedRow selectedRows = listview.getCurrentSelectedRowInfo();
			Long roleId = (Long) selectedRows.getPrimaryKeyValue();
			WorkRolesPageUtil.openRelationList(roleId,this.workRolesPageInfoModel.getPersonRolerelPageNumber(), this.getView());
		}

	}

	/**
	 * 当有执行操作时，会执行此方法 工作角色中操作的逻辑编写在这里
	 *
	 * @param args 事件对象
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
			ListSelectedRowCollection roleColl = args.getListSelectedData();
			// Opens one relation list for each selected row.
			for (ListSelectedRow role : roleColl) {
				Long roleId = (Long) role.getPrimaryKeyValue();
				WorkRolesPageUtil.openRelationList(roleId,this.workRolesPageInfoModel.getPersonRolerelPageNumber(), this.getView());
			}
		} else if (HRStringUtils.equals(operate.getOperateKey(), "new")) {
			// The standard new operation is cancelled in every case, so a new record is only
			// created through the form opened below.
			args.setCancel(true);
			String entityId = operate.getEntityId();
			// When the operation's entity id is null or contains "list", nothing is opened after
			// the cancel.
			if (entityId == null || entityId.contains("list")) {
				return;
			}

			BaseShowParameter showParameter = new BaseShowParameter();
			String workrolesPageNumber = this.workRolesPageInfoModel.getWorkRolesPageNumber();
			// A page number "abc" gives form id "abclist"; a blank page number falls back to
			// "hbos_workroleslist".
			showParameter.setFormId(
					(StringUtils.isNotBlank(workrolesPageNumber) ? workrolesPageNumber + "list" : "hbos_workroleslist"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter
					.setCaption(ResManager.loadKDString("工作角色", "WorkRolesPageList_0", "hrmp-hbos-formplugin", new Object[0]));
			showParameter.setCloseCallBack(new CloseCallBack(this, "role"));
			this.getView().showForm(showParameter);
		}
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
		// The action id must match the "role" tag set on the close callback when the form was
		// opened.
		if (actionId.equals("role")) {
			this.getView().updateView();
		}
	}
}
