/*
 * Tests the draft-generation task through the host. Opening the draft form behind the licence
 * check with wfRecordId and source createdraft leads the host to run the task. The first test
 * reads back the grids, the VAT total, the stamped records and the job click. The second feeds an
 * unknown record and a missing source bill, then checks the error texts and that no draft was
 * stored.
 */
package kd.taxc.tcetr.business.draft.task;

import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;
import static kd.taxc.tcetr.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataModel;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;

class CktsDraftAutoCalcTaskTest {
    private DynamicObject org;
    private DynamicObject wfType;

    @BeforeEach
    void store() {
        HostDriver.reset();
        org = stored("bos_org", "name", "Org A");
        // Its hxdw, tradeunit, is what the goods row must show.
        wfType = stored("mscommon_writeofftype", "hxdw", "tradeunit");
    }

    /** A write-off record of the org with entries: bill type, source billid, line id, billno, invoicecode, qty, ftje. */
    private Object record(Object[]... entries) {
        // Every record shares the org and write-off type, so both records map to the same hxdw.
        DynamicObject record = row("tcetr_updownwfrecord", "taxorg", org, "writeofftypeid", wfType);
        for (Object[] e : entries) {
            // A bill type row is stored per entry with the given number, since the task filters
            // entries on billtype.number.
            line(record, "entry", "billtype", stored("bos_billtype", "number", e[0]), "billid", e[1], "billentryid", e[2], "billno", e[3],
                    "invoicecode", e[4], "qty", new BigDecimal((String) e[5]), "ftje", new BigDecimal((String) e[6]), "trade", "Buyer B", "goodsname", "Pump");
        }
        return save(record).getPkValue();
    }

    private static FormView open(Object... recordIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("wfRecordId", Arrays.asList(recordIds));
        params.put("source", "createdraft");
        return HostDriver.openBehindLicence("tcetr_ckts_dgdj", params, null);
    }

