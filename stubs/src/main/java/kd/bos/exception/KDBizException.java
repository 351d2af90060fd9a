// Stand-in for the platform's KDBizException: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message, null);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
