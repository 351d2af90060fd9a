// Stand-in for the platform's BusinessDataServiceHelper: loads copies of stored data entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : Arrays.stream(ids).map(InMemoryStore::key).distinct().toArray()) {
            DynamicObject row = InMemoryStore.load(type.getName(), id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return InMemoryStore.load(type.getName(), pk);
    }
}
