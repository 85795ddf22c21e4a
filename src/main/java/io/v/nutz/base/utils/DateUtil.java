/*
 * Small static helpers for the current time as text and the current calendar year.
 */
package io.v.nutz.base.utils;

import java.util.Calendar;

public class DateUtil {

    /** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
    public static String getDate() {
        return cn.hutool.core.date.DateUtil.now();
    }

    public static Integer getYear() {
        // Uses the default time zone's calendar.
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
