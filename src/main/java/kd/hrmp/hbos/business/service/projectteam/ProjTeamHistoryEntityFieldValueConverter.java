package kd.hrmp.hbos.business.service.projectteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * Fills a form of a project team from the team's version in effect.
 */
public class ProjTeamHistoryEntityFieldValueConverter {

    /**
     * The converter holds no state, so one instance serves all callers.
     */
    private static final ProjTeamHistoryEntityFieldValueConverter INSTANCE = new ProjTeamHistoryEntityFieldValueConverter();

    public static ProjTeamHistoryEntityFieldValueConverter getInstance() {
        return INSTANCE;
    }

    /** Sets each field of the model that the team's current version holds (its id aside), as loaded data: no change events. */
    public void assembleHistoryDynamicObjectToDataModle(IDataModel model, Long orgId, ProjectTeamPageInfoModel pageInfoModel) {
        DynamicObject version = new HRBaseServiceHelper(pageInfoModel.getProjectTeamBaseHisNumber()).queryOne(
                new QFilter[] { new QFilter("bo", "=", orgId), new QFilter("iscurrentversion", "=", true) });
        // Without a current version the model is left as it is.
        if (version == null) {
            return;
        }
        DynamicObject data = model.getDataEntity();
        for (String field : model.getDataEntityType().getFields().keySet()) {
            // The id is skipped so the form keeps its own. Fields the version has but the model
            // lacks are ignored.
            if (!"id".equals(field) && version.containsProperty(field)) {
                data.set(field, version.get(field));
            }
        }
    }
}
