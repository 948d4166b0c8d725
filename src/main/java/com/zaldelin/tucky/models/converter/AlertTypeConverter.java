/*
 * Maps AlertType to a nullable Integer column and back through the enum's own int codes, passing
 * null through unchanged.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.AlertType;

public class AlertTypeConverter {

    @TypeConverter
    public static AlertType toAlert(Integer value) {
        return value == null ? null : AlertType.fromInt(value);
    }

    @TypeConverter
    public static Integer fromAlert(AlertType type) {
        return type == null ? null : type.toInt();
    }
}
