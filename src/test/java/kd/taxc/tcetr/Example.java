/*
 * Runnable demo on the in-memory host. It stores an org and one trading-company draft, tries to
 * open the draft list and prints any business-error refusal. It then saves two distribution-rate
 * bills through the save operation and prints each outcome, its validator messages and the stored
 * bills.
 */
package kd.taxc.tcetr;

import java.util.GregorianCalendar;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;

/**
 * The example: plays the host on a few rows it puts in the store.
 */
public class Example {
    public static void main(String[] args) {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "示例组织");
        Rows.stored("tcetr_ckts_dgdj", "billno", "DG-1", "org", org, "sbpc", "001", "billstatus", "A");

        System.out.println("Opening the trading-company draft list (tcetr_ckts_dgdj):");
        try {
            // A KDBizException from opening the list is printed, so the demo goes on.
            HostDriver.openList("tcetr_ckts_dgdj", new HashMap<>());
        } catch (KDBizException e) {
            System.out.println("  refused: " + e.getMessage());
        }

        System.out.println("Saving a distribution-rate bill for 2025-01-01 .. 2025-03-31:");
        // GregorianCalendar months count from 0, so 0 and 2 are January and March, and the range
        // ends on the 31st.
        save(org, "FP-1", 2025, 0, 1, 2, 31);
        System.out.println("Saving one for 2025-04-01 .. 2025-05-30 (not a month end):");
        // Months 3 and 4 are April and May; the 30th is not May's last day.
        save(org, "FP-2", 2025, 3, 1, 4, 30);
        System.out.println("Stored distribution-rate bills:");
        InMemoryStore.rows("tcetr_distribution_rate").forEach(bill -> System.out.println("  " + bill.getString("number")
                + " " + bill.getString("startdate") + " .. " + bill.getString("enddate")));
    }

    /**
     * Opens a new bill form, sets org, number and both dates through its model, runs save and
     * prints the result and each validation message.
     */
    private static void save(DynamicObject org, String number, int year, int startMonth, int startDay, int endMonth, int endDay) {
        FormView bill = HostDriver.open("tcetr_distribution_rate", new HashMap<String, Object>(), null);
        bill.getModel().setValue("org", org.getPkValue());
        bill.getModel().setValue("number", number);
        bill.getModel().setValue("startdate", new GregorianCalendar(year, startMonth, startDay).getTime());
        bill.getModel().setValue("enddate", new GregorianCalendar(year, endMonth, endDay).getTime());
        OperationResult result = HostDriver.invoke(bill, "save");
        System.out.println("  " + (result.isSuccess() ? "saved" : "refused"));
        result.getAllErrorOrValidateInfo().forEach(info -> System.out.println("  validator: " + info.getMessage()));
    }
}
