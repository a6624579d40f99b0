/*
 * Builds a two-column comparison for one virtual-team change event. For each history entity the
 * change page's convert helper names, it loads the version the event made (ce) and the one it
 * ended (lme). It then adds one left and one right item per compared field, using
 * VirtTeamChangeServiceHelper for the field list and shown text.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel.CompareItem;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * The comparison of one change of a virtual team: each field of the versions the change event
 * ended (left) and made (right), a field the change altered marked as changed.
 */
public class VirtTeamChangeViewService {

    public CompareViewModel assembleViewModel(VirtTeamInfoModel model, Long eventId) {
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper("1030", model.getVirtTeamCHGPage());
        List<CompareItem> left = new ArrayList<>();
        List<CompareItem> right = new ArrayList<>();
        for (String his : convertHelper.getHistoryEntityModelMap().keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(his);
            DynamicObject after = helper.queryOne(new QFilter[] { new QFilter("ce", "=", eventId) });
            // An entity the event made no version in adds no items to either side.
            if (after == null) {
                continue;
            }
            DynamicObject before = helper.queryOne(new QFilter[] { new QFilter("lme", "=", eventId) });
            for (String field : VirtTeamChangeServiceHelper.getCompareFields(his)) {
                // With no ended version, as for a team's first version, every field compares
                // against empty text, so any non-empty field is flagged as changed.
                String was = before == null ? "" : VirtTeamChangeServiceHelper.text(before.get(field));
                String now = VirtTeamChangeServiceHelper.text(after.get(field));
                String caption = convertHelper.getDisplayName(his, field);
                // Both items get the same flag and are added in step, so the left and right items
                // pair up by index.
                left.add(new CompareItem(caption, was, !was.equals(now)));
                right.add(new CompareItem(caption, now, !was.equals(now)));
            }
        }
        return new CompareViewModel(left, right);
    }
}
