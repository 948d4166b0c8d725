package com.zaldelin.tucky.providers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes ProviderService results to the attached Receiver, on the Handler's thread. Results that
 * arrive while no Receiver is attached are dropped.
 */
public class ProviderResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public ProviderResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
