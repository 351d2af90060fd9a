// Stand-in for the platform's AbstractOperationServicePlugIn: the base of operation plug-ins; OperationServiceHelper runs its events.
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;

    /** The host sets the entity and the result of the operation being run. */
    public void initialize(MainEntityType billEntityType, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operationResult = operationResult;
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
