/*
 * Lists position change records, hiding operatetype 3. Rows are narrowed to the position, adminorg
 * or job values passed as custom parameters by the opening form, with the newest operation first.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 岗位变动记录列表
 *
 */
public class PositionChangeList extends HRDataBaseList{
	protected PositionPageInfoModel getModelInfo() {
		return PositionModelService.getPositionPageInfo();
	}

	@Override
	public void setFilter(SetFilterEvent setfilterevent) {
		super.setFilter(setfilterevent);
		// 过滤参数
		QFilter statusFilter = new QFilter("operatetype","!=","3");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(null != customParams && customParams.size() != 0){
			// Each optional parameter adds an AND-ed in condition, so passing both position and
			// job keeps only rows matching both.
			if(null != customParams.get("position")){
				Object selectRows = customParams.get("position");
				QFilter boFilter = new QFilter("position","in", selectRows);
				statusFilter.and(boFilter);
			}
			if(null != customParams.get("adminorg")){
				Object adminorg = customParams.get("adminorg");
				QFilter adminorgFilter = new QFilter("adminorg","in", adminorg);
				statusFilter.and(adminorgFilter);
			}
			if(null != customParams.get("job")){
				Object job = customParams.get("job");
				QFilter jobFilter = new QFilter("job","in", job);
				statusFilter.and(jobFilter);
			}
		}
		setfilterevent.getQFilters().add(statusFilter);
		//默认按操作时间降序排列
		setfilterevent.setOrderBy("operatedate desc");
	}
}
