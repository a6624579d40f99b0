/*
 * Supplies the filter for a position statistics card. The filter is based on adminorg permissions
 * and is built by HRCommonFilterTool. It is narrowed further when the current user lacks a given
 * permission item on the position bill entity.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 提供岗位卡片自定义的过滤条件
 */
public class PositionCardCustomFilter extends BillStatsCardCustomFilter {

    protected PositionPageInfoModel getModelInfo(){
		return PositionModelService.getPositionPageInfo();
    }

    /**
     * 如果有相关权限才展示
     * @return
     */
    public QFilter getCustomFilter() {

        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "adminorg");
        hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
        HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
        // The filter is built from the adminorg field only, named adminorg for both item
        // arguments.
        QFilter qFilter = HRCommonFilterTool.assembleQFilterInfo(hrFilterFieldInfo);

        boolean hasPerm = this.checkPermission("47150e89000000ac");
        if(!hasPerm){
            // Without the permission, the filter also requires adminorg to equal 0.
            qFilter.and(new QFilter("adminorg","=",Long.valueOf(0)));
        }

        return qFilter;
    }

    /**
     * 权限判断
     * @param permItemId
     * @return
     */
    private boolean checkPermission(String permItemId) {
        // The current user id comes from the request context as a string and is parsed to a long;
        // app key and entity number come from the position page model.
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        final boolean hasPerm = HRPermissionServiceHelper.hasPerm(userId, this.getModelInfo().getAppKey(), this.getModelInfo().getBillEntityNumber(), permItemId);
        return hasPerm;
    }
}
