/*
 * Shows one day's events for a child as a list. onCreateView binds the views and hands the adapter
 * a list that update later clears and refills. update merges temperature, comment and connection
 * events, sorts them, converts them through TimelineHelper and then notifies the adapter. update
 * needs onCreateView to have run first, since every view field is assigned there, and it uses
 * whatever child setChild last stored.
 */
package com.zaldelin.tucky.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.adapters.EventListAdapter;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Event;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.TemperatureHelperKt;
import com.zaldelin.tucky.utils.TimelineHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineFragment extends Fragment {
    private Child mChild;
    private ListView mTimeline;
    private TextView mEmpty;
    private EventListAdapter mTimelineAdapter;
    /**
     * Given to the adapter once; update clears and refills this same list instead of replacing it.
     */
    private ArrayList<Events> mTimelineElements;
    private TimelineHelper mTimelineHelper;
    private TextView mInformationTemperature;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        this.mTimeline = view.findViewById(R.id.fragment_timeline_timeline);
        this.mEmpty = view.findViewById(R.id.fragment_timeline_message);
        this.mInformationTemperature = view.findViewById(R.id.fragment_timeline_information_07);

        if(!TemperatureHelperKt.isPrefsModeCelsius(getActivity())) {
            this.mInformationTemperature.setText(getString(R.string.timeline_rectal_information_fahrenheit));
        }

        this.mTimelineElements = new ArrayList<>();
        // The unit preference is read once here; update pushes the current value to the adapter
        // again before each refresh.
        this.mTimelineAdapter = new EventListAdapter(getActivity(), this.mTimelineElements, TemperatureHelperKt.isPrefsModeCelsius(getActivity()));

        this.mTimelineHelper = new TimelineHelper();

        this.mTimeline.setAdapter(this.mTimelineAdapter);
        // The ListView shows mEmpty whenever the adapter has no rows; update sets its message from
        // the day's status.
        this.mTimeline.setEmptyView(this.mEmpty);

        return view;
    }

    public void setChild(Child child) {
        // Only stored here; update passes it to parseEvents, so a null child is passed on if this
        // was never called.
        this.mChild = child;
    }

    public void update(Day day, List<Temperature> temperatures, List<Comment> comments, List<Connection> connections) {
        // Merge all events
        List<Event> events = new ArrayList<>();
        // Added as temperatures, then comments, then connections; Collections.sort is stable, so
        // events that compare equal keep this order.
        events.addAll(temperatures);
        events.addAll(comments);
        events.addAll(connections);

        // Sort events
        Collections.sort(events);

        if (!temperatures.isEmpty()) {
            this.mInformationTemperature.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the note's space in the layout when the day has no
            // temperatures.
            this.mInformationTemperature.setVisibility(View.INVISIBLE);
        }

        // Reset on every update because the unit preference is read again here and may differ from
        // the one seen in onCreateView.
        if(!TemperatureHelperKt.isPrefsModeCelsius(getActivity())) {
            this.mInformationTemperature.setText(getString(R.string.timeline_rectal_information_fahrenheit));
        }
        else {
            this.mInformationTemperature.setText(getString(R.string.timeline_rectal_information));
        }

        // Parse data
        this.mTimelineElements.clear();
        this.mTimelineElements.addAll(this.mTimelineHelper.parseEvents(getActivity(), this.mChild, events));
        // Reverses the parsed elements as a whole, so the list shows them in the opposite order to
        // what parseEvents returned.
        Collections.reverse(this.mTimelineElements);

        // Update list view
        switch (day.getStatus()) {
            case NO_SYNC:
                this.mEmpty.setText(getResources().getString(R.string.child_activity_no_sync));
                break;
            case SYNC_FAILED:
                this.mEmpty.setText(getResources().getString(R.string.child_activity_sync_failed));
                break;
            // Every status other than NO_SYNC and SYNC_FAILED gets the no-data message.
            default:
                this.mEmpty.setText(getResources().getString(R.string.child_activity_no_data));
                break;
        }

        // The unit is set before notifying, so rows redrawn after notifyDataSetChanged use the
        // current preference.
        this.mTimelineAdapter.updatePrefsModeCelsius(TemperatureHelperKt.isPrefsModeCelsius(getActivity()));
        this.mTimelineAdapter.notifyDataSetChanged();
    }

    public boolean canScrollUp() {
        // Only the index of the first visible row is checked: with row 3 at the top this gives
        // true, with row 0 it gives false.
        return this.mTimeline.getFirstVisiblePosition() == 0 ? false : true;
    }
}
