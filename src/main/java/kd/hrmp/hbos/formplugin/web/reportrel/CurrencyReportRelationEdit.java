/*
 * Narrows the F7 choices of three base-data fields on a reporting-relation edit form: role, parent
 * role and reporting type. Each F7 open first reads "currentObjectPKId" from the parent view and
 * stops if it is absent, leaving the lookup unfiltered. Otherwise the field key chooses the
 * filters, which then replace the list's QFilters. The parent role must be enabled and must differ
 * from the chosen role. Roles must belong to the current organisation, be enabled and not come
 * from the creation type "2". Reporting types come from ids read by a direct SQL query.
 */
package kd.hrmp.hbos.formplugin.web.reportrel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Desc 通用汇报关系编辑页面插件类
 * 
 */
public class CurrencyReportRelationEdit extends HRDataBaseEdit implements BeforeF7SelectListener{

	/**
	 * These are the field keys whose F7 lookups are filtered. They are checked against the event's
	 * property name.
	 */
	private static final String ROLE = "role";
	private static final String PARENT = "parent";
	private static final String REPORTINGTYPE = "reportingtype";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The same listener is attached to all three controls, so beforeF7Select must branch on
		// the field key.
		BasedataEdit highjoblevelEdit = (BasedataEdit) this.getView().getControl(ROLE);
		highjoblevelEdit.addBeforeF7SelectListener(this);
		BasedataEdit roleEdit = (BasedataEdit) this.getView().getControl(PARENT);
		roleEdit.addBeforeF7SelectListener(this);
		BasedataEdit reportTypeEdit = (BasedataEdit) this.getView().getControl(REPORTINGTYPE);
		reportTypeEdit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ArrayList<QFilter> filters = new ArrayList<>();
		String currentDataId = "";
		IFormView parentView = this.getView().getParentView();
		if(parentView != null ) {
			currentDataId = (String) parentView.getFormShowParameter().getCustomParam("currentObjectPKId");
		}
		if(HRStringUtils.isEmpty(currentDataId)) {
			// Without the parent id no filters are set, so the F7 shows every record.
			return;
		}
		String fieldKey = evt.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		//上级角色 基础资料控件F7过滤事件
		if(HRStringUtils.equals(fieldKey, PARENT)){
			//不为空 不显示本身角色
			DynamicObject role = (DynamicObject) this.getModel().getValue(ROLE);
			if(role != null) {
				// This stops a role from being chosen as its own parent. If no role has been
				// picked yet, only the enable filter applies.
				QFilter roelFileter = new QFilter("id","!=",role.getLong("id"));
				filters.add(roelFileter);
			}
			
			QFilter enablefilter = new QFilter("enable","=","1");
			filters.add(enablefilter);
	    //角色 基础资料控件F7过滤事件	
		}else if(HRStringUtils.equals(fieldKey, ROLE)) {
			//所属组织
			QFilter filter = new QFilter("adminorg","=",Long.valueOf(currentDataId));
			
			//创建来源不为系统内置角色
			QFilter filter2 = new QFilter("createtype","!=","2");
			
			//启用
			QFilter enablefilter = new QFilter("enable","=","1");
			filters.add(filter);
			filters.add(filter2);
			filters.add(enablefilter);
			// The role lookup is opened in the "bos_listf7" list form.
			showParameter.setFormId("bos_listf7");
	    //汇报类型 基础资料控件F7过滤事件		
		}else if(HRStringUtils.equals(fieldKey, REPORTINGTYPE)) {
			String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
			Object[] params = {"1010"};
			// This runs a query on the "hbss" route and collects each fid as a Long in a list. An
			// empty result gives "id in" an empty list.
			List<Long> ids = (List<Long>) HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<List<Long>>() {
				@Override
				public List<Long> handle(ResultSet rs) throws Exception {
					List<Long> list = new ArrayList<>(10);
					while (rs.next()) {
						list.add(rs.getLong("fid"));
					}
					return list;
				}
				
			});
			QFilter filter = new QFilter("id","in",ids);
			filters.add(filter);
		}
		// This replaces the list's filters with the ones built here. For any other field key the
		// list is empty.
		showParameter.getListFilterParameter().setQFilters(filters);
	}
}
