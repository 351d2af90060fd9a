/*
 * Checks that the tcetr lists and draft bills refuse to open without a licence, and that a
 * manufacturer draft opened with source createdraft is allowed through.
 */
package kd.taxc.tcetr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;

class LicenceTest {
    @Test
    void listsAndDraftBillsAreRefusedWithoutALicence() {
        // Reset so that no licence or form state is left from another test.
        HostDriver.reset();
        for (String list : new String[]{"tcetr_ckts_dgdj", "tcetr_manufacturer_draft", "tcetr_declare_main"}) {
            // Lists are refused with the app-level message naming tcetr.
            KDBizException e = assertThrows(KDBizException.class, () -> HostDriver.openList(list, new HashMap<>()));
            assertEquals("应用“tcetr”没有可用的许可，无法打开。", e.getMessage());
        }
        for (String bill : new String[]{"tcetr_ckts_dgdj", "tcetr_manufacturer_draft"}) {
            // Bills are refused with the org-level message instead.
            KDBizException e = assertThrows(KDBizException.class, () -> HostDriver.open(bill, new HashMap<>(), null));
            assertEquals("当前组织没有本应用的许可，无法使用。", e.getMessage());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("source", "createdraft");
        // With source createdraft the draft opens despite the missing licence, and its data source
        // is set to sdxz.
        FormView draft = HostDriver.open("tcetr_manufacturer_draft", params, null);
        assertEquals("sdxz", draft.getModel().getValue("datasource"));
    }
}
