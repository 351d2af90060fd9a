package kd.taxc.tcetr.formplugin.draft.manufacture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.HostDriver;
import kd.bos.host.ListView;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.Rows;

class ManufactureDraftListPluginTest {
    private static Object draft(DynamicObject org, String taxperiod, String status, String sbbbillno) {
        return Rows.stored("tcetr_manufacturer_draft", "org", org, "taxperiod", DateUtils.stringToDate(taxperiod), "billstatus", status, "sbbbillno", sbbbillno).getPkValue();
    }

    @Test
    void listsOpenDirectlyOrByDrillThroughToADeclaration() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        draft(org, "2024-03-01", "C", "SB1");
        Object other = draft(org, "2024-03-01", "C", "SB2");
        ListView all = HostDriver.openListBehindLicence("tcetr_manufacturer_draft", new HashMap<>());
        assertEquals(2, all.getBillList().getRows().size());
        all.getFilterColumns().forEach(c -> assertTrue(c.getDefaultValue() == null && c.getDefaultValues() == null));
        for (String[] open : new String[][]{{"tcetr_manufacturer_draft", "linkDraft"}, {"tcetr_manufacturer_dg_his", "viewHistory"}}) {
            Map<String, Object> params = new HashMap<>();
            params.put(open[1], true);
            params.put("orgid", org.getString("id"));
            params.put("sbny", "2024-03-01");
            params.put("declarenumber", "SB2");
            ListView list = HostDriver.openListBehindLicence(open[0], params);
            assertEquals(Arrays.asList(other), list.getBillList().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            Map<String, FilterColumn> columns = list.getFilterColumns().stream().collect(Collectors.toMap(FilterColumn::getFieldName, c -> c));
            assertEquals(org.getString("id"), columns.get("org.name").getDefaultValue());
            assertEquals(Arrays.asList("2024-03-01", "2024-03-31"), columns.get("taxperiod").getDefaultValues());
        }
    }

    @Test
    void generateDeclarationChecksTheSelectionThenOpensTheDeclaration() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        DynamicObject orgB = Rows.stored("bos_org", "name", "Org B");
        Object m1 = draft(org, "2024-03-01", "C", null);
        Object m2 = draft(org, "2024-03-01", "C", null);
        Object april = draft(org, "2024-04-01", "C", null);
        Rows.stored("tcetr_declare_main", "org", org, "month", DateUtils.stringToDate("2024-04-01"), "batchno", "", "type", "etrscsum");
        Object[][] refused = {{m1, draft(org, "2024-03-01", "B", null)}, {draft(org, "2024-03-01", "C", "SB1")},
                {m1, draft(orgB, "2024-03-01", "C", null)}, {april}};
        ListView list = HostDriver.openListBehindLicence("tcetr_manufacturer_draft", new HashMap<>());
        for (Object[] pks : refused) {
            HostDriver.selectListRows(list, pks);
            HostDriver.invoke(list, "gesbb");
        }
        List<String> errors = list.getRecords("error");
        assertEquals(refused.length, new HashSet<>(errors).size());
        assertTrue(errors.get(3).contains("Org A") && errors.get(3).contains("2024-04"));
        assertTrue(list.getRecords("form").isEmpty());
        HostDriver.selectListRows(list, m1, m2);
        HostDriver.invoke(list, "gesbb");
        FormShowParameter shown = list.<FormShowParameter>getRecords("form").get(0);
        assertEquals("tcetr_declare_edit", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(TemplateTypeConstant.getNsrtypemap().get("etrscsum") + "申报", shown.getCaption());
        Map<String, Object> p = shown.getCustomParams();
        assertArrayEquals(new Object[]{m1, m2}, (Object[]) p.get("pkids"));
        assertEquals(org.getPkValue(), p.get("orgid"));
        assertEquals(DateUtils.stringToDate("2024-03-01"), p.get("sbny"));
        assertEquals(true, p.get("createsbb"));
        assertEquals("etrscsum", p.get("templatetype"));
        assertEquals("etrscsum", p.get("type"));
    }
}
