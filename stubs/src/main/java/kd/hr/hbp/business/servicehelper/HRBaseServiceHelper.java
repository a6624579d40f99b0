// Stand-in for the platform: reads and writes one entity of the store (typed objects, or flat rows for "Original"/"Coll").
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;

public class HRBaseServiceHelper implements IHRBaseDao {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private static QFilter[] pkFilter(Object pk) {
        return new QFilter[] { new QFilter("id", "=", pk) };
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private DynamicObject[] load(QFilter[] filters, String orderBy, int top) {
        return ORM.create().load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] query(QFilter[] filters) {
        return load(filters, null, 0);
    }

    @Override
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(filters, null, 0);
    }

    @Override
    public DynamicObject[] query(String fields, QFilter filter) {
        return load(new QFilter[] { filter }, null, 0);
    }

    @Override
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return load(filters, orderBy, 0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return load(filters, orderBy, top);
    }

    @Override
    public DynamicObject queryOne(Object pk) {
        return ORM.create().loadSingle(entityName, pk);
    }

    @Override
    public DynamicObject queryOne(String fields, Object pk) {
        return ORM.create().loadSingle(entityName, pk);
    }

    @Override
    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(load(new QFilter[] { filter }, null, 1));
    }

    @Override
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(load(filters, null, 1));
    }

    @Override
    public DynamicObject queryOne(QFilter[] filters) {
        return first(load(filters, null, 1));
    }

    @Override
    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        return first(load(filters, orderBy, 1));
    }

    @Override
    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, pkFilter(pk));
    }

    @Override
    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return queryOriginalOne(fields, new QFilter[] { filter });
    }

    @Override
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return ORM.create().query(entityName, fields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, fields, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return ORM.create().query(entityName, fields, filters, null, 0);
    }

    @Override
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, fields, filters, orderBy, 0);
    }

    @Override
    public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, fields, filters, orderBy, 0);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : ORM.create().query(entityName, fields, filters, orderBy, 0)) {
            rows.add(new Row(obj.values()));
        }
        return new DataSet(rows);
    }

    @Override
    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    @Override
    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] { filter });
    }

    @Override
    public boolean isExists(QFilter[] filters) {
        return load(filters, null, 1).length > 0;
    }

    /** The object of the entity with the id, read from the store; a new one with that id when there is none. */
    public DynamicObject generateDynamicObject(String entity, Object id, String fields) {
        DynamicObject obj = ORM.create().loadSingle(entity, id);
        if (obj == null) {
            obj = ORM.create().newDynamicObject(entity);
            obj.set("id", id);
        }
        return obj;
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(filters, null, 0);
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        ORM.create().delete(entityName, filters);
    }

    @Override
    public Object saveOne(DynamicObject obj) {
        return ORM.create().save(obj)[0];
    }

    @Override
    public Object[] save(DynamicObject[] objs) {
        return ORM.create().save(objs);
    }

    @Override
    public void updateOne(DynamicObject obj) {
        ORM.create().save(obj);
    }
}
