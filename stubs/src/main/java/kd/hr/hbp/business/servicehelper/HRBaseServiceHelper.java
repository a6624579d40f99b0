// Stand-in for the platform: reads and writes one entity of the store (typed objects, or flat rows for "Original"/"Coll").
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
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

    /**
     * fields is ignored here, so every property of the entity is loaded, while the platform loads
     * only the listed properties. The other overloads of query and queryOne that take fields
     * ignore it the same way.
     */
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

    /**
     * fields is ignored here as well, so the whole object is loaded, not just the listed
     * properties as on the platform.
     */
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

    /**
     * algoKey is ignored in this stub, and all rows are read into memory at once; the platform
     * uses the key to name the data set it builds.
     */
    @Override
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : ORM.create().query(entityName, fields, filters, orderBy, 0)) {
            rows.add(new Row(obj.values()));
        }
        return new DataSet(rows);
    }

    /**
     * Rows of this entity joined with the entities the select list names at the head of a path
     * ("hbss_percontact.id"): their rows that refer to what this row refers to, through each
     * reference field the two entities share (same name, same referenced entity); a row with no
     * match keeps empty values. distinct drops repeated rows, top keeps at most that many rows of
     * this entity and joinRows at most that many rows of each joined entity per row (0: all).
     */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct, int top, int joinRows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> columns = ORM.selectColumns(selectFields);
        Map<String, List<DynamicObject>> joined = new LinkedHashMap<>();
        for (String[] c : columns) {
            String head = c[0].contains(".") ? c[0].substring(0, c[0].indexOf('.')) : c[0];
            if (type.getProperty(head) == null && EntityMetadataCache.exists(head)) {
                joined.computeIfAbsent(head, k -> ORM.create().load(k, null, null, 0));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : load(filters, orderBy, top)) {
            List<Map<String, Object>> partial = new ArrayList<>();
            partial.add(new LinkedHashMap<>());
            for (String[] c : columns) {
                if (!joined.containsKey(c[0].split("\\.")[0])) {
                    partial.get(0).put(c[1], plain(obj.get(c[0])));
                }
            }
            for (Map.Entry<String, List<DynamicObject>> j : joined.entrySet()) {
                List<DynamicObject> matches = new ArrayList<>();
                for (DynamicObject other : j.getValue()) {
                    if (sharesReferences(obj, other) && (joinRows <= 0 || matches.size() < joinRows)) {
                        matches.add(other);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> p : partial) {
                    for (DynamicObject other : matches) {
                        Map<String, Object> row = new LinkedHashMap<>(p);
                        for (String[] c : columns) {
                            if (c[0].startsWith(j.getKey() + ".")) {
                                row.put(c[1], other == null ? null : plain(other.get(c[0].substring(j.getKey().length() + 1))));
                            }
                        }
                        next.add(row);
                    }
                }
                partial = next;
            }
            for (Map<String, Object> row : partial) {
                if (!distinct || !rows.contains(row)) {
                    rows.add(row);
                }
            }
        }
        List<Row> result = new ArrayList<>();
        rows.forEach(r -> result.add(new Row(r)));
        return new DataSet(result);
    }

    private static boolean sharesReferences(DynamicObject a, DynamicObject b) {
        boolean shared = false;
        for (IDataEntityProperty p : a.getDataEntityType().getProperties().values()) {
            IDataEntityProperty q = b.getDataEntityType().getProperty(p.getName());
            if (p instanceof BasedataProp && q instanceof BasedataProp
                    && ((BasedataProp) p).getBaseEntityId().equals(((BasedataProp) q).getBaseEntityId())) {
                if (a.getLong(p.getName() + ".id") != b.getLong(p.getName() + ".id")) {
                    return false;
                }
                shared = true;
            }
        }
        return shared;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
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
