/*
 * Serves as the base for timestamped events of one child, holding the date cut to whole seconds,
 * the child serial and a sent flag. compareTo orders events by date with tie rules.
 * getAllEventBetween merges stored temperatures, connections and comments into one sorted list.
 */
package com.zaldelin.tucky.models.event;

import android.content.Context;
import android.util.Log;

import com.zaldelin.tucky.models.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Event implements Comparable<Event> {

    /**
     * These fields are package-private so subclasses read them directly. The no-argument
     * constructor leaves them null and false.
     */
    Date mDate;
    String mChildId;
    boolean mSent;

    Event() { }

    /**
     * Example of the truncation: a date at 12,345,678 ms becomes 12,345,000 ms.
     */
    Event(Date date, String childId, boolean sent) {
        // Truncate to whole seconds
        mDate = new Date( 1000 * (date.getTime() / 1000));
        mChildId = childId;
        mSent = sent;
    }

    public Date getDate() { return mDate; }

    public String getChildId() {
        return mChildId;
    }

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        this.mSent = sent;
    }

    public boolean after(Event otherEvent) {
        return this.mDate.after(otherEvent.mDate);
    }

    public boolean before(Event otherEvent) {
        return this.mDate.before(otherEvent.mDate);
    }

    /**
     * Returns the absolute gap in whole minutes, rounded down, so 150,000 ms apart gives 2.
     * secondsDiff gives 150 for the same pair.
     */
    public int minutesDiff(Event otherEvent){
        long timestampDiff = Math.abs(this.getDate().getTime() - otherEvent.getDate().getTime());
        return (int) (timestampDiff / (60 * 1000));
    }

    public int secondsDiff(Event otherEvent){
        long timestampDiff = Math.abs(this.getDate().getTime() - otherEvent.getDate().getTime());
        return (int) (timestampDiff / (1000));
    }

    @Override
    public int compareTo(Event e) {
        // On a tie, a Temperature sorts after a Connection. Between two connections, the
        // argument's id is compared to this one's, so the higher id sorts first. Any other tie
        // returns 0 and logs a warning.
        int result = this.mDate.compareTo(e.mDate);
        if (result == 0) {
            // Same date: temperature after connection, connections by id
            if (this instanceof Temperature && e instanceof Connection)
                result = 1;
            else if (e instanceof Temperature && this instanceof Connection)
                result = -1;
            else if(e instanceof Connection && this instanceof Connection)
                result = ((Connection)e).getId().compareTo(((Connection)this).getId());
            else
                Log.w(Event.class.getSimpleName(), String.format("Two event at same time: %s %s", e, this));
        }
        return result;
    }

    public static List<Event> getAllEventBetween(Context context, String childId, Date startDate, Date endDate) {
        List<Event> eventList = new ArrayList<>();
        eventList.addAll(AppDatabase.getInstance(context).temperatureDao().getAllBetween(childId, startDate, endDate));
        eventList.addAll(AppDatabase.getInstance(context).connectionDao().getAllBetween(childId, startDate, endDate));
        eventList.addAll(AppDatabase.getInstance(context).commentDao().getAllBetween(childId, startDate, endDate));

        // The sort is stable, so events that compare as 0 keep their query order: temperatures,
        // then connections, then comments.
        Collections.sort(eventList);

        return eventList;
    }

}
