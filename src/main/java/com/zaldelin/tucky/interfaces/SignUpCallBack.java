/*
 * Receives the outcome of a sign-up: success or error, each with a message.
 */
package com.zaldelin.tucky.interfaces;

public interface SignUpCallBack {
    void onSignUpSuccess(String message);
    void onSignUpError(String message);
}
