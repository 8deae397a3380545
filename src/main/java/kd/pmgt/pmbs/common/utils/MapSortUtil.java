/*
 * Returns a new LinkedHashMap holding the input's entries ordered by value, largest first, and
 * leaves the input map unchanged.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 排序工具类
 */
public class MapSortUtil {

    /**
     * 按值降序排序，返回保持该顺序的 LinkedHashMap
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueDesc(Map<K, V> map) {
        Map<K, V> result = new LinkedHashMap<>(map.size());
        // A null value makes the comparison throw NullPointerException.
        map.entrySet().stream()
                .sorted(Map.Entry.<K, V>comparingByValue().reversed())
                .forEachOrdered(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }
}
