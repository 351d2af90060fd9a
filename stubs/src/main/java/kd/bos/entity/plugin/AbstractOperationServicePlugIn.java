// Stand-in for the platform's AbstractOperationServicePlugIn: the base of operation plug-ins; OperationServiceHelper runs its events.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    private OperateOption option;

    /** The host sets the entity, the result and the option of the operation being run. */
    public void initialize(MainEntityType billEntityType, OperationResult operationResult, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operationResult = operationResult;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
