// Stand-in for the platform's ValidationErrorInfo: one error that stops an operation for a data entity.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String message;
    private final ErrorLevel level;

    /**
     * Ignores groupKey, dataEntityIndex, rowIndex and title, which the platform class stores.
     */
    public ValidationErrorInfo(String groupKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
