/*
 * Converts ConnectionStatus to and from a nullable Integer column through the enum's int codes, so
 * a null value stays null either way.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.ConnectionStatus;

public class ConnectionStatusConverter {

    @TypeConverter
    public static ConnectionStatus toConnectionStatus(Integer value) {
        return value == null ? null : ConnectionStatus.fromInt(value);
    }

    @TypeConverter
    public static Integer fromConnectionStatus(ConnectionStatus type) {
        return type == null ? null : type.toInt();
    }
}
