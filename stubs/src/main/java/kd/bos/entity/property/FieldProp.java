// Stand-in for the platform: a field of an entity, with its kind, column and caption.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {

    /** Kinds: text, combo, mulilang, long, int, decimal, boolean, date, basedata, entry. */
    private final String kind;
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private IDataEntityType parent;
    private Object defaultValue;

    public FieldProp(String kind, String name, String alias, String caption) {
        this.kind = kind;
        this.name = name;
        this.alias = alias;
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    public String getKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    /** The value as this field keeps it in a data object. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "mulilang":
                return v instanceof ILocaleString ? v : new OrmLocaleValue(DynamicObject.toText(v));
            case "long":
                return DynamicObject.toLong(v);
            case "int":
                return (int) DynamicObject.toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : "".equals(v) ? null : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return DynamicObject.toDate(v);
            case "text":
            case "combo":
                return DynamicObject.toText(v);
            default:
                return v;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
