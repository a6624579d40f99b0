/*
 * Builds the field-by-field comparison shown for an org change bill. assembleViewModel asks
 * OrgHistoryHelper for two versions of the org, one whose lme field holds the bill's id and one
 * whose ce field does. It then walks the field list of the later version and turns each field's
 * value into text. Only fields whose text differs are kept, each with its old text on the left and
 * its new text on the right.
 */
package kd.hrmp.hbos.business.service.his;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel.CompareItem;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * The result of an org change bill: the fields it changed, as they were in the version the bill
 * ended (left) and as they are in the version it made (right).
 */
public class AdminOrgViewService {

    private final AdminOrgPageInfoModel pageInfo;

    public AdminOrgViewService(AdminOrgPageInfoModel pageInfo) {
        this.pageInfo = pageInfo;
    }

    public CompareViewModel assembleViewModel(DynamicObject changeBill) {
        OrgHistoryHelper helper = new OrgHistoryHelper(pageInfo.getHisEntityTypeId(), "adminorg");
        DynamicObject before = version(helper, "lme", changeBill.getPkValue());
        DynamicObject after = version(helper, "ce", changeBill.getPkValue());
        List<CompareItem> left = new ArrayList<>();
        List<CompareItem> right = new ArrayList<>();
        // When no version has the bill in ce, both lists stay empty and the view shows nothing.
        if (after != null) {
            List<String> ignored = HistoryEntityUtils.getCompareIgnoreKeyList();
            for (String field : HistoryEntityUtils.getFieldsNameList(after.getDataEntityType().getName())) {
                IDataEntityProperty p = after.getDataEntityType().getProperty(field);
                String now = text(after.get(field));
                // With no earlier version, each field is compared with "", so every captioned
                // field whose text is not empty counts as changed.
                String was = before == null ? "" : text(before.get(field));
                if (!ignored.contains(field) && !"datastatus".equals(field) && p.getDisplayName() != null && !now.equals(was)) {
                    // The changed flag is always true here, because only fields whose text differs
                    // reach this point.
                    left.add(new CompareItem(p.getDisplayName().toString(), was, true));
                    right.add(new CompareItem(p.getDisplayName().toString(), now, true));
                }
            }
        }
        return new CompareViewModel(left, right);
    }

    private static DynamicObject version(OrgHistoryHelper helper, String eventField, Object billId) {
        Map<String, List<DynamicObject>> versions = helper.getEntityHistoryDynamicObjectByQFilter(idField -> new QFilter(eventField, "=", billId));
        // Only the first version of the first list in the map is used. An empty map gives null.
        return versions.isEmpty() ? null : versions.values().iterator().next().get(0);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        // Null becomes "", so the equals call in the comparison never sees a null. Base data is
        // compared by its name only.
        return value instanceof Date ? HRDateTimeUtils.formatDate((Date) value) : value == null ? "" : DynamicObject.toText(value);
    }
}
