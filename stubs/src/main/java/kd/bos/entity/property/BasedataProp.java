// Stand-in for the platform: a field that refers to a row of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String caption, String baseEntityId) {
        super("basedata", name, alias, caption);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return v;
        }
        long id = kd.bos.dataentity.entity.DynamicObject.toLong(v);
        return id == 0 ? null : id;
    }
}
