/*
 * Turns a child's event list into timeline rows. parseEvents walks the list in order and treats
 * list position as time order when it looks up neighbouring events. For each event it first checks
 * for a temperature color change and then handles the event by its kind. Temperature readings are
 * not shown one by one: they collect in an open group, and addTemperaturePart closes the group
 * into one row that carries the last reading. Every other row closes the open group first, so rows
 * stay in order. Row type 1 is a temperature group, type 2 a color or connection change, and type
 * 3 a comment. The fields hold state for one pass and are set up again on each parseEvents call.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Event;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.List;

public class TimelineHelper {
    Context mContext;
    ArrayList<Events> mDisplayedEvents;
    TemperatureColor mLastColor;
    TemperatureColor mCurrentColor;
    List<Event> mEvents;
    Child mChild;
    ChildInformationDao mChildInformationDao;
    /**
     * A non-null mFirstTemperature means a group is open and gives its start time.
     * mLastTemperature is the newest reading and supplies the group's row.
     */
    Temperature mFirstTemperature;
    Temperature mLastTemperature;

    public ArrayList<Events> parseEvents(Context context, Child child, List<Event> pEvents) {
        mContext = context;
        mChild = child;
        mChildInformationDao = AppDatabase.getInstance(context).childInformationDao();
        mEvents = pEvents;
        mDisplayedEvents = new ArrayList<>();
        mLastColor = TemperatureColor.UNDEFINE;
        mFirstTemperature = null;
        mLastTemperature = null;

        for (int i = 0; i < pEvents.size(); i += 1) {
            Event event = pEvents.get(i);
            // Runs before the event is handled, so a color-change row comes before the row
            // produced by the event that caused the change.
            checkTransition(event);
            if (event instanceof Comment) addComment((Comment) event, i);
            if (event instanceof Temperature) checkTemperature((Temperature) event, i);
            if (event instanceof Connection) checkConnection((Connection) event, i);
        }
        // Emits a group that is still open after the last event.
        addTemperaturePart();
        return mDisplayedEvents;
    }

    /**
     * Only temperature readings change the current color; other events carry the last color
     * forward. No row is emitted while the last color is UNDEFINE, so the first reading only sets
     * the baseline. Example: a GREEN reading followed by an ORANGE one closes the GREEN group and
     * adds a row with previous GREEN, middle UNSTABLE, next ORANGE, and its title from
     * transitionTitle.
     */
    private void checkTransition(Event event) {
        if (event instanceof Temperature) {
            mCurrentColor = ((Temperature) event).getColor();
        } else {
            mCurrentColor = mLastColor;
        }
        if (mLastColor != TemperatureColor.UNDEFINE && mCurrentColor != mLastColor) {
            addTemperaturePart();
            Events e = new Events();
            e.setType(2);
            e.setDate(DateUtil.dateToIsoString(event.getDate()));
            e.setPos(0);
            e.setColor(mCurrentColor.toInt());
            e.ePreviousColor = mLastColor;
            e.eColor = TemperatureColor.UNSTABLE;
            e.eNextColor = mCurrentColor;
            e.setTitle(transitionTitle(mCurrentColor, mLastColor));
            e.setDesc("");
            mDisplayedEvents.add(e);
        }
        mLastColor = mCurrentColor;
    }

    /**
     * The title is the comment type's int written as text. The color is extended to the next or
     * previous side only when minutesDiff puts the nearest temperature on that side under 2
     * minutes away.
     */
    private void addComment(Comment comment, int currentEventPosition) {
        Temperature previousTemperature = findPreviousTemperature(mEvents, currentEventPosition);
        Temperature nextTemperature = findNextTemperature(mEvents, currentEventPosition);
        Events e = new Events();
        e.setType(3);
        e.setDate(DateUtil.dateToIsoString(comment.getDate()));
        e.setPos(0);
        e.setTitle(String.valueOf(comment.getType().toInt()));
        e.setDesc(comment.getContent());
        e.eColor = mCurrentColor;
        if (nextTemperature != null && nextTemperature.minutesDiff(comment) < 2) {
            e.eNextColor = e.eColor;
        }
        if (previousTemperature != null && previousTemperature.minutesDiff(comment) < 2) {
            e.ePreviousColor = e.eColor;
        }
        addTemperaturePart();
        mDisplayedEvents.add(e);
    }

    /**
     * A group stays open while readings are under 15 minutes from its first reading. Example:
     * readings at 10:00, 10:10 and 10:15 give one row with the 10:10 value, and the 10:15 reading
     * starts a new group.
     */
    private void checkTemperature(Temperature temperature, int index) {
        if (mFirstTemperature == null) {
            mFirstTemperature = temperature;
        } else if (temperature.minutesDiff(mFirstTemperature) >= 15) {
            addTemperaturePart();
            mFirstTemperature = temperature;
        }
        mLastTemperature = temperature;
    }

    /**
     * Does nothing when no group is open, so it can be called before every row. mLastTemperature
     * is kept; only the group is closed.
     */
    private void addTemperaturePart() {
        if (mFirstTemperature != null) {
            Events e = new Events();
            e.setType(1);
            e.setDate(DateUtil.dateToIsoString(mLastTemperature.getDate()));
            e.setPos(0);
            e.eColor = mLastTemperature.getColor();
            e.setValue(mLastTemperature.getValue());
            e.setTitle("");
            e.setDesc("");
            mDisplayedEvents.add(e);
            mFirstTemperature = null;
        }
    }

    private void checkConnection(Connection connection, int currentEventPosition) {
        Events e = new Events();
        e.setType(2);
        e.setDate(DateUtil.dateToIsoString(connection.getDate()));
        e.setPos(0);

        Temperature previousTemperature = findPreviousTemperature(mEvents, currentEventPosition);
        Temperature nextTemperature = findNextTemperature(mEvents, currentEventPosition);

        // ASSOCIATED and DISSOCIATED always add a row. CONNECTED and DISCONNECTED can be hidden.
        // Statuses without a case add no row.
        switch (connection.getStatus()) {
            case ASSOCIATED:
                e.setTitle(mContext.getResources().getString(R.string.timeline_associated));
                e.eColor = TemperatureColor.UNSTABLE;
                e.eNextColor = nextTemperature != null ? nextTemperature.getColor() : null;
                addTemperaturePart();
                mDisplayedEvents.add(e);
                break;
            case CONNECTED:
                // CONNECTED is hidden when it comes under 2 minutes after the latest earlier
                // ASSOCIATED event, or under 2 minutes from the nearest earlier connection event
                // of any status.
                Connection association = findPreviousConnection(mEvents, currentEventPosition, ConnectionStatus.ASSOCIATED);
                if (association != null && Tools.minutesDiff(association.getDate(), connection.getDate()) < 2) {
                    break;
                }
                Connection previousConnection = findPreviousConnection(mEvents, currentEventPosition);
                if (previousConnection != null && previousConnection.minutesDiff(connection) < 2) {
                    break;
                }
                // CONNECTED is shown only when there is no earlier reading or that reading is more
                // than 4 minutes away.
                if (previousTemperature == null || previousTemperature.minutesDiff(connection) > 4) {
                    e.setTitle(mContext.getResources().getString(R.string.timeline_connected));
                    e.eColor = TemperatureColor.UNSTABLE;
                    e.eNextColor = nextTemperature != null ? nextTemperature.getColor() : null;
                    addTemperaturePart();
                    mDisplayedEvents.add(e);
                }
                break;
            case DISSOCIATED:
                e.setTitle(mContext.getResources().getString(R.string.timeline_dissociated));
                if (previousTemperature != null && previousTemperature.minutesDiff(connection) < 2) {
                    e.eColor = TemperatureColor.UNSTABLE;
                    e.ePreviousColor = previousTemperature.getColor();
                } else {
                    e.eColor = TemperatureColor.UNSTABLE;
                }
                addTemperaturePart();
                mDisplayedEvents.add(e);
                break;
            case DISCONNECTED:
                // DISCONNECTED mirrors CONNECTED: it is hidden when the next connection event is
                // under 2 minutes away, and shown only when there is no later reading or that
                // reading is more than 4 minutes away.
                Connection nextConnection = findNextConnection(mEvents, currentEventPosition);
                if (nextConnection != null && nextConnection.minutesDiff(connection) < 2) {
                    break;
                }
                if (nextTemperature == null || nextTemperature.minutesDiff(connection) > 4) {
                    e.setTitle(mContext.getResources().getString(R.string.timeline_disconnected));
                    e.eColor = TemperatureColor.UNSTABLE;
                    e.ePreviousColor = previousTemperature != null ? previousTemperature.getColor() : null;
                    addTemperaturePart();
                    mDisplayedEvents.add(e);
                }
                break;
        }

    }

    /**
     * Scans backwards from just before currentPosition and returns the nearest Temperature not in
     * the same second as the current event, or null. Readings that share the event's second never
     * count as its neighbour.
     */
    private Temperature findPreviousTemperature(List<Event> events, int currentPosition) {
        List<Event> subevents = events.subList(0, currentPosition);
        for (int i = subevents.size() - 1; i >= 0; i--) {
            if (subevents.get(i) instanceof Temperature && subevents.get(i).secondsDiff(events.get(currentPosition)) != 0) {
                return (Temperature) subevents.get(i);
            }
        }
        return null;
    }

    /**
     * The forward counterpart of findPreviousTemperature. currentPosition must be a valid index,
     * because events.get(currentPosition) is read for each comparison.
     */
    private Temperature findNextTemperature(List<Event> events, int currentPosition) {
        List<Event> subevents = events.subList(currentPosition + 1, events.size());
        for (int i = 0; i < subevents.size(); i++) {
            if (subevents.get(i) instanceof Temperature && subevents.get(i).secondsDiff(events.get(currentPosition)) != 0) {
                return (Temperature) subevents.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the nearest earlier connection with the given status, however far back it is, or
     * null.
     */
    private Connection findPreviousConnection(List<Event> events, int currentPosition, ConnectionStatus status) {
        List<Event> subevents = events.subList(0, currentPosition);
        for (int i = subevents.size() - 1; i >= 0; i--) {
            if (subevents.get(i) instanceof Connection && ((Connection) subevents.get(i)).getStatus() == status) {
                return (Connection) subevents.get(i);
            }
        }
        return null;
    }

    private Connection findPreviousConnection(List<Event> events, int currentPosition) {
        List<Event> subevents = events.subList(0, currentPosition);
        for (int i = subevents.size() - 1; i >= 0; i--) {
            if (subevents.get(i) instanceof Connection) {
                return (Connection) subevents.get(i);
            }
        }
        return null;
    }

    private Connection findNextConnection(List<Event> events, int currentPosition) {
        List<Event> subevents = events.subList(currentPosition + 1, events.size());
        for (int i = 0; i < subevents.size(); i++) {
            if (subevents.get(i) instanceof Connection) {
                return (Connection) subevents.get(i);
            }
        }
        return null;
    }

    /**
     * Looks up the child's information on each call to insert the first name into the title. RED
     * gives the high-fever title. ORANGE gives the fever-decrease title when the previous color
     * was RED, and the fever title otherwise. GREEN gives the normal title, and every other color
     * gives an empty title.
     */
    private String transitionTitle(TemperatureColor currentColor, TemperatureColor previousColor) {
        ChildInformation childInformation = mChildInformationDao.get(mChild.getId());
        if (currentColor == TemperatureColor.RED) {
            return mContext.getResources().getString(R.string.timeline_high_fever, childInformation.getFirstName());
        } else if (currentColor == TemperatureColor.ORANGE) {
            if (previousColor == TemperatureColor.RED) {
                return mContext.getResources().getString(R.string.timeline_fever_decrease);
            } else {
                return mContext.getResources().getString(R.string.timeline_fever, childInformation.getFirstName());
            }
        } else if (currentColor == TemperatureColor.GREEN) {
            return mContext.getResources().getString(R.string.timeline_normal, childInformation.getFirstName());
        } else return "";
    }

}
