package com.zaldelin.tucky.interfaces;

/**
 * Exactly one of the two methods reports the outcome. Neither carries data.
 */
public interface UserProviderInformationCallback {

    /**
     * Is called when user can be authorized to the next step.
     */
    void onSuccess();


    /**
     * Is called if anything failed during the process of verifying whether
     * user can continue.
     */
    void onFailed();


}
