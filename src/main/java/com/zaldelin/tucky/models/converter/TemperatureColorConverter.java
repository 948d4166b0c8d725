/*
 * Lets Room keep TemperatureColor as a nullable Integer column using the enum's toInt and fromInt
 * codes, with null staying null.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.TemperatureColor;

public class TemperatureColorConverter {

    @TypeConverter
    public static TemperatureColor toColor(Integer value) { return value == null ? null : TemperatureColor.fromInt(value); }

    @TypeConverter
    public static Integer fromColor(TemperatureColor color) { return color == null ? null : color.toInt(); }
}
