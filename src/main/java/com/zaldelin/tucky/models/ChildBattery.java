/*
 * Stores timestamped battery readings per child and moves them between the local database and a
 * remote service. toJson builds the outgoing event payload, setFromRemote merges an incoming event
 * only when it is newer than the stored one, and onSent flags the row as sent and saves it through
 * the battery DAO. Each row belongs to one Child and is deleted with it.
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
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(foreignKeys = @ForeignKey(
        entity = Child.class, parentColumns = "Id", childColumns = "ChildId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION
))
public class ChildBattery implements OnProviderListener {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Id")
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    /**
     * A row built from childId alone counts as already sent; the four-argument constructor lets
     * app code create a pending row with sent false.
     */
    @ColumnInfo(name = "Sent")
    private boolean mSent = true;

    /**
     * Starting at the epoch makes the first remote event with any later date win in setFromRemote.
     */
    @ColumnInfo(name = "Date")
    private Date mDate = new Date(0);

    @ColumnInfo(name = "Value")
    private int mValue = 0;

    public ChildBattery(String childId) {
        mChildId = childId;
    }

    @Ignore
    public ChildBattery(String childId, boolean sent, Date date, int value) {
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

    public int getValue() {return mValue;}

    public void setValue(int value) {mValue = value;}

    /**
     * The envelope's value is the one-entry array turned into a string, not a nested array, so a
     * receiver parses twice; a reading of 80 gives value "[{"code":"battery","value":80}]".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json1 = new JSONObject();
        json1.put("code", "battery");
        json1.put("value", mValue);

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
            // Strict comparison: an event dated the same as the stored one is ignored, so
            // replaying an event changes nothing. If getString or getInt throws, the exception is
            // printed and no field has been changed yet.
            if (mDate.before(date)) {
                mValue = object.getInt("value");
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
        AppDatabase.getInstance(context).childBatteryDao().save(this);
    }
}
