/*
 * Lets Room store CommentType as a nullable Integer using the enum's toInt and fromInt codes, with
 * null kept as null.
 */
package com.zaldelin.tucky.models.converter;

import androidx.room.TypeConverter;

import com.zaldelin.tucky.models.enums.CommentType;

public class CommentTypeConverter {

    @TypeConverter
    public static CommentType toCommentType(Integer value) {
        return value == null ? null : CommentType.fromInt(value);
    }

    @TypeConverter
    public static Integer fromCommentType(CommentType type) {
        return type == null ? null : type.toInt();
    }
}
