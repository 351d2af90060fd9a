// Stand-in for the base tax module's EmptyCheckUtils.
package kd.taxc.bdtaxr.common.util;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
