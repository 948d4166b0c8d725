/*
 * Token refresh result: the User on success, or an error message.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.User;

public interface RefreshTokenCallBack {
    void onRefreshTokenSuccess(User response);
    void onRefreshTokenError(String message);
}
