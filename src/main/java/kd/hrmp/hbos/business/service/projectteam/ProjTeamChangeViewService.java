/*
 * Builds the two columns of one project team change comparison. For each history entity of the
 * team's history group, it reads the version whose lme is the given id and the one whose ce is,
 * and hands both to ProjTeamServiceHelper.compare with the bill-mapping helper. Each resulting row
 * becomes a matching left and right item. Items keep the group's registration order, entity by
 * entity.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel.CompareItem;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * The detail of one change of a project team: its fields before the change (the version the
 * change event ended) and after it (the version it made).
 */
public class ProjTeamChangeViewService {

    public CompareViewModel assembleViewModel(Long pkId, ProjectTeamPageInfoModel pageInfoModel) {
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(pageInfoModel.getProjectTeamCompHisEntity(),
                pageInfoModel.getProjectTeamModPageNumber());
        List<CompareItem> left = new ArrayList<>();
        List<CompareItem> right = new ArrayList<>();
        // Keys come from a LinkedHashMap, so entities are visited in registration order.
        for (String number : convertHelper.getHistoryEntityModelMap().keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(number);
            DynamicObject before = helper.queryOne(new QFilter[] { new QFilter("lme", "=", pkId) });
            DynamicObject after = helper.queryOne(new QFilter[] { new QFilter("ce", "=", pkId) });
            for (String[] diff : ProjTeamServiceHelper.compare(before, after, convertHelper, number)) {
                // Both sides get the same flag, true when diff[3] is set, so a field is marked on
                // the left and the right alike.
                left.add(new CompareItem(diff[0], diff[1], diff[3] != null));
                right.add(new CompareItem(diff[0], diff[2], diff[3] != null));
            }
        }
        return new CompareViewModel(left, right);
    }
}
