/*
 * Position list plugin whose showchange operation opens the position change-record list in a new
 * main tab. The custom parameters passed to that page depend on which form opened this list's
 * parent. A position form passes the current position id, job forms pass it as job, and any other
 * parent passes it as adminorg.
 */
package kd.hrmp.hbos.formplugin.web.position;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRShowPageUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 岗位列表插件
 */
public class PositionList extends HRDataBaseList {

    /**
     * 获取岗位页面信息模型
     */
    protected PositionPageInfoModel getModelInfo(){
        return PositionModelService.getPositionPageInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "showchange":
                Map<String, Object> paramMap = this.getParamMap();
                HRShowPageUtils.showWebList(paramMap, this);
                break;
            default:
                break;
        }
    }

    private Map<String, Object> getParamMap(){
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", this.getModelInfo().getPositionChangeRedNumber());
        paramMap.put("showType", ShowType.MainNewTabPage);
        //获取参数
        Object[] boIds = getSelectedIds();
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        customParam.put("position", boIds);
        paramMap.put("customParam", customParam);
        String positionformId = this.getModelInfo().getBillEntityNumber();
        String parentViewId = this.getView().getFormShowParameter().getParentPageId();
        // The form id of the page that opened this list's parent view decides which key receives
        // currentObjectPKId.
        String formId = this.getView().getViewNoPlugin(parentViewId).getFormShowParameter().getParentFormId();
        String id = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // Example: opened under the position bill with an id set, position becomes that id; under
        // hjms_job, job gets the id and position keeps the selected rows.
        if(positionformId.equals(formId) && !HRStringUtils.isEmpty(id)){
            customParam.put("position", id);
        }else if("hjms_job".equals(formId)||"hjms_jobrelateinfo".equals(formId)){
            customParam.put("job", id);
        }else {
            customParam.put("adminorg", id);
        }
        return paramMap;
    }

    private Object[] getSelectedIds(){
        IListView listView = (IListView) this.getView();
        Object[] selectedIds =  listView.getSelectedRows().getPrimaryKeyValues();
        if(selectedIds.length == 0){
            return null;
        }
        return selectedIds;
    }
}
