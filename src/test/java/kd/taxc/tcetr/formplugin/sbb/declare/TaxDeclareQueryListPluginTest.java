/*
 * Tests the tcetr_declare_main list for declarations. It covers filtering by templatetype, submit,
 * unsubmit, audit and unaudit with data locks and a workflow, apply and cancelapply with
 * tpo_taxrefundinfo rows, delete that releases drafts, export through a template, import,
 * viewflowchart and hyperlinks. Each test starts from fresh(), which empties the store and
 * recreates the shared org that declare() and draft() attach to. DeclareShowPluginTest calls these
 * static helpers too.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.host.ListView;
import kd.bos.servicehelper.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.Rows;

class TaxDeclareQueryListPluginTest {
    /**
     * Shared with DeclareShowPluginTest, which reads it after calling fresh().
     */
    static DynamicObject org;

    @BeforeEach
    void data() {
        fresh();
    }

    static void fresh() {
        HostDriver.reset();
        org = Rows.stored("bos_org", "name", "Org A");
    }

    /**
     * Saves a declaration of the org for May 2024, with month 2024-05-01 and batchno 2. more holds
     * name and value pairs that override these, for example batchno 3.
     */
    static DynamicObject declare(String billno, String type, String status, String declarestatus, Object... more) {
        DynamicObject d = Rows.row("tcetr_declare_main", "billno", billno, "type", type, "billstatus", status, "declarestatus",
                declarestatus, "org", org, "skssqq", DateUtils.stringToDate("2024-05-01"), "skssqz",
                DateUtils.stringToDate("2024-05-31"), "month", DateUtils.stringToDate("2024-05-01"), "batchno", "2");
        for (int i = 0; i < more.length; i += 2) {
            d.set((String) more[i], more[i + 1]);
        }
        return Rows.save(d);
    }

    static ListView list(String templatetype) {
        Map<String, Object> params = new HashMap<>();
        params.put("templatetype", templatetype);
        // The templatetype parameter limits which declaration types the list shows.
        return HostDriver.openListBehindLicence("tcetr_declare_main", params);
    }

    static DynamicObject reload(String entity, DynamicObject d) {
        // Reads the stored row again; null once it has been deleted.
        return InMemoryStore.load(entity, d.getPkValue());
    }

    /**
     * Gives billstatus:declarestatus for each declaration, or - if it no longer exists, separated
     * by spaces.
     */
    static String status(DynamicObject... ds) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject d : ds) {
            DynamicObject s = reload("tcetr_declare_main", d);
            sb.append(s == null ? "-" : s.getString("billstatus") + ":" + s.getString("declarestatus")).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Last record of the given kind; get(-1) throws when none was recorded.
     */
    static <T> T last(FormView view, String kind) {
        List<T> records = view.getRecords(kind);
        return records.get(records.size() - 1);
    }

    /**
     * Stores a tcetr_ckts_dgdj draft for May, linked through sbbid, or with sbbid 0 when declare
     * is null.
     */
    static DynamicObject draft(DynamicObject declare, String sbpc) {
        return Rows.stored("tcetr_ckts_dgdj", "org", org, "sbny", DateUtils.stringToDate("2024-05-01"), "sbpc", sbpc,
                "sbbid", declare == null ? 0L : declare.getPkValue(), "declarestatus", "editing");
    }

    @Test
    void showsItsTemplateTypeWithThePeriodInOneColumn() {
        declare("SB1", "drawback", "A", "editing");
        declare("SB2", "etrscsum", "A", "editing");
        ListView list = list("drawback");
        // Only the drawback declaration is listed, and the period column merges skssqq and skssqz
        // with ~.
        assertEquals("[SB1]", list.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
        assertEquals("2024-05-01~2024-05-31", list.getBillList().getCells().get(0).get("skssqq"));
    }

    @Test
    void submitUnsubmitAuditUnauditSelectedDeclarations() {
        DynamicObject a = declare("SB1", "drawback", "A", "editing");
        DynamicObject b = declare("SB2", "drawback", "A", "editing");
        ListView list = list("drawback");
        // A refused submit returns no result and only records a tip.
        assertNull(HostDriver.invoke(list, "submit"));
        assertEquals("请选择要执行的数据。", last(list, "tip"));

        DynamicObject user = Rows.stored("bos_user", "name", "Li");
        // A bos_datalock row on a by user Li makes submit stop with a tip naming the user and SB1.
        Rows.stored("bos_datalock", "objectid", a.getPkValue().toString(), "user", user);
        HostDriver.selectListRows(list, a.getPkValue());
        assertNull(HostDriver.invoke(list, "submit"));
        assertEquals("Li正在编辑记录（SB1），请稍后再试或联系系统管理员。\r\n", last(list, "tip"));
        Rows.stored("bos_datalock", "objectid", b.getPkValue().toString(), "user", user);
        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue());
        // With both selected and locked, a confirm is recorded instead of the tip.
        assertNull(HostDriver.invoke(list, "submit"));
        assertEquals(1, list.getRecords("confirm").size());
        InMemoryStore.delete("bos_datalock", r -> true);

        // Each step acts on both rows: A to B on submit, back to A on unsubmit, C on audit and A
        // on unaudit. Each step checks the store, the success message and the refreshed list row.
        for (String[] step : new String[][]{{"submit", "B", "提交成功。"}, {"unsubmit", "A", "撤销成功。"}, {"submit", "B", "提交成功。"},
                {"audit", "C", "审核成功。"}, {"unaudit", "A", "反审核成功。"}}) {
            assertTrue(HostDriver.invoke(list, step[0]).isSuccess());
            assertEquals(step[1] + ":editing " + step[1] + ":editing", status(a, b));
            assertEquals(step[2], last(list, "success"));
            assertEquals(step[1], list.getBillList().getRows().get(0).getString("billstatus"));
        }
        assertEquals(1L, reload("tcetr_declare_main", a).getLong("auditor"));
        assertEquals(1L, reload("tcetr_declare_main", b).getLong("modifier"));

        // c is audited and declared, so submit of a mix with c and unaudit of c alone are both
        // refused; the last assertion shows nothing changed.
        DynamicObject c = declare("SB3", "drawback", "C", "declared");
        HostDriver.selectListRows(list, a.getPkValue(), c.getPkValue());
        assertNull(HostDriver.invoke(list, "submit"));
        assertEquals("组织“Org A”属期“2024-05”:单据状态必须为已暂存才能提交。", last(list, "tip"));
        HostDriver.selectListRows(list, c.getPkValue());
        assertNull(HostDriver.invoke(list, "unaudit"));
        assertEquals("Org A组织2024-05属期申报表已申报不能反审核，请先取消申报。", last(list, "tip"));
        assertEquals("A:editing A:editing C:declared", status(a, b, c));

        // An enabled workflow definition for tcetr_declare_main makes submit set billstatus B
        // together with auditor and auditdate.
        Rows.stored("wf_processdefinition", "entrabill", "tcetr_declare_main", "enable", "enable");
        DynamicObject w = declare("SB4", "drawback", "A", "editing");
        HostDriver.selectListRows(list, w.getPkValue());
        assertTrue(HostDriver.invoke(list, "submit").isSuccess());
        assertEquals("B:editing A:editing", status(w, b));
        assertEquals(1L, reload("tcetr_declare_main", w).getLong("auditor"));
        assertNotNull(reload("tcetr_declare_main", w).getDate("auditdate"));
    }

    @Test
    void applyConfirmsThenDeclaresAndSendsTheRefundInfo() {
        // taxoffice 77 on the tax org is copied to each refund row.
        Rows.stored("bastax_taxorg", "org", org, "taxoffice", 77L);
        DynamicObject a = declare("SB1", "drawback", "C", "editing", "zzsamount", 100, "xfsamount", 20);
        DynamicObject b = declare("SB2", "drawback", "C", "declarefailed", "xfsamount", 5);
        DynamicObject c = declare("SB3", "drawback", "A", "editing");
        DynamicObject d = declare("SB4", "drawback", "C", "declared");
        DynamicObject draft = draft(a, "2");
        ListView list = list("drawback");
        HostDriver.selectListRows(list, a.getPkValue(), c.getPkValue());
        // An unaudited declaration in the selection makes apply fail with an error naming its org
        // and period.
        assertNull(HostDriver.invoke(list, "apply"));
        assertEquals("已审核的申报表才能提交申报:Org A 2024-05-01 至 2024-05-31 不符合条件。\n", last(list, "error"));
        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue());
        assertNull(HostDriver.invoke(list, "apply"));
        // A valid selection without opreateType first opens the apply confirm dialog.
        assertEquals("bdtaxr_apply_confirm", this.<FormShowParameter>last(list, "form").getFormId());

        HostDriver.selectListRows(list, a.getPkValue(), d.getPkValue());
        // msgInput skips the dialog. A declared declaration in the selection is refused because
        // only undeclared or failed ones may be applied.
        HostDriver.invoke(list, "apply", "opreateType", "msgInput");
        assertEquals("只有申报状态未申报或申报失败状态可确认申报：Org A 2024年05月01日 至 2024年05月31日 不符合条件。\n", last(list, "error"));
        HostDriver.selectListRows(list, a.getPkValue(), c.getPkValue(), d.getPkValue());
        HostDriver.invoke(list, "apply", "opreateType", "msgInput");
        // Two message lines for the two refused rows, and a is not declared either, as the next
        // status check shows.
        assertEquals(2, this.<OperationResult>last(list, "result").getMessage().split("\n").length);
        assertEquals("C:editing C:declarefailed", status(a, b));

        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue());
        // The date part of applyDate becomes declaredate, and declarer is set to 1.
        HostDriver.invoke(list, "apply", "opreateType", "msgInput", "applyDate", "2024-06-10 09:30:00");
        assertEquals("操作成功。", last(list, "success"));
        assertEquals("C:declared C:declared", status(a, b));
        assertEquals("2024-06-10", reload("tcetr_declare_main", b).getString("declaredate"));
        assertEquals(1L, reload("tcetr_declare_main", b).getLong("declarer"));
        assertEquals("declared", reload("tcetr_ckts_dgdj", draft).getString("declarestatus"));
        // One refund row per non-zero amount: zzsamount gives taxcategory 1 and xfsamount gives 2.
        // So SB1 gets 100 and 20, and SB2, with no zzsamount, gets only its 5.
        assertEquals("[SB1 1 100 77, SB1 2 20 77, SB2 2 5 77]", InMemoryStore.rows("tpo_taxrefundinfo").stream().map(r -> r.getString("declarenum")
                + " " + r.get("taxcategory") + " " + r.get("refundableamount") + " " + r.get("taxoffice")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void cancelApplyKeepsThoseWhoseRefundCannotBeDeleted() {
        DynamicObject a = declare("SB1", "drawback", "C", "declared", "declaredate", DateUtils.stringToDate("2024-06-10"), "declarer", 1L);
        DynamicObject b = declare("SB2", "drawback", "C", "declared");
        DynamicObject c = declare("SB3", "drawback", "A", "declared");
        DynamicObject draft = draft(a, "2");
        // The SB1 refund row is not refunded and can be deleted; the SB2 row is marked refunded.
        Rows.stored("tpo_taxrefundinfo", "declarenum", "SB1");
        Rows.stored("tpo_taxrefundinfo", "declarenum", "SB2", "refunded", true);
        ListView list = list("drawback");
        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue(), c.getPkValue());
        HostDriver.invoke(list, "cancelapply");
        // a returns to editing and loses declaredate and declarer. b stays declared because its
        // refund row is kept. c is refused as not audited.
        assertEquals("C:editing C:declared A:declared", status(a, b, c));
        assertNull(reload("tcetr_declare_main", a).get("declaredate"));
        assertEquals(0L, reload("tcetr_declare_main", a).getLong("declarer"));
        assertEquals("editing", reload("tcetr_ckts_dgdj", draft).getString("declarestatus"));
        assertEquals("[SB2]", InMemoryStore.rows("tpo_taxrefundinfo").stream().map(r -> r.getString("declarenum")).collect(Collectors.toList()).toString());
        assertEquals("已审核的申报表才能取消申报: Org A 2024年05月01日 至 2024年05月31日 外贸企业出口退税不符合条件。\n"
                + "申报表编号SB2取消失败，下游的退税信息为未退税或未生成凭证，才能取消申报。\n", this.<OperationResult>last(list, "result").getMessage());
    }

    @Test
    void deleteRemovesReportRowsAndReleasesDrafts() {
        // A template type for drawback listing the main table and tcetr_declare_detail as its
        // entities.
        DynamicObject type = Rows.row("tpo_template_type", "id", "drawback", "maintable", "tcetr_declare_main");
        Rows.line(type, "entryentity", "entityid", "tcetr_declare_main");
        Rows.line(type, "entryentity", "entityid", "tcetr_declare_detail");
        Rows.save(type);
        DynamicObject a = declare("SB1", "drawback", "A", "editing");
        DynamicObject b = declare("SB2", "drawback", "A", "editing", "batchno", "3");
        DynamicObject c = declare("SB3", "etrscsum", "A", "editing");
        // An unlinked draft of sbpc 3 and one linked to b, both later than a's batch 2.
        draft(null, "3");
        DynamicObject draft = draft(b, "3");
        Rows.stored("tcetr_declare_detail", "sbbid", b.getPkValue());
        Rows.stored("tcetr_declare_detail", "sbbid", a.getPkValue());
        ListView list = list("drawback");
        HostDriver.selectListRows(list, a.getPkValue());
        HostDriver.invoke(list, "delete");
        // a cannot be deleted while a draft of a later batch exists for its org and period.
        assertEquals("系统已存在此申报表（税务组织：Org A；申报期间：2024年05月01日-2024年05月31日）后续“批次”的底稿，无法删除此申报表，请删除后续“批次”的底稿后再删除申报表。",
                this.<OperationResult>last(list, "result").getAllErrorOrValidateInfo().get(0).getMessage());
        HostDriver.selectListRows(list, b.getPkValue(), c.getPkValue());
        HostDriver.invoke(list, "delete");
        // Only drawback has a stored template type, so deleting SB3 of type etrscsum fails while
        // b, batch 3, is deleted.
        assertEquals("SB3：删除申报数据失败。", this.<OperationResult>last(list, "result").getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A:editing - A:editing", status(a, b, c));
        // Only a's detail row is left after b is deleted.
        assertEquals(1, InMemoryStore.rows("tcetr_declare_detail").size());
        DynamicObject released = reload("tcetr_ckts_dgdj", draft);
        // The released draft has sbbid 0, and its sbbbillno and declarestatus read back empty.
        assertEquals("0||", released.getLong("sbbid") + "|" + released.getString("sbbbillno") + "|" + released.getString("declarestatus"));
    }

    @Test
    void deleteReleasesTheDraftsOfEachType() {
        for (String type : new String[]{"drawback", "etrscsum"}) {
            // Both types have a template type here, so both declarations delete.
            Rows.stored("tpo_template_type", "id", type, "maintable", "tcetr_declare_main");
        }
        DynamicObject a = declare("SB1", "drawback", "A", "editing");
        DynamicObject c = declare("SB3", "etrscsum", "A", "editing");
        DynamicObject trading = draft(a, "1");
        DynamicObject manufacturer = Rows.stored("tcetr_manufacturer_draft", "org", org, "sbbid", c.getPkValue(), "declarestatus", "editing");
        ListView list = list("drawback");
        HostDriver.selectListRows(list, a.getPkValue(), c.getPkValue());
        HostDriver.invoke(list, "delete");
        // Deleting both clears sbbid on the draft of each entity, tcetr_ckts_dgdj and
        // tcetr_manufacturer_draft.
        assertEquals("- -", status(a, c));
        assertEquals(0L, reload("tcetr_ckts_dgdj", trading).getLong("sbbid"));
        assertEquals(0L, reload("tcetr_manufacturer_draft", manufacturer).getLong("sbbid"));
    }

    @Test
    void exportsOneDeclarationThroughItsTemplate() throws Exception {
        DynamicObject a = declare("SB1", "drawback", "C", "editing");
        DynamicObject b = declare("SB2", "drawback", "C", "editing");
        ListView list = list("drawback");
        HostDriver.invoke(list, "export");
        assertEquals("请选择要执行的数据。", last(list, "tip"));
        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue());
        HostDriver.invoke(list, "export");
        // Only one declaration may be exported at a time.
        assertEquals("暂不支持导出多份申报表，请选择一条申报记录导出。", last(list, "tip"));
        HostDriver.selectListRows(list, a.getPkValue());
        HostDriver.invoke(list, "export");
        // Without a tpo_template of the type, export reports an error.
        assertEquals("导出失败，模板不存在，请联系管理员。", last(list, "error"));
        Rows.stored("tpo_template", "type", "drawback", "number", "T1");
        HostDriver.invoke(list, "export");
        Path file = Paths.get(new URI(last(list, "url")));
        // The file name joins the type's display name, the org name and the period month.
        assertEquals("外贸企业出口退税_Org A2024-05.xlsx", file.getFileName().toString());
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(file))) {
            Sheet sheet = book.getSheet("T1");
            // The sheet is named after the template number, and a row pairs the field key
            // tcetr_declare_main#billno with the value SB1.
            assertTrue(StreamSupport.stream(sheet.spliterator(), false).anyMatch(r -> "tcetr_declare_main#billno".equals(
                    r.getCell(0).getStringCellValue()) && "SB1".equals(r.getCell(1).getStringCellValue())));
        }
    }

    @Test
    void importOpensTheDialogAndViewFlowchartNeedsOneInAFlow() {
        DynamicObject a = declare("SB1", "drawback", "C", "editing");
        DynamicObject b = declare("SB2", "drawback", "C", "editing");
        ListView list = list("drawback");
        HostDriver.invoke(list, "import");
        FormShowParameter dialog = last(list, "form");
        assertEquals("bdtaxr_import_dialog_new" + ShowType.Modal + "[drawback]", dialog.getFormId() + dialog.getOpenStyle().getShowType()
                + dialog.getCustomParam("templatetypelist"));
        declare("SB3", "drawback", "A", "editing");
        // Closing the import dialog reloads the list, so SB3, saved after the list opened, is
        // counted.
        HostDriver.close(dialog, null);
        assertEquals(3, list.getBillList().getRows().size());

        HostDriver.selectListRows(list, a.getPkValue());
        HostDriver.invoke(list, "viewflowchart");
        // One declaration not in a workflow gives an error; two selected give a tip.
        assertEquals("单据不在流程中，无法查看流程图。", last(list, "error"));
        HostDriver.selectListRows(list, a.getPkValue(), b.getPkValue());
        HostDriver.invoke(list, "viewflowchart");
        assertEquals("暂不支持查看多条流程，请选择一条申报数据操作。", last(list, "tip"));
    }

    @Test
    void hyperlinkOpensTheDeclarationPageForEtrscsum() {
        DynamicObject a = declare("SB1", "etrscsum", "C", "editing");
        DynamicObject b = declare("SB2", "etrscsum", "C", "declared");
        ListView list = list("etrscsum");
        HostDriver.clickHyperLink(list, a.getPkValue());
        FormView page = list.getChildren().get(0);
        assertEquals("tcetr_declare_page", page.getFormShowParameter().getFormId());
        Map<String, Object> params = page.getFormShowParameter().getCustomParams();
        // The page receives the org id and name, the period bounds, type, month, batchno and
        // billno as declarenumber.
        assertEquals(org.getString("id") + " Org A 2024-05-01 2024-05-31 etrscsum 2024-05-01 2 SB1", params.get("orgid") + " " + params.get("orgname")
                + " " + params.get("skssqq") + " " + params.get("skssqz") + " " + params.get("type") + " " + params.get("month") + " "
                + params.get("batchno") + " " + params.get("declarenumber"));
        HostDriver.clickHyperLink(list, b.getPkValue());
        // A declared etrscsum declaration opens its page with a request in read mode.
        assertTrue(((String) list.getChildren().get(1).getFormShowParameter().getCustomParam("declareRequestData")).contains("\"operation\":\"read\""));

        ListView drawback = list("drawback");
        DynamicObject c = declare("SB3", "drawback", "C", "editing");
        HostDriver.clickHyperLink(drawback, c.getPkValue());
        // In the drawback list the hyperlink opens the declaration's own form, with its billno
        // loaded.
        assertEquals("SB3", drawback.getChildren().get(0).getModel().getDataEntity().getString("billno"));
    }
}
