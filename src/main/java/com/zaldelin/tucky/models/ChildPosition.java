/*
 * Stores timestamped position readings per child and syncs them with a remote service, following
 * the same pattern as the battery readings. toJson sends the position as its integer code under a
 * "state" entry, setFromRemote decodes an incoming code when the event is newer than the stored
 * one, and onSent flags the row sent and saves it through the position DAO. Rows are deleted along
 * with their Child.
 */
package com.zaldelin.tucky.models;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(foreignKeys = @ForeignKey(
        entity = Child.class, parentColumns = "Id", childColumns = "ChildId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION
))
public class ChildPosition implements OnProviderListener {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Id")
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    /**
     * A row built from childId alone counts as already sent; the four-argument constructor lets
     * app code create a pending reading.
     */
    @ColumnInfo(name = "Sent")
    private boolean mSent = true;

    /**
     * Starting at the epoch makes the first remote event with any later date apply.
     */
    @ColumnInfo(name = "Date")
    private Date mDate = new Date(0);

    /**
     * Stays POSITION_UNKNOWN until a reading is set or merged from remote.
     */
    @ColumnInfo(name = "Value")
    private Position mValue = Position.POSITION_UNKNOWN;

    /**
     * Room uses this constructor and fills the remaining columns through the setters.
     */
    public ChildPosition(String childId) {
        mChildId = childId;
    }

    @Ignore
    public ChildPosition(String childId, boolean sent, Date date, Position value) {
        mChildId = childId;
        mSent = sent;
        mDate = date;
        mValue = value;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getChildId() {
        return mChildId;
    }

    public void setChildId(String childId) {
        mChildId = childId;
    }

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        mSent = sent;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Position getValue() {
        return mValue;
    }

    public void setValue(Position value) {
        mValue = value;
    }

    /**
     * The position goes out as toInt inside a one-entry array turned into a string; setFromRemote
     * turns the code back with fromInt, so the two mappings have to stay paired.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json1 = new JSONObject();
        json1.put("code", "state");
        json1.put("value", mValue.toInt());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json1);

        JSONObject json = new JSONObject();
        json.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        json.put("serialNumber", mChildId);
        json.put("eventDate", DateUtil.dateToIsoString(mDate));
        json.put("value", jsonArray.toString());
        return json;
    }

    public void setFromRemote(JSONObject object) {

        try {
            Date date = DateUtil.isoStringToDate(object.getString("eventDate"));
            // Strict comparison: an event with the same date as the stored one is ignored. If
            // getString or getInt throws, the exception is printed and no field has been changed.
            if (mDate.before(date)) {
                // Here the incoming value is read as a plain integer, not as the string-encoded
                // array that toJson writes.
                mValue = Position.fromInt(object.getInt("value"));
                mDate = date;
                mSent = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onSent(Context context) {
        // The flag is set before saving so the stored row records the sent state; the save runs on
        // the calling thread.
        mSent = true;
        AppDatabase.getInstance(context).childPositionDao().save(this);
    }
}
