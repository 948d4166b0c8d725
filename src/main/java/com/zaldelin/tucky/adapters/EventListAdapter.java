/*
 * Feeds a ListView with Events rows drawn by EventCell, creating and initializing a cell only when
 * no recycled view is offered. The list passed in is kept by reference, so deleteItem also removes
 * the entry from the caller's list.
 */
package com.zaldelin.tucky.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaldelin.tucky.cells.EventCell;
import com.zaldelin.tucky.models.Events;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {

    private ArrayList<Events> listEvent =  null;
    private Context context = null;

    private boolean prefsModeCelsius;

    public EventListAdapter(Context ctx, ArrayList<Events> list, boolean modeCelsius) {
        this.prefsModeCelsius = modeCelsius;
        listEvent = list;
        context = ctx;
    }

    /**
     * Does not redraw; the new scale applies as rows are next bound.
     */
    public void updatePrefsModeCelsius(boolean modeCelsius) {
        prefsModeCelsius = modeCelsius;
    }


    @Override
    public int getCount() {
        return listEvent.size();
    }

    @Override
    public Events getItem(int position) {
        return listEvent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void deleteItem(int position) {
        listEvent.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Events event = getItem(position);
        // The item one position above is passed as nextEvent, and the first row gets null.
        Events nextEvent = position > 0 ? getItem(position - 1) : null;
        EventCell cell;

        if (convertView == null) {
            cell = (EventCell) new EventCell(context).init();
        }
        else {
            cell = (EventCell) convertView;
        }
        cell.reuse(event, nextEvent, prefsModeCelsius);

        return cell;
    }
}
