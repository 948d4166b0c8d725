/*
 * Lists body positions keyed by integer code. Declaration order differs from the codes, so
 * ordinal() and compareTo don't follow toInt: LATERAL_LEFT is declared before LATERAL_RIGHT but
 * has code 5 against 4. Unmatched codes map to POSITION_UNKNOWN.
 */
package com.zaldelin.tucky.models.enums;

public enum Position {

    POSITION_UNKNOWN                (0),
    POSITION_DECUBITUS_SUPINE       (2),
    POSITION_DECUBITUS_PRONE        (3),
    POSITION_DECUBITUS_LATERAL_LEFT (5),
    POSITION_DECUBITUS_LATERAL_RIGHT(4),
    POSITION_STANDING               (1),
    POSITION_UPSIDE_DOWN            (6);

    private int value;
    Position(int val) {
        value = val;
    }

    public int toInt() {
        return value;
    }

    public static Position fromInt(int val) {
        for(Position a : Position.values()){
            if(a.value == val) return a;
        }
        return Position.POSITION_UNKNOWN;
    }
}
