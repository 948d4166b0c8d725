/*
 * Password update result: no data on success, a message on error.
 */
package com.zaldelin.tucky.interfaces;

public interface UpdatePasswordCallBack {
    void onUpdatePasswordSuccess();
    void onUpdatePasswordError(String message);
}
