// Stand-in for the host platform's API: the entry point to the caches.
package kd.bos.cache;

/**
 * Entry point to the caches: one in-memory cache factory per JVM.
 */
public class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    private CacheFactory() {
    }

    /**
     * The shared cache factory.
     */
    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
