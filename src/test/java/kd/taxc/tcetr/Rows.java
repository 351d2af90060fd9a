/*
 * Every builder sets fields from alternating name and value arguments through fill. line adds to
 * its parent's entry collection, and the tests save the parent after adding its lines.
 */
package kd.taxc.tcetr;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rows that tests and the example put in the store: row("bos_org", "name", "Org A"), line(row, "entryentity", ...), save(row).
 */
public final class Rows {
    /**
     * Static helpers only; no instances.
     */
    private Rows() {
    }

    public static DynamicObject row(String entity, Object... nameValues) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), nameValues);
    }

    public static DynamicObject line(DynamicObject parent, String entry, Object... nameValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject line = fill(new DynamicObject(rows.getDynamicObjectType()), nameValues);
        rows.add(line);
        return line;
    }

    /**
     * Returns the same object so calls nest, e.g. save(row(...)).getLong("id") in the tests.
     */
    public static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** A stored row: save(row(entity, nameValues)). */
    public static DynamicObject stored(String entity, Object... nameValues) {
        return save(row(entity, nameValues));
    }

    /**
     * An odd argument count throws ArrayIndexOutOfBoundsException on the last name; a non-String
     * name throws ClassCastException.
     */
    private static DynamicObject fill(DynamicObject row, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }
}
