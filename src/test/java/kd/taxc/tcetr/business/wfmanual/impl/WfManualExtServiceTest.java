/*
 * Checks which rows the manufacturer and trading-company write-off extensions keep. Four rows are
 * stored: one inside every date range, one for another org, one just after the ranges and one
 * before them. A manual write-off form model is then filled with an org and six range dates, and
 * addBillFilter is called for one entry. Finally a query with the resulting filters lists the
 * matching ids. The same fixture is used for both implementations, so the returned id lists can be
 * compared directly.
 */
package kd.taxc.tcetr.business.wfmanual.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.tcetr.Rows;

class WfManualExtServiceTest {
    private DynamicObject orgA;

    /**
     * The calendar is lenient, so out-of-range days roll over: day -1 gives 28 February 2024 and
     * day 32 gives 1 April.
     */
    private static Date march(int day, int hour) {
        return new GregorianCalendar(2024, 2, day, hour, 0).getTime();
    }

    /** Org A's row inside every range (late on each end date), org B's, org A's before and just after. */
    private String store() {
        HostDriver.reset();
        orgA = Rows.stored("bos_org", "name", "A");
        // The brackets match the format of List.toString, so this can be compared with select's
        // result.
        String inside = "[" + row(orgA, 10, 23) + "]";
        row(Rows.stored("bos_org", "name", "B"), 10, 23);
        row(orgA, 11, 0);
        row(orgA, -1, 9);
        return inside;
    }

    /**
     * The three dates are day, day+10 and day+21. With day 10, hour 23 that is 23:00 on 10, 20 and
     * 31 March, the end dates of the three ranges. With day 11, hour 0 it is 11 March, 21 March
     * and 1 April, each just past its end date.
     */
    private static Object row(DynamicObject org, int day, int hour) {
        return Rows.stored("wf_rows", "org", org, "taxorg", org, "exportdate", march(day, hour),
                "issuetime", march(day + 10, hour), "authenticate_time", march(day + 21, hour)).getPkValue();
    }

    /** The manual write-off form: ranges 1-10, export 11-20 and input 21-31 March, but the skipped date. */
    private static String select(IWfManualExtService ext, String entry, DynamicObject org, String skipped) {
        FormView view = HostDriver.openBehindLicence("wf_manual", new HashMap<>(), null);
        view.getModel().setValue("org", org);
        String[] keys = {"startdate", "enddate", "exportstartdate", "exportenddate", "inputstartdate", "inputenddate"};
        int[] days = {1, 10, 11, 20, 21, 31};
        for (int i = 0; i < keys.length; i++) {
            // Only the key named by skipped is cleared; the others are set to midnight on their
            // day.
            view.getModel().setValue(keys[i], keys[i].equals(skipped) ? null : march(days[i], 0));
        }
        List<QFilter> filters = new ArrayList<>();
        // The filters are appended to the list, and the model reaches the extension through the
        // map under "model".
        ext.addBillFilter(entry, "wf_rows", filters, Collections.<String, Object>singletonMap("model", view.getModel()));
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("wf_rows", "id", filters.toArray(new QFilter[0])).forEach(r -> ids.add(r.get("id")));
        return ids.toString();
    }

    @Test
    void manufacturerFiltersByOrgAndDates() {
        String inside = store();
        IWfManualExtService ext = new ScqyWfManualExtServiceImpl();
        assertEquals(inside, select(ext, "entry_a", orgA, null));
        assertEquals(inside, select(ext, "entry_b", orgA, null));
        // Entry c comes back with all four stored rows, so the manufacturer's filters do not
        // narrow it.
        assertEquals(4, select(ext, "entry_c", orgA, null).split(",").length);
        // With no org chosen, nothing matches.
        assertEquals("[]", select(ext, "entry_a", null, null));
        // Clearing one export end date is enough to get the date-range error.
        assertEquals("请选择查询日期范围。", assertThrows(KDBizException.class,
                () -> select(ext, "entry_a", orgA, "exportenddate")).getMessage());
    }

    @Test
    void tradingCompanyFiltersByOrgAndDates() {
        String inside = store();
        IWfManualExtService ext = new WmqyWfManualExtServiceImpl();
        for (String entry : new String[]{"entry_a", "entry_b", "entry_c"}) {
            assertEquals(inside, select(ext, entry, orgA, null));
        }
    }
}
