package kd.hrmp.hbos.business.service.his;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * Fills a form's model (an org bill or change bill) with a version of an org from the history
 * entities of its history group: the current version, or the one in effect on a day, over the org
 * itself (which gives the fields no version holds, and all of them when it has no such version).
 * The model's business-object field (adminorg) gets the org.
 */
public class HBOSOrgHistoryEntityFieldValueConverter {

    private final String hisEntityTypeId;
    private final String boField;

    private HBOSOrgHistoryEntityFieldValueConverter(String hisEntityTypeId, String boField) {
        this.hisEntityTypeId = hisEntityTypeId;
        this.boField = boField;
    }

    public static HBOSOrgHistoryEntityFieldValueConverter getInstance(String hisEntityTypeId, String boField) {
        return new HBOSOrgHistoryEntityFieldValueConverter(hisEntityTypeId, boField);
    }

    public void assembleHistoryDynamicObjectToDataModle(IDataModel model, Long orgId) {
        assembleHistoryDynamicObjectToDataModle(model, orgId, null);
    }

    public void assembleHistoryDynamicObjectToDataModle(IDataModel model, Long orgId, Date date) {
        QFilter filter = new QFilter("bo", "=", orgId);
        // Without a date, the current version is used. With one, the version whose bsed to bsled
        // range includes the date is used, both ends inclusive.
        filter.and(date == null ? new QFilter("iscurrentversion", "=", true)
                : new QFilter("bsed", "<=", date).and(new QFilter("bsled", ">=", date)));
        List<DynamicObject> versions = new ArrayList<>();
        for (HistoryEntityModel his : HistoryEntityRegister.getEntityHistoryList(hisEntityTypeId)) {
            DynamicObject[] found = new HRBaseServiceHelper(his.getHisEntityNumber()).query(new QFilter[] {filter});
            // Only the first match of each history entity is taken; entities with no match add
            // nothing.
            if (found.length > 0) {
                versions.add(found[0]);
            }
        }
        // This throws ClassCastException if the business-object field is not a basedata field.
        DynamicObject org = new HRBaseServiceHelper(((BasedataProp) model.getProperty(boField)).getBaseEntityId()).queryOne(orgId);
        DynamicObject data = model.getDataEntity();
        List<String> ignored = HistoryEntityUtils.getCompareIgnoreKeyList();
        // The org goes first, so each version's fields overwrite it. The org's values remain only
        // where no version has the field.
        versions.add(0, org);
        for (DynamicObject from : versions) {
            for (String field : HistoryEntityUtils.getFieldsNameList(from.getDataEntityType().getName())) {
                // Only fields the form's model has are set, and never ignored keys or datastatus.
                if (!ignored.contains(field) && !"datastatus".equals(field) && model.getDataEntityType().getProperty(field) != null) {
                    data.set(field, from.get(field));
                }
            }
        }
        // Set after the copy, so it holds orgId whatever the copies wrote.
        data.set(boField, orgId);
    }
}
