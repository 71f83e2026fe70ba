/*
 * Formats dates with a given pattern and returns an empty string when formatting fails.
 */
package com.taotao.tools.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description DateUtil
 */
public class DateUtil {

    /**
     * <p>将当前时间转化成年月日期字符串  例：20210710</p>
     */
    public static String currentYearMonthDay(){
        // For 10 July 2021 this yields 20210710, in the device's default time zone.
        return format(new Date(), "yyyyMMdd");
    }

    public static String format(Date date, String format){
        // Stays empty when formatting throws, for a bad pattern or a null date.
        String text = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            text = sdf.format(date);
        }catch (Exception e){

        }
        return text;
    }
}
