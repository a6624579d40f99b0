// Stand-in for the platform: string helpers (handed on to commons-lang3).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotBlank(Object s) {
        return s != null && org.apache.commons.lang3.StringUtils.isNotBlank(s.toString());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(s, part);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
