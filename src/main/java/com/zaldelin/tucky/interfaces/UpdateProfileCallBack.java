/*
 * Profile update result: the updated User, or an error message.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.User;

public interface UpdateProfileCallBack {
    void onUpdateProfileSuccess(User user);
    void onUpdateProfileError(String message);
}
