// Stand-in for the platform's EntityMetadataCache: an entity type by name, read from the project's metadata/<name>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String name) {
        Map<String, Object> metadata = null;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in != null) {
                metadata = new ObjectMapper().readValue(in, Map.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + name + ".json: " + e.getMessage(), e);
        }
        MainEntityType type = new MainEntityType(name, metadata);
        if (metadata != null) {
            describe(type, metadata);
        }
        return type;
    }

    /** Fields ("fields": [..]), reference fields ("refs": field -> entity) and entries ("entries": name -> {"fields": [..], "refs": {..}}). */
    @SuppressWarnings("unchecked")
    private static void describe(DynamicObjectType type, Map<String, Object> metadata) {
        Object fields = metadata.get("fields");
        if (fields instanceof java.util.List) {
            ((java.util.List<Object>) fields).forEach(f -> type.getFields().add(String.valueOf(f)));
        }
        Object refs = metadata.get("refs");
        if (refs instanceof Map) {
            ((Map<String, Object>) refs).forEach((field, entity) -> type.getRefs().put(field, String.valueOf(entity)));
        }
        Object entries = metadata.get("entries");
        if (entries instanceof Map) {
            ((Map<String, Object>) entries).forEach((entry, meta) -> {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                describe(rowType, meta instanceof Map ? (Map<String, Object>) meta : java.util.Collections.emptyMap());
                type.getEntries().put(entry, rowType);
            });
        }
    }
}
