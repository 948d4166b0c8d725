/*
 * Success and error callbacks for a child update, each with a message.
 */
package com.zaldelin.tucky.interfaces;

public interface UpdateChildCallBack {
    void onUpdateChildSuccess(String message);
    void onUpdateChildError(String message);
}
