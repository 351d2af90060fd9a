/*
 * Tests the declaration page, tcetr_declare_page, reached by the list hyperlink or opened directly
 * with parameters. It checks that bdtaxr_declare fills the flexcontent container, that tab colours
 * mark the active tab, and that the fifth tab opens a draft history list matching the declaration.
 * It reuses the helpers and the static org of TaxDeclareQueryListPluginTest, so fresh() must run
 * before org is read.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static kd.taxc.tcetr.formplugin.sbb.declare.TaxDeclareQueryListPluginTest.declare;
import static kd.taxc.tcetr.formplugin.sbb.declare.TaxDeclareQueryListPluginTest.draft;
import static kd.taxc.tcetr.formplugin.sbb.declare.TaxDeclareQueryListPluginTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.host.ListView;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.Rows;

class DeclareShowPluginTest {
    /**
     * Joins the bc metadata of tabs 1 to 5; in the expected strings #F3F6FF marks the active tab
     * and #ffffff the others.
     */
    private static String active(FormView page) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            sb.append(((Map<?, ?>) page.getState("metadata:tabpageap" + i)).get("bc")).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Gives the last opened list's bill form id and the row count of the list view opened last.
     */
    private static String history(FormView page) {
        ListShowParameter shown = last(page, "form");
        ListView history = (ListView) page.getChildren().get(page.getChildren().size() - 1);
        return shown.getBillFormId() + " " + history.getBillList().getRows().size();
    }

    @Test
    void showsTheFirstTabAndTheDraftHistoryOnTheFifth() {
        TaxDeclareQueryListPluginTest.fresh();
        DynamicObject org = TaxDeclareQueryListPluginTest.org;
        DynamicObject d = declare("SB1", "etrscsum", "C", "editing", "batchno", null);
        ListView list = TaxDeclareQueryListPluginTest.list("etrscsum");
        HostDriver.clickHyperLink(list, d.getPkValue());
        FormView page = list.getChildren().get(0);
        assertEquals("Org A 2024-05-01 2024-05-31", page.getModel().getDataEntity().getString("org.name") + " "
                + page.getModel().getDataEntity().getString("startdate") + " " + page.getModel().getDataEntity().getString("enddate"));
        FormShowParameter first = last(page, "form");
        assertEquals("bdtaxr_declare InContainer flexcontent", first.getFormId() + " " + first.getOpenStyle().getShowType() + " "
                + first.getOpenStyle().getTargetKey());
        assertEquals("#F3F6FF #ffffff #ffffff #ffffff #ffffff", active(page));
        HostDriver.click(page, "tabpageap5");
        // With no drafts, tab 5 gives an error and tab 1 stays active.
        assertEquals("系统未检测到底稿数据。", last(page, "error"));
        assertEquals("#F3F6FF #ffffff #ffffff #ffffff #ffffff", active(page));
        // Of these four drafts only the first matches Org A, May and SB1, so the history shows one
        // row.
        for (Object[] draft : new Object[][]{{org, "2024-05-01", "SB1"}, {org, "2024-05-01", "SB9"}, {org, "2024-06-01", "SB1"},
                {Rows.stored("bos_org", "name", "Org B"), "2024-05-01", "SB1"}}) {
            Rows.stored("tcetr_manufacturer_draft", "org", draft[0], "taxperiod", DateUtils.stringToDate((String) draft[1]), "sbbbillno", draft[2]);
        }
        HostDriver.click(page, "tabpageap5");
        assertEquals("tcetr_manufacturer_dg_his 1", history(page));
        assertEquals("#ffffff #ffffff #ffffff #ffffff #F3F6FF", active(page));

        // A drawback declaration with sourcetype 2 gets the error even though a draft points to
        // it. After sourcetype becomes 1, the same tab opens tcetr_ckts_dg_history.
        DynamicObject drawback = declare("SB2", "drawback", "C", "editing", "sourcetype", "2");
        draft(drawback, "2");
        // An unlinked draft of sbpc 3 must not appear in the history list, which shows one row.
        draft(null, "3");
        Map<String, Object> params = new HashMap<>();
        String[] values = {"orgid", org.getString("id"), "skssqq", "2024-05-01", "skssqz", "2024-05-31", "type", "drawback",
                "month", "2024-05-01", "batchno", "2", "declarenumber", "SB2"};
        for (int i = 0; i < values.length; i += 2) {
            params.put(values[i], values[i + 1]);
        }
        page = HostDriver.openBehindLicence("tcetr_declare_page", params, null);
        HostDriver.click(page, "tabpageap5");
        assertEquals("系统未检测到底稿数据。", last(page, "error"));
        drawback.set("sourcetype", "1");
        Rows.save(drawback);
        HostDriver.click(page, "tabpageap5");
        assertEquals("tcetr_ckts_dg_history 1", history(page));
    }
}
