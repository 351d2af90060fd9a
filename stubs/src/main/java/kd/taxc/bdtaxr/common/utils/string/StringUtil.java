// Stand-in for the base tax module's StringUtil (utils.string).
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil {
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
