/*
 * Lists connection states with their own integer codes, plus a second mapping from another code
 * set through fromIntSdkMapping.
 */
package com.zaldelin.tucky.models.enums;

public enum ConnectionStatus {

    UNDEFINE            (0),
    ASSOCIATED          (1),
    DISSOCIATED         (2),
    CONNECTED           (3),
    DISCONNECTED        (4);


    private int value;
    ConnectionStatus(int value) {
        this.value = value;
    }

    /**
     * This mapping is separate from the toInt codes. Here 0 gives CONNECTED and 1 gives
     * DISCONNECTED, while fromInt(1) gives ASSOCIATED. Anything else is UNDEFINE.
     */
    public static ConnectionStatus fromIntSdkMapping(int sdkValue) {
        if (sdkValue == -1) return UNDEFINE;
        if (sdkValue == 0) return CONNECTED;
        if (sdkValue == 1) return DISCONNECTED;
        return UNDEFINE;
    }

    public int toInt() {
        return value;
    }

    public static ConnectionStatus fromInt(int val) {
        for(ConnectionStatus a : ConnectionStatus.values()){
            if(a.value == val) return a;
        }
        return ConnectionStatus.UNDEFINE;
    }
}
