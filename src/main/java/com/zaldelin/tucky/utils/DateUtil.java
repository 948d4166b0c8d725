package com.zaldelin.tucky.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and string conversions. Timestamps are exchanged as UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" (the
 * form EventCell parses); birth dates as local "yyyy-MM-dd". A new formatter is made per call,
 * since SimpleDateFormat is not thread-safe.
 */
public class DateUtil {

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setLenient(false);
        return format;
    }

    public static String dateToIsoString(Date date) {
        return date == null ? null : isoFormat().format(date);
    }

    /**
     * Returns null when the string is null or not in the ISO form.
     */
    public static Date isoStringToDate(String string) {
        if (string == null) return null;
        try {
            return isoFormat().parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToStringDate(Date date) {
        return date == null ? null : dateFormat().format(date);
    }

    /**
     * Returns null when the string is null, empty or not "yyyy-MM-dd".
     */
    public static Date dateStringToDate(String string) {
        if (string == null) return null;
        try {
            return dateFormat().parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String pattern, Locale locale) {
        return date == null ? null : new SimpleDateFormat(pattern, locale).format(date);
    }
}
