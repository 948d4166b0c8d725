/*
 * Gives each comment category an integer code. fromInt scans by code and turns any unmatched
 * value, such as 9, into UNDEFINE (code 0).
 */
package com.zaldelin.tucky.models.enums;

public enum CommentType {

    UNDEFINE    (0),
    NOTES       (1),
    BED         (2),
    CRY         (3),
    EAT         (4),
    MEDICINE    (5);

    private int value;
    CommentType(int val) {
        value = val;
    }

    public int toInt() {
        return value;
    }

    public static CommentType fromInt(int val) {
        for(CommentType a : CommentType.values()){
            if(a.value == val) return a;
        }
        return CommentType.UNDEFINE;
    }
}
