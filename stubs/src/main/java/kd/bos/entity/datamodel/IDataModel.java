// Stand-in for the platform's data model: the data entity of a form, read and changed by field name (and entry row).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    DynamicObject getDataEntity();
}
