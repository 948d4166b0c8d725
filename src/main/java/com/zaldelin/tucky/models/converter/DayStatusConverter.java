/*
 * Maps DayStatus to a nullable Integer column and back using the enum's toInt and fromInt codes,
 * with null passed through.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.DayStatus;

public class DayStatusConverter {

    @TypeConverter
    public static DayStatus toDayStatus(Integer value) {
        return value == null ? null : DayStatus.fromInt(value);
    }

    @TypeConverter
    public static Integer fromDayStatus(DayStatus type) {
        return type == null ? null : type.toInt();
    }
}
