// Stand-in for the platform: the metadata of an entity, read from entity/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;

public class MainEntityType extends DynamicObjectType {

    private String appId;
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public String getDBRouteKey() {
        return appId;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /** The fields of the entity itself, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((k, p) -> {
            if (!(p instanceof EntryProp)) {
                fields.put(k, p);
            }
        });
        return fields;
    }

    /** The fields of the entity and of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (EntryType entry : entries.values()) {
            entry.getProperties().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    /**
     * Builds the type from its JSON: table, app, name, extends (another entity whose fields come
     * first), fields ({"key": "kind column [caption] [=default]"}, kind basedata:<entity> for a
     * reference, column "-" for a field that is not stored) and entries ({"key": {table, fields}}).
     */
    static MainEntityType parse(String number, JSONObject json) {
        MainEntityType type = new MainEntityType(number);
        if (json.containsKey("extends")) {
            MainEntityType base = EntityMetadataCache.getDataEntityType(json.getString("extends"));
            type.setAlias(base.getAlias());
            type.appId = base.appId;
            type.setDisplayName(base.getDisplayName());
            base.getProperties().values().forEach(type::addProperty);
            type.entries.putAll(base.entries);
        }
        if (json.containsKey("table")) {
            type.setAlias(json.getString("table"));
        }
        if (json.containsKey("app")) {
            type.appId = json.getString("app");
        }
        if (json.containsKey("name")) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        if (type.getProperty("id") == null) {
            type.addProperty(field(type, "id", "long fid"));
        }
        addFields(type, json.getJSONObject("fields"));
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String key : entryJson.keySet()) {
                JSONObject e = entryJson.getJSONObject(key);
                EntryType entry = new EntryType(key);
                entry.setAlias(e.getString("table"));
                entry.addProperty(field(entry, "id", "long fentryid"));
                entry.addProperty(field(entry, "seq", "int fseq"));
                addFields(entry, e.getJSONObject("fields"));
                type.entries.put(key, entry);
                type.addProperty(new EntryProp(key, entry));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(field(type, key, fields.getString(key)));
            }
        }
    }

    private static FieldProp field(DynamicObjectType owner, String name, String spec) {
        String[] parts = spec.trim().split("\\s+");
        String kind = parts[0];
        String column = parts.length > 1 && !"-".equals(parts[1]) ? parts[1] : null;
        String caption = null;
        String defaultValue = null;
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].startsWith("=")) {
                defaultValue = parts[i].substring(1);
            } else {
                caption = parts[i];
            }
        }
        FieldProp prop;
        if (kind.startsWith("basedata:")) {
            prop = new BasedataProp(name, column, caption, kind.substring("basedata:".length()));
        } else if ("mulilang".equals(kind)) {
            prop = new MuliLangTextProp(name, column, caption);
        } else {
            prop = new FieldProp(kind, name, column, caption);
        }
        prop.setParent(owner);
        if (defaultValue != null) {
            prop.setDefaultValue(defaultValue);
        } else if ("long".equals(kind) || "int".equals(kind) || "boolean".equals(kind) || "decimal".equals(kind)) {
            prop.setDefaultValue("0");
        } else if ("text".equals(kind) || "combo".equals(kind)) {
            prop.setDefaultValue("");
        }
        return prop;
    }
}
