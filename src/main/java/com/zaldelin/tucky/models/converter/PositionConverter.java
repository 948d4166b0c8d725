/*
 * Converts Position to and from a nullable Integer column through the enum's int codes, passing
 * null through unchanged.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.Position;

public class PositionConverter {

    @TypeConverter
    public static Position toPosition(Integer value) {
        return value == null ? null : Position.fromInt(value);
    }

    @TypeConverter
    public static Integer fromPosition(Position type) {
        return type == null ? null : type.toInt();
    }
}
