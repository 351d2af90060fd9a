// Stand-in for the platform's DataSet: rows of a query, read once from first to last.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSet {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    public int count(String field, boolean distinct) {
        return (int) (distinct ? rows.stream().map(r -> r.get(field)).filter(Objects::nonNull).distinct().count()
                : rows.stream().filter(r -> r.get(field) != null).count());
    }

    public void close() {
        next = rows.size();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields.toArray(new String[0]));
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public DataSet addNullField(String field) {
        List<String> newFields = new ArrayList<>(fields);
        newFields.add(field);
        List<Map<String, Object>> newRows = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new LinkedHashMap<>(row);
            copy.put(field, null);
            newRows.add(copy);
        }
        return new DataSet(newFields, newRows);
    }

    /** The rows of both, the other's columns taken by position. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> newRows = new ArrayList<>(rows);
        for (Map<String, Object> row : other.rows) {
            Map<String, Object> byPosition = new HashMap<>();
            for (int i = 0; i < fields.size() && i < other.fields.size(); i++) {
                byPosition.put(fields.get(i), row.get(other.fields.get(i)));
            }
            newRows.add(byPosition);
        }
        return new DataSet(fields, newRows);
    }
}
