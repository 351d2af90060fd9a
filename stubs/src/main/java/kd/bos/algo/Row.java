// Stand-in for the platform's Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }
}
