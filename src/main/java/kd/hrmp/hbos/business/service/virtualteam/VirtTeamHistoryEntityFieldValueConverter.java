package kd.hrmp.hbos.business.service.virtualteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * Fills a form's model (the change bill of a virtual team) with the team's current version in each
 * history entity of the virtual teams' history group: the model's fields that a version has, as
 * loaded data (no change events).
 */
public class VirtTeamHistoryEntityFieldValueConverter {

    /**
     * Holds no state, so one shared instance serves every form.
     */
    private static final VirtTeamHistoryEntityFieldValueConverter INSTANCE = new VirtTeamHistoryEntityFieldValueConverter();

    public static VirtTeamHistoryEntityFieldValueConverter getInstance() {
        return INSTANCE;
    }

    public void assembleHistoryDynamicObjectToDataModle(IDataModel model, Long teamId) {
        DynamicObject data = model.getDataEntity();
        List<String> ignored = HistoryEntityUtils.getCompareIgnoreKeyList();
        for (HistoryEntityModel his : HistoryEntityRegister.getEntityHistoryList("1030")) {
            DynamicObject version = new HRBaseServiceHelper(his.getHisEntityNumber()).queryOne(new QFilter[] {
                    new QFilter("bo", "=", teamId), new QFilter("iscurrentversion", "=", true) });
            // A history entity with no current version leaves the model's fields as they were.
            if (version == null) {
                continue;
            }
            for (String field : HistoryEntityUtils.getFieldsNameList(his.getHisEntityNumber())) {
                // Only fields the form's model declares are set. A field found in several history
                // entities takes the value from the last one listed.
                if (!ignored.contains(field) && model.getDataEntityType().getProperty(field) != null) {
                    data.set(field, version.get(field));
                }
            }
        }
    }
}
