/*
 * Tests the list of tcetr_ckts_dgdj drafts in two ways: opening it plainly or by drill-through
 * with linkDraft or viewHistory parameters, and the gesbb action that checks the selected rows
 * before it opens a declaration form. The draft helper saves rows that differ only in org, billno,
 * sbpc, billstatus and any overriding pairs. drillThrough and refusals are public static so the
 * manufacture list test can run the same checks against its own entity and field names. Each test
 * calls HostDriver.reset first, so rows stored by another test never change the list counts.
 */
package kd.taxc.tcetr.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.host.HostDriver;
import kd.bos.host.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.Rows;

public class CktsDraftListPluginTest {
    /**
     * Saves a draft for March 2024. more is read as alternating field name and value pairs,
     * applied after the base fields so they override them; D4 in the first test passes sbny this
     * way to move to April. An odd-length more makes more[i + 1] run past the array end.
     */
    private static DynamicObject draft(DynamicObject org, String billno, String sbpc, String status, Object... more) {
        DynamicObject d = Rows.row("tcetr_ckts_dgdj", "org", org, "billno", billno, "sbny", DateUtils.stringToDate("2024-03-01"),
                "sbpc", sbpc, "billstatus", status);
        for (int i = 0; i < more.length; i += 2) {
            d.set((String) more[i], more[i + 1]);
        }
        return Rows.save(d);
    }

    /** Opens the list of four stored drafts (one of another org, one of April) directly, then by linkDraft and (the history list) by viewHistory; gives the pks each drill-through shows. */
    public static List<List<Object>> drillThrough(String list, String history, String period, DynamicObject org, String key, String value) {
        // With no parameters, all four stored drafts must show whatever their org or month, and no
        // filter column may carry a default.
        ListView all = HostDriver.openListBehindLicence(list, new HashMap<>());
        assertEquals(4, all.getBillList().getRows().size());
        all.getFilterColumns().forEach(c -> assertTrue(c.getDefaultValue() == null && c.getDefaultValues() == null));
        List<List<Object>> shown = new ArrayList<>();
        // Both opens get the same org, month and key/value pair, so any difference between the two
        // lists comes from the entity and flag alone.
        for (String[] open : new String[][]{{list, "linkDraft"}, {history, "viewHistory"}}) {
            Map<String, Object> params = new HashMap<>();
            params.put(open[1], true);
            params.put("orgid", org.getString("id"));
            params.put("sbny", "2024-03-01");
            params.put(key, value);
            ListView view = HostDriver.openListBehindLicence(open[0], params);
            // toMap throws on a duplicate field name, so this also requires each filter column to
            // have its own field name.
            Map<String, FilterColumn> columns = view.getFilterColumns().stream().collect(Collectors.toMap(FilterColumn::getFieldName, c -> c));
            assertEquals(org.getString("id"), columns.get("org.name").getDefaultValue());
            // The sbny parameter 2024-03-01 must widen to the whole month, first to last day, as
            // the period column's default range.
            assertEquals(Arrays.asList("2024-03-01", "2024-03-31"), columns.get(period).getDefaultValues());
            // Collects the pks each view shows; callers expect exactly the one draft that matches
            // org, month and key.
            shown.add(view.getBillList().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        }
        return shown;
    }

    /** Clicks gesbb on each selection; each gives its own error and opens nothing. */
    public static List<String> refusals(ListView list, Object[][] selections) {
        // Each selection replaces the one before, so every gesbb click sees only that selection.
        for (Object[] pks : selections) {
            HostDriver.selectListRows(list, pks);
            HostDriver.invoke(list, "gesbb");
        }
        List<String> errors = list.getRecords("error");
        // Counting distinct messages means two selections refused for the same reason would fail
        // here.
        assertEquals(selections.length, new HashSet<>(errors).size());
        assertTrue(list.getRecords("form").isEmpty());
        return errors;
    }

    @Test
    void listsOpenDirectlyOrByDrillThroughToABatch() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        // D1 has sbpc 1, D3 belongs to Org B and D4 is in April, so of the four only D2 matches
        // org A, March and sbpc 2.
        draft(org, "D1", "1", "C");
        List<Object> second = Arrays.asList(draft(org, "D2", "2", "C").getPkValue());
        draft(Rows.stored("bos_org", "name", "Org B"), "D3", "2", "C");
        draft(org, "D4", "2", "C", "sbny", DateUtils.stringToDate("2024-04-01"));
        assertEquals(Arrays.asList(second, second), drillThrough("tcetr_ckts_dgdj", "tcetr_ckts_dg_history", "sbny", org, "sbpc", "2"));
    }

    @Test
    void generateDeclarationChecksTheSelectionThenOpensTheDeclaration() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        Object a1 = draft(org, "A1", "1", "C").getPkValue();
        Object a2 = draft(org, "A2", "1", "C").getPkValue();
        Object unaudited = draft(org, "U", "2", "B").getPkValue();
        Object declared = draft(org, "S", "3", "C", "sbbbillno", "SB1", "sbbid", 9L).getPkValue();
        Object left = draft(org, "E", "3", "C").getPkValue();
        ListView list = HostDriver.openListBehindLicence("tcetr_ckts_dgdj", new HashMap<>());
        // With nothing selected, gesbb records a tip, not an error.
        HostDriver.invoke(list, "gesbb");
        assertEquals(Arrays.asList("请选择要执行的数据。"), list.getRecords("tip"));
        // The refused selections in order are a draft with billstatus B, one that already has
        // sbbbillno and sbbid, a mix of sbpc 1 and 3, the sbpc 3 draft alone, and A1 without A2 of
        // the same sbpc.
        Object[][] refused = {{unaudited}, {declared}, {a1, left}, {left}, {a1}};
        List<String> errors = refusals(list, refused);
        // The message for the sbpc 3 draft alone names its month and the sbpc value 3.
        assertTrue(errors.get(3).contains("2024-03") && errors.get(3).contains("3"));
        // Selecting A1 alone is refused with a message that names the unselected A2 of the same
        // org, month and sbpc, and not A1 itself.
        assertTrue(errors.get(4).contains("A2") && !errors.get(4).contains("A1"));
        // A1 and A2 together are every draft with sbpc 1, and this selection opens the
        // declaration.
        HostDriver.selectListRows(list, a1, a2);
        HostDriver.invoke(list, "gesbb");
        BillShowParameter shown = (BillShowParameter) list.getRecords("form").get(0);
        assertEquals("tcetr_wmqy_declare_query", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertNull(shown.getPkId());
        Map<String, Object> p = shown.getCustomParams();
        // pkids keeps the selection order, and sbny is passed as a Date, not the string used by
        // drill-through.
        assertArrayEquals(new Object[]{a1, a2}, (Object[]) p.get("pkids"));
        assertEquals(org.getPkValue(), p.get("orgid"));
        assertEquals(DateUtils.stringToDate("2024-03-01"), p.get("sbny"));
        assertEquals("1", p.get("sbpc"));
        assertEquals(true, p.get("createsbb"));
        assertEquals("drawback", p.get("templatetype"));
        assertEquals("drawback", p.get("type"));
    }
}
