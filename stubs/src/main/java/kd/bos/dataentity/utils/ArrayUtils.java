// Stand-in for the platform: array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        return org.apache.commons.lang3.ArrayUtils.addAll(first, second);
    }
}
