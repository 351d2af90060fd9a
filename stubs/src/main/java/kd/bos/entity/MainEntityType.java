// Stand-in for the platform's MainEntityType: an entity or form as the project's metadata (metadata/<id>.json) describes it; schema-less when it has none.
package kd.bos.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> metadata;

    public MainEntityType(String name, Map<String, Object> metadata) {
        super(name);
        this.metadata = metadata == null ? Collections.emptyMap() : metadata;
    }

    /** Whether the project's metadata describes it. */
    public boolean isDefined() {
        return !metadata.isEmpty();
    }

    /** A new data entity of it gets a bill number and bill status A. */
    public boolean isBill() {
        return Boolean.TRUE.equals(metadata.get("bill"));
    }

    /** The entity whose rows a list of this form shows (itself unless the metadata names another). */
    public String getListEntity() {
        Object entity = list().get("entity");
        return entity == null ? getName() : entity.toString();
    }

    /** The combo fields (header or entry): their control is a ComboEdit. */
    public List<String> getCombos() {
        return strings(metadata.get("combos"));
    }

    public List<String> getFormPlugins() {
        return strings(metadata.get("plugins"));
    }

    public List<String> getListPlugins() {
        return strings(list().get("plugins"));
    }

    public List<String> getListColumns() {
        return strings(list().get("columns"));
    }

    public List<String> getFilterColumns() {
        return strings(list().get("filterColumns"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getOperationPlugins(String operationKey) {
        Object ops = metadata.get("operations");
        return ops instanceof Map ? strings(((Map<String, Object>) ops).get(operationKey)) : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> list() {
        Object list = metadata.get("list");
        return list instanceof Map ? (Map<String, Object>) list : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value instanceof List ? (List<String>) value : Collections.emptyList();
    }
}
