/*
 * Delivers a list of Events with a hasNext flag, or an error message.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.Events;

import java.util.ArrayList;

public interface EventsFromCloudCallBack {
    void onGetEventsFromCloudSuccess(ArrayList<Events> response, Boolean hasNext);
    void onGetEventsFromCloudError(String message);
}
