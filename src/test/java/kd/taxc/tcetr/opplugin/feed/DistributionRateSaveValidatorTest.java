/*
 * Checks the save validation of the distribution rate bill. Both dates must be set, the start must
 * be the first day of a month and the end the last day of a month, the end may not come before the
 * start, and the range may not overlap a saved bill of the same org. save fills org, number and
 * dates on a form opened through HostDriver and invokes "save"; messages joins the error texts
 * with "|".
 */
package kd.taxc.tcetr.opplugin.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DistributionRateSaveValidatorTest {
    private static final String BILL = "tcetr_distribution_rate";

    /**
     * Takes a 1-based month and turns it into GregorianCalendar's zero-based one, in the fixed
     * year 2024, at the given hour.
     */
    private static Date day(int month, int day, int hour) {
        return new GregorianCalendar(2024, month - 1, day, hour, 0).getTime();
    }

    private static OperationResult save(Object org, String number, Date start, Date end) {
        FormView view = HostDriver.open(BILL, new HashMap<>(), null);
        view.getModel().setValue("org", org);
        view.getModel().setValue("number", number);
        view.getModel().setValue("startdate", start);
        view.getModel().setValue("enddate", end);
        return HostDriver.invoke(view, "save");
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    @Test
    void savesMonthRangesAndRefusesBadOrOverlappingOnes() {
        HostDriver.reset();
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        SaveServiceHelper.save(new DynamicObject[]{org});
        // N1 runs from 09:00 on 1 January to 18:00 on 31 March and still passes. The time of day
        // does not break the month-start or month-end check, and the stored dates read back at
        // midnight.
        assertTrue(save(org.getPkValue(), "N1", day(1, 1, 9), day(3, 31, 18)).isSuccess());
        assertTrue(save(org.getPkValue(), "N2", day(4, 1, 0), day(6, 30, 0)).isSuccess());
        // N3 has no org and the same dates as N1, yet it saves, so overlap is only checked among
        // bills of the same org.
        assertTrue(save(null, "N3", day(1, 1, 0), day(3, 31, 0)).isSuccess());
        List<DynamicObject> stored = InMemoryStore.rows(BILL);
        assertEquals(day(1, 1, 0), stored.get(0).getDate("startdate"));
        assertEquals(day(3, 31, 0), stored.get(0).getDate("enddate"));

        // A missing start date is refused before any other check, with the empty-date message.
        assertEquals("有效期起或止不能为空，请选择日期。", messages(save(org.getPkValue(), "X", null, day(8, 31, 0))));
        // 2 July is not a month start, and 30 August is not a month end in the next case; both get
        // the same message.
        assertEquals("有效期起必须为月初，有效期止必须为月末。", messages(save(org.getPkValue(), "X", day(7, 2, 0), day(8, 31, 0))));
        assertEquals("有效期起必须为月初，有效期止必须为月末。", messages(save(org.getPkValue(), "X", day(7, 1, 0), day(8, 30, 0))));
        // Both ends are valid month boundaries here, so only the order check fires.
        assertEquals("有效期止不能早于有效期起。", messages(save(org.getPkValue(), "X", day(9, 1, 0), day(7, 31, 0))));
        // March 1 to April 30 overlaps N1 (January–March) and N2 (April–June). The message lists
        // both numbers, but not N3, whose org differs.
        assertEquals("有效期内已存在数据：N1,N2。", messages(save(org.getPkValue(), "X", day(3, 1, 0), day(4, 30, 0))));
        // Only N1, N2 and N3 are stored; none of the five refused saves adds a row.
        assertEquals(3, InMemoryStore.rows(BILL).size());
    }
}
