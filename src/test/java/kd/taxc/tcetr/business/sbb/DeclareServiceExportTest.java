/*
 * Saves declaration rows in an in-memory store, then checks what DeclareService exports and looks
 * up. The export test writes a declaration with two export lines and one purchase line, reopens
 * the returned xlsx with POI and compares its sheet names and cell text. It then checks that a
 * declaration without purchase lines gets one sheet fewer. The lookup test stores three
 * declarations and queries them by org, month, batch, type and status. It also looks up workflow
 * definitions by their enable flag.
 */
package kd.taxc.tcetr.business.sbb;

import static kd.taxc.tcetr.Rows.line;
import static kd.taxc.tcetr.Rows.row;
import static kd.taxc.tcetr.Rows.save;
import static kd.taxc.tcetr.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;

class DeclareServiceExportTest {
    /**
     * GregorianCalendar months start at zero, so 10 is November and this is 1 November 2025.
     */
    private static final Date NOV = new GregorianCalendar(2025, 10, 1).getTime();
    private DynamicObject org;

    @BeforeEach
    void store() {
        // Emptying the store first means each lookup can only see rows saved by the running test.
        InMemoryStore.clear();
        org = stored("bos_org", "name", "Org A");
    }

    /**
     * Builds an unsaved declaration for the shared org and month; any further name/value pairs are
     * passed straight to row.
     */
    private DynamicObject declaration(String batchno, String type, String billno, Object... nameValues) {
        DynamicObject d = row("tcetr_declare_main", nameValues);
        d.set("org", org);
        d.set("month", NOV);
        d.set("batchno", batchno);
        d.set("type", type);
        d.set("billno", billno);
        return d;
    }

    /**
     * Joins each cell's toString with "|". The assertions show that numbers come out as doubles
     * ("30" becomes "30.0") and dates as "2025-11-01".
     */
    private static String cells(XSSFWorkbook book, int sheet, int row) {
        StringJoiner j = new StringJoiner("|");
        for (Cell c : book.getSheetAt(sheet).getRow(row)) {
            j.add(c.toString());
        }
        return j.toString();
    }

    @Test
    void exportWritesASheetPerPartThatHasRows() throws Exception {
        DynamicObject d = declaration("001", "drawback", "SB1", "nsrsbh", "91310000X", "nsrmc", "Org A Ltd",
                "sbtse", new BigDecimal("130.5"), "zzsamount", new BigDecimal("100.5"), "xfsamount", new BigDecimal("30"));
        line(d, "entryentity", "glh", "G1", "bgdh", "BG1", "cksl", new BigDecimal("5"));
        line(d, "entryentity", "glh", "G2", "bgdh", "BG2", "cksl", new BigDecimal("7"));
        line(d, "entryentity1", "glh", "G1", "jhpzh", "INV9", "kprq", NOV, "ktse", new BigDecimal("12.5"));
        long id = save(d).getLong("id");
        DeclareService service = new DeclareService();
        // The service returns a file URI as a string, which is turned back into a File here to
        // read the workbook.
        File file = new File(new URI(service.exportSheetResult(BusinessDataServiceHelper.loadSingle(id, "tcetr_declare_main"))));
        // The name is built from the org name, the month as yyyyMM and the batch number.
        assertEquals("外贸企业出口退税申报表_Org A202511_001.xlsx", file.getName());
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            assertEquals("基本信息|外贸企业出口退税出口明细申报表|外贸企业出口退税进货明细申报表",
                    book.getSheetName(0) + "|" + book.getSheetName(1) + "|" + book.getSheetName(2));
            assertEquals("billno|nsrsbh|nsrmc|month|batchno|sbtse|zzsamount|xfsamount", cells(book, 0, 0));
            assertEquals("SB1|91310000X|Org A Ltd|2025-11-01|001|130.5|100.5|30.0", cells(book, 0, 1));
            // Row 0 is the header, so row 2 is the second export line, and a last row index of 2
            // means the sheet holds exactly the two lines.
            assertEquals("G2|BG2|7.0", cells(book, 1, 2));
            assertEquals(2, book.getSheetAt(1).getLastRowNum());
            assertEquals("G1|INV9|2025-11-01|12.5", cells(book, 2, 1));
            assertEquals(1, book.getSheetAt(2).getLastRowNum());
        }
        // This declaration has an export line but no purchase lines, so only the basic sheet and
        // the export sheet are expected.
        DynamicObject bare = declaration("002", "drawback", "SB2");
        line(bare, "entryentity", "glh", "G3");
        try (XSSFWorkbook book = new XSSFWorkbook(new File(new URI(service.exportSheetResult(save(bare)))))) {
            assertEquals(2, book.getNumberOfSheets());
        }
        assertNull(service.exportSheetResult(null));
    }

    @Test
    void lookUpsFindTheStoredDeclarations() {
        // Month index 9 is October, so A's create time is a month earlier than B's.
        save(declaration("001", "drawback", "A", "declarestatus", "declared", "createtime", new GregorianCalendar(2025, 9, 1).getTime()));
        save(declaration("002", "drawback", "B", "declarestatus", "declared", "createtime", NOV));
        save(declaration("003", "etrscsum", "C", "declarestatus", "editing", "createtime", NOV));
        long orgId = org.getLong("id");
        DynamicObject b = DeclareService.queryDeclareMain(orgId, NOV, "002", "drawback");
        assertEquals("B", b.getString("billno"));
        assertEquals(orgId, b.getLong("org_id"));
        // Batch 003 was stored with type etrscsum, so asking for drawback finds nothing.
        assertNull(DeclareService.queryDeclareMain(orgId, NOV, "003", "drawback"));
        assertEquals("C", DeclareService.getDeclareMain(orgId, NOV, "etrscsum").getString("billno"));
        // A and B are both declared, and B's November create time is returned over A's October
        // one. The result carries batchno and month but no billno.
        DynamicObject last = DeclareService.queryLastDeclareMain(orgId, "declared");
        assertEquals("002", last.getString("batchno"));
        assertEquals(NOV, last.getDate("month"));
        assertNull(last.get("billno"));
        assertNull(DeclareService.queryLastDeclareMain(orgId, "declarefailed"));
        // A disabled definition is not returned; only the enabled one stored next is.
        stored("wf_processdefinition", "entrabill", "tcetr_declare_main", "enable", "disable");
        assertNull(DeclareService.getWorkProcess("tcetr_declare_main"));
        long wf = stored("wf_processdefinition", "entrabill", "tcetr_declare_main", "enable", "enable").getLong("id");
        assertEquals(wf, DeclareService.getWorkProcess("tcetr_declare_main").getLong("id"));
    }
}
