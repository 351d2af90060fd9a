// Stand-in for the platform's database: one in-memory store of rows per entity; save copies in, load copies out.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class InMemoryStore {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    private InMemoryStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** A stored id as the store keys it: numbers and numeric text as Long, other text as it is. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    private static boolean isNew(Object id) {
        return id == null || Long.valueOf(0L).equals(key(id)) || "".equals(id);
    }

    /** Stores copies of the objects; new objects and new entry rows get an id first. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            giveIds(obj);
            TABLES.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                    .put(key(obj.getPkValue()), copy(obj));
        }
        return objects;
    }

    private static void giveIds(DynamicObject obj) {
        if (isNew(obj.getPkValue())) {
            obj.set("id", NEXT_ID.incrementAndGet());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(InMemoryStore::giveIds);
            }
        }
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject row = table == null || id == null ? null : table.get(key(id));
        return row == null ? null : copy(row);
    }

    /** The stored rows themselves, for reading (queries copy what they give out). */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized int delete(String entity, Predicate<DynamicObject> which) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return 0;
        }
        int before = table.size();
        table.values().removeIf(which);
        return before - table.size();
    }

    /** A copy of the whole store, for a transaction to roll back to. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
        TABLES.forEach((name, table) -> {
            LinkedHashMap<Object, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, row) -> tableCopy.put(id, copy(row)));
            tables.put(name, tableCopy);
        });
        return tables;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject obj, Map<DynamicObject, DynamicObject> done) {
        DynamicObject known = done.get(obj);
        if (known != null) {
            return known;
        }
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        done.put(obj, copy);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
                rows.forEach(row -> c.add(copy(row, done)));
                copy.set(e.getKey(), c);
                continue;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, done);
            } else if (v instanceof Collection) {
                v = new ArrayList<>((Collection<?>) v);
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }
}
