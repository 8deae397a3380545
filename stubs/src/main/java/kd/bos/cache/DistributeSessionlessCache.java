// Stand-in for the host platform's API: a key-value cache kept in memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A key-value cache of one region, kept in memory.
 */
public class DistributeSessionlessCache {

    private final Map<String, String> values = new HashMap<>(16);

    /**
     * Keeps the value under the key.
     */
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * The value kept under the key, or {@code null}.
     */
    public synchronized String get(String key) {
        return values.get(key);
    }
}
