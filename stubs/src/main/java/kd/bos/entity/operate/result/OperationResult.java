// Stand-in for the platform's OperationResult: success, message and the errors of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }
}
