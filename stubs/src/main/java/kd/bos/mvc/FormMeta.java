// Stand-in for the platform: the metadata of a form, read from form/<number>.json.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Keys of the JSON: kind (form, bill, list, treelist), entity (the entity edited or listed;
 * default the form number), caption, plugins (class names in order), listPlugins and treeList
 * (the list of the entity when it is opened by a list parameter), fields (a form's own fields, as
 * in entity metadata), controls ({key: type}), containers ({key: {item key: type}}), columns (list columns), filters ({field: type} of
 * the filter panel), operations ({key: type}; default the key, donothing* is donothing) and
 * toolbar ({item: operation key}), services ({operation key: class of its server work, an
 * OperationService}) and expandForm (the form a list row expands into).
 */
public class FormMeta {

    private final String number;
    private final JSONObject json;

    private FormMeta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
    }

    /** The form's metadata; another app's form without any opens as an empty form (bill of its entity), a form of this module (hbos_) does not. */
    public static FormMeta of(String number) {
        JSONObject json = EntityMetadataCache.readJson("form/" + number + ".json");
        if (json == null && number.startsWith("hbos_") && !EntityMetadataCache.exists(number)) {
            throw new IllegalArgumentException("form " + number + " has neither form metadata nor an entity");
        }
        if (json == null) {
            json = new JSONObject();
            json.put("kind", EntityMetadataCache.exists(number) ? "bill" : "form");
        }
        return new FormMeta(number, json);
    }

    public String getNumber() {
        return number;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getKind() {
        return json.getString("kind");
    }

    public boolean isList() {
        return "list".equals(getKind()) || "treelist".equals(getKind());
    }

    public String getEntity() {
        String entity = json.getString("entity");
        return entity == null ? number : entity;
    }

    public String getCaption() {
        return json.getString("caption");
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    public boolean isTreeList() {
        return "treelist".equals(getKind()) || json.getBooleanValue("treeList");
    }

    public List<String> getColumns() {
        return strings("columns");
    }

    public Map<String, String> getControls() {
        return map("controls");
    }

    /** The items of a container the form declares, by key and type; null when it declares none. */
    public Map<String, String> getContainerItems(String key) {
        JSONObject containers = json.getJSONObject("containers");
        if (containers == null || !containers.containsKey(key)) {
            return null;
        }
        Map<String, String> items = new LinkedHashMap<>();
        containers.getJSONObject(key).forEach((k, v) -> items.put(k, String.valueOf(v)));
        return items;
    }

        public Map<String, String> getFilters() {
        return map("filters");
    }

    public Map<String, String> getToolbar() {
        return map("toolbar");
    }

    /** The type of an operation key: as mapped, else donothing for donothing*, else the key itself. */
    public String getOperationType(String key) {
        String type = map("operations").get(key);
        if (type != null) {
            return type;
        }
        return key.startsWith("donothing") ? "donothing" : key;
    }

    /** The class of the server work of the operation (an OperationService), or null. */
    public String getService(String key) {
        return map("services").get(key);
    }

    /** The form a list row expands into (it gets the list's custom params), or null. */
    public String getExpandForm() {
        return json.getString("expandForm");
    }

    /** The type of the data the form edits: its entity, or the form's own fields and entries (with its entity's app). */
    public MainEntityType getDataType(boolean list) {
        if (!list && ("bill".equals(getKind()) || "base".equals(getKind()))) {
            return EntityMetadataCache.getDataEntityType(getEntity());
        }
        JSONObject own = new JSONObject();
        own.put("fields", json.getJSONObject("fields"));
        own.put("entries", json.getJSONObject("entries"));
        own.put("app", EntityMetadataCache.exists(getEntity()) ? EntityMetadataCache.getDataEntityType(getEntity()).getAppId() : null);
        return EntityMetadataCache.parseFormType(number, own);
    }

    private List<String> strings(String key) {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray(key) != null) {
            for (Object o : json.getJSONArray(key)) {
                list.add(o.toString());
            }
        }
        return list;
    }

    private Map<String, String> map(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject o = json.getJSONObject(key);
        if (o != null) {
            o.forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }
}
