// Stand-in for the platform's KDException: an unchecked platform exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
