package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.User;

/**
 * Success passes the User. Failure passes a message string.
 */
public interface SingInCallBack {
    void onSingInSuccess(User u);
    void onSingInError(String message);
}
