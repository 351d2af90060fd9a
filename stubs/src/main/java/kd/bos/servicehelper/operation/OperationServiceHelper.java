// Stand-in for the platform's OperationServiceHelper: runs an operation with the entity's operation plug-ins (metadata "operations"), its validators, and what the operation does by itself, in a transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.FormView;
import kd.bos.servicehelper.InMemoryStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : type.getOperationPlugins(operationKey)) {
            AbstractOperationServicePlugIn plugin = FormView.newInstance(name);
            plugin.initialize(type, result, option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entity, operationKey, extended, result, failed);
            validator.validate();
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e)) {
                valid.add(e.getDataEntity());
            }
        }
        if (valid.isEmpty() && dataEntities.length > 0) {
            result.setSuccess(false);
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid.toArray(new DynamicObject[0]));
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                if (begin.getDataEntities().length == 0) {
                    return result;
                }
                perform(operationKey, entity, begin.getDataEntities());
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, begin.getDataEntities());
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Here the key alone chooses the built-in action: delete, save, submit, audit, unsubmit and
     * unaudit do something by themselves, and any other key runs only the plug-ins and validators.
     */
    private static void perform(String operationKey, String entity, DynamicObject[] dataEntities) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                : "unsubmit".equals(operationKey) || "unaudit".equals(operationKey) ? "A" : null;
        if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                ids.add(InMemoryStore.key(obj.getPkValue()));
            }
            InMemoryStore.delete(entity, row -> ids.contains(InMemoryStore.key(row.getPkValue())));
        } else if ("save".equals(operationKey)) {
            InMemoryStore.save(dataEntities);
        } else if (status != null) {
            for (DynamicObject obj : dataEntities) {
                obj.set("billstatus", status);
                DynamicObject stored = InMemoryStore.load(entity, obj.getPkValue());//writes billstatus alone: what plug-ins saved stays
                if (stored != null) {
                    stored.set("billstatus", status);
                }
                InMemoryStore.save(new DynamicObject[]{stored != null ? stored : obj});
            }
        }
    }
}
