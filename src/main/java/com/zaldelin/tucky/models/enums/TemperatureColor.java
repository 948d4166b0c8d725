/*
 * Lists temperature classes keyed by integer code. fromInt matches the code, not the ordinal, and
 * returns UNDEFINE when none matches. Declaration order differs from code order: TOO_LOW is
 * declared second yet has code 5.
 */
package com.zaldelin.tucky.models.enums;

public enum TemperatureColor {

    UNDEFINE                (-1),
    TOO_LOW                 (5),
    UNSTABLE                (1),
    GREEN                   (2),
    ORANGE                  (3),
    RED                     (4),
    TOO_HIGH                (6);

    private int value;
    TemperatureColor(int val) {
        value = val;
    }

    public int toInt() {
        return value;
    }

    public static TemperatureColor fromInt(int val) {
        for(TemperatureColor a : TemperatureColor.values()){
            if(a.value == val) return a;
        }
        return TemperatureColor.UNDEFINE;
    }
}
