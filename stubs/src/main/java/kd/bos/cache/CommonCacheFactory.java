// Stand-in for the platform's common cache factory: gives the temp-file cache.
package kd.bos.cache;

public class CommonCacheFactory {
    private final TempFileCache tempFileCache = new TempFileCache();

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
