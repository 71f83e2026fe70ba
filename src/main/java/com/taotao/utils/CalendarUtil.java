package com.taotao.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as the loan screens show and read them: yyyy-MM-dd. */
public final class CalendarUtil {

    private static final String PATTERN = "yyyy-MM-dd";

    private CalendarUtil() {
    }

    public static String convertDateToString(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
    }

    /** Text that is not a date gives today. */
    public static Date strToDate(String text) {
        try {
            return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /** Whole days from today to the date's day: positive ahead, negative past, 0 today. */
    public static int daysFromToday(Date date) {
        Date today = strToDate(convertDateToString(new Date()));
        Date day = strToDate(convertDateToString(date));
        // Math.round absorbs the 23- or 25-hour days of a daylight-saving change.
        return (int) Math.round((day.getTime() - today.getTime()) / 86_400_000.0);
    }
}
