package com.zaldelin.tucky.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that ProviderUtils sets before API 21. Like ProviderJobService, it
 * sends the pending alerts and data, here through ProviderService.
 */
public class ProviderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ProviderService.class);
        serviceIntent.setAction(ProviderService.ACTION_SEND_ALL);
        context.startService(serviceIntent);
    }
}
