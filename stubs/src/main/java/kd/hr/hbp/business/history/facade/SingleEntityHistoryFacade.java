// Stand-in for the platform: writes the versions of the business objects of one history entity.
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/**
 * The versions of one history entity (the model names it; its metadata names its history group, see
 * HistoryEntityRegister), written as EntityHistoryFacade writes them. The key field names the business
 * object's id on the data objects handed in. Callers run these in their own transaction.
 */
public class SingleEntityHistoryFacade {

    private final String hisEntity;
    private final String keyField;
    private final EntityHistoryFacade facade;

    public SingleEntityHistoryFacade(HistoryEntityModel model, String keyField) {
        this.hisEntity = model.getHisEntityNumber();
        this.facade = new EntityHistoryFacade(EntityMetadataCache.readJson("entity/" + hisEntity + ".json").getString("history"), keyField);
        this.keyField = keyField;
    }

    /** A change of each object: it is saved with its event, its current version ends and a new one takes effect. */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models) {
        facade.batchSaveAndEffectDataHis(hisEntity, models);
    }

    /** New business objects: each is saved with its event and its first version. */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        facade.batchSaveAndEffectDataHis(hisEntity, models);
    }

    /**
     * Business objects modified with no change of version: each is saved with its event, and its
     * current version takes its values (a first version is written for an object with none).
     */
    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        ORM orm = ORM.create();
        List<HistoryObjectInfoMdoel> unversioned = new ArrayList<>();
        for (HistoryObjectInfoMdoel model : models) {
            DynamicObject data = model.getDataObj();
            orm.save(model.getEventObj());
            orm.save(data);
            List<DynamicObject> current = orm.load(hisEntity, new QFilter[] { new QFilter("bo", "=",
                    HistoryEntityUtils.getDynamicObjectFieldId(data, keyField)), new QFilter("iscurrentversion", "=", true) }, null, 0);
            if (current.isEmpty()) {
                unversioned.add(model);
            }
            for (DynamicObject version : current) {
                for (IDataEntityProperty p : data.getDataEntityType().getProperties().values()) {
                    if (!"id".equals(p.getName()) && version.containsProperty(p.getName())) {
                        version.set(p.getName(), data.get(p.getName()));
                    }
                }
                orm.save(version);
            }
        }
        if (!unversioned.isEmpty()) {
            facade.batchSaveAndEffectDataHis(hisEntity, unversioned);
        }
    }
}
