/*
 * Maps each alert kind to the integer code used when it is stored or serialized, and maps codes
 * back. The hardware-error kinds take codes 10 to 16.
 */
package com.zaldelin.tucky.models.enums;

public enum AlertType {

    UNDEFINE                    (-1),
    TEST                        (0),
    FEVER                       (1),
    DETACH                      (2),
    BATTERY                     (3),
    POSITION                    (4),
    LONG_BLE_DISCONNECTION      (5),
    LONG_CLOUD_DISCONNECTION    (6),
    HW_ERROR_UNDEFINE           (10),
    HW_ERROR_I2C                (11),
    HW_ERROR_BATTERY            (12),
    HW_ERROR_TEMPERATURE        (13),
    HW_ERROR_ACCELEROMETER      (14),
    HW_ERROR_CHARGER            (15),
    HW_ERROR_2V5                (16);

    private int value;
    AlertType(int val) {
        value = val;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans all constants by code, not by ordinal. Any unmatched code, such as 7, returns
     * UNDEFINE, and so does -1 itself.
     */
    public static AlertType fromInt(int val) {
        for(AlertType a : AlertType.values()){
            if(a.value == val) return a;
        }
        return AlertType.UNDEFINE;
    }
}
