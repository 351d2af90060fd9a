// Stand-in for the platform's DynamicObject: values held by name; a dotted path walks references, X_id is the id of reference X.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.InMemoryStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The names this object holds a value for (the stand-in's store copies by them). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && !name.contains(".")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type != null && type.getEntryType(name) != null) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String ref = name.substring(0, name.length() - 3);
            String entity = type == null ? null : type.getRefEntity(ref);
            if (entity != null || values.get(ref) instanceof DynamicObject) {
                Object obj = entity == null ? null : InMemoryStore.load(entity, value);
                values.put(ref, obj != null ? obj : (value == null || "0".equals(String.valueOf(value)) ? null : value));
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    /** A text field the metadata declares reads as "" when empty, as the platform's text fields do. */
    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return type != null && type.getFields().contains(name) ? "" : null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("id");
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.containsKey(name) || name.contains(".") ? get(name) : values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType rowType = type == null ? null : type.getEntryType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType != null ? rowType : new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "?" : type.getName()).append('{');
        values.forEach((k, v) -> sb.append(k).append('=').append(v instanceof DynamicObject
                ? ((DynamicObject) v).getDynamicObjectType().getName() + "#" + ((DynamicObject) v).get("id") : v).append(", "));
        return sb.append('}').toString();
    }
}
