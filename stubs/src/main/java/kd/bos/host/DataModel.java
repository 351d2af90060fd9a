// Stand-in for the platform's data model: one data entity of a form, changed by field key (header or entry row, the entry found from the metadata); a change fires the view's plug-ins.
package kd.bos.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.PropertyMeta;
import kd.bos.servicehelper.InMemoryStore;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private boolean init;
    private boolean dataChanged;

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
        this.dataChanged = false;
    }

    /** The entry whose metadata lists the field, or null for a header field. */
    static String entryOf(DynamicObjectType type, String key) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if (e.getValue().hasField(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The entity a reference field (header or entry) points to, or null. */
    static String refEntity(DynamicObjectType type, String key) {
        String entry = entryOf(type, key);
        return (entry == null ? type : type.getEntryType(entry)).getRefEntity(key);
    }

    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        return entry == null ? data : getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public Object getValue(String key) {
        // An entry field is read from row 0 in this stub, whereas the platform reads the entry's
        // current (focused) row.
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // Likewise an entry field is written on row 0 here, not on the entry's current row as in
        // the platform.
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        String ref = target.getDynamicObjectType().getRefEntity(key);
        if (ref != null && !(value instanceof DynamicObject)) {
            value = value == null || "".equals(value) || Long.valueOf(0L).equals(InMemoryStore.key(value)) ? null : InMemoryStore.load(ref, value);
        }
        if (init) {
            target.set(key, value);
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(new PropertyMeta(key),
                new ChangeData[]{new ChangeData(entry == null ? 0 : rowIndex, target.get(key), value)});
        view.fire(p -> p.beforePropertyChanged(args));
        target.set(key, value);
        dataChanged = true;
        view.fire(p -> p.propertyChanged(args));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // Adds a blank row and fires no add-row event here, unlike the platform, which raises the
        // add-row events to its plug-ins.
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }
}
