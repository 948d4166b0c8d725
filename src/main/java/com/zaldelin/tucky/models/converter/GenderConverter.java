/*
 * Stores Gender as the enum's integer value and rebuilds it with fromValue, keeping null as null
 * in both directions.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.Gender;

public class GenderConverter {

    @TypeConverter
    public static Gender toGender(Integer value) { return value == null ? null : Gender.fromValue(value); }

    @TypeConverter
    public static Integer fromGender(Gender gender) { return gender == null ? null : gender.getValue(); }
}
