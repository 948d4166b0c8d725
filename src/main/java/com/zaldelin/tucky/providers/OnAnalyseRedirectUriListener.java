package com.zaldelin.tucky.providers;

/**
 * Listener for the analysis of the login redirect URI
 */
public interface OnAnalyseRedirectUriListener {
    /**
     * Called when the redirect URI was analysed with a good result.
     */
    void onSuccess();

    /**
     * Called when the analysis of the redirect URI failed.
     */
    void onFailure();

    /**
     * Called when the login was cancelled.
     */
    void onCancel();
}
