// Stand-in for the host platform's API: string checks, handed on to commons-lang3.
package kd.bos.dataentity.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Whether the string is neither null, empty nor whitespace only.
     */
    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    /**
     * Whether the string is null, empty or whitespace only.
     */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /**
     * Whether the string is null or empty.
     */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    /**
     * Whether both strings are equal or both null.
     */
    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }
}
