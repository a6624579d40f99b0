package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * Relates the history entities of a history group to the bill that changes their business objects:
 * a field of a version is shown under the caption the bill gives it (the history entity's own
 * caption when the bill has no such field).
 */
public class OrgBillConvertHelper {

    /**
     * The history group whose entities are listed.
     */
    private final String hisEntityTypeId;
    /**
     * The bill whose captions are preferred.
     */
    private final String billEntity;
    private Map<String, HistoryEntityModel> historyEntityModelMap;

    public OrgBillConvertHelper(String hisEntityTypeId, String billEntity) {
        this.hisEntityTypeId = hisEntityTypeId;
        this.billEntity = billEntity;
    }

    /** The history entities of the group by their numbers (read once). */
    public Map<String, HistoryEntityModel> getHistoryEntityModelMap() {
        // Read on first use and kept for this helper's life. A later entity with the same number
        // replaces the earlier one.
        if (historyEntityModelMap == null) {
            historyEntityModelMap = new LinkedHashMap<>();
            for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(hisEntityTypeId)) {
                historyEntityModelMap.put(model.getHisEntityNumber(), model);
            }
        }
        return historyEntityModelMap;
    }

    /** The caption of a field of the history entity, as the bill shows it; the field's name when neither has a caption. */
    public String getDisplayName(String hisEntityNumber, String field) {
        // The bill's caption wins over the history entity's.
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(billEntity).getProperty(field);
        if (p == null || p.getDisplayName() == null) {
            p = EntityMetadataCache.getDataEntityType(hisEntityNumber).getProperty(field);
        }
        // With no caption anywhere, the raw field name is shown.
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().getLocaleValue();
    }
}
