package com.zaldelin.tucky.providers;

import android.net.Uri;

/**
 * Listener for the login URI request
 */
public interface OnGetLoginUriListener {
    /**
     * Receives the URI to open for login.
     */
    void onSuccess(Uri loginUri);

    /**
     * Called when no login URI could be obtained.
     */
    void onFailure();
}
