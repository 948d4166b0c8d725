/*
 * The success callback gets an int response; the error callback gets a message string.
 */
package com.zaldelin.tucky.interfaces;

public interface DeleteChildCallBack {
    void onDeleteChildSuccess(int response);
    void onDeleteChildError(String message);

}
