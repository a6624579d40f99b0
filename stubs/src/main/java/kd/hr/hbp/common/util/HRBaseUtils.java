// Stand-in for the platform: common HR texts.
package kd.hr.hbp.common.util;

public class HRBaseUtils {

    public static String getNoPermMsg() {
        return "无权限";
    }
}
