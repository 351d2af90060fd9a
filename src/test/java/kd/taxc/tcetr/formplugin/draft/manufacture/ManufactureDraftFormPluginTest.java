/*
 * Tests the tcetr_manufacturer_draft form. It covers the default period of a draft made by hand, a
 * draft built from write-off records passed as wfRecordId, rebuilding export rows when a customs
 * declaration is picked, rate and amount recomputation, the invoice dialog, the dirty check on
 * close, and write-off ids carried into operations. data() stores, before each test, an org with
 * its tax org, a declaration D1 with three lines and one sales invoice line. The helpers build on
 * one another: handDraft picks the invoice line in the dialog, and picked then picks D1 in the
 * header F7.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;
import static kd.taxc.tcetr.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.DataModel;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class ManufactureDraftFormPluginTest {
    private static final String DRAFT = "tcetr_manufacturer_draft";
    private static final String OUT = "outentryentity";
    private static final String INV = "invoiceentryentity";
    /**
     * Refreshed by data() before each test; helpers and assertions read pks and entry rows from
     * these.
     */
    private DynamicObject org, decl, inv;

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /** An org with its tax org, a customs declaration (lines 1 USD, 2 EUR, 3 USD) and a zero-rate sales invoice line. */
    @BeforeEach
    void data() {
        HostDriver.reset();
        org = stored("bos_org", "name", "Org A");
        // The tax org's unifiedsocialcode USC1 is the same value as the invoice's salertaxno.
        stored("bastax_taxorg", "org", org, "enable", "1", "status", "C", "unifiedsocialcode", "USC1");
        DynamicObject usd = stored("bd_currency", "number", "USD");
        // The hs code's taxrate 13 and edrate 9 show on invoice rows as the fractions 0.1300 and
        // 0.0900.
        DynamicObject hs = stored("bd_hscode", "taxrate", dec("13"), "edrate", dec("9"));
        // The precision 2 is read back through tradeunit.precision in
        // headerDeclarationRebuildsExportRows.
        DynamicObject unit = stored("bd_measureunits", "precision", 2);
        decl = row("tdm_declaration_base", "billno", "D1", "org", org, "billstatus", "C", "recordno", "R1");
        line(decl, "entryentity", "itemno", "1", "hscode", hs, "tradeqty", dec("100"), "tradecurrency", usd, "tradeamount", dec("1000"),
                "firstunit", unit, "firstunitqty", dec("200"));
        line(decl, "entryentity", "itemno", "2", "hscode", hs, "tradecurrency", stored("bd_currency", "number", "EUR"),
                "tradeamount", dec("300"), "firstunit", unit, "firstunitqty", dec("7"));
        line(decl, "entryentity", "itemno", "3", "tradecurrency", usd, "tradeamount", dec("500"));
        save(decl);
        inv = row("sim_vatinvoice", "invoiceno", "I1", "salertaxno", "USC1", "baseinvoicetype", stored("bd_invoicetype", "number", "1"));
        // taxrate "0" shows as "0%" in invoicetaxrate once the line is picked.
        line(inv, "items", "goodsname", "G", "num", dec("30"), "amount", dec("400"), "taxrate", "0");
        save(inv);
    }

    /**
     * pk of the only invoice line, which the dialog, the write-off entries and the assertions all
     * refer to.
     */
    private Object invLine() {
        return inv.getDynamicObjectCollection("items").get(0).getPkValue();
    }

    /**
     * Values offered by the exportgoodsno combo, in order.
     */
    private static List<String> combo(FormView view) {
        return view.<ComboEdit>getControl("exportgoodsno").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /** A new draft of the org with the invoice line chosen in the invoice dialog. */
    private FormView handDraft() {
        FormView view = HostDriver.openBehindLicence(DRAFT, null, null);
        view.getModel().setValue("org", org);
        HostDriver.invoke(view, "invoiceaddrow");
        // The dialog opened by invoiceaddrow is the draft view's last child.
        FormView dialog = view.getChildren().get(view.getChildren().size() - 1);
        // Row 0 is the single stored invoice line.
        HostDriver.selectGridRows(dialog, "entryentity", 0);
        HostDriver.click(dialog, "btnok");
        return view;
    }

    /** handDraft with the header customs declaration picked. */
    private FormView picked() {
        FormView view = handDraft();
        // Picks D1 into the header exportbasedata on row 0, which rebuilds the export rows from
        // its three lines.
        HostDriver.pickF7(view, "exportbasedata", decl.getPkValue(), 0);
        return view;
    }

    /** A write-off record (tradeunit) for declaration line 1 (twice) and the invoice line, plus an entry of a line not stored. */
    private Map<String, Object> wfParams() {
        DynamicObject sim = stored("bos_billtype", "number", "sim_vatinvoice");
        DynamicObject rec = row("tcetr_wfrecord_scqy", "taxorg", org, "writeofftypeid", stored("mscommon_writeofftype", "hxdw", "tradeunit"));
        line(rec, "entry", "billtype", stored("bos_billtype", "number", "tdm_export_declaration"), "billno", "D1", "sourcebillno", "D1",
                "invoicecode", "1", "billid", decl.getPkValue(), "billentryid", decl.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "qty", dec("30"), "ftje", dec("500"), "taxrate", dec("0.09"));
        line(rec, "entry", "billtype", stored("bos_billtype", "number", "tdm_export_declaration"), "billno", "D1", "sourcebillno", "D1",
                "invoicecode", "1", "billid", decl.getPkValue(), "billentryid", decl.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "qty", dec("10"), "ftje", dec("100"));
        line(rec, "entry", "billtype", sim, "billentryid", invLine(), "qty", dec("30"), "ftje", dec("400"));
        line(rec, "entry", "billtype", sim, "billentryid", 1L, "qty", dec("1"), "ftje", dec("50"));
        // The form reads wfRecordId as a list of record pks.
        return Collections.singletonMap("wfRecordId", Arrays.asList(save(rec).getPkValue()));
    }

    @Test
    void newDraftByHandIsOfLastMonth() {
        DataModel model = HostDriver.openBehindLicence(DRAFT, null, null).getModel();
        // A draft made by hand defaults to the first day of the previous month and to datasource
        // sdxz.
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)), model.getValue("taxperiod"));
        assertEquals("sdxz", model.getValue("datasource"));
    }

    @Test
    void draftFromWriteOffRecordsIsFilledSavedAndFoundAgain() {
        Map<String, Object> params = wfParams();
        FormView view = HostDriver.openBehindLicence(DRAFT, params, null);
        DataModel model = view.getModel();
        // Passing wfRecordId switches datasource to hxsc and fills the org from the record's
        // taxorg.
        assertEquals("hxsc", model.getValue("datasource"));
        assertEquals("Org A", model.getDataEntity().getString("org.name"));
        DynamicObjectCollection out = model.getEntryEntity(OUT);
        assertEquals(1, out.size());
        DynamicObject goods = out.get(0);
        // Worked numbers: exportdollar 600 is 500 + 100 from the two declaration entries, and
        // exportsellamount 450 is 400 + 50 from the two invoice-type entries, the unstored line
        // included.
        assertEquals(Arrays.asList(dec("600"), dec("450"), dec("80.00"), "D101", "tradeunit", "R1", "1000"), Arrays.asList(goods.get("exportdollar"),
                goods.get("exportsellamount"), goods.get("tradeqty"), goods.get("goodsecdnum"), goods.get("hxdw"), goods.get("jljgszch"), goods.getString("tradeamount")));
        assertEquals(decl.getPkValue(), goods.get("exportbasedata1_id"));
        assertEquals(decl.getDynamicObjectCollection("entryentity").get(0).getPkValue(), goods.get("exportdetailid"));
        DynamicObjectCollection invoices = model.getEntryEntity(INV);
        assertEquals(1, invoices.size());
        DynamicObject invoice = invoices.get(0);
        // The invoice row takes taxrateprop 0.1300 from the hs code and edrateprop 0.09 from the
        // record. mzhdkse 16 equals 400 × (0.13 − 0.09) and mdtse 36 equals 400 × 0.09.
        assertEquals(Arrays.asList(invLine(), dec("30"), dec("400"), "D101", dec("0.1300"), dec("0.09"), dec("16.0000"), dec("36.00")),
                Arrays.asList(invoice.get("sinvoicedetailid"), invoice.get("num"), invoice.get("amount"), invoice.get("exportgoodsno"), invoice.get("taxrateprop"),
                        invoice.get("edrateprop"), invoice.get("mzhdkse"), invoice.get("mdtse")));
        // A draft built from records locks the org and invoice adding and hides the export info
        // panel.
        assertEquals(false, view.getState("enable:org"));
        assertEquals(false, view.getState("enable:invoiceaddrow"));
        assertEquals(false, view.getState("visible:exportinfo"));

        assertTrue(HostDriver.invoke(view, "save").isSuccess());
        Object pk = model.getDataEntity().getPkValue();
        // Reopening the saved draft by pk keeps invoice deletion disabled and hides the header
        // declaration field.
        FormView again = HostDriver.openBehindLicence(DRAFT, null, pk);
        assertEquals(false, again.getState("enable:invoicedelrow"));
        assertEquals(false, again.getState("visible:exportbasedata"));
        assertTrue(HostDriver.invoke(again, "save").isSuccess());
        DynamicObject rec = InMemoryStore.load("tcetr_wfrecord_scqy", ((List<?>) params.get("wfRecordId")).get(0));
        // After the second save, the write-off record points to the draft through draftid, with
        // iscreatedraft "1".
        assertEquals(pk, rec.get("draftid"));
        assertEquals("1", rec.get("iscreatedraft"));
    }

    @Test
    void headerDeclarationRebuildsExportRows() {
        FormView view = handDraft();
        Object draftDecl = stored("tdm_declaration_base", "org", org, "billstatus", "A").getPkValue();
        // A declaration with billstatus A is refused by the F7 with a KDBizException.
        assertThrows(KDBizException.class, () -> HostDriver.pickF7(view, "exportbasedata", draftDecl, 0));
        // The invoice quantity and a fourth declaration line change after the dialog pick, to show
        // that picking the declaration reloads both from the store.
        inv.getDynamicObjectCollection("items").get(0).set("num", dec("40"));
        save(inv);
        line(decl, "entryentity", "itemno", "4", "tradeamount", dec("9"));
        save(decl);
        HostDriver.pickF7(view, "exportbasedata", decl.getPkValue(), 0);
        DynamicObjectCollection out = view.getModel().getEntryEntity(OUT);
        assertEquals(4, out.size());
        // Rows 2 and 4, in EUR and without currency, get exportdollar 0; the USD rows keep their
        // trade amounts.
        assertEquals(Arrays.asList("1000", "0", "500", "0"), out.stream().map(r -> r.getString("exportdollar")).collect(Collectors.toList()));
        // tradeqty takes the first-unit qty 200, not the trade qty 100.
        assertEquals(dec("200"), out.get(0).get("tradeqty"));
        assertEquals(2, out.get(0).getInt("tradeunit.precision"));
        assertEquals(dec("40"), view.getModel().getValue("num", 0));
        // Goods numbers follow the declaration billno D1 and item numbers 1 to 4.
        assertEquals(Arrays.asList("D101", "D102", "D103", "D104"), combo(view));
    }

    @Test
    void exportGoodsNoSetsRatesOfItsRow() {
        DataModel model = picked().getModel();
        model.setValue("exportgoodsno", "D101", 0);
        assertEquals(Arrays.asList(dec("0.1300"), dec("0.0900")), Arrays.asList(model.getValue("taxrateprop", 0), model.getValue("edrateprop", 0)));
        // A goods number no export row has resets both rates to zero rather than keeping the old
        // ones.
        model.setValue("exportgoodsno", "D109", 0);
        assertEquals(Arrays.asList(dec("0"), dec("0")), Arrays.asList(model.getValue("taxrateprop", 0), model.getValue("edrateprop", 0)));
    }

    @Test
    void ratesRecomputeDollarAndRmbAmounts() {
        DataModel model = picked().getModel();
        // Setting dealrate 7 on USD row 0 also fills row 2, the other USD line. Row 2 gets
        // dollarrate 7 and exportsellamount 3500 = 500 × 7.
        model.setValue("dealrate", dec("7"), 0);
        DynamicObjectCollection out = model.getEntryEntity(OUT);
        assertEquals(Arrays.asList(dec("7"), dec("7"), dec("500"), dec("3500")), Arrays.asList(out.get(2).get("dealrate"), out.get(2).get("dollarrate"),
                out.get(2).get("exportdollar"), out.get(2).get("exportsellamount")));
        // The EUR row is not touched by a USD rate.
        assertEquals(BigDecimal.ZERO, out.get(1).getBigDecimal("dealrate"));
        model.setValue("dollarrate", dec("7.2"), 1);
        // With dealrate still zero, a dollarrate alone leaves exportdollar at zero.
        assertEquals(BigDecimal.ZERO, out.get(1).get("exportdollar"));
        model.setValue("dealrate", dec("7.8"), 1);
        // Worked numbers for the EUR row: 300 × 7.8 = 2340.0 RMB, and 2340 / 7.2 = 325.00 USD. Row
        // 0 keeps its own dealrate 7.
        assertEquals(Arrays.asList(dec("325.00"), dec("2340.0"), dec("7")), Arrays.asList(out.get(1).get("exportdollar"),
                out.get(1).get("exportsellamount"), out.get(0).get("dealrate")));
        model.setValue("dollarrate", dec("6"), 1);
        // Changing only dollarrate recomputes from the same RMB amount: 2340 / 6 = 390.00.
        assertEquals(dec("390.00"), out.get(1).get("exportdollar"));
    }

    @Test
    void invoiceDialogAddsChosenSalesInvoiceLines() {
        FormView view = handDraft();
        DynamicObject row = view.getModel().getEntryRowEntity(INV, 0);
        assertEquals(Arrays.asList(invLine(), "I1", "G", dec("30"), dec("400"), "0%"), Arrays.asList(row.get("sinvoicedetailid"),
                row.get("sinvoiceno"), row.get("goodsname"), row.get("num"), row.get("amount"), row.get("invoicetaxrate")));
        HostDriver.invoke(view, "invoiceaddrow");
        assertEquals("tcetr_invoice_list", view.getChildren().get(1).getFormShowParameter().getFormId());
        // After the only invoice line is on the draft, a second dialog opens with no rows.
        assertTrue(view.getChildren().get(1).getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void closingAnUneditedSavedDraftIsNoChange() {
        FormView view = picked();
        assertTrue(HostDriver.invoke(view, "save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        FormView again = HostDriver.openBehindLicence(DRAFT, null, pk);
        HostDriver.close(again, null);
        // Closing a reopened draft with no edits must not report changed data, while one dealrate
        // edit must.
        assertFalse(again.getModel().getDataChanged());
        FormView edited = HostDriver.openBehindLicence(DRAFT, null, pk);
        edited.getModel().setValue("dealrate", dec("7"), 0);
        HostDriver.close(edited, null);
        assertTrue(edited.getModel().getDataChanged());
    }

    @Test
    void linePickRebuildsComboAndResetsInvoiceRows() {
        FormView view = picked();
        DataModel model = view.getModel();
        model.setValue("exportgoodsno", "D101", 0);
        // Editing goodsecdnum on row 2 to X9 changes what the combo offers once the row is picked
        // again.
        model.setValue("goodsecdnum", "X9", 2);
        // Re-picking D1 on row 2's own line field rebuilds the combo from the current rows. It
        // also clears the invoice row's goods number and both rates, since D101 was chosen before
        // the rebuild.
        HostDriver.pickF7(view, "exportbasedata1", decl.getPkValue(), 2);
        assertEquals(Arrays.asList("D101", "D102", "X9"), combo(view));
        assertEquals(Arrays.asList("", BigDecimal.ZERO, BigDecimal.ZERO),
                Arrays.asList(model.getValue("exportgoodsno", 0), model.getValue("taxrateprop", 0), model.getValue("edrateprop", 0)));
    }

    @Test
    void operationsCarryTheWriteOffRecordIds() {
        Map<String, Object> params = wfParams();
        OperateOption option = OperateOption.create();
        HostDriver.openBehindLicence(DRAFT, params, null).invokeOperation("invoicedelrow", option);
        // The draft opened from records passes wfRecordId into every operation's options as the
        // list's string form. A hand draft passes none.
        assertEquals("[" + ((List<?>) params.get("wfRecordId")).get(0) + "]", option.getVariableValue("wfRecordId", null));
        OperateOption hand = OperateOption.create();
        HostDriver.openBehindLicence(DRAFT, null, null).invokeOperation("invoicedelrow", hand);
        assertNull(hand.getVariableValue("wfRecordId", null));
    }
}
