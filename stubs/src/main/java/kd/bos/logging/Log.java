// Stand-in for the platform's Log.
package kd.bos.logging;

public interface Log {
    void error(String message, Throwable e);

    void error(Throwable e);

    void error(String message);

    void info(String message, Object... args);
}
