// Stand-in for the platform: one change to record: its change event, the business object as it is now and the field holding the date it takes effect.
package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryObjectInfoMdoel {

    private final DynamicObject eventObj;
    private final DynamicObject dataObj;
    private final String effectDateField;

    public HistoryObjectInfoMdoel(DynamicObject eventObj, DynamicObject dataObj, String effectDateField) {
        this.eventObj = eventObj;
        this.dataObj = dataObj;
        this.effectDateField = effectDateField;
    }

    public DynamicObject getEventObj() {
        return eventObj;
    }

    public DynamicObject getDataObj() {
        return dataObj;
    }

    public String getEffectDateField() {
        return effectDateField;
    }
}
