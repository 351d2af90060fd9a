/*
 * Tests the tcetr_manufacturer_draft list with the drill-through and gesbb checks shared from
 * CktsDraftListPluginTest. Here the period field is taxperiod and a draft is tied to a declaration
 * through sbbbillno. gesbb is expected to open tcetr_declare_edit with type etrscsum.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.HostDriver;
import kd.bos.host.ListView;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.Rows;
import kd.taxc.tcetr.formplugin.draft.CktsDraftListPluginTest;

class ManufactureDraftListPluginTest {
    /**
     * Stores a draft with the given period, billstatus and sbbbillno, and returns its pk; null
     * sbbbillno marks a draft not yet in a declaration.
     */
    private static Object draft(DynamicObject org, String taxperiod, String status, String sbbbillno) {
        return Rows.stored("tcetr_manufacturer_draft", "org", org, "taxperiod", DateUtils.stringToDate(taxperiod), "billstatus", status, "sbbbillno", sbbbillno).getPkValue();
    }

    @Test
    void listsOpenDirectlyOrByDrillThroughToADeclaration() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        draft(org, "2024-03-01", "C", "SB1");
        // Only this draft is of Org A, March and sbbbillno SB2. The drill-through key
        // declarenumber must match sbbbillno.
        List<Object> second = Arrays.asList(draft(org, "2024-03-01", "C", "SB2"));
        draft(Rows.stored("bos_org", "name", "Org B"), "2024-03-01", "C", "SB2");
        draft(org, "2024-04-01", "C", "SB2");
        assertEquals(Arrays.asList(second, second),
                CktsDraftListPluginTest.drillThrough("tcetr_manufacturer_draft", "tcetr_manufacturer_dg_his", "taxperiod", org, "declarenumber", "SB2"));
    }

    @Test
    void generateDeclarationChecksTheSelectionThenOpensTheDeclaration() {
        HostDriver.reset();
        DynamicObject org = Rows.stored("bos_org", "name", "Org A");
        DynamicObject orgB = Rows.stored("bos_org", "name", "Org B");
        Object m1 = draft(org, "2024-03-01", "C", null);
        Object m2 = draft(org, "2024-03-01", "C", null);
        Object april = draft(org, "2024-04-01", "C", null);
        // A stored etrscsum declaration of Org A for April is the reason the April draft is
        // refused.
        Rows.stored("tcetr_declare_main", "org", org, "month", DateUtils.stringToDate("2024-04-01"), "type", "etrscsum");
        // Refused in order: a mix with a draft of billstatus B, a draft already in declaration
        // SB1, a mix of two orgs, and the April draft.
        Object[][] refused = {{m1, draft(org, "2024-03-01", "B", null)}, {draft(org, "2024-03-01", "C", "SB1")},
                {m1, draft(orgB, "2024-03-01", "C", null)}, {april}};
        ListView list = HostDriver.openListBehindLicence("tcetr_manufacturer_draft", new HashMap<>());
        List<String> errors = CktsDraftListPluginTest.refusals(list, refused);
        // The refusal for April names the org and month of the existing declaration.
        assertTrue(errors.get(3).contains("Org A") && errors.get(3).contains("2024-04"));
        HostDriver.selectListRows(list, m1, m2);
        HostDriver.invoke(list, "gesbb");
        FormShowParameter shown = list.<FormShowParameter>getRecords("form").get(0);
        assertEquals("tcetr_declare_edit", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The caption is the etrscsum name from TemplateTypeConstant followed by a fixed suffix.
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
