/*
 * Runs as a scheduled task that starts an automatic write-off for one organization through
 * WriteOffService and reports the outcome back to the scheduler. execute logs the parameters, then
 * callService takes a per-organization distributed lock, converts the parameter map into typed
 * arguments and calls startAutoManualWriteOff, releasing the lock afterwards. A failure in either
 * step is caught in execute rather than propagated. The scheduler then receives custom data with a
 * "success" flag and a "message", after progress is set to 100.
 */
package kd.taxc.tcetr.business.wfmanual;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.mscommon.mservice.common.impl.WriteOffServiceImpl;
import kd.mpscmm.mscommon.mservice.common.writeoff.WriteOffService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WmAutoWfTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(WmAutoWfTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String,Object> resultsMap = new HashMap<String,Object>();

        String errMessage = "";
        try {
            logParams(params);
            callService(params);
            resultsMap.put("success", "true");
        } catch (Throwable e) {
            LOGGER.error("WmAutoWfTask Error!", e);
            // Strips the KDBizException class prefix so only the business text is reported; when
            // the throwable has no message, errMessage becomes null and so does the "message"
            // entry.
            errMessage = e.getMessage()==null?e.getMessage():e.getMessage().replace("kd.bos.exception.KDBizException:","");
            feedbackProgress(90, errMessage, null);
            resultsMap.put("success", "false");
        }

        resultsMap.put("message",errMessage);
        /////////////////返回任务调度结果
        feedbackProgress(100, "", null);
        feedbackCustomdata(resultsMap);
    }

    /**
     * 调用自动核销
     * @param params
     * @throws Exception
     */
    private void callService(Map<String, Object> params) throws Exception {

        // The org id is accepted as either an Integer or a Long. An id of zero or less returns
        // without locking or writing off, which execute then reports as success.
        long org = params.get("org") instanceof Integer ? ((Integer)params.get("org")).longValue() : (long)params.get("org");
        if(org<=0){
            return;
        }
        // 防重复执行锁,用于判断是否有正在跑的任务
        String lockKey = "wmautowftasklockkey:" + org;
        // The key embeds the org id, so runs for different organizations do not block each other.
        // A second run for the same organization gives up after tryLock(1000) instead of queuing.
        DLock dLock = DLock.createReentrant(lockKey, "kd.taxc.tcetr.business.wfmanual.WmAutoWfTask.execute");
        dLock.fastMode();
        boolean locked = dLock.tryLock(1000);
        if(!locked){
            String orgName = (String)params.getOrDefault("orgName", "");
            String errMessage = String.format(ResManager.loadKDString("当前组织“%s”已有任务在执行。", "WmAutoWfTask_0", "taxc-tcetr", new Object[0]),orgName);
            // Thrown before the try block, so unlock is never reached for a lock that was not
            // acquired; execute turns this message into the failure result.
            throw new KDBizException(errMessage);
        }
        try {
            long wfTypeByForm = params.get("wfTypeByForm") instanceof Integer ? ((Integer)params.get("wfTypeByForm")).longValue() : (long)params.get("wfTypeByForm");
            Map<String, Object> schemaMap = (Map<String, Object>)params.get("schemaMap");
            // wfDate is expected as text in the yyyy-MM-dd HH:mm:ss pattern, and the remaining
            // entries are cast unchecked to the map types the write-off service takes.
            Date wfDate = DateUtils.stringToDate2((String)params.get("wfDate"), "yyyy-MM-dd HH:mm:ss");
            Map<String, Map<String, String>> conditionsMap = (Map<String, Map<String, String>>)params.get("conditionsMap");
            Map<String, Object> extParam = (Map<String, Object>)params.get("extParam");
            // 调用核销
            WriteOffService writeOffService = new WriteOffServiceImpl();
            writeOffService.startAutoManualWriteOff(wfTypeByForm, schemaMap, wfDate, conditionsMap, extParam);
        } finally {
            dLock.unlock();
        }
    }

    private void logParams(Map<String, Object> params) {
        try {
            // Serialization errors are logged and swallowed here, so a parameter map that cannot
            // be turned into JSON does not stop the write-off.
            LOGGER.info("WmAutoWfTask params: {}", SerializationUtils.toJsonString(params));
        } catch (Throwable e) {
            LOGGER.error("WmAutoWfTask logParams Error!", e);
        }
    }
}