    @Test
    void draftGeneratedFromWriteOffRecords() {
        // Rates are whole percents, 13 and 9, since the task divides edrate by 100.
        DynamicObject hscode = stored("bd_hscode", "taxrate", new BigDecimal("13"), "edrate", new BigDecimal("9"));
        DynamicObject declaration = row("tdm_declaration_base", "billno", "D1", "org", org, "billstatus", "C");
        DynamicObject goodsLine = line(declaration, "entryentity", "itemno", "1", "hscode", hscode, "tradeqty", new BigDecimal("100"));
        DynamicObject sales = row("sim_vatinvoice", "invoiceno", "S1");
        DynamicObject salesLine = line(sales, "items", "num", new BigDecimal("99"), "unit", "pcs");
        DynamicObject purchase = row("rim_inv_special", "invoice_code", "C1", "invoice_no", "P1", "saler_name", "Maker M");
        DynamicObject purchaseLine = line(purchase, "items", "tax_rate", new BigDecimal("0.13"));
        DynamicObject electric = row("rim_inv_electric", "invoice_no", "E1");
        DynamicObject electricLine = line(electric, "items", "tax_rate", new BigDecimal("0.13"));
        Object declarationId = save(declaration).getPkValue();
        save(sales);
        save(purchase);
        save(electric);
        // First record: declaration item 1 with qty 10 and ftje 100, a sales line with qty 10 and
        // amount 100, and a special purchase line with qty 10 and ftje 1000.
        Object first = record(new Object[]{"tdm_export_declaration", declarationId, goodsLine.getPkValue(), "D1", "1", "10", "100"},
                new Object[]{"sim_vatinvoice", sales.getPkValue(), salesLine.getPkValue(), "S1", "", "10", "100"},
                new Object[]{"rim_inv_special", purchase.getPkValue(), purchaseLine.getPkValue(), "P1", "C1", "10", "1000"});
        // The second record repeats declaration item 1 with 15 and 150 and the special line with
        // 15 and 500, so both merge into the first record's rows; its electronic line has 100.
        Object second = record(new Object[]{"tdm_export_declaration", declarationId, goodsLine.getPkValue(), "D1", "1", "15", "150"},
                new Object[]{"rim_inv_special", purchase.getPkValue(), purchaseLine.getPkValue(), "P1", "C1", "15", "500"},
                new Object[]{"rim_inv_electric", electric.getPkValue(), electricLine.getPkValue(), "E1", "", "5", "100"});

        FormView view = open(first, second);
        // The success feedback carries the org name, shown here with a suffix.
        assertEquals(Collections.singletonList("Org A取数完成"), view.getRecords("success"));
        DataModel model = view.getModel();
        Object draftId = model.getDataEntity().getPkValue();
        DynamicObject stored = InMemoryStore.load("tcetr_ckts_dgdj", draftId);
        assertEquals("hxsc", model.getValue("datasource"));
        assertEquals(org.getPkValue(), model.getDataEntity().getLong("org.id"));
        DynamicObject goods = model.getEntryRowEntity("outentryentity", 0);
        String code = goods.getString("goodsglh");
        assertEquals(1, model.getEntryEntity("outentryentity").size());
        // Two records collapse into one goods row: qty 10 + 15 = 25, fobprice 100 + 150 = 250,
        // goodsecdnum D1 + 0 + 1 = D101, and hxdw from the write-off type.
        assertEquals(Arrays.asList(goodsLine.getPkValue(), "D101", "25", "25", "250", "tradeunit"), Arrays.asList(goods.get("goodsid"),
                goods.get("goodsecdnum"), goods.getString("qty"), goods.getString("tradeqty"), goods.getString("fobprice"), goods.get("hxdw")));
        // Read from the stored draft, so this also checks the save.
        DynamicObject invoice = stored.getDynamicObjectCollection("invoiceentryentity").get(0);
        assertEquals(Arrays.asList(salesLine.getPkValue(), "S1", "Buyer B", "10", "100", code), Arrays.asList(invoice.get("sinvoicedetailid"),
                invoice.get("sinvoiceno"), invoice.get("sbuyername"), invoice.getString("num"), invoice.getString("amount"), invoice.get("invoiceglh")));
        DynamicObject vat = model.getEntryRowEntity("entryentity", 0);
        // Special purchase row: C1 + P1, 0.13 as 13%, qty 10 + 15 = 25, jsje 1000 + 500 = 1500,
        // and backamount 1500 × 9 / 100 = 135.00, linked to the goods code.
        assertEquals(Arrays.asList(purchaseLine.getPkValue(), "C1P1", "Maker M", "13%", "25", "1500", code, "13", "135.00"), Arrays.asList(vat.get("sinvoicedetailid2"),
                vat.get("jhpzh"), vat.get("ghfmc"), vat.get("zzstaxrate"), vat.getString("invoiceqty"), vat.getString("jsje"), vat.get("zzsglh"),
                vat.getString("taxrateprop"), vat.getString("backamount")));
        // The electronic row has no invoice code, so jhpzh is E1, and 100 × 9 / 100 gives 9.00.
        assertEquals(Arrays.asList("E1", "9.00"), Arrays.asList(model.getValue("jhpzh", 1), model.getValue("backamount", 1).toString()));
        // 135.00 + 9.00.
        assertEquals("144.00", model.getDataEntity().getString("ytzzsse"));
        assertEquals(code, ((ComboEdit) view.getControl("zzsglh")).getComboItems().get(0).getValue());
        assertEquals(Boolean.FALSE, view.getState("enable:exportbasedata1#0"));
        assertEquals(Boolean.FALSE, view.getState("enable:goodsaddrow"));
        // Both records point at the saved draft and carry iscreatedraft 1.
        for (Object id : new Object[]{first, second}) {
            DynamicObject record = InMemoryStore.load("tcetr_updownwfrecord", id);
            assertEquals(Arrays.asList(draftId, "1"), Arrays.asList(record.get("draftid"), record.get("iscreatedraft")));
        }
        // The click handler looks the draft up by billno and opens it; the newest child view must
        // hold that draft.
        HostDriver.clickJob(view);
        List<FormView> opened = view.getChildren();
        assertEquals(draftId, opened.get(opened.size() - 1).getModel().getDataEntity().getPkValue());
    }

    @Test
    void failingTaskSavesNothing() {
        Object gone = record(new Object[]{"tdm_export_declaration", 999L, 998L, "D9", "1", "1", "1"});
        // 997 is no stored record, so fewer records load than ids and the run stops before reading
        // any source bill.
        assertEquals(Collections.singletonList("核销记录不存在。"), open(gone, 997L).getRecords("error"));
        // The record exists but declaration 999 does not, so must names billno D9.
        assertEquals(Collections.singletonList("核销记录的源单“D9”不存在。"), open(gone).getRecords("error"));
        // Both failures come before the save, so no draft is stored.
        assertTrue(InMemoryStore.rows("tcetr_ckts_dgdj").isEmpty());
    }
}
