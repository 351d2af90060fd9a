/*
 * Tests of PatchNumberService and CktsDraftService against the in-memory store, which is cleared
 * and given one org before each test. They cover batch numbering per org, declaration type and
 * month, zero padding, association codes, tax-rate text, unit rounding and draft filtering by link
 * state.
 */
package kd.taxc.tcetr.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

class DraftServicesTest {
    /**
     * GregorianCalendar months count from 0, so 10 is November and the association codes below
     * begin with 202511.
     */
    private static final Date NOV = new GregorianCalendar(2025, 10, 1).getTime();
    private final PatchNumberService patch = new PatchNumberService();
    private final CktsDraftService service = new CktsDraftService();
    private DynamicObject org;

    @BeforeEach
    void store() {
        // Clearing first keeps rows of earlier tests out of the batch maxima and draft queries.
        InMemoryStore.clear();
        org = save(row("bos_org", "name", "Org A"));
    }

    private static DynamicObject declaration(DynamicObject owner, String type, String batchno) {
        return save(row("tcetr_declare_main", "org", owner, "type", type, "month", NOV, "batchno", batchno));
    }

    @Test
    void firstBatchThenTheNextAfterADeclaration() {
        // With no declarations the maximum falls back to 0, giving 001.
        assertEquals("001", patch.generator(org.getLong("id"), NOV));
        declaration(org, "drawback", "001");
        // Neither an etrscsum declaration nor another org's drawback one counts, so only 001 sets
        // the maximum and the next batch is 002.
        declaration(org, "etrscsum", "004");
        declaration(save(row("bos_org")), "drawback", "006");
        assertEquals("002", patch.generator(org.getLong("id"), NOV));
        // Month index 9 is October, which has no declaration, so 001.
        assertEquals("001", patch.generator(org.getLong("id"), new GregorianCalendar(2025, 9, 1).getTime()));
    }

    @Test
    void batchesOrderAsText() {
        declaration(org, "drawback", "009");
        String next = patch.generator(org.getLong("id"), NOV);
        // Highest 9 plus 1, padded to 010.
        assertEquals("010", next);
        save(row("tcetr_ckts_dgdj", "org", org, "sbny", NOV, "sbpc", next));
        // Comparing sbpc as text finds 010 above 009 only thanks to the padding; unpadded, 10
        // would sort below 9.
        assertTrue(QueryServiceHelper.exists("tcetr_ckts_dgdj", new QFilter[]{new QFilter("sbpc", ">", "009")}));
    }

    @Test
    void associationCodes() {
        Map<Integer, String> codes = patch.getAssociationCode(NOV, "002", 3);
        // Keys run 0 to 2 in insertion order, and values are 202511, batch 002 and rows 0001 to
        // 0003; a second call gives an equal map.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(codes.keySet()));
        assertEquals(Arrays.asList("2025110020001", "2025110020002", "2025110020003"), new ArrayList<>(codes.values()));
        assertEquals(codes, patch.getAssociationCode(NOV, "002", 3));
    }

    @Test
    void rateText() {
        DynamicObject invoice = row("sim_vatinvoice", "invoiceno", "INV1");
        // The rate is stored as the fraction 0.13.
        DynamicObject item = line(invoice, "items", "goodsname", "Pump", "taxrate", new BigDecimal("0.13"));
        save(invoice);
        // The line's id is read after its invoice is saved.
        long lineId = item.getLong("id");
        DynamicObject found = service.getInvoiceList(Collections.singletonList(lineId)).get(0);
        assertEquals("13%", found.getString("taxrate"));
        assertEquals("INV1", found.getString("invoiceno"));
        assertEquals(lineId, found.getLong("sinvoicedetailid"));
        // Zero gives 0% and null gives empty text, not an exception.
        assertEquals("0%", service.getTaxRateStr("0"));
        assertEquals("", service.getTaxRateStr(null));
    }

    @Test
    void unitRounding() {
        DynamicObject declaration = row("tdm_declaration_base", "billno", "B1");
        line(declaration, "entryentity", "itemno", "1", "tradeunit", save(row("bd_measureunits", "precision", 2)));
        long id = save(declaration).getLong("id");
        DynamicObject unit = service.getExportDeclaration(id).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("tradeunit");
        // Precision 2 rounds 2.345 half up to 2.35; a null unit leaves it unchanged.
        assertEquals(new BigDecimal("2.35"), service.getUnitQty(new BigDecimal("2.345"), unit));
        assertEquals(new BigDecimal("2.345"), service.getUnitQty(new BigDecimal("2.345"), null));
    }

    @Test
    void draftFilterKeepsTheDraftsThePredicatePasses() {
        // D1 is linked by both sbbbillno and sbbid, D2 by neither, and D3 is another batch that
        // the query itself excludes.
        save(row("tcetr_ckts_dgdj", "billno", "D1", "org", org, "sbny", NOV, "sbpc", "001", "sbbbillno", "S1", "sbbid", 900L));
        save(row("tcetr_ckts_dgdj", "billno", "D2", "org", org, "sbny", NOV, "sbpc", "001"));
        save(row("tcetr_ckts_dgdj", "billno", "D3", "org", org, "sbny", NOV, "sbpc", "002"));
        long orgId = org.getLong("id");
        assertEquals(Collections.singletonList("D1"), billnos(CktsDraftService.draftFilter(orgId, NOV, "001",
                d -> StringUtils.isNotEmpty(d.getString("sbbbillno")) && d.getLong("sbbid") != 0)));
        assertEquals(Collections.singletonList("D2"), billnos(CktsDraftService.draftFilter(orgId, NOV, "001",
                d -> StringUtils.isEmpty(d.getString("sbbbillno")) && d.getLong("sbbid") == 0)));
    }

    private static List<String> billnos(DynamicObjectCollection drafts) {
        return drafts.stream().map(d -> d.getString("billno")).collect(Collectors.toList());
    }
}
