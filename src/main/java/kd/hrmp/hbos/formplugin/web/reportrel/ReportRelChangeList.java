/*
 * Filters the change-record list of reporting relations and its filter-panel role lookup by the
 * show parameters passed in. The list always hides operatetype "3" and sorts by operatedate and
 * then modifytime, newest first. Any "relation", "position" and "adminorg" parameters further
 * limit the rows to those values. The same position and adminorg values also limit the roles
 * offered when filtering on "role.name".
 */
package kd.hrmp.hbos.formplugin.web.reportrel;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 汇报关系变动记录列表插件
 */
public class ReportRelChangeList extends HRDataBaseList{  

	@Override
	public void setFilter(SetFilterEvent setfilterevent) {
		super.setFilter(setfilterevent);
		//参数过滤条件
		QFilter statusFilter = new QFilter("operatetype","!=","3");
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// With no parameters only the base filter and the sort apply, and the method returns
		// early.
		if(null == customParams || customParams.size() == 0) {
			setfilterevent.getQFilters().add(statusFilter);
			setfilterevent.setOrderBy("operatedate desc,modifytime desc");
			return;
		}else {
			if(null != customParams.get("relation")) {
				Object selectRoews = (Object) customParams.get("relation");
				// Each parameter that is present adds an "in" condition on the field of the same
				// name, so it may hold one value or a collection.
				QFilter boFilter = new QFilter("relation","in",selectRoews);
				statusFilter.and(boFilter);
			}
			
			if(null != customParams.get("position")) {
				Object position = (Object) customParams.get("position");
				QFilter positionFilter = new QFilter("position","in",position);
				statusFilter.and(positionFilter);
			}
			
			if(null != customParams.get("adminorg")) {
				Object adminorg = (Object) customParams.get("adminorg");
				QFilter adminorgFilter = new QFilter("adminorg","in",adminorg);
				statusFilter.and(adminorgFilter);
			}
		}
		setfilterevent.getQFilters().add(statusFilter);
		
		//默认数据排序
		setfilterevent.setOrderBy("operatedate" +" desc"+","+ "modifytime" +" desc");
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		QFilter filter = null;
		// Only the "role.name" filter field is narrowed. Unlike the list, it ignores "relation".
		if(HRStringUtils.equals("role.name", fieldName)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if(null == customParams || customParams.size() == 0) {
				return;
			}else {
				if(null != customParams.get("position")) {
					Object position = (Object) customParams.get("position");
					filter = new QFilter("position","in",position);
				}
				
				if(null != customParams.get("adminorg")) {
					Object adminorg = (Object) customParams.get("adminorg");
					QFilter adminorgFilter = new QFilter("adminorg","in",adminorg);
					if(filter != null) {
						// Position and organisation are ANDed when both are present, and either
						// one can also be used on its own.
						filter.and(adminorgFilter);
					}else {
						filter = adminorgFilter;
					}
				}
			}
			// A filter is added only when at least one of the two parameters is present.
			if(null != filter) {
				args.addCustomQFilter(filter);
			}
		}
	}
	
}
