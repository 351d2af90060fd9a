// Stand-in for the platform's DynamicObjectSerializeUtil: data entities as JSON and back (dates, decimals and references tagged).
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.InMemoryStore;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : objects) {
            list.add(write((DynamicObject) o));
        }
        return SerializationUtils.toJsonString(list);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        List<?> list = SerializationUtils.fromJsonString(json, List.class);
        Object[] objects = new Object[list.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = read((Map<?, ?>) list.get(i), type);
        }
        return objects;
    }

    private static Map<String, Object> write(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((k, v) -> map.put(k, writeValue(v)));
        return map;
    }

    private static Object writeValue(Object v) {
        Map<String, Object> tagged = new LinkedHashMap<>();
        if (v instanceof Date) {
            tagged.put("@date", ((Date) v).getTime());
        } else if (v instanceof BigDecimal) {
            tagged.put("@decimal", ((BigDecimal) v).toPlainString());
        } else if (v instanceof Long) {
            tagged.put("@long", v);
        } else if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(write(row)));
            tagged.put("@rows", rows);
        } else if (v instanceof DynamicObject) {
            tagged.put("@ref", ((DynamicObject) v).getDynamicObjectType().getName());
            tagged.put("id", writeValue(((DynamicObject) v).getPkValue()));
        } else {
            return v;
        }
        return tagged;
    }

    private static DynamicObject read(Map<?, ?> map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        map.forEach((k, v) -> {
            DynamicObjectType rowType = type.getEntryType((String) k);
            obj.set((String) k, readValue(v, rowType != null ? rowType : new DynamicObjectType((String) k)));
        });
        return obj;
    }

    private static Object readValue(Object v, DynamicObjectType rowType) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<?, ?> tagged = (Map<?, ?>) v;
        if (tagged.containsKey("@date")) {
            return new Date(((Number) tagged.get("@date")).longValue());
        }
        if (tagged.containsKey("@decimal")) {
            return new BigDecimal((String) tagged.get("@decimal"));
        }
        if (tagged.containsKey("@long")) {
            return ((Number) tagged.get("@long")).longValue();
        }
        if (tagged.containsKey("@rows")) {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            ((List<?>) tagged.get("@rows")).forEach(row -> rows.add(read((Map<?, ?>) row, rowType)));
            return rows;
        }
        if (tagged.containsKey("@ref")) {
            String entity = (String) tagged.get("@ref");
            Object id = readValue(tagged.get("id"), null);
            DynamicObject ref = InMemoryStore.load(entity, id);
            if (ref == null) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                ref.set("id", id);
            }
            return ref;
        }
        return v;
    }
}
