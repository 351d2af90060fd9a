/*
 * Checks the save operation of the manufacturer draft bill. A draft is refused when it has no
 * export detail line, when it has no invoice line, or when its tax organization is not audited or
 * not usable; a complete draft is stored with its lines. saveDraft fills a form opened through
 * HostDriver and returns the joined error texts, or "" when the save passes. A final batch save of
 * two faulty drafts through OperationServiceHelper must report every fault and store nothing new.
 */
package kd.taxc.tcetr.opplugin.draft.manufacture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.HostDriver;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcetr.Rows;

class ManufactureDraftSaveOpTest {
    private static final String DRAFT = "tcetr_manufacturer_draft";

    /**
     * Takes name/value pairs, so nameValues must have an even length: an odd one fails on
     * nameValues[i + 1]. It returns the saved row, which the tests then pass on as a reference.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }

    /**
     * Opens a new draft form with empty params, sets the org and at most one line in each entry,
     * then invokes "save". It joins every error or validation message with "|", giving "" when the
     * save passes.
     */
    private static String saveDraft(DynamicObject org, boolean exportLine, boolean invoiceLine) {
        FormView view = HostDriver.openBehindLicence(DRAFT, new HashMap<>(), null);
        IDataModel model = view.getModel();
        model.setValue("org", org);
        if (exportLine) {
            // createNewEntryRow returns the new row's index, which setValue uses to target that
            // entry row.
            model.setValue("goodsitemno", "1", model.createNewEntryRow("outentryentity"));
        }
        if (invoiceLine) {
            model.setValue("num", new BigDecimal("2.5"), model.createNewEntryRow("invoiceentryentity"));
        }
        OperationResult result = HostDriver.invoke(view, "save");
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    @Test
    void refusesIncompleteDraftsAndUnusableTaxOrgsAndStoresCompleteOnes() {
        HostDriver.reset();
        DynamicObject org = save("bos_org", "name", "Org A");
        DynamicObject other = save("bos_org", "name", "Org B");
        // Both orgs are enabled; only the status differs. The test expects status "C" to pass and
        // status "A" to be refused with the tax-org message.
        save("bastax_taxorg", "org", org, "enable", "1", "status", "C");
        save("bastax_taxorg", "org", other, "enable", "1", "status", "A");

        assertEquals("出口明细分录不能为空，请录入数据。", saveDraft(org, false, true));
        assertEquals("出口发票分录不能为空，请录入数据。", saveDraft(org, true, false));
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", saveDraft(other, true, true));
        // None of the three refused saves may leave a row behind.
        assertTrue(InMemoryStore.rows(DRAFT).isEmpty());
        assertEquals("", saveDraft(org, true, true));
        DynamicObject stored = InMemoryStore.rows(DRAFT).get(0);
        // The dotted path reads through the stored org reference to its name.
        assertEquals("Org A", stored.getString("org.name"));
        assertEquals(1, stored.getDynamicObjectCollection("outentryentity").size());
        assertEquals(new BigDecimal("2.5"), stored.getDynamicObjectCollection("invoiceentryentity").get(0).getBigDecimal("num"));

        // These drafts are built directly, with no form. noInvoices lacks only invoice lines.
        // empty lacks both entries and uses the org whose tax org has status "A". One fault plus
        // three faults gives the four messages expected below.
        DynamicObject noInvoices = Rows.row(DRAFT, "org", org);
        Rows.line(noInvoices, "outentryentity", "goodsitemno", "1");
        DynamicObject empty = Rows.row(DRAFT, "org", other);
        OperationResult batch = OperationServiceHelper.executeOperate("save", DRAFT, new DynamicObject[]{noInvoices, empty}, OperateOption.create());
        assertEquals(4, batch.getAllErrorOrValidateInfo().size());
        // Still just the draft saved by the passing saveDraft call: a batch with faults stores
        // neither row.
        assertEquals(1, InMemoryStore.rows(DRAFT).size());
    }
}
