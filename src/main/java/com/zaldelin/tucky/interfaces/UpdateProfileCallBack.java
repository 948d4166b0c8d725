package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.User;

/**
 * Success passes the User. Failure passes a message string.
 */
public interface UpdateProfileCallBack {
    void onUpdateProfilSuccess(User user);
    void onUpdateProfileError(String message);
}
