/*
 * Success and error callbacks for creating a child, each carrying a message string.
 */
package com.zaldelin.tucky.interfaces;

public interface CreateChildCallBack {
    void onCreateChildSuccess(String message);
    void onCreateChildError(String message);
}
