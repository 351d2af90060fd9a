package kd.taxc.tcetr.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class CktsDraftListPluginTest {
    private static DynamicObject draft(DynamicObject org, String billno, String sbpc, String status, Object... more) {
        DynamicObject d = Rows.row("tcetr_ckts_dgdj", "org", org, "billno", billno, "sbny", DateUtils.stringToDate("2024-03-01"),
                "sbpc", sbpc, "billstatus", status);
        for (int i = 0; i < more.length; i += 2) {
            d.set((String) more[i], more[i + 1]);
        }
        return Rows.save(d);
    }

    @Test
    void listsOpenDirectlyOrByDrillThroughToABatch() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        draft(org, "D1", "1", "C");
        draft(org, "D2", "2", "C");
        ListView all = HostDriver.openListBehindLicence("tcetr_ckts_dgdj", new HashMap<>());
        assertEquals(2, all.getBillList().getRows().size());
        all.getFilterColumns().forEach(c -> assertTrue(c.getDefaultValue() == null && c.getDefaultValues() == null));
        for (String[] open : new String[][]{{"tcetr_ckts_dgdj", "linkDraft"}, {"tcetr_ckts_dg_history", "viewHistory"}}) {
            Map<String, Object> params = new HashMap<>();
            params.put(open[1], true);
            params.put("orgid", org.getString("id"));
            params.put("sbny", "2024-03-01");
            params.put("sbpc", "2");
            ListView list = HostDriver.openListBehindLicence(open[0], params);
            assertEquals(Arrays.asList("D2"), list.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
            Map<String, FilterColumn> columns = list.getFilterColumns().stream().collect(Collectors.toMap(FilterColumn::getFieldName, c -> c));
            assertEquals(org.getString("id"), columns.get("org.name").getDefaultValue());
            assertNull(columns.get("org.name").getDefaultValues());
            assertEquals(Arrays.asList("2024-03-01", "2024-03-31"), columns.get("sbny").getDefaultValues());
        }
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
        HostDriver.invoke(list, "gesbb");
        assertEquals(Arrays.asList("请选择要执行的数据。"), list.getRecords("tip"));
        Object[][] refused = {{unaudited}, {declared}, {a1, left}, {left}, {a1}};
        for (Object[] pks : refused) {
            HostDriver.selectListRows(list, pks);
            HostDriver.invoke(list, "gesbb");
        }
        List<String> errors = list.getRecords("error");
        assertEquals(refused.length, new HashSet<>(errors).size());
        assertTrue(errors.get(3).contains("2024-03") && errors.get(3).contains("3"));
        assertTrue(errors.get(4).contains("A2") && !errors.get(4).contains("A1"));
        assertTrue(list.getRecords("form").isEmpty());
        HostDriver.selectListRows(list, a1, a2);
        HostDriver.invoke(list, "gesbb");
        BillShowParameter shown = (BillShowParameter) list.getRecords("form").get(0);
        assertEquals("tcetr_wmqy_declare_query", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertNull(shown.getPkId());
        Map<String, Object> p = shown.getCustomParams();
        assertArrayEquals(new Object[]{a1, a2}, (Object[]) p.get("pkids"));
        assertEquals(org.getPkValue(), p.get("orgid"));
        assertEquals(DateUtils.stringToDate("2024-03-01"), p.get("sbny"));
        assertEquals("1", p.get("sbpc"));
        assertEquals(true, p.get("createsbb"));
        assertEquals("drawback", p.get("templatetype"));
        assertEquals("drawback", p.get("type"));
    }
}
