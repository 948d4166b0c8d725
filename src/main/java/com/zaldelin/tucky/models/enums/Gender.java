package com.zaldelin.tucky.models.enums;

public enum Gender {

    UNDEFINE    (0),
    BOY         (1),
    GIRL        (2);

    private int value;
    Gender(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes return UNDEFINE, so a missing "gender" (optInt gives 0) reads as UNDEFINE.
     */
    public static Gender fromValue(int val) {
        for(Gender a : Gender.values()){
            if(a.value == val) return a;
        }
        return Gender.UNDEFINE;
    }
}
