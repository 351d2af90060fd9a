// Stand-in for the platform's TXHandle: closing the outermost handle restores the store if any handle was marked for rollback.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class TXHandle implements AutoCloseable {
    /**
     * Shared by all threads here, unlike the platform, whose transactions belong to the calling
     * thread.
     */
    private static int depth;
    private static boolean rollback;
    private static Map<String, LinkedHashMap<Object, DynamicObject>> snapshot;

    static synchronized TXHandle begin() {
        if (depth++ == 0) {
            snapshot = InMemoryStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth == 0) {
                if (rollback) {
                    InMemoryStore.restore(snapshot);
                }
                snapshot = null;
            }
        }
    }
}
