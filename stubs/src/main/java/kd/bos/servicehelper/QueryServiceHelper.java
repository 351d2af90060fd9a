// Stand-in for the platform's QueryServiceHelper: select lists (path [as alias]) and filters over the in-memory store, one row per entry row when an entry is named.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : select(entity, selectFields, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(type);
            obj.getValues().putAll(row);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    /**
     * Here algoKey is ignored, and rows come straight from the in-memory store.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = select(entity, selectFields, filters, orderBy);
        return new DataSet(new ArrayList<>(fields(selectFields).keySet()), rows.subList(0, Math.min(top, rows.size())));
    }

    /** alias -> path, in select order. */
    private static Map<String, String> fields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        return fields;
    }

    private static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> fields = fields(selectFields);
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(Objects::nonNull).forEach(conditions::add);
        }
        List<String> paths = new ArrayList<>(fields.values());
        conditions.forEach(c -> paths.addAll(c.getProperties()));
        List<DynamicObject> headers = InMemoryStore.rows(entity);
        String entry = paths.stream().filter(p -> p.contains("."))
                .map(p -> p.substring(0, p.indexOf('.')))
                .filter(head -> headers.stream().anyMatch(h -> h.get(head) instanceof DynamicObjectCollection))
                .findFirst().orElse(null);
        List<Function<String, Object>> found = new ArrayList<>();
        for (DynamicObject header : headers) {
            if (entry == null) {
                found.add(header::get);
                continue;
            }
            for (DynamicObject line : header.getDynamicObjectCollection(entry)) {
                found.add(p -> p.startsWith(entry + ".") ? line.get(p.substring(entry.length() + 1)) : header.get(p));
            }
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (Function<String, Object> row : found) {
            if (conditions.stream().allMatch(c -> c.test(row))) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Function<String, Object>> order = null;
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                Comparator<Function<String, Object>> c = Comparator.comparing(r -> r.apply(parts[0]),
                        Comparator.nullsFirst((x, y) -> compare(x, y)));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Function<String, Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach((alias, path) -> {
                Object v = row.apply(path);
                values.put(alias, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            });
            result.add(values);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
        }
        return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
    }
}
