// Stand-in for the base tax module's PermissionUtils: remembers which app, entity and permission item a temp file's URL belongs to.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionUtils {
    private static final Map<String, String[]> TEMP_FILES = new ConcurrentHashMap<>();

    public static void putTempFilePermissionCache(String url, String appId, String entityNumber, String permItemId) {
        TEMP_FILES.put(url, new String[]{appId, entityNumber, permItemId});
    }
}
