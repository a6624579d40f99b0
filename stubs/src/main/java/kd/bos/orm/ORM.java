// Stand-in for the platform: the object store over the H2 tables of the entity metadata; filters run in Java.
package kd.bos.orm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * One shared instance comes from create, and every genLongId call draws from a single counter for
 * all entities, ignoring the entity argument; resetIds returns it to its first value. load reads
 * every row of the entity's main table ordered by id and builds each object with its entry rows.
 * It then filters those objects in Java, sorts them and cuts the list to top. query flattens the
 * loaded objects into rows keyed by column alias, one row per entry row when a column path starts
 * with an entry name. save gives new objects and entry rows ids, merges the main row, and rewrites
 * all of that entity's entry rows in order. delete removes the entry rows before the main row.
 */
public class ORM {

    private static final long FIRST_ID = 1_000_000_000_001L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public static void resetIds() {
        IDS.set(FIRST_ID);
    }

    public long genLongId(String entityName) {
        return IDS.getAndIncrement();
    }

    public long genLongId(IDataEntityType type) {
        return IDS.getAndIncrement();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.getAndIncrement();
        }
        return ids;
    }

    // ---- reading ----

    /** The stored objects of an entity that pass the filters, in the given order (null: by id). */
    public List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> all = DB.query(null, "SELECT * FROM " + type.getAlias() + " ORDER BY fid", null,
                rs -> {
                    List<DynamicObject> objs = new ArrayList<>();
                    for (Map<String, Object> row : DB.rows(rs)) {
                        objs.add(read(type, row));
                    }
                    return objs;
                });
        List<DynamicObject> result = new ArrayList<>();
        List<QFilter> list = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        for (DynamicObject obj : all) {
            if (QFilter.testAll(obj, list)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        long id = DynamicObject.toLong(pk);
        return DB.query(null, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?", new Object[] { id }, rs -> {
            List<Map<String, Object>> rows = DB.rows(rs);
            return rows.isEmpty() ? null : read(type, rows.get(0));
        });
    }

    private DynamicObject read(MainEntityType type, Map<String, Object> row) {
        DynamicObject obj = readRow(type, row);
        for (Map.Entry<String, EntryType> e : type.getEntries().entrySet()) {
            EntryType entryType = e.getValue();
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType, obj);
            DB.query(null, "SELECT * FROM " + entryType.getAlias() + " WHERE fid = ? ORDER BY fseq, fentryid",
                    new Object[] { obj.getPkValue() }, rs -> {
                        for (Map<String, Object> r : DB.rows(rs)) {
                            rows.add(readRow(entryType, r));
                        }
                        return null;
                    });
            obj.set(e.getKey(), rows);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private DynamicObject readRow(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p.getAlias() == null || p instanceof EntryProp) {
                continue;
            }
            Object v = row.get(p.getAlias().toLowerCase());
            String kind = ((FieldProp) p).getKind();
            if (v == null && ("text".equals(kind) || "combo".equals(kind) || "mulilang".equals(kind))) {
                v = "";
            }
            if ("boolean".equals(kind)) {
                v = v != null && "1".equals(v.toString().trim());
            }
            obj.set(p.getName(), v);
        }
        return obj;
    }

    /** Sorts by "path [asc|desc], ..." on the objects' values; empty values first. */
    public static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
            Comparator<DynamicObject> c = Comparator.comparing(o -> sortKey(o.get(tokens[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        objs.sort(comparator);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Comparable sortKey(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }

    /**
     * Flat rows of "path [as] alias" columns, "id" always among them, read through references.
     * A path into an entry gives one row per entry row.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = selectColumns(selectFields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        rowType.setAlias(type.getAlias());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : load(entityName, filters, null, 0)) {
            String entry = null;
            for (String[] c : columns) {
                String head = c[0].contains(".") ? c[0].substring(0, c[0].indexOf('.')) : c[0];
                if (type.getProperty(head) instanceof EntryProp) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", obj.getPkValue());
                for (String[] c : columns) {
                    Object v;
                    if (entry != null && c[0].startsWith(entry + ".")) {
                        v = entryRow == null ? null : entryRow.get(c[0].substring(entry.length() + 1));
                    } else {
                        v = obj.get(c[0]);
                    }
                    row.set(c[1], flat(v));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    /** Parses a select list into [path, key] pairs. */
    public static List<String[]> selectColumns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        String s = selectFields == null ? "" : selectFields.trim();
        for (String part : s.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String alias = tokens[tokens.length - 1];
            columns.add(new String[] { tokens[0], alias });
        }
        return columns;
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    // ---- writing ----

    /** Writes each object (and its entries) to its table; a new object gets an id first. */
    public Object[] save(DynamicObject... objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            if (obj.getLong("id") == 0) {
                obj.set("id", genLongId(type.getName()));
            }
            write(type, obj, "fid", obj.getLong("id"), null);
            for (Map.Entry<String, EntryType> e : type.getEntries().entrySet()) {
                EntryType entryType = e.getValue();
                DB.execute(null, "DELETE FROM " + entryType.getAlias() + " WHERE fid = ?", new Object[] { obj.getPkValue() });
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(e.getKey())) {
                    seq++;
                    if (row.getLong("id") == 0) {
                        row.set("id", genLongId(entryType));
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(entryType, row, "fentryid", row.getLong("id"), obj.getLong("id"));
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
            ids.add(obj.getPkValue());
        }
        return ids.toArray();
    }

    private void write(DynamicObjectType type, DynamicObject obj, String key, long id, Long parentId) {
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put(key, id);
        if (parentId != null) {
            columns.put("fid", parentId);
        }
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p.getAlias() == null || p instanceof EntryProp || "id".equals(p.getName()) || key.equalsIgnoreCase(p.getAlias())) {
                continue;
            }
            columns.put(p.getAlias(), toColumn(((FieldProp) p).getKind(), obj.values().get(p.getName())));
        }
        String sql = "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns.keySet()) + ") KEY(" + key
                + ") VALUES (" + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        DB.execute(null, sql, columns.values().toArray());
    }

    private static Object toColumn(String kind, Object v) {
        switch (kind) {
            case "basedata":
            case "long":
                return DynamicObject.toLong(v);
            case "int":
                return (int) DynamicObject.toLong(v);
            case "boolean":
                return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v)) ? "1" : "0";
            case "date":
                Date d = DynamicObject.toDate(v);
                return d == null ? null : new Timestamp(d.getTime());
            case "decimal":
                return v == null ? java.math.BigDecimal.ZERO : v;
            default:
                String text = DynamicObject.toText(v);
                return text == null ? "" : text;
        }
    }

    /** Removes the objects of the entity with these ids, entries included. */
    public int delete(String entityName, Collection<?> ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        int count = 0;
        for (Object id : ids) {
            long pk = DynamicObject.toLong(id);
            for (EntryType entry : type.getEntries().values()) {
                DB.update(null, "DELETE FROM " + entry.getAlias() + " WHERE fid = ?", new Object[] { pk });
            }
            count += DB.update(null, "DELETE FROM " + type.getAlias() + " WHERE fid = ?", new Object[] { pk });
        }
        return count;
    }

    public int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : load(entityName, filters, null, 0)) {
            ids.add(obj.getPkValue());
        }
        return delete(entityName, ids);
    }

    /** A new object of the entity with its default values. */
    public DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    static OrmLocaleValue text(String s) {
        return new OrmLocaleValue(s);
    }
}
