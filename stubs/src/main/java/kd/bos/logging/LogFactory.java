// Stand-in for the platform's LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            public void error(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            public void error(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(String message) {
                logger.warning(message);
            }

            // Info goes to FINE, which java.util.logging hides by default, not INFO as in the
            // platform.
            public void info(String message, Object... args) {
                logger.fine(() -> message + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
