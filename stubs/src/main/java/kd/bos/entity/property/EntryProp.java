// Stand-in for the platform: an entry (rows kept in their own table) of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super("entry", name, null, null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
