// Stand-in for the platform's MetadataServiceHelper: an entity type by name.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}
