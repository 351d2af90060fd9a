// Stand-in for the base tax module's ValidDataResultVo: success or failure, its message and the operation result behind it.
package kd.taxc.bdtaxr.common.vo;

import kd.bos.entity.operate.result.OperationResult;

public class ValidDataResultVo {
    private final boolean success;
    private final String message;
    private final OperationResult operationResult;

    private ValidDataResultVo(boolean success, String message, OperationResult operationResult) {
        this.success = success;
        this.message = message;
        this.operationResult = operationResult;
    }

    public static ValidDataResultVo success() {
        return success("");
    }

    public static ValidDataResultVo success(String message) {
        return new ValidDataResultVo(true, message, null);
    }

    public static ValidDataResultVo fail(String message) {
        return fail(message, null);
    }

    public static ValidDataResultVo fail(String message, OperationResult operationResult) {
        return new ValidDataResultVo(false, message, operationResult);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
