/*
 * Extends the Nordic DFU base service and returns null as its notification target activity.
 */
package com.zaldelin.tucky.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
