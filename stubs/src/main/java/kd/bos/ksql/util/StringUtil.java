// Stand-in for the host platform's API: string checks, handed on to commons-lang3.
package kd.bos.ksql.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether the string is null or empty.
     */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    /**
     * Whether both strings are equal or both null.
     */
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }
}
