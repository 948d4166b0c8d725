/*
 * Feeds a ListView with Child rows, each drawn by a HomeCell that is created once and then rebound
 * through reuse when the list recycles it. The Celsius flag is read when the adapter is built and
 * again on each setList call, so a changed temperature preference reaches the rows only after the
 * next setList.
 */
package com.zaldelin.tucky.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaldelin.tucky.cells.HomeCell;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

import java.util.ArrayList;
import java.util.List;

public class ChildrenListAdapter extends BaseAdapter {

    private List<Child> mChildList = null;
    private Activity context = null;
    private boolean prefsModeCelsius;

    public ChildrenListAdapter(Activity c) {
        this.mChildList = new ArrayList<>();
        this.context = c;
        prefsModeCelsius = TemperatureHelperKt.isPrefsModeCelsius(context);
    }

    @Override
    public int getCount() {
        return mChildList.size();
    }

    @Override
    public Child getItem(int position) {
        return mChildList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Child child = getItem(position);
        HomeCell cell;

        if (convertView == null) {
            cell = new HomeCell(context);
        }
        else {
            // Casting convertView relies on the ListView only handing back views this adapter
            // created.
            cell = (HomeCell) convertView;
        }
        cell.reuse(child, position, prefsModeCelsius);

        return cell;
    }

    public void setList(List<Child> list) {
        // Keeps the caller's list itself rather than a copy, and does not trigger a redraw.
        mChildList = list;
        prefsModeCelsius = TemperatureHelperKt.isPrefsModeCelsius(context);
    }

}
