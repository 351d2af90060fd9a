// Stand-in for the base tax module's ThrowableHelper: an exception with its stack trace, as text.
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    public static String toString(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
