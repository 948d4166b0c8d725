/*
 * Holds the sync state of a day as an integer code. fromInt falls back to NO_SYNC, not to an error
 * value, for any unmatched code such as 5.
 */
package com.zaldelin.tucky.models.enums;

public enum DayStatus {

    NO_SYNC         (0),
    SYNC            (1),
    SYNC_FAILED     (2);

    private int value;
    DayStatus(int val) {
        value = val;
    }

    public int toInt() {
        return value;
    }

    public static DayStatus fromInt(int val) {
        for(DayStatus a : DayStatus.values()){
            if(a.value == val) return a;
        }
        return DayStatus.NO_SYNC;
    }
}
