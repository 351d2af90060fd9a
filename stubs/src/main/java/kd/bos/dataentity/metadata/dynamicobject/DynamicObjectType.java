// Stand-in for the platform's DynamicObjectType: an entity's name, its reference fields (with the entity each points to) and its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Set<String> fields = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity a reference field points to, or null when the field is no known reference. */
    public String getRefEntity(String field) {
        return refs.get(field);
    }

    /** The row type of an entry, or null when the field is no known entry. */
    public DynamicObjectType getEntryType(String field) {
        return entries.get(field);
    }

    public Map<String, String> getRefs() {
        return refs;
    }

    /** The plain (non-reference) fields the metadata names; an entry's fields tell the model which entry a field is in. */
    public Set<String> getFields() {
        return fields;
    }

    /** Whether the field is one of this type's fields or references. */
    public boolean hasField(String field) {
        return fields.contains(field) || refs.containsKey(field);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
