/*
 * Edit-form plugin that shows a before-and-after comparison for one project-role change event. The
 * event id arrives as the "pkId" custom form parameter. After new data is created, the history
 * versions written and replaced by that event are built into a CompareViewModel, and its four
 * generated controls replace placeholder panels before the form switches to view status.
 * initialize sets the role info model and must run first, because getCompareViewModel reads it.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * @Description 项目角色变更详情界面插件
 */
public class ProjRolesChangeDetailPlugin extends HRDataBaseEdit{

    private static final Log logger = LogFactory.getLog(ProjRolesChangeDetailPlugin.class);

    private ProjectRoleInfoModel projectRoleInfoModel;

    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel) {
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    /**
     * Returns a default-built model. Because it is protected and initialize stores whatever it
     * returns, a subclass can override it to supply other entity numbers.
     */
    protected ProjectRoleInfoModel getProjectRoleInfo() {
        return new ProjectRoleInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        initProjectRoleInfo(getProjectRoleInfo());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is cast to String. A missing or empty id leaves the form unchanged, and a
        // non-numeric id makes Long.valueOf throw.
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkId");
        if ( pkId == null || "".equals(pkId) ) {
            return;
        }

        initializeChangeDetail(Long.valueOf(pkId));
    }

    /**
     * 加载变更详情字段
     */
    private void initializeChangeDetail(Long eventId) {
        // 从eventId查询到viewmodel
        CompareViewModel viewModelNew = getCompareViewModel(eventId);
        // Without a comparison model nothing is added, and the form keeps its current status.
        if (null == viewModelNew) {
            return;
        }
        // 向页面添加控件
        getView().updateControlMetadata("ldetailleftap", viewModelNew.createNameLeftAp(ViewPosition.LEFT).createControl());
        getView().updateControlMetadata("ldetailrightap", viewModelNew.createEntryValueLeftAp(ViewPosition.LEFT).createControl());
        getView().updateControlMetadata("rdetailleftap", viewModelNew.createNameRightAp(ViewPosition.RIGHT).createControl());
        getView().updateControlMetadata("rdetailrightap", viewModelNew.createEntryValueRightAp(ViewPosition.RIGHT).createControl());
        // 设置为查看状态
        getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * 将eventId转换为CompareViewModel对比模型
     */
    private CompareViewModel getCompareViewModel(Long eventId) {
        // Unlike the list data provider, both the converter and the history queries here are keyed
        // by the history entity number taken from the model.
        OrgBillConvertHelper convertHelper =
            new OrgBillConvertHelper(projectRoleInfoModel.getProjectRolesHisPageNumber(), projectRoleInfoModel.getProjectRolesPageNumber());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesHisPageNumber());

        // 查询操作后的历史版本记录
        Map<String, DynamicObject> afterChangedMap = ProjectRolesServiceHelper.getEntityHistoryDynamicObjectByCeEventId(eventId, hrBaseServiceHelper, projectRoleInfoModel);
        // 查询操作前的历史版本记录
        Map<String, DynamicObject> beforeChangedMap = ProjectRolesServiceHelper.getEntityHistoryDynamicObjectByLmeEventId(eventId, hrBaseServiceHelper, projectRoleInfoModel);
        // 构建CompareViewModel对比模型
        CompareViewModel view = ProjectRolesServiceHelper.buildCompareView(afterChangedMap, beforeChangedMap, convertHelper,projectRoleInfoModel);
        return view;
    }
}
