// Stand-in for the platform's AbstractValidator: checks an operation's data entities; an entity with an error is left out of the operation.
package kd.bos.entity.validate;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperationResult result;
    private Set<ExtendedDataEntity> failed;

    /** The host gives the operation's entity, key, data entities, result, and the set that collects the failed ones. */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities, OperationResult result,
                           Set<ExtendedDataEntity> failed) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.result = result;
        this.failed = failed;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        failed.add(dataEntity);
        result.addErrorInfo(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(), 0, 0, operateKey, "", message, level));
    }
}
