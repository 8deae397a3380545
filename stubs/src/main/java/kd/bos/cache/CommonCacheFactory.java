// Stand-in for the host platform's API: the factory of the in-memory caches.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the temp-file cache and one key-value cache per region.
 */
public class CommonCacheFactory {

    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>(16);

    /**
     * The temp-file cache.
     */
    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * The key-value cache of the region (created on first use).
     */
    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
