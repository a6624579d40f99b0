// Stand-in for the platform: the design-time metadata of a control; createControl gives it as a map, buildRuntimeControl as a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public LocaleString getName() {
        return (LocaleString) props.get("name");
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setWidth(LocaleString width) {
        props.put("width", width);
    }

    public void setHeight(LocaleString height) {
        props.put("height", height);
    }

    public void setHidden(boolean hidden) {
        props.put("hidden", hidden);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String color) {
        props.put("foreColor", color);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    /** Any design-time property by name (used by the builders). */
    public void set(String name, Object value) {
        props.put(name, value);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        map.put("type", getClass().getSimpleName());
        return map;
    }

    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(getKey());
        return c;
    }
}
