/*
 * Finds the drafts linked to the given declaration ids and rewrites their link fields. loadDrafts
 * picks the draft entity from the type, queries the matching ids and loads full objects. Each
 * public method then edits those objects and saves them in one batch.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the drafts in step with their declarations (sbbid): drawback drafts are tcetr_ckts_dgdj,
 * etrscsum drafts tcetr_manufacturer_draft.
 */
public class CktsDraftSbbStatusUtils {

    /**
     * Every draft linked to any of the ids gets the same status; with no match, the loop edits
     * nothing.
     */
    public static void updateDeclareStatus(String templatetype, List<Long> declareIds, String status) {
        DynamicObject[] drafts = loadDrafts(templatetype, declareIds);
        for (DynamicObject draft : drafts) {
            draft.set("declarestatus", status);
        }
        SaveServiceHelper.save(drafts);
    }

    /**
     * Releases the drafts of deleted declarations.
     */
    public static void deleteSbbMess(String type, List<Object> declareIds) {
        DynamicObject[] drafts = loadDrafts(type, declareIds);
        for (DynamicObject draft : drafts) {
            // Zero id and empty number and status, so later sbbid queries no longer find the
            // draft.
            draft.set("sbbid", 0L);
            draft.set("sbbbillno", "");
            draft.set("declarestatus", "");
        }
        SaveServiceHelper.save(drafts);
    }

    private static DynamicObject[] loadDrafts(String type, List<?> declareIds) {
        // Any type other than etrscsum, null included, selects the trading-company drafts.
        String entity = "etrscsum".equals(type) ? "tcetr_manufacturer_draft" : "tcetr_ckts_dgdj";
        Object[] ids = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("sbbid", "in", declareIds)})
                .stream().map(d -> d.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }
}
