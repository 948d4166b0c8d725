/*
 * Stores LocalDate as the ISO text that LocalDate.toString gives and parses it back with
 * LocalDate.parse, null staying null.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import org.threeten.bp.LocalDate;

public class LocalDateConverter {

    @TypeConverter
    public static LocalDate toDate(String date) {
        return date == null ? null : LocalDate.parse(date);
    }

    @TypeConverter
    public static String fromDate(LocalDate date) {
        return date == null ? null : date.toString();
    }
}
