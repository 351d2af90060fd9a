// Stand-in for the base tax module's TemplateUtils: declaration templates are tpo_template rows (field type), by id or the first of a type.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class TemplateUtils {
    private static final String TEMPLATE = "tpo_template";

    public static DynamicObject getTemplateObjectById(String type, String id) {
        return InMemoryStore.load(TEMPLATE, id);
    }

    public static DynamicObject getTemplateObject(String type, Date start, Date end) {
        return InMemoryStore.rows(TEMPLATE).stream().filter(t -> type != null && type.equals(t.getString("type")))
                .findFirst().map(InMemoryStore::copy).orElse(null);
    }
}
