/*
 * Runs WmAutoWfTask through HostDriver with a parameter map and checks its custom data, its
 * progress map and the arguments it passes to the write-off service. The write-off service stub
 * records each call's arguments in a static list, so the test clears the list first and counts
 * calls after each run. The runs cover a valid org, org 0, a missing org and type 0. A final part
 * holds the per-org lock from another thread to show that a second run for the same org is refused
 * while other orgs still run.
 */
package kd.taxc.tcetr.business.wfmanual;

import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.host.HostDriver;
import kd.mpscmm.mscommon.mservice.common.impl.WriteOffServiceImpl;

class WmAutoWfTaskTest {
    /**
     * The toString of the custom-data map after a successful run.
     */
    private static final String OK = "{success=true, message=}";

    /**
     * The date string is expected to reach the service as 31 March 2024 18:30, month index 2 being
     * March.
     */
    private static Map<String, Object> params(Object org, Object wfType) {
        Map<String, Object> p = new HashMap<>();
        p.put("org", org);
        p.put("orgName", "Org A");
        p.put("wfTypeByForm", wfType);
        p.put("wfDate", "2024-03-31 18:30:00");
        p.put("schemaMap", singletonMap("schema", 3L));
        p.put("conditionsMap", singletonMap("entry_a", singletonMap("billno", "B1")));
        p.put("extParam", singletonMap("k", "v"));
        return p;
    }

    private static WmAutoWfTask run(Map<String, Object> params) {
        return HostDriver.runTask(WmAutoWfTask.class, params);
    }

    @Test
    void runsTheWriteOffOncePerOrgAndReportsFailures() throws Exception {
        WriteOffServiceImpl.CALLS.clear();
        // Org and type are given as Integer here, but the recorded call holds 5L, so the type is
        // converted to long.
        Map<String, Object> p = params(7, 5);
        WmAutoWfTask task = run(p);
        assertEquals(OK, task.getCustomData().toString());
        assertEquals("{100=}", task.getProgress().toString());
        assertArrayEquals(new Object[]{5L, p.get("schemaMap"), new GregorianCalendar(2024, 2, 31, 18, 30).getTime(),
                p.get("conditionsMap"), p.get("extParam")}, WriteOffServiceImpl.CALLS.get(0));
        // Org 0 still reports success but makes no write-off call, so the call count stays at one.
        assertEquals(OK, run(params(0L, 5L)).getCustomData().toString());
        assertEquals(1, WriteOffServiceImpl.CALLS.size());
        p.remove("org");
        assertEquals("false", run(p).getCustomData().get("success"));
        // A type of 0 is treated as empty and gives the type-and-date message.
        assertEquals("{success=false, message=核销类型和核销日期不能为空。}", run(params(7L, 0L)).getCustomData().toString());

        ExecutorService other = Executors.newSingleThreadExecutor();
        // The lock key is the prefix plus the org id, so this lock covers org 7 only. It is taken
        // on another thread so that the task's thread cannot acquire it.
        DLock lock = DLock.createReentrant("wmautowftasklockkey:7", "another run");
        assertTrue(other.submit(() -> lock.tryLock(0)).get());
        task = run(params(7L, 5L));
        assertEquals("{success=false, message=当前组织“Org A”已有任务在执行。}", task.getCustomData().toString());
        // The refusal is reported at progress 90 with the message, and then progress 100 is
        // reported empty.
        assertEquals("{90=当前组织“Org A”已有任务在执行。, 100=}", task.getProgress().toString());
        assertEquals(OK, run(params(8, 5L)).getCustomData().toString());
        // The lock is released on the same thread that took it.
        other.submit(lock::unlock).get();
        other.shutdown();
    }
}
