/*
 * Callback that DataProvider fires for each uploaded item the hub accepts with code 201.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;

public interface OnProviderListener {
    void onSent(Context context);
}
