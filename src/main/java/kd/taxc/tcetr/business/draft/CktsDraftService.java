/*
 * Read-only lookups for the export-drawback draft code, each a single query or load through the
 * platform helpers, with no state kept between calls. Drafts are found by declaration number, by
 * org, month and batch (optionally trimmed by a predicate), or by billno. Declarations are loaded
 * whole with their entries. getInvoiceList flattens sales invoices to one row per item line and
 * rewrites each row's taxrate through getTaxRateStr, and getInvoiceMap keys those rows by line id.
 */
package kd.taxc.tcetr.business.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出口退税底稿取数服务
 */
public class CktsDraftService {
    /**
     * Columns selected by every draft query here; the returned rows carry only these.
     */
    private static final String DRAFT_FIELDS = "id,billno,sbbbillno,sbbid";
    private static final String DECLARATION = "tdm_declaration_base";

    /**
     * Manufacturer drafts whose declaration number is declarenumber.
     */
    public static DynamicObjectCollection queryManufacture(String declarenumber) {
        return QueryServiceHelper.query("tcetr_manufacturer_draft", DRAFT_FIELDS,
                new QFilter[]{new QFilter("sbbbillno", "=", declarenumber)});
    }

    /**
     * Trading-company drafts of the org, month and batch.
     */
    public static DynamicObjectCollection query(Long orgId, Date month, String batchno) {
        return QueryServiceHelper.query("tcetr_ckts_dgdj", DRAFT_FIELDS, new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("sbny", "=", month), new QFilter("sbpc", "=", batchno)});
    }

    public static DynamicObjectCollection draftFilter(long orgId, Date sbny, String sbpc, Predicate<DynamicObject> predicate) {
        DynamicObjectCollection drafts = query(orgId, sbny, sbpc);
        // removeIf on the negated predicate drops the rejected rows in place, so the predicate
        // must return true for the drafts to keep.
        drafts.removeIf(predicate.negate());
        return drafts;
    }

    /**
     * A rate held as a fraction as percent text: 0.13 gives "13%"; null gives "".
     */
    public String getTaxRateStr(Object rate) {
        // The rate is parsed from its text. 0.130 moves to 13.0 and stripTrailingZeros makes it
        // 13. For 1.30, toPlainString keeps the stripped 130 from printing as 1.3E+2. Text that is
        // not a number throws NumberFormatException.
        return rate == null ? "" : new BigDecimal(rate.toString()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Numbers that match no invoice type add no id, so the list can be shorter than the arguments.
     */
    public List<Long> getInvoiceTypeId(String... numbers) {
        return QueryServiceHelper.query("bd_invoicetype", "id", new QFilter[]{new QFilter("number", "in", Arrays.asList(numbers))})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 核销单位 of a write-off type: tradeunit, firstunit or secondunit.
     */
    public String getHxdw(Object writeOffTypeId) {
        // Optional turns a missing write-off type, a null row, into a null result instead of a
        // NullPointerException.
        return Optional.ofNullable(QueryServiceHelper.queryOne("mscommon_writeofftype", "hxdw",
                new QFilter[]{new QFilter("id", "=", writeOffTypeId)})).map(d -> d.getString("hxdw")).orElse(null);
    }

    /**
     * Unlike the queries, load returns full objects whose entry collections, such as entryentity,
     * can be read.
     */
    public DynamicObject[] getExportDeclaration(List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(DECLARATION));
    }

    public DynamicObject getExportDeclaration(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, DECLARATION);
    }

    /**
     * qty rounded half up to the unit's precision; with no unit, qty as it is.
     */
    public BigDecimal getUnitQty(BigDecimal qty, DynamicObject unit) {
        // The unit's precision field sets the scale: precision 2 turns 2.345 into 2.35.
        return unit == null ? qty : qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /**
     * Sales-invoice lines by line id, one row each, the tax rate as percent text.
     */
    public DynamicObjectCollection getInvoiceList(List<Long> lineIds) {
        // Selecting items columns gives one row per invoice line, with the header fields
        // invoiceno, issuetime and buyername repeated on each; items.id comes back as
        // sinvoicedetailid.
        DynamicObjectCollection lines = QueryServiceHelper.query("sim_vatinvoice", "items.id as sinvoicedetailid,invoiceno,issuetime,buyername,"
                + "items.goodsname as goodsname,items.specification as specification,items.unit as unit,items.num as num,"
                + "items.unitprice as unitprice,items.amount as amount,items.taxrate as taxrate",
                new QFilter[]{new QFilter("items.id", "in", lineIds)});
        lines.forEach(line -> line.set("taxrate", getTaxRateStr(line.get("taxrate"))));
        return lines;
    }

    public Map<Long, DynamicObject> getInvoiceMap(Set<Long> lineIds) {
        // toMap throws IllegalStateException if two rows share a sinvoicedetailid, so the keys
        // must be distinct.
        return getInvoiceList(new ArrayList<>(lineIds)).stream().collect(Collectors.toMap(d -> d.getLong("sinvoicedetailid"), d -> d));
    }

    public DynamicObject queryOneByBillno(String billno) {
        // Null when no draft has this billno; CktsCalcTaskClick treats that as nothing to open.
        return QueryServiceHelper.queryOne("tcetr_ckts_dgdj", DRAFT_FIELDS, new QFilter[]{new QFilter("billno", "=", billno)});
    }
}
