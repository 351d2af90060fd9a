// Stand-in for the platform's SaveServiceHelper: stores the data entities in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return InMemoryStore.save(dataEntities);
    }
}
