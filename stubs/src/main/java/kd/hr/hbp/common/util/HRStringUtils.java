// Stand-in for the platform: string helpers (handed on to commons-lang3).
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static String[] split(String s, String separator) {
        return StringUtils.split(s, separator);
    }

    public static String substringBeforeLast(String s, String separator) {
        return StringUtils.substringBeforeLast(s, separator);
    }

    public static String arrayToString(String[] items, String separator) {
        return StringUtils.join(items, separator);
    }
}
