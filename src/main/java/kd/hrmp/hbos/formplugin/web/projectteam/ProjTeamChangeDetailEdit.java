/*
 * Shows a read-only before-and-after comparison of one project-team change record. initialize
 * stores the page-info model from the overridable getProjectTeamPageInfo. afterCreateNewData reads
 * the "pkId" custom parameter and passes it, with that model, to ProjTeamChangeViewService to
 * build a CompareViewModel. Four panels generated from that view model replace the left and right
 * name and value containers, and the form is then locked to VIEW status.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamChangeViewService;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * 查看变更详情编辑页面插件
 */
public class ProjTeamChangeDetailEdit extends HRDataBaseEdit {
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;

    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    /**
     * Override point: initialize stores whatever this returns, and that model is later handed to
     * the comparison service.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        initProjectTeamPageInfo(getProjectTeamPageInfo());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast requires a String parameter, and Long.valueOf below rejects non-numeric text;
        // an absent or empty pkId leaves the form as created.
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkId != null && !"".equals(pkId)) {
            this.initializeChangeDetail(Long.valueOf(pkId));
        }
    }

    private void initializeChangeDetail(Long pkId) {
        // 获取查看变更详情数据
        ProjTeamChangeViewService service = new ProjTeamChangeViewService();
        // 展示变更前后数据
        CompareViewModel viewModel = service.assembleViewModel(pkId, projectTeamPageInfoModel);

        // 左侧字段名
        this.getView().updateControlMetadata("ldetailleftap", viewModel.createNameLeftAp(ViewPosition.LEFT).createControl());
        // 左侧字段值
        this.getView().updateControlMetadata("ldetailrightap", viewModel.createEntryValueLeftAp(ViewPosition.LEFT).createControl());
        // 右侧字段名
        this.getView().updateControlMetadata("rdetailleftap", viewModel.createNameRightAp(ViewPosition.RIGHT).createControl());
        // 右侧字段值
        this.getView().updateControlMetadata("rdetailrightap", viewModel.createEntryValueRightAp(ViewPosition.RIGHT).createControl());
        // 设置视图模式
        this.getView().setStatus(OperationStatus.VIEW);
    }

}
