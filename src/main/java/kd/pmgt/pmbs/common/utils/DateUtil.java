/*
 * Computes year and month boundaries as Date values in the JVM's default time zone. Each end is
 * the next period's start minus one millisecond.
 */
package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具类（按系统默认时区）
 */
public class DateUtil {

    /**
     * 获取某年的第一毫秒
     */
    public static Date getYearStartTime(int year) {
        return startOf(LocalDate.of(year, 1, 1));
    }

    /**
     * 获取某年的最后一毫秒
     */
    public static Date getYearEndTime(int year) {
        // Taking the end from the next period's start avoids working out month lengths or leap
        // years.
        return new Date(startOf(LocalDate.of(year + 1, 1, 1)).getTime() - 1);
    }

    /**
     * 获取某年某月的第一毫秒，month 从 1 开始
     */
    public static Date getMonthStartTime(int year, int month) {
        // A month outside 1 to 12 makes LocalDate.of throw DateTimeException.
        return startOf(LocalDate.of(year, month, 1));
    }

    /**
     * 获取某年某月的最后一毫秒，month 从 1 开始
     */
    public static Date getMonthEndTime(int year, int month) {
        // For month 12, plusMonths rolls over to January of the following year, so a year's last
        // month ends where the next year begins.
        return new Date(startOf(LocalDate.of(year, month, 1).plusMonths(1)).getTime() - 1);
    }

    private static Date startOf(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
