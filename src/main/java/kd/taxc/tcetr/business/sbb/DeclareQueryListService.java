/*
 * Checks and applies a status change (submit, withdraw, audit or reverse audit) to a batch of
 * declaration records of one entity. submit loads the records by primary key and checks each one's
 * billstatus against the requested operation key. For reverse audit it also checks declarestatus.
 * If any record is rejected, the whole batch fails with a single message. When no enabled workflow
 * definition exists for the entity, billstatus is written directly through
 * DeclareService.updateData inside a transaction; otherwise the platform operation with the same
 * key is run. getMsg supplies the success text for each key.
 */
package kd.taxc.tcetr.business.sbb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class DeclareQueryListService {

    /**
     * Used only to record exceptions raised while writing in the direct path.
     */
    private static Log LOGGER = LogFactory.getLog(DeclareQueryListService.class);
    /**   审核  */
    public static final String AUDIT = "audit";
    /**  提交  */
    public static final String SUBMIT = "submit";
    /**  反审核  */
    public static final String UNAUDIT = "unaudit";
    /**  撤销  */
    public static final String UNSUBMIT = "unsubmit";

    /**
     * All members are static, so the private constructor blocks instantiation.
     */
    private DeclareQueryListService(){

    }
    /**
     * Returns either a failure carrying a message or a success carrying getMsg's text. pklist
     * holds the primary keys to load from entity entryName. isQueryList only chooses the message
     * shown when nothing loads: an empty list selection versus a report that no longer exists.
     * Nothing is changed unless every loaded record passes its check.
     */
    public static ValidDataResultVo submit(List<Object> pklist,String operationKey,String entryName, boolean isQueryList) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";
        if (loadResult != null && loadResult.length >= 1) {
            for (DynamicObject obj : loadResult) {
                String billstatus = obj.getString("billstatus");
                String declareStatus = obj.getString("declarestatus");
                // Allowed transitions are A to submit, B to withdraw or audit, and C to reverse
                // audit, the last only when declarestatus is not "declared". Example: billstatus B
                // with key audit sets isAudit and the record is queued, while the same record with
                // key submit is rejected.
                boolean isSumbit = "A".equals(billstatus) && StringUtils.equals(SUBMIT, operationKey);
                boolean isUnSumbit = "B".equals(billstatus) && StringUtils.equals(UNSUBMIT, operationKey);
                boolean isAudit = "B".equals(billstatus) && StringUtils.equals(AUDIT, operationKey);
                boolean isUnAudit = "C".equals(billstatus)&&!"declared".equals(declareStatus) && StringUtils.equals(UNAUDIT, operationKey);
                if (isSumbit || isUnSumbit ||isAudit || isUnAudit ) {
                    updateList.add(obj);
                } else {
                    // A rejected record first gets a generic message, and each matching check
                    // below replaces it with a more specific one. msg is shared across the loop,
                    // so the text of the last rejected record is the one returned.
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    Date skssqq = obj.getDate("skssqq");
                    msg =String.format(ResManager.loadKDString("该申报表（税务组织：%1$s；属期：%2$s）已提交审批，请勿重复操作。", "DeclareQueryListService_2", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    if (StringUtils.equals(SUBMIT, operationKey)&&!"A".equals(billstatus)) {
                        msg =String.format(ResManager.loadKDString("组织“%1$s”属期“%2$s”:单据状态必须为已暂存才能提交。", "DeclareQueryListService_3", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                    if (StringUtils.equals(UNSUBMIT, operationKey)&&!"B".equals(billstatus)) {
                        msg =String.format(ResManager.loadKDString("组织“%1$s”属期“%2$s”:单据状态必须为已提交才能撤销。", "DeclareQueryListService_4", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                    if (StringUtils.equals(AUDIT, operationKey)&&"A".equals(billstatus)) {
                        msg =String.format(ResManager.loadKDString("组织“%1$s”属期“%2$s”：已提交的单据才能审核。", "DeclareQueryListService_5", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                    if (StringUtils.equals(UNAUDIT, operationKey)&&("B".equals(billstatus)||"A".equals(billstatus))) {
                        msg =String.format(ResManager.loadKDString("%1$s组织%2$s属期请先提交审核。", "DeclareQueryListService_6", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                    if (StringUtils.equals(UNAUDIT, operationKey)&&"declared".equals(declareStatus)) {
                        msg =String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已申报不能反审核，请先取消申报。", "DeclareQueryListService_7", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                }
            }
            // A single rejection aborts before anything is written, so the accepted records in the
            // same batch stay unchanged too.
            if (StringUtils.isNotBlank(msg)){
                return ValidDataResultVo.fail(msg);
            }
            // Whether an enabled workflow definition exists for the entity decides between writing
            // billstatus directly and running the platform operation.
            DynamicObject workProcess = DeclareService.getWorkProcess(entryName);
            if (workProcess == null) {
                // In the direct path the save runs in a required transaction. Any exception marks
                // it for rollback so no partial status update is kept, and the exception text
                // becomes the failure message.
                try (TXHandle h = TX.required()) {
                    try {
                        if (CollectionUtils.isEmpty(updateList)) {
                            return ValidDataResultVo.success();
                        }
                        DeclareService.updateData(updateList,operationKey);
                        return ValidDataResultVo.success(getMsg(operationKey));
                    } catch (Exception e) {
                        LOGGER.error(e);
                        h.markRollback();
                        return ValidDataResultVo.fail(e.getMessage());
                    }
                }
            } else {
                // In the workflow path the operation key runs as a platform operation on the
                // accepted records, so that operation's own validation and processing decide the
                // outcome.
                OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName, updateList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!result.isSuccess()) {
                    String message = "";
                    // Error and validation messages are joined with commas; the operation's
                    // general message is used only when that list is null or empty.
                    List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                    if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
                        message = allErrorOrValidateInfo.stream().map(s -> s.getMessage()).collect(Collectors.joining(","));
                    } else {
                        message = result.getMessage();
                    }
                    return ValidDataResultVo.fail(message, result);
                } else {
                    return ValidDataResultVo.success(getMsg(operationKey));
                }
            }
        } else {
            // No record was loaded for the given keys.
            if(isQueryList) {
                msg = ResManager.loadKDString("请先选择要执行的数据。", "DeclareQueryListService_0", "taxc-tcetr", new Object[0]);
            }else{
                msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "DeclareQueryListService_1", "taxc-tcetr", new Object[0]);
            }
            return ValidDataResultVo.fail(msg);
        }
    }
    /**
     * Maps an operation key to its success text; any other key yields an empty string.
     */
    private static String getMsg(String operationKey){
        String msg = "";
        switch (operationKey) {
            case SUBMIT:
                msg = ResManager.loadKDString("提交成功。", "DeclareQueryListService_8", "taxc-tcetr", new Object[0]);
                break;
            case UNSUBMIT:
                msg = ResManager.loadKDString("撤销成功。", "DeclareQueryListService_9", "taxc-tcetr", new Object[0]);
                break;
            case AUDIT:
                msg = ResManager.loadKDString("审核成功。", "DeclareQueryListService_10", "taxc-tcetr", new Object[0]);
                break;
            case UNAUDIT:
                msg = ResManager.loadKDString("反审核成功。", "DeclareQueryListService_11", "taxc-tcetr", new Object[0]);
                break;
            default:
                break;
        }
        return msg;
    }

}
