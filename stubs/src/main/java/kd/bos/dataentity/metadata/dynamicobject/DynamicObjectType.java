// Stand-in for the platform: the type of a data object, its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private LocaleString displayName;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public Object createInstance() {
        DynamicObject obj = new DynamicObject(this);
        obj.set("id", 0L);
        for (IDataEntityProperty p : properties.values()) {
            if (p instanceof FieldProp && ((FieldProp) p).getDefaultValue() != null) {
                obj.set(p.getName(), ((FieldProp) p).getDefaultValue());
            }
        }
        return obj;
    }
}
