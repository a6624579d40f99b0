// Stand-in for the platform: the full URL of a stored image.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        return path == null || path.isEmpty() ? path : "/image/" + path;
    }
}
