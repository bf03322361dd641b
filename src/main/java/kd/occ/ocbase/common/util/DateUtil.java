/*
 * Formats dates as year-month-day text and shifts dates by whole days or minutes.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 日期字符串 yyyy-MM-dd，为空时为空串
     */
    public static String getDateFormat(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // formatting uses the default time zone.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 日期加若干天
     */
    public static Date getNextDate(Date date, int days) {
        // Calendar arithmetic in the default time zone rolls over month and year ends, e.g. Jan 31
        // plus 1 day gives Feb 1, and the input date is left unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * 日期加若干分钟（负数为减）
     */
    public static Date minuteAdd(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }
}
