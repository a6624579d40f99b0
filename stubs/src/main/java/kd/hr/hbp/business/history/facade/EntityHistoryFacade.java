// Stand-in for the platform: writes and removes the versions of the business objects of a history group.
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/**
 * The versions of one history group (HistoryEntityRegister describes groups and version fields).
 * The key field names the business object's id: on the data objects handed in (usually "id"),
 * and, when it is not "id", on the history rows that have a field of that name (others use bo). A version is in effect
 * from bsed to bsled (whole days); the current one runs to 2999-12-31. Callers run these in their
 * own transaction.
 */
public class EntityHistoryFacade {

    private static final Date END = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();

    private final String group;
    private final String keyField;

    public EntityHistoryFacade(String group, String keyField) {
        this.group = group;
        this.keyField = keyField;
    }

    /**
     * Records each change: the change event and the business object are saved as they are, the
     * object's current version in the history entity ends the day before the new one (lme the
     * event), and a new current version, a copy of the object, takes effect on the object's
     * effect date (today when empty), made by the event (ce). Where the history entity has them,
     * datastatus is "1" on the version in effect and "0" on an ended one, and createtime is when the
     * version was written.
     */
    public void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> models) {
        List<String> his = new ArrayList<>();
        HistoryEntityRegister.getEntityHistoryList(group).forEach(m -> his.add(m.getHisEntityNumber()));
        if (!his.contains(hisEntityNumber)) {
            throw new IllegalArgumentException(hisEntityNumber + " is no history entity of group " + group);
        }
        ORM orm = ORM.create();
        for (HistoryObjectInfoMdoel model : models) {
            DynamicObject event = model.getEventObj();
            DynamicObject data = model.getDataObj();
            orm.save(event);
            orm.save(data);
            long bo = HistoryEntityUtils.getDynamicObjectFieldId(data, keyField);
            Date bsed = day(data.getDate(model.getEffectDateField()), 0);
            for (DynamicObject old : orm.load(hisEntityNumber, new QFilter[] { new QFilter("bo", "=", bo),
                    new QFilter("iscurrentversion", "=", true) }, null, 0)) {
                old.set("bsled", day(bsed, -1));
                old.set("iscurrentversion", false);
                old.set("lme", event.getPkValue());
                if (old.containsProperty("datastatus")) {
                    old.set("datastatus", "0");
                }
                orm.save(old);
            }
            DynamicObject version = orm.newDynamicObject(hisEntityNumber);
            for (IDataEntityProperty p : version.getDataEntityType().getProperties().values()) {
                if (!"id".equals(p.getName()) && data.containsProperty(p.getName())) {
                    version.set(p.getName(), data.get(p.getName()));
                }
            }
            version.set("bo", bo);
            version.set("ce", event.getPkValue());
            version.set("bsed", bsed);
            version.set("bsled", END);
            version.set("iscurrentversion", true);
            if (version.containsProperty("createtime")) {
                version.set("createtime", new Date());
            }
            orm.save(version);
        }
    }

    /** Removes every version of these business objects from all history entities of the group. */
    public void batchPhysicalDeletionDataHis(List<Long> boIds) {
        for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(group)) {
            String number = model.getHisEntityNumber();
            boolean own = !"id".equals(keyField) && HistoryEntityUtils.getFieldsNameList(number).contains(keyField);
            String field = own ? keyField : "bo";
            ORM.create().delete(number, new QFilter[] { new QFilter(field, "in", boIds) });
        }
    }

    private static Date day(Date date, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(date == null ? new Date() : date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c.getTime();
    }
}
