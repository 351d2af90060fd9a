/*
 * Checks manufacturer draft bills before they are saved, then stamps a set of linked records with
 * the saved draft's id once the transaction ends. onPreparePropertys adds the amount, quantity and
 * entry fields to what the operation loads. The validator adds fatal errors to a bill when its org
 * fails the tax-org check, or when either entry collection is empty. endOperationTransaction reads
 * a JSON array of ids from the operation option "wfRecordId". It loads those tcetr_wfrecord_scqy
 * records and saves them with draftid and iscreatedraft set.
 */
package kd.taxc.tcetr.opplugin.draft.manufacture;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * @Description 制造商底稿单据保存操作的校验
 */
public class ManufactureDraftSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 操作字段过滤
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these keys to the properties loaded for the operation, so the validator can read
        // num from invoice rows and the size of both entry collections.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("exportsellamount");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("tradeqty");
        e.getFieldKeys().add("num");
        e.getFieldKeys().add("invoiceentryentity");
        e.getFieldKeys().add("outentryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // When org is null the tax-org check is skipped, and only the entry checks
                    // apply to the bill.
                    DynamicObject org = currentObj.getDynamicObject("org");

                    Long orgId = null;
                    if (org != null) {
                        orgId = org.getLong("id");
                        //判断当前税务组织是否启用状态并且是已审核状态
                        boolean isTaxcMain = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData();
                        if (!isTaxcMain) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ManufactureDraftSaveOp_4", "taxc-tcetr", new Object[]{}));
                        }
                    }

                    DynamicObjectCollection invoiceentryentity = currentObj.getDynamicObjectCollection("invoiceentryentity");
                    DynamicObjectCollection outentryentity = currentObj.getDynamicObjectCollection("outentryentity");

                    // Adds num over all invoice rows, starting from zero; rows with 2 and 3 give
                    // 5, and an empty collection gives zero.
                    BigDecimal sumNum = invoiceentryentity.stream().map(s -> s.getBigDecimal("num")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The two emptiness checks are independent, so a bill missing both entries
                    // gets two separate messages.
                    if (outentryentity == null || outentryentity.size() == 0 ) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口明细分录不能为空，请录入数据。", "ManufactureDraftSaveOp_0", "taxc-tcetr", new Object[]{}));
                    }
                    if (invoiceentryentity == null || invoiceentryentity.size() == 0) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口发票分录不能为空，请录入数据。", "ManufactureDraftSaveOp_1", "taxc-tcetr", new Object[]{}));
                    }
                    if (sumNum.compareTo(BigDecimal.ZERO) == 0){
                        continue;
                    }
                }
            }
        });
    }

    /** Marks the write-off records the draft was made from (option variable wfRecordId) with the draft's id. */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The default "[]" means that when the option is not set, the parsed id array is empty.
        Long[] ids = SerializationUtils.fromJsonString(getOption().getVariableValue("wfRecordId", "[]"), Long[].class);
        DynamicObject[] records = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("tcetr_wfrecord_scqy"));
        for (DynamicObject record : records) {
            // Every record gets the primary key of the first data entity in the operation,
            // whatever the number of bills.
            record.set("draftid", e.getDataEntities()[0].getPkValue());
            record.set("iscreatedraft", "1");
        }
        // All loaded records are saved together in one call after their fields are set.
        SaveServiceHelper.save(records);
    }
}
