// Stand-in for the base tax module's StringUtil (util.string).
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
