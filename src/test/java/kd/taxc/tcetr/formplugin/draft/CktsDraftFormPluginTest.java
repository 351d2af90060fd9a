/*
 * Drives the export drawback draft form through HostDriver against an in-memory store. The store
 * is seeded with an org, its tax org, an approved customs declaration, sales invoices and purchase
 * invoices. Most tests start from draft() or linked(), then set fields, pick the declaration in F7
 * or confirm add-row dialogs. Each test checks the resulting rows, codes, amounts, combo items and
 * enable states in the three grids. The three grids are the goods rows (outentryentity), the
 * export invoice rows (invoiceentryentity) and the VAT purchase rows (entryentity). Goods
 * association codes link the three grids, and the later tests check how codes, rates and refund
 * amounts follow changes to month, batch and links.
 */
package kd.taxc.tcetr.formplugin.draft;

import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;
import static kd.taxc.tcetr.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class CktsDraftFormPluginTest {
    private static final String DRAFT = "tcetr_ckts_dgdj";
    private static final Date JAN = DateUtils.stringToDate("2025-01-01");
    private DynamicObject org;
    private DynamicObject decl;
    private DynamicObject sale;
    private DynamicObject pcs;

    @BeforeEach
    void store() {
        HostDriver.reset();
        org = stored("bos_org", "name", "Org A");
        // The tax org gives Org A the social credit code USC1, so invoices issued with that seller
        // code are the org's own.
        stored("bastax_taxorg", "org", org, "unifiedsocialcode", "USC1");
        // A unit with precision 0, used as both the trade unit and the first unit of every
        // declaration line.
        pcs = stored("bd_measureunits", "precision", 0);
        // Status C is the status that can be picked; the test with status B shows that B is
        // refused.
        decl = declaration(org, "C");
        DynamicObject t1 = stored("bd_invoicetype", "number", "1");
        DynamicObject t2 = stored("bd_invoicetype", "number", "2");
        // Of the sales invoices, only S1 has the org's code and invoice type 1. The export dialog
        // lists only its two zero-rate lines, S1-0 and S1-1, and leaves out the 0.13 line.
        sale = sale("S1", "USC1", t1, "0", "0", "0.13");
        sale("S2", "OTHER", t1, "0");
        sale("S3", "USC1", t2, "0");
        // The export dialog lists P1 and E1 but not P2. P1 and P2 carry invoice codes, and E1 has
        // none.
        purchase("rim_inv_special", "P1", "USC1", "S9", t2, "3200", "1000");
        purchase("rim_inv_special", "P2", "X", "Y", t2, "3300", "1000");
        purchase("rim_inv_electric", "E1", "X", "USC1", stored("bd_invoicetype", "number", "27"), null, "100");
    }

    private DynamicObject declaration(DynamicObject owner, String status) {
        // Tax rate 13 and export rebate rate 9 are later copied onto linked VAT rows.
        DynamicObject hs = stored("bd_hscode", "taxrate", new BigDecimal("13"), "edrate", new BigDecimal("9"));
        DynamicObject d = row("tdm_declaration_base", "billno", "D1", "org", owner, "billstatus", status, "exportdate", JAN);
        String[] currencies = {"USD", "EUR"};
        DynamicObject country = stored("bd_country", "number", "FR");
        // Builds two lines: item 1 in USD for 1000 and item 2 in EUR for 500, each with quantity
        // 10 and price 100.
        for (int i = 0; i < 2; i++) {
            line(d, "entryentity", "itemno", String.valueOf(i + 1), "hscode", hs, "tradeqty", BigDecimal.TEN, "tradeunit", pcs,
                    "tradeprice", new BigDecimal("100"), "tradecurrency", stored("bd_currency", "number", currencies[i]),
                    "tradeamount", new BigDecimal(1000 - 500 * i), "firstunit", pcs, "dcountry", country);
        }
        return save(d);
    }

    private static DynamicObject sale(String no, String seller, DynamicObject type, String... rates) {
        DynamicObject s = row("sim_vatinvoice", "invoiceno", no, "buyername", "Buyer", "salertaxno", seller, "issuetime", JAN, "baseinvoicetype", type);
        // Line i gets quantity i+1 and amount 10i+10. For example, S1's second line has quantity 2
        // and amount 20.
        for (int i = 0; i < rates.length; i++) {
            line(s, "items", "goodsname", no + "-" + i, "unit", "pcs", "num", BigDecimal.valueOf(i + 1), "unitprice", BigDecimal.TEN,
                    "amount", BigDecimal.valueOf(10 * i + 10), "taxrate", new BigDecimal(rates[i]), "specification", "S");
        }
        return save(s);
    }

    private static void purchase(String entity, String no, String buyer, String seller, DynamicObject type, String code, String amount) {
        DynamicObject p = row(entity, "invoice_no", no, "buyer_tax_no", buyer, "saler_tax_no", seller, "saler_name", "Maker " + no,
                "invoice_date", JAN, "effective_tax_amount", BigDecimal.ONE, "invoice_type", type);
        if (code != null) {
            p.set("invoice_code", code);
        }
        // Each purchase invoice has one line at a 0.13 rate, and its amount becomes the VAT row's
        // amount.
        line(p, "items", "goods_name", "Steel", "unit", "kg", "num", new BigDecimal("5"), "tax_rate", new BigDecimal("0.13"),
                "detail_amount", new BigDecimal(amount));
        save(p);
    }

    private FormView draft() {
        FormView view = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), null);
        view.getModel().setValue("org", org);
        return view;
    }

    private static void pick(FormView view, Object declaration) {
        // Picking writes to goods row 0, so an empty grid first gets one row.
        if (view.getModel().getEntryEntity("outentryentity").isEmpty()) {
            view.getModel().createNewEntryRow("outentryentity");
        }
        HostDriver.pickF7(view, "exportbasedata1", declaration, 0);
    }

    /** Runs the add-row operation, then picks the dialog's rows and clicks OK; gives the dialog. */
    private static FormView add(FormView view, String operation, int... rows) {
        HostDriver.invoke(view, operation);
        // The dialog opened by the operation is taken to be the view's last child.
        FormView dialog = view.getChildren().get(view.getChildren().size() - 1);
        HostDriver.selectGridRows(dialog, "entryentity", rows);
        HostDriver.click(dialog, "btnok");
        return dialog;
    }

    /** A draft with the declaration's two goods rows, two invoice rows and two VAT rows, the first of each linked to goods row 1. */
    private FormView linked() {
        FormView view = draft();
        pick(view, decl.getPkValue());
        add(view, "invoiceaddrow", 0, 1);
        add(view, "goodsaddrow", 0, 1);
        // Links invoice row 0 and VAT row 0 to goods row 0, and VAT row 1 to goods row 1.
        view.getModel().setValue("invoiceglh", code(view, 0), 0);
        view.getModel().setValue("zzsglh", code(view, 0), 0);
        view.getModel().setValue("zzsglh", code(view, 1), 1);
        return view;
    }

    private static String code(FormView view, int row) {
        return (String) view.getModel().getValue("goodsglh", row);
    }

    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Reads the values of the combo items currently offered by a combo control.
     */
    private static List<String> combo(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    @Test
    void newDraftTakesLastMonthAndItsBatch() {
        IDataModel m = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), null).getModel();
        // A new draft defaults to the first day of last month and batch 001.
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)), m.getValue("sbny"));
        assertEquals("001", m.getValue("sbpc"));
        m.setValue("org", org);
        stored("tcetr_declare_main", "org", org, "type", "drawback", "month", JAN, "batchno", "004");
        m.setValue("sbny", JAN);
        // With a stored drawback declaration for January at batch 004, choosing January moves the
        // batch to 005.
        assertEquals("005", m.getValue("sbpc"));
    }

    @Test
    void pickingADeclarationRebuildsTheGoodsRows() {
        FormView view = linked();
        IDataModel m = view.getModel();
        // A status-B declaration and a declaration of another org are both refused.
        for (DynamicObject refused : new DynamicObject[]{declaration(org, "B"), declaration(stored("bos_org"), "C")}) {
            assertThrows(KDBizException.class, () -> pick(view, refused.getPkValue()));
        }
        // Set here only to show that picking the declaration again resets it to zero.
        m.setValue("ytzzsse", BigDecimal.TEN);
        pick(view, decl.getPkValue());
        // Codes are month yyyyMM, then batch, then the row number padded to four digits. For
        // example, 202501 + 001 + 0001 gives 2025010010001.
        String prefix = DateUtils.format((Date) m.getValue("sbny"), "yyyyMM") + "001000";
        assertEquals(Arrays.asList(prefix + "1", prefix + "2"), column(view, "outentryentity", "goodsglh"));
        assertEquals(column(view, "outentryentity", "goodsglh"), combo(view, "zzsglh"));
        assertEquals(combo(view, "zzsglh"), combo(view, "invoiceglh"));
        List<DynamicObject> lines = decl.getDynamicObjectCollection("entryentity");
        DynamicObject goods = m.getEntryRowEntity("outentryentity", 1);
        // Goods row 1 is built from the declaration's second line. It takes that line's item
        // number, currency, country and rates, and its entry number is the bill number D1 plus
        // "02".
        assertEquals(lines.get(1).getPkValue(), goods.get("goodsid"));
        assertEquals("D102", goods.get("goodsecdnum"));
        assertEquals("2", goods.get("goodsitemno"));
        assertEquals("EUR", goods.getString("tradecurrency.number"));
        assertEquals("FR", goods.getString("dcountry.number"));
        assertEquals("9", goods.getString("hscode.edrate"));
        assertEquals(dec("100"), goods.get("tradeprice"));
        assertEquals(pcs.getPkValue(), goods.get("unit1_id"));
        assertEquals(JAN, goods.get("ckrq1"));
        assertEquals(0, dec("500").compareTo(goods.getBigDecimal("tradeamount")));
        // The USD rate and the FOB sales amount stay zero until a deal rate is entered.
        assertEquals(0, goods.getBigDecimal("dollarrate").signum());
        assertEquals(0, goods.getBigDecimal("exportsellamount").signum());
        // Picking again clears every link and refund amount, as well as the refund total.
        assertEquals(Arrays.asList("", ""), column(view, "invoiceentryentity", "invoiceglh"));
        assertEquals(Arrays.asList("", ""), column(view, "entryentity", "zzsglh"));
        assertEquals(Arrays.asList(BigDecimal.ZERO, BigDecimal.ZERO), column(view, "entryentity", "backamount"));
        assertEquals(BigDecimal.ZERO, m.getValue("ytzzsse"));
        // Row 1, which came from the declaration, is locked, while no state is recorded for row 0.
        assertEquals(false, view.getState("enable:exportbasedata1#1"));
        assertEquals(false, view.getState("enable:tradeqty#1"));
        assertEquals(null, view.getState("enable:tradeqty#0"));
        // Clearing the declaration removes all goods rows.
        HostDriver.pickF7(view, "exportbasedata1", null, 0);
        assertTrue(m.getEntryEntity("outentryentity").isEmpty());
    }

    @Test
    void aNewRateGoesToEveryRowOfItsCurrency() {
        FormView view = draft();
        pick(view, decl.getPkValue());
        IDataModel m = view.getModel();
        // A row with no currency, used to show that a new rate skips it.
        int noCurrency = m.createNewEntryRow("outentryentity");
        // On the USD row the rate 7.1 becomes the dollar rate too. The sales amount is 1000 × 7.1
        // = 7100, and the FOB price is 7100 / 7.1 = 1000.00.
        m.setValue("dealrate", dec("7.1"), 0);
        DynamicObject usd = m.getEntryRowEntity("outentryentity", 0);
        DynamicObject eur = m.getEntryRowEntity("outentryentity", 1);
        assertEquals(dec("7.1"), usd.get("dollarrate"));
        assertEquals(0, dec("7100").compareTo(usd.getBigDecimal("exportsellamount")));
        assertEquals(dec("1000.00"), usd.get("fobprice"));
        assertEquals(null, eur.get("dealrate"));
        assertEquals(null, m.getValue("dealrate", noCurrency));
        // On the EUR row the sales amount is 500 × 7.8 = 3900. The FOB price stays zero because
        // that row has no dollar rate.
        m.setValue("dealrate", dec("7.8"), 1);
        assertEquals(0, dec("3900").compareTo(eur.getBigDecimal("exportsellamount")));
        assertEquals(BigDecimal.ZERO, eur.get("fobprice"));
        assertEquals(dec("7.1"), usd.get("dealrate"));
        m.setValue("dollarrate", dec("7.1"), 1);
        // 3900 / 7.1 = 549.2957…, which is kept to two places as 549.30.
        assertEquals(dec("549.30"), eur.get("fobprice"));
    }

    @Test
    void exportInvoicesComeFromTheDialog() {
        FormView none = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), null);
        // No org is set on this draft, so the add-row operation opens no dialog.
        HostDriver.invoke(none, "invoiceaddrow");
        assertTrue(none.getChildren().isEmpty());
        FormView view = draft();
        // Confirming with no rows selected gives the tip that no invoice was selected.
        FormView dialog = add(view, "invoiceaddrow");
        assertEquals(Collections.singletonList("未选中发票"), dialog.getRecords("tip"));
        FormShowParameter shown = view.<FormShowParameter>getRecords("form").get(0);
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("tcetr_invoice_list", shown.getFormId());
        assertEquals(Arrays.asList("S1-0", "S1-1"), column(dialog, "entryentity", "goodsname"));
        add(view, "invoiceaddrow", 1);
        // The line already added is no longer offered, so the second dialog lists only S1-0.
        dialog = add(view, "invoiceaddrow", 0);
        assertEquals(Collections.singletonList("S1-0"), column(dialog, "entryentity", "goodsname"));
        List<DynamicObject> lines = sale.getDynamicObjectCollection("items");
        assertEquals(Arrays.asList(lines.get(1).getPkValue(), lines.get(0).getPkValue()), column(view, "invoiceentryentity", "sinvoicedetailid"));
        DynamicObject first = view.getModel().getEntryRowEntity("invoiceentryentity", 0);
        assertEquals("S1", first.get("sinvoiceno"));
        assertEquals("Buyer", first.get("sbuyername"));
        assertEquals(JAN, first.get("sissuetime"));
        assertEquals(dec("20"), first.get("amount"));
        // The zero rate is shown as the percentage text "0%".
        assertEquals("0%", first.get("invoicetaxrate"));
    }

    @Test
    void vatInvoicesComeFromTheDialog() {
        FormView view = draft();
        FormView dialog = add(view, "goodsaddrow", 0, 1);
        assertEquals(true, dialog.getState("visible:effective_tax_amount"));
        assertEquals(Arrays.asList("P1", "E1"), column(dialog, "entryentity", "invoiceno"));
        assertEquals(Arrays.asList("Maker P1", "Maker E1"), column(view, "entryentity", "ghfmc"));
        DynamicObject vat = view.getModel().getEntryRowEntity("entryentity", 0);
        // The certificate number is the invoice code followed by the number, such as 3200P1. E1
        // has no code, so it keeps just its number.
        assertEquals("3200P1", vat.get("jhpzh"));
        assertEquals("E1", view.getModel().getValue("jhpzh", 1));
        assertEquals(dec("5"), vat.get("jhsl"));
        assertEquals(dec("1000"), vat.get("jsje"));
        // The 0.13 rate is shown as "13%".
        assertEquals("13%", vat.get("zzstaxrate"));
        assertEquals("S9", vat.get("ghfnsrsbh"));
        assertEquals(JAN, vat.get("kprq"));
        assertEquals("Steel", vat.get("spmc"));
        assertEquals("kg", vat.get("zzsunit"));
    }

    @Test
    void associationCodesTakeTheGoodsRates() {
        FormView view = linked();
        IDataModel m = view.getModel();
        DynamicObject vat = m.getEntryRowEntity("entryentity", 0);
        assertEquals(dec("13"), vat.get("taxrateprop"));
        assertEquals(dec("9"), vat.get("edrateprop"));
        assertEquals(pcs.getPkValue(), vat.get("jhjldw_id"));
        // Each refund is the amount times the 9% rebate rate. VAT row 0 gives 1000 × 9% = 90.00
        // and VAT row 1 gives 100 × 9% = 9.00, for a total of 99.00.
        assertEquals(Arrays.asList(dec("90.00"), dec("9.00")), column(view, "entryentity", "backamount"));
        assertEquals(dec("99.00"), m.getValue("ytzzsse"));
        // A code that matches no goods row clears that row's rebate rate and refund, which leaves
        // a total of 90.00.
        m.setValue("zzsglh", "X", 1);
        assertEquals(Arrays.asList(dec("90.00"), BigDecimal.ZERO), column(view, "entryentity", "backamount"));
        assertEquals(BigDecimal.ZERO, m.getValue("edrateprop", 1));
        assertEquals(dec("90.00"), m.getValue("ytzzsse"));
        assertTrue(view.getRecords("tip").isEmpty());
        m.setValue("invoiceglh", code(view, 0), 1);
        // Giving a second invoice row the same code raises the tip that one code may not link two
        // export invoices.
        assertEquals(Collections.singletonList("一个关联号不得关联两个出口发票号，请检查。"), view.getRecords("tip"));
    }

    @Test
    void aNewMonthOrBatchMovesTheCodes() {
        FormView view = linked();
        IDataModel m = view.getModel();
        // Changing the month rebuilds the codes, and each existing link moves with its goods row.
        // Invoice row 1 had no link and stays null.
        m.setValue("sbny", JAN);
        List<Object> codes = Arrays.asList("2025010010001", "2025010010002");
        assertEquals(codes, column(view, "outentryentity", "goodsglh"));
        assertEquals(codes, column(view, "entryentity", "zzsglh"));
        assertEquals(Arrays.asList(codes.get(0), null), column(view, "invoiceentryentity", "invoiceglh"));
        m.setValue("sbpc", "007");
        assertEquals(Arrays.asList("2025010070001", "2025010070002"), combo(view, "invoiceglh"));
        assertEquals(combo(view, "invoiceglh"), column(view, "entryentity", "zzsglh"));
    }

    /**
     * Each pass saves a draft with stale values: quantity 3, price 1 and an invoice quantity of
     * 99.
     */
    @Test
    void openingASavedDraftRefreshesItsRows() {
        List<DynamicObject> lines = decl.getDynamicObjectCollection("entryentity");
        for (String source : new String[]{null, "hxsc"}) {
            DynamicObject d = row(DRAFT, "org", org, "sbny", JAN, "sbpc", "001", "datasource", source);
            line(d, "outentryentity", "exportbasedata1", decl, "goodsid", lines.get(0).getPkValue(), "goodsglh", "G1", "hxdw", "tradeunit",
                    "qty", dec("3"), "tradeprice", BigDecimal.ONE);
            line(d, "invoiceentryentity", "sinvoicedetailid", sale.getDynamicObjectCollection("items").get(1).getPkValue(), "num", dec("99"));
            FormView view = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), save(d).getPkValue());
            IDataModel m = view.getModel();
            assertEquals(dec("2"), m.getValue("num", 0));
            assertEquals(dec("100"), m.getValue("tradeprice", 0));
            // A hxsc draft keeps its own quantity of 3, while the other draft takes 10 from the
            // declaration.
            assertEquals(source == null ? BigDecimal.TEN : dec("3"), m.getValue("tradeqty", 0));
            // The refresh does not mark the model as changed.
            assertFalse(m.getDataChanged());
            assertEquals(Collections.singletonList("G1"), combo(view, "zzsglh"));
            for (String key : new String[]{"exportbasedata1#0", "qty#0", "tradeqty#0", "invoiceaddrow", "goodsdelrow"}) {
                // Every listed control is enabled for the plain draft and disabled for the hxsc
                // one.
                assertEquals(source == null, view.getState("enable:" + key), key);
            }
        }
    }

    @Test
    void operationsOfADraftFromWriteOffRecordsCarryTheirIds() {
        Object record = stored("tcetr_updownwfrecord", "taxorg", org).getPkValue();
        Map<String, Object> params = new HashMap<>();
        params.put("wfRecordId", Arrays.asList(record, 997L));
        FormView view = HostDriver.openBehindLicence(DRAFT, params, null);
        OperateOption option = OperateOption.create();
        view.invokeOperation("save", option);
        // The write-off record ids from the open parameters are passed to the save operation as
        // the text "[id,997]".
        assertEquals("[" + record + ",997]", option.getVariableValue("wfRecordId", null));
    }

    @Test
    void aSavedDraftReopensWithItsThreeGrids() {
        FormView view = linked();
        assertTrue(HostDriver.invoke(view, "save").isSuccess());
        // The saved draft keeps both VAT rows.
        DynamicObject stored = InMemoryStore.rows(DRAFT).get(0);
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
        IDataModel m = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), stored.getPkValue()).getModel();
        for (String[] entry : new String[][]{{"outentryentity", "goodsglh"}, {"invoiceentryentity", "invoiceglh"}, {"entryentity", "jhpzh"}}) {
            assertEquals(column(view, entry[0], entry[1]), m.getEntryEntity(entry[0]).stream().map(r -> r.get(entry[1])).collect(Collectors.toList()));
        }
        assertEquals(dec("99.00"), m.getValue("ytzzsse"));
        assertEquals(org.getPkValue(), m.getValue("org_id"));
    }
}
