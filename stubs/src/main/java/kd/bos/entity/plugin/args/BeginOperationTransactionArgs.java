// Stand-in for the platform's BeginOperationTransactionArgs: the operation's data entities, which a plug-in may replace.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
