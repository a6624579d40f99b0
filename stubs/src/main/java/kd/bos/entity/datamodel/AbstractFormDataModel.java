// Stand-in for the platform: the data model of a form, over one data object and its entries.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initDepth;
    private final Map<String, Integer> currentRows = new java.util.HashMap<>();

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = (DynamicObject) type.createInstance();
    }

    /** A new data object with the defaults of its fields. */
    public DynamicObject createNewData() {
        dataEntity = (DynamicObject) type.createInstance();
        dataChanged = false;
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        dataChanged = false;
    }

    /** The entry that holds the field, or null when the field is the object's own. */
    private String entryOf(String key) {
        return entryOf(key, false);
    }

    /** As above; with a row index given, an entry's field comes before the object's own field of that name (an entry row's id). */
    private String entryOf(String key, boolean row) {
        if (!row && type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntryType> e : type.getEntries().entrySet()) {
            if (e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row, boolean rowGiven) {
        String entry = entryOf(key, rowGiven);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject target = target(key, 0, false);
        return target == null ? null : target.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row, true);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0, false);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, true);
    }

    private void setValue(String key, Object value, int row, boolean rowGiven) {
        DynamicObject target = target(key, row, rowGiven);
        String entry = entryOf(key, rowGiven);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0) {
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(entry == null ? type.getProperty(key) : type.getEntries().get(entry).getProperty(key),
                    new ChangeData[] { new ChangeData(target, entry == null ? 0 : row, old, now) }));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the same object with its
     * entries as they stand; in the platform the flag chooses whether entry data is included in
     * the object returned.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getEntries().get(entry).getProperty(key);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.add((DynamicObject) type.getEntries().get(entryKey).createInstance());
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** The focused row of the entry (a new row takes the focus); the first row when none was focused, -1 when empty. */
    public int getEntryCurrentRowIndex(String entryKey) {
        return Math.min(currentRows.getOrDefault(entryKey, 0), getEntryRowCount(entryKey) - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryRowEntity(entryKey, created[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = dataEntity.getDynamicObjectCollection(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * The body is empty in this stub, so nothing is stored; in the platform this call writes the
     * model's current state to the page cache, so that a later request of the same form sees it.
     */
    @Override
    public void updateCache() {
    }
}
