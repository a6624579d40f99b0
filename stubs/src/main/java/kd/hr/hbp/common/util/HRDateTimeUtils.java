// Stand-in for the platform: date helpers (days compared without their time).
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

public class HRDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text) throws ParseException {
        return DateUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd");
    }

    /** Whether the day of the first date is after the day of the second. */
    public static boolean dayAfter(Date first, Date second) {
        return DateUtils.truncatedCompareTo(first, second, java.util.Calendar.DATE) > 0;
    }

    /** Whether the day of the first date is before the day of the second. */
    public static boolean dayBefore(Date first, Date second) {
        return DateUtils.truncatedCompareTo(first, second, java.util.Calendar.DATE) < 0;
    }

    /** Days from the first date to the second. */
    public static long dateDiff(Date first, Date second) {
        return TimeUnit.MILLISECONDS.toDays(getTrancateDateFromDate(second).getTime() - getTrancateDateFromDate(first).getTime());
    }

    public static Date getTrancateDateFromDate(Date date) {
        return date == null ? null : DateUtils.truncate(date, java.util.Calendar.DATE);
    }

    public static String getTrancateDateFromTimestamp(Date date) {
        return formatDate(date);
    }
}
