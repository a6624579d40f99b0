package kd.hrmp.hbos.business.service.his.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * Maps the history entities of a history group onto the change bill that changes its business
 * objects: a change shows the fields the bill shares with a history entity (the versions' own
 * fields left out), under the bill's captions.
 */
public class OrgBillConvertHelper {

    private final String compHisEntity;
    private final MainEntityType billType;
    private Map<String, HistoryEntityModel> historyEntityModelMap;

    public OrgBillConvertHelper(String compHisEntity, String billNumber) {
        this.compHisEntity = compHisEntity;
        // The bill's metadata is read once, here; every getBillFields and getCaption call on this
        // helper works off it.
        this.billType = EntityMetadataCache.getDataEntityType(billNumber);
    }

    /** The history entities of the group by number, read once. */
    public Map<String, HistoryEntityModel> getHistoryEntityModelMap() {
        // Built on the first call and then reused, so this helper never sees later changes to the
        // register.
        if (historyEntityModelMap == null) {
            // Insertion order is kept, so the compare view walks the history entities in the
            // register's order.
            historyEntityModelMap = new LinkedHashMap<>();
            for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(compHisEntity)) {
                // A repeated entity number replaces the earlier model but keeps the position of
                // its first entry.
                historyEntityModelMap.put(model.getHisEntityNumber(), model);
            }
        }
        return historyEntityModelMap;
    }

    /** The bill's fields that the history entity holds, in the bill's order. */
    public List<String> getBillFields(String hisEntityNumber) {
        List<String> hisFields = HistoryEntityUtils.getFieldsNameList(hisEntityNumber);
        List<String> ignored = HistoryEntityUtils.getCompareIgnoreKeyList();
        List<String> fields = new ArrayList<>();
        // Walking the bill's fields sets the order, and drops history fields the bill lacks.
        for (String field : billType.getFields().keySet()) {
            if (hisFields.contains(field) && !ignored.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The bill's caption of the field. */
    public String getCaption(String field) {
        IDataEntityProperty property = billType.getProperty(field);
        // Without a display name the field key itself is the caption.
        return property.getDisplayName() == null ? field : property.getDisplayName().getLocaleValue();
    }
}
