/*
 * Static date helpers for formatting, lenient parsing, day boundaries, calendar arithmetic and day
 * differences. All of them work in the JVM default time zone through Calendar and
 * SimpleDateFormat. The string-to-date methods return null instead of throwing on blank input, and
 * getDate also returns null on a ParseException. convertDate chains these parsers to accept
 * several input shapes.
 */
package cn.mirevo.trade.common.utils;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Length of a nominal day. getDateDiff uses it to round to whole days.
     */
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 日期按格式转字符串，null返回null
     */
    public static String dateToDateString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which holds mutable state,
        // across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 当前日期按格式转字符串
     */
    public static String getCurDate(String pattern) {
        return dateToDateString(new Date(), pattern);
    }

    /**
     * 字符串按格式转日期，空串或格式不符返回null
     */
    public static Date getDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            // DateFormat.parse may stop before the end of the string, so trailing text after a
            // match is ignored and does not cause null.
            return new SimpleDateFormat(pattern).parse(dateStr.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * yyyy-MM-dd 字符串转日期
     */
    public static Date getDate(String dateStr) {
        return getDate(dateStr, DEFAULT_DATE_PATTERN);
    }

    /**
     * 该天的开始时间 00:00:00.000
     */
    public static Date theBeginOfDate(Date date) {
        if (date == null) {
            return null;
        }
        return new Date(getTheDateBegin(date));
    }

    /**
     * 今天的开始时间（毫秒）
     */
    public static long getStartTime() {
        return getTheDateBegin(new Date());
    }

    /**
     * 今天的结束时间（毫秒）
     */
    public static long getEndTime() {
        return getTheDateEnd(new Date());
    }

    /**
     * 该天的开始时间（毫秒）
     */
    public static long getTheDateBegin(Date date) {
        // Only the time fields are cleared, so the result is local midnight in the default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 该天的结束时间 23:59:59.999（毫秒）
     */
    public static long getTheDateEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * 日期加天数
     */
    public static Date getDateAddDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries across month and year ends, and a negative days value moves
        // backwards.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期加分钟
     */
    public static Date getDateAddMin(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * 两个日期相差的天数（later - earlier）
     */
    public static int getDateDiff(Date earlier, Date later) {
        // Both dates are first cut to midnight. Half a day is added before floorDiv, which rounds
        // to the nearest whole day and absorbs 23- or 25-hour days. Two days apart gives
        // (2d+0.5d)/1d = 2. One day backwards gives floorDiv(-0.5d, 1d) = -1.
        return (int) Math.floorDiv(getTheDateBegin(later) - getTheDateBegin(earlier) + ONE_DAY_MILLIS / 2, ONE_DAY_MILLIS);
    }

    /**
     * 审批表单中的日期值转日期：时间戳（秒或毫秒）或 yyyy-MM-dd[ HH:mm[:ss]]
     */
    public static Date convertDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String str = value.trim();
        // isNumeric accepts digits only, with no sign or point. Ten or fewer digits are taken as
        // seconds and multiplied by 1000, and longer values as milliseconds.
        if (StringUtils.isNumeric(str)) {
            long time = Long.parseLong(str);
            return new Date(str.length() <= 10 ? time * 1000 : time);
        }
        // The longest pattern is tried first. A shorter pattern would parse only the leading date
        // of "yyyy-MM-dd HH:mm" text and silently drop the time.
        Date date = getDate(str, "yyyy-MM-dd HH:mm:ss");
        if (date == null) {
            date = getDate(str, "yyyy-MM-dd HH:mm");
        }
        if (date == null) {
            date = getDate(str, DEFAULT_DATE_PATTERN);
        }
        return date;
    }
}
