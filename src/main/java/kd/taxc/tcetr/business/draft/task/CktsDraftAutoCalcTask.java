/*
 * Builds a trading-company drawback draft from write-off records. create loads the records named
 * by wfRecordId and deserializes the new draft from mainData. It fills the goods grid first, then
 * the sales-invoice and purchase-invoice grids, which take their association code and rates from
 * the goods row of the same record through goodsOfRecord. Purchase rows add up the refundable VAT
 * into ytzzsse. The draft is saved, then every record is stamped with its id and saved.
 */
package kd.taxc.tcetr.business.draft.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.draft.PatchNumberService;

/**
 * 核销记录生成外贸企业底稿: the job CktsDraftFormPlugin dispatches with the form's custom params (wfRecordId, mainData =
 * the serialized new draft, orgname). Fills the draft's three grids from the records' entries as the bill plug-in's
 * wfRecord branches do, saves it and marks the records; feeds back {"success", "message"} as WmAutoWfTask does.
 */
public class CktsDraftAutoCalcTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CktsDraftAutoCalcTask.class);
    private final CktsDraftService service = new CktsDraftService();

    /**
     * Catches Throwable, so no exception leaves the task; the outcome reaches the caller only
     * through the fed-back map, whose message is the orgname param on success.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>();
        try {
            create(params);
            result.put("success", "true");
            result.put("message", params.get("orgname"));
        } catch (Throwable e) {
            LOGGER.error("CktsDraftAutoCalcTask Error!", e);
            result.put("success", "false");
            result.put("message", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    private void create(Map<String, Object> params) {
        List<?> ids = (List<?>) params.get("wfRecordId");
        DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tcetr_updownwfrecord"));
        // load returns only records that exist, so fewer rows than ids means an unknown id; the
        // run stops before any source bill is read.
        if (records.length < ids.size()) {
            throw new KDBizException(ResManager.loadKDString("核销记录不存在。", "CktsDraftAutoCalcTask_2", "taxc-tcetr", new Object[0]));
        }
        DynamicObject draft = (DynamicObject) DynamicObjectSerializeUtil.deserialize((String) params.get("mainData"),
                EntityMetadataCache.getDataEntityType("tcetr_ckts_dgdj"))[0];
        //出口货物：每个报关单商品序号一行
        Map<Object, List<DynamicObject>> goods = group(records, "tdm_export_declaration"::equals,
                e -> Arrays.asList(e.getLong("billid"), e.getString("invoicecode")));
        // One code per goods group, keyed from 0. Each goods row below takes codes.get(out.size())
        // before it is added, so on an empty grid the first row gets key 0, e.g. 2025110020001 for
        // month 202511, batch 002.
        Map<Integer, String> codes = new PatchNumberService().getAssociationCode(draft.getDate("sbny"), draft.getString("sbpc"), goods.size());
        DynamicObjectCollection out = draft.getDynamicObjectCollection("outentryentity");
        // Maps each write-off record (the parent of an entry) to the first goods row built from
        // its entries; putIfAbsent keeps that first row when a record's entries fall into several
        // goods groups.
        Map<Object, DynamicObject> goodsOfRecord = new HashMap<>();
        // Each group is one declaration id with one item number, so entries of several records on
        // the same item add into a single row. In the test, qty 10 and 15 give 25, and ftje 100
        // and 150 give a fobprice of 250.
        for (List<DynamicObject> entries : goods.values()) {
            DynamicObject first = entries.get(0);
            String itemno = first.getString("invoicecode");
            // The declaration line with the same itemno, read from the entry's invoicecode field,
            // supplies units, hscode and trade values. A missing declaration or line throws
            // through must.
            DynamicObject declaration = service.getExportDeclaration(first.getLong("billid"));
            DynamicObject line = must(declaration == null ? null : declaration.getDynamicObjectCollection("entryentity").stream()
                    .filter(l -> itemno.equals(l.getString("itemno"))).findFirst().orElse(null), first);
            BigDecimal qty = sum(entries, "qty");
            // goodsecdnum is the declaration billno, a literal 0 and the item number, so D1 with
            // item 1 gives D101. hxdw comes from the first entry's record's write-off type. qty is
            // stored unrounded.
            DynamicObject row = add(out, "goodsid", line.getLong("id"), "goodsitemno", itemno, "qty", qty, "exportqty", qty, "tradeqty", qty,
                    "fobprice", sum(entries, "ftje"), "unit1", line.get("firstunit"), "goodsglh", codes.get(out.size()),
                    "exportbasedata1", declaration, "goodsecdnum", declaration.getString("billno") + "0" + itemno,
                    "ckrq1", declaration.getDate("exportdate"),
                    "hxdw", service.getHxdw(((DynamicObject) first.getParent()).getLong("writeofftypeid.id")));
            for (String f : new String[]{"hscode", "tradeunit", "tradeprice", "tradecurrency", "tradeamount", "dcountry"}) {
                row.set(f, line.get(f));
            }
            entries.forEach(e -> goodsOfRecord.putIfAbsent(e.getParent(), row));
        }
        // An entry whose record has no export-declaration entry gets a new blank goods row rather
        // than null; that row is never added to the grid.
        Function<DynamicObject, DynamicObject> goodsOf = e -> goodsOfRecord.getOrDefault(e.getParent(), new DynamicObject(out.getDynamicObjectType()));
        //出口发票
        for (List<DynamicObject> entries : group(records, "sim_vatinvoice"::equals, e -> e.getLong("billentryid")).values()) {
            // Each group is one sales-invoice line; num and amount sum qty and ftje over the
            // entries of every record naming it.
            DynamicObject first = entries.get(0);
            DynamicObject invoice = must(service.getInvoiceList(Collections.singletonList(first.getLong("billentryid"))).stream().findFirst().orElse(null), first);
            // Issue date, buyer and goods name come from the write-off entry, not the invoice;
            // invoiceglh is the goods code of the first entry's record.
            add(draft.getDynamicObjectCollection("invoiceentryentity"), "sinvoicedetailid", first.getLong("billentryid"),
                    "sinvoiceno", invoice.get("invoiceno"), "specification", invoice.get("specification"), "unit", invoice.get("unit"),
                    "unitprice", invoice.get("unitprice"), "invoicetaxrate", invoice.get("taxrate"), "sissuetime", first.getDate("billdate"),
                    "sbuyername", first.get("trade"), "goodsname", first.get("goodsname"), "num", sum(entries, "qty"),
                    "amount", sum(entries, "ftje"), "invoiceglh", goodsOf.apply(first).getString("goodsglh"));
        }
        //增值税购进发票
        BigDecimal ytzzsse = BigDecimal.ZERO;
        for (List<DynamicObject> entries : group(records, Arrays.asList("rim_inv_special", "rim_inv_electric")::contains, e -> e.getLong("billentryid")).values()) {
            DynamicObject first = entries.get(0);
            boolean special = "rim_inv_special".equals(first.getString("billtype.number"));//只有专票有发票代码
            // The bill type number is also the entity queried. The invoice_code column is selected
            // only for special invoices, and jhpzh reads it only then.
            DynamicObject invoice = must(QueryServiceHelper.queryOne(first.getString("billtype.number"), (special ? "invoice_code as invoicecode," : "")
                    + "invoice_no as invoiceno,saler_tax_no as salertaxno,saler_name as salername,invoice_date as issuetime,"
                    + "items.goods_name as goodsname,items.unit as unit,items.tax_rate as taxrate",
                    new QFilter[]{new QFilter("items.id", "=", first.getLong("billentryid"))}), first);
            DynamicObject goodsRow = goodsOf.apply(first);
            BigDecimal jsje = sum(entries, "ftje");
            // The refund is jsje times edrate over 100, rounded half up to 2 places. jsje 1000 +
            // 500 = 1500 with edrate 9 gives 135.00, and the electronic line's 100 gives 9.00.
            BigDecimal backamount = jsje.multiply(goodsRow.getBigDecimal("hscode.edrate")).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
            // Total over all purchase rows: 135.00 + 9.00 = 144.00.
            ytzzsse = ytzzsse.add(backamount);
            add(draft.getDynamicObjectCollection("entryentity"), "sinvoicedetailid2", first.getLong("billentryid"),
                    "jhpzh", (special ? invoice.getString("invoicecode") : "") + invoice.getString("invoiceno"), "ghfnsrsbh", invoice.get("salertaxno"),
                    "ghfmc", invoice.get("salername"), "kprq", invoice.get("issuetime"), "spmc", invoice.get("goodsname"),
                    "invoiceunit", invoice.get("unit"), "zzsunit", invoice.get("unit"), "zzstaxrate", service.getTaxRateStr(invoice.get("taxrate")),
                    "invoiceqty", sum(entries, "qty"), "jsje", jsje, "zzsglh", goodsRow.getString("goodsglh"),
                    "taxrateprop", goodsRow.getBigDecimal("hscode.taxrate"), "edrateprop", goodsRow.getBigDecimal("hscode.edrate"),
                    "backamount", backamount, "jhjldw", goodsRow.get("unit1"));
        }
        draft.set("ytzzsse", ytzzsse);
        // The draft is saved before the records, so if this save throws, no record is marked as
        // having a draft.
        SaveServiceHelper.save(new DynamicObject[]{draft});
        for (DynamicObject record : records) {
            record.set("draftid", draft.getPkValue());
            record.set("iscreatedraft", "1");
        }
        SaveServiceHelper.save(records);
    }

    /** The records' entries of the source bill types, by the line they name. */
    private static Map<Object, List<DynamicObject>> group(DynamicObject[] records, Predicate<String> billtypes, Function<DynamicObject, Object> line) {
        // Flattens the entries of all records, keeps those whose bill type number passes the test
        // and groups them by key. LinkedHashMap keeps first-seen order, which sets the row order
        // and the association codes.
        return Arrays.stream(records).flatMap(r -> r.getDynamicObjectCollection("entry").stream())
                .filter(e -> billtypes.test(e.getString("billtype.number")))
                .collect(Collectors.groupingBy(line, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * A missing source aborts the whole run with a business error naming the entry's billno, e.g.
     * D9 in the test.
     */
    private static DynamicObject must(DynamicObject source, DynamicObject entry) {
        if (source == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("核销记录的源单“%s”不存在。", "CktsDraftAutoCalcTask_3", "taxc-tcetr", new Object[0]),
                    entry.getString("billno")));
        }
        return source;
    }

    private static BigDecimal sum(List<DynamicObject> entries, String field) {
        return entries.stream().map(e -> e.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Builds a row of the collection's type from alternating name and value arguments, appends it
     * and returns it for further sets.
     */
    private static DynamicObject add(DynamicObjectCollection rows, Object... nameValues) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        rows.add(row);
        return row;
    }
}
