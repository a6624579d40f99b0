// Stand-in for the platform: a data object of an entity, read and written by (dotted) property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * Reads the key from a property named id in every case; the platform takes it from the
     * primary-key property of the type.
     */
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    /** The raw values by property name, as stored. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && prop(head) instanceof BasedataProp) {
                Object raw = values.get(head);
                if (raw instanceof DynamicObject) {
                    return ((DynamicObject) raw).getPkValue();
                }
                return raw == null ? null : toLong(raw);
            }
            Object headValue = get(head);
            if (headValue instanceof DynamicObject) {
                return ((DynamicObject) headValue).get(rest);
            }
            return null;
        }
        IDataEntityProperty p = prop(name);
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    /**
     * The index follows the order in which values were first stored, not the property order of the
     * type as on the platform.
     */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    private IDataEntityProperty prop(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private Object resolve(String name, Object raw) {
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        IDataEntityProperty p = prop(name);
        if (p instanceof BasedataProp) {
            long id = toLong(raw);
            DynamicObject ref = id == 0 ? null : ORM.create().loadSingle(((BasedataProp) p).getBaseEntityId(), id);
            if (ref != null || id == 0) {
                values.put(name, ref);
            }
            return ref;
        }
        return raw;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && prop(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        IDataEntityProperty p = prop(name);
        if (p instanceof FieldProp) {
            value = ((FieldProp) p).convert(value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return toText(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new OrmLocaleValue(v == null ? null : v.toString());
    }

    /** The multi-language value of the property, kept on the object (an empty one when it has none). */
    public ILocaleString getLocaleString(IDataEntityProperty prop) {
        ILocaleString value = getLocaleString(prop.getName());
        values.put(prop.getName(), value);
        return value;
    }

    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = toText(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return toDate(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (!Character.isDigit(s.charAt(0))) { // the text of Date.toString()
            try {
                return new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        return toDate(s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T')));
    }

    /** Plain values for JSON: references by their own values, locale texts as strings. */
    public Map<String, Object> toMap(int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = depth > 0 ? ((DynamicObject) v).toMap(depth - 1) : ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                java.util.List<Object> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toMap(depth));
                }
                v = rows;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap(1));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + toMap(0);
    }
}
