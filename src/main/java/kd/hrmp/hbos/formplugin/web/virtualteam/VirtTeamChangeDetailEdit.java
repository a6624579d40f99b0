/*
 * Shows a before-and-after comparison of one virtual team change: after data binding it reads the
 * record id passed by the opener, has the change view service build a comparison view model for
 * it, and places four generated controls into the form's left and right detail panels.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamChangeViewService;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtTeamChangeDetailEdit extends HRDataBaseEdit {

    /**
     * 虚拟团队模型
     */
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = this.getView().getFormShowParameter().getCustomParam("pkId");
        // With no "pkId" parameter the bound data stays as it is and no detail panel is rebuilt.
        if (null == id) {
            return;
        }
        this.initVirtteamChangeData(Long.valueOf(id.toString()));
    }

    /**
     * 初始化虚拟团队变更数据
     * @param id
     */
    private void initVirtteamChangeData(Long id) {
        VirtTeamChangeViewService changeViewService = new VirtTeamChangeViewService();

        CompareViewModel assembleViewModel = changeViewService.assembleViewModel(virtTeamInfoModel, id);
        // The left-position name and value controls fill the two "ldetail" panels, and the
        // right-position ones fill the two "rdetail" panels.
        this.getView().updateControlMetadata("ldetailleftap",
                assembleViewModel.createNameLeftAp(ViewPosition.LEFT).createControl());
        this.getView().updateControlMetadata("ldetailrightap",
                assembleViewModel.createEntryValueLeftAp(ViewPosition.LEFT).createControl());
        this.getView().updateControlMetadata("rdetailleftap",
                assembleViewModel.createNameRightAp(ViewPosition.RIGHT).createControl());
        this.getView().updateControlMetadata("rdetailrightap",
                assembleViewModel.createEntryValueRightAp(ViewPosition.RIGHT).createControl());
    }
}
