// Stand-in for the platform's QFilter: a condition (=, !=, >, >=, <, <=, in, not in) on a dotted path, joined by and / or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    /** The paths this filter reads, nested ones included. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>(Collections.singletonList(property));
        nested.forEach(n -> all.addAll(((QFilter) n[1]).getProperties()));
        return all;
    }

    /** Whether a row passes; the resolver gives the value of a path on that row. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            case "not in":
                return values().stream().noneMatch(v -> same(left, v));
            // Operators the platform's QFilter also accepts, such as like or is null, have no case
            // here: they give false when the two values do not compare, and throw otherwise.
            default:
                Integer c = order(left, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("QFilter: unknown comparison " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);//a text never set is stored as empty text
        }
        Integer c = order(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** The order of two values, or null when they do not compare (a null, or different kinds). */
    static Integer order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : null;
    }
}
