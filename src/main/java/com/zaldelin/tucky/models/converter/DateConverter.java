/*
 * Stores Date values as whole seconds since the epoch in a Long column, and null maps to null.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConverter {

    // Dates are stored as seconds since the epoch
    @TypeConverter
    public static Date toDate(Long seconds) {
        // Multiplies by 1000 to get milliseconds, so 1500 seconds becomes 1,500,000 ms.
        return seconds == null ? null : new Date(seconds * 1000);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        // Integer division drops the milliseconds, so 1,500,999 ms is stored as 1500.
        return date == null ? null : date.getTime() / 1000;
    }
}
