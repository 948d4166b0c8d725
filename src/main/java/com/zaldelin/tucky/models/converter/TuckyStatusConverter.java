/*
 * Maps Tucky.Status to a nullable Integer column and back with the enum's int codes, keeping null
 * as null.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.Tucky;

public class TuckyStatusConverter {

    @TypeConverter
    public static Tucky.Status toStatus(Integer value) { return value == null ? null : Tucky.Status.fromInt(value); }

    @TypeConverter
    public static Integer fromStatus(Tucky.Status status) { return status == null ? null : status.toInt(); }
}
