/*
 * Checks that the manufacturer fetch plugin turns the invoice lines of the drafts named in a
 * comma-separated "pkids" parameter into result rows whose keys carry the
 * "tcetr_etrsc_out_detail#" prefix. The test stores reference rows, a customs declaration with two
 * items and three drafts, then calls query through fetch and compares selected fields, joined by
 * values. It expects one row per invoice line of the selected drafts only, in the order of the
 * ids. It also expects customs details filled in where an export line carries the same goods
 * number, rates given in percent, zeros and empty text where nothing matches, and no rows for an
 * empty id string.
 */
package kd.taxc.tcetr.formplugin.sbb.fetch.manufacture;

import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;
import static kd.taxc.tcetr.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

class ManufactureFetchDataPluginTest {
    /**
     * Each call builds a parameter object whose extended params hold only "pkids" and queries a
     * fresh plugin, so no state is carried between calls except what the store holds.
     */
    private static List<Map<String, Object>> fetch(String pkids) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setExtendParams(Collections.<String, Object>singletonMap("pkids", pkids));
        return new ManufactureFetchDataPlugin().query(vo);
    }

    /**
     * Reads each field under the detail prefix and joins the values with "|". BigDecimals are
     * stripped of trailing zeros and printed plainly, so 13.00 reads "13" and 100, which strips to
     * 1E+2, still reads "100". Other values go through String.valueOf, so a missing key would read
     * "null" rather than "".
     */
    private static String values(Map<String, Object> row, String... fields) {
        StringJoiner j = new StringJoiner("|");
        for (String f : fields) {
            Object v = row.get("tcetr_etrsc_out_detail#" + f);
            j.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return j.toString();
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    @Test
    void oneRowPerInvoiceLineOfTheSelectedDrafts() {
        // Empties the shared store first, so rows and ids saved by other tests can't turn up in
        // the query or shift the expected ids.
        InMemoryStore.clear();
        DynamicObject pump = stored("bd_hscode", "name", "Pump");
        long unit = stored("bd_measureunits").getLong("id");
        long goods = stored("bd_declaregoodscode").getLong("id");
        long btype = stored("bd_businesstype").getLong("id");
        // GregorianCalendar months count from zero, so month 10 is November, which is why the
        // expected exportdate is 2025-11-03.
        DynamicObject customs = row("tdm_declaration_base", "billno", "123", "exportdate", new GregorianCalendar(2025, 10, 3).getTime());
        line(customs, "entryentity", "itemno", "4", "hscode", stored("bd_hscode", "name", "Other"));
        // Only item 5 carries the "Pump" hscode; the expected goodsname "Pump" and goodsno equal
        // to pump's id show that the plugin picks this item for the row rather than item 4.
        line(customs, "entryentity", "itemno", "5", "hscode", pump);
        save(customs);
        DynamicObject first = row("tcetr_manufacturer_draft", "businesstypecode_id", btype);
        line(first, "outentryentity", "goodsecdnum", "12305", "exportbasedata1", customs, "dlckhwzmmh1", "ZM1", "tradeunit_id", unit,
                "tradeqty", d("8"), "exportdollar", d("100"), "exportsellamount", d("710"), "declaregoodscode_id", goods);
        // The rates are fractions here and come out as percentages: 0.13 → 13, 0.09 → 9 and 0.5 →
        // 50.
        line(first, "invoiceentryentity", "exportgoodsno", "12305", "sinvoiceno", "INV1", "taxrateprop", d("0.13"),
                "edrateprop", d("0.09"), "planrate", d("0.5"), "zcjsjg", d("1"), "msycljg", d("2"), "mzhdkse", d("3"), "mdtse", d("4"));
        // The second draft has an invoice line but no export line, so its goods number 99999
        // matches nothing; this drives the empty and zero values expected at the second assertion
        // on rows.
        DynamicObject second = row("tcetr_manufacturer_draft");
        line(second, "invoiceentryentity", "exportgoodsno", "99999", "sinvoiceno", "INV2");
        // This draft shares goods number 12305 with the first but is saved without being selected,
        // so its INV3 line must not appear and the row count stays 2.
        DynamicObject other = row("tcetr_manufacturer_draft");
        line(other, "invoiceentryentity", "exportgoodsno", "12305", "sinvoiceno", "INV3");
        save(other);

        // The ids are joined as "first,second", and row 0 is expected to be INV1, so the result
        // keeps the order of the listed drafts.
        List<Map<String, Object>> rows = fetch(save(first).getLong("id") + "," + save(second).getLong("id"));
        assertEquals(2, rows.size());
        assertEquals("INV1|12305|2025-11-03|ZM1|Pump|13|9|50|1|2|3|4|8|100|710", values(rows.get(0), "invoiceno", "customsno",
                "exportdate", "certificateno", "goodsname", "taxrate", "taxrebaterate", "planallocationrate", "jsjg", "cljg",
                "bdmzhdkse", "mdtse", "exportamount", "dollar", "rmb"));
        assertEquals(pump.getLong("id") + "|" + unit + "|" + goods + "|" + btype, values(rows.get(0), "goodsno", "unit", "declaregoods", "businesstype"));
        // Without a matching export line, exportdate and certificateno come back as empty text,
        // while the reference ids and rmb come back as 0.
        assertEquals("INV2|99999|||0|0|0|0", values(rows.get(1), "invoiceno", "customsno", "exportdate", "certificateno",
                "goodsno", "unit", "rmb", "businesstype"));
        assertTrue(fetch("").isEmpty());
    }
}
