package com.zaldelin.tucky.interfaces;

/**
 * Both outcomes carry a message string. Neither passes a User.
 */
public interface SingUpCallBack {
    void onSingUpSuccess(String message);
    void onSingUpError(String message);
}
