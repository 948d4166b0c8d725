/*
 * Sign-in result: the signed-in User, or an error message.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.User;

public interface SignInCallBack {
    void onSignInSuccess(User u);
    void onSignInError(String message);
}
