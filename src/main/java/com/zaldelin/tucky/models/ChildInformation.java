/*
 * Holds one profile row per child (names, birth date, weight, size, gender, picture and alert
 * settings) and syncs it with a remote service. The unique index on ChildId allows a single row
 * per Child, and the row is deleted with it. toJson nests the profile as a string two levels deep
 * inside the event envelope, setFromRemote reads a profile back when the remote event is newer,
 * and onSent flags the row sent and saves it through the information DAO. Field defaults describe
 * a blank profile with a fever threshold of 38.4 and position alerts switched on.
 */
package com.zaldelin.tucky.models;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(foreignKeys = @ForeignKey(
        entity = Child.class, parentColumns = "Id", childColumns = "ChildId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION
), indices = @Index(value = {"ChildId"}, unique = true))
public class ChildInformation implements OnProviderListener {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Id")
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    // A row built from childId alone counts as already sent; the long constructor lets app code
    // create a pending profile with sent false.
    @ColumnInfo(name = "Sent")
    private boolean mSent = true;

    // Starting at the epoch makes the first remote profile with any later date apply in
    // setFromRemote.
    @ColumnInfo(name = "Date")
    private Date mDate = new Date(0);

    @ColumnInfo(name = "FirstName")
    private String mFirstName = "";

    @ColumnInfo(name = "LastName")
    private String mLastName = "";

    @ColumnInfo(name = "BirthDate")
    private Date mBirthDate = new Date(0);

    @ColumnInfo(name = "Weight")
    private float mWeight = 0;

    @ColumnInfo(name = "Size")
    private int mSize = 0;

    @ColumnInfo(name = "Gender")
    private Gender mGender = Gender.UNDEFINE;

    @ColumnInfo(name = "Picture")
    private String mPicture = "";

    // setFromRemote uses the same 38.4 when the remote profile lacks this key, so a new row and a
    // profile missing the key end up with the same threshold.
    @ColumnInfo(name = "FeverAlertTemperature")
    private float mFeverAlertTemperature = 38.4f;

    @ColumnInfo(name = "EnablePositionAlert")
    private boolean mEnablePositionAlert = true;


    // Room uses this constructor and fills the remaining columns through the setters; the long
    // @Ignore constructor is for app code.
    public ChildInformation(String childId) {
        mChildId = childId;
    }

    @Ignore
    public ChildInformation(String childId, boolean sent, Date date, String firstName, String lastName, Date birthDate, float weight, int size, Gender gender, String picture, float feverAlertTemperature, boolean enablePositionAlert) {
        mChildId = childId;
        mSent = sent;
        mDate = date;
        mFirstName = firstName;
        mLastName = lastName;
        mBirthDate = birthDate;
        mWeight = weight;
        mSize = size;
        mGender = gender;
        mPicture = picture;
        mFeverAlertTemperature = feverAlertTemperature;
        mEnablePositionAlert = enablePositionAlert;
    }

    public boolean isSent() {
        return mSent;
    }

    public Date getDate() {
        return mDate;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFullName() {
        // With the empty defaults the result is a single space; when only one name is set there is
        // a leading or trailing space.
        return mFirstName + " " + mLastName;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public float getWeight() {
        return mWeight;
    }

    public int getSize() {
        return mSize;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getPicture() {
        return mPicture;
    }

    public float getFeverAlertTemperature() {
        return mFeverAlertTemperature;
    }

    public boolean isEnablePositionAlert() {
        return mEnablePositionAlert;
    }


    // Three layers: the profile object becomes the string value of a "data" entry, that entry goes
    // into an array that is itself turned into a string, and that string becomes the envelope's
    // value beside the child Id and the ISO event date.
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("firstname", mFirstName);
        json.put("lastname", mLastName);
        // The birth date is written with dateToStringDate and read back with dateStringToDate in
        // setFromRemote, so those two helpers have to keep matching formats.
        json.put("birthdate", DateUtil.dateToStringDate(mBirthDate));
        json.put("gender", mGender.getValue());
        json.put("weight", mWeight);
        json.put("size", mSize);
        json.put("feverAlertTemperature", mFeverAlertTemperature);
        json.put("enablePositionAlert", mEnablePositionAlert);
        json.put("picture", mPicture);

        JSONObject json1 = new JSONObject();
        json1.put("code", "data");
        json1.put("value", json.toString());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json1);

        JSONObject json2 = new JSONObject();
        json2.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        json2.put("serialNumber", mChildId);
        json2.put("eventDate", DateUtil.dateToIsoString(mDate));
        json2.put("value", jsonArray.toString());

        return json2;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setBirthDate(Date birthDate) {
        mBirthDate = birthDate;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

    public void setFeverAlertTemperature(float feverAlertTemperature) {
        mFeverAlertTemperature = feverAlertTemperature;
    }

    public void setEnablePositionAlert(boolean enablePositionAlert) {
        mEnablePositionAlert = enablePositionAlert;
    }

    public void setSent(boolean sent) {
        mSent = sent;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setChildId(String childId) {
        mChildId = childId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Long getId() {
        return mId;
    }

    public String getChildId() {
        return mChildId;
    }

    public void setFromRemote(JSONObject object) {

        try {
            Date date = DateUtil.isoStringToDate(object.getString("eventDate"));
            // Strict comparison: a profile dated the same as the stored one is ignored, so
            // replaying it changes nothing.
            if (mDate.before(date)) {
                // The incoming value is parsed directly as the profile object, not as the array of
                // coded entries that toJson writes. If it is not an object string this throws
                // before any field changes; the opt calls after it never throw, and missing keys
                // yield "", 0, or the defaults passed in.
                JSONObject value = new JSONObject(object.getString("value"));
                mFirstName = value.optString("firstname");
                mLastName = value.optString("lastname");
                mBirthDate = DateUtil.dateStringToDate(value.optString("birthdate"));
                mGender = Gender.fromValue(value.optInt("gender"));
                // A missing weight becomes 0; optDouble's own default, NaN, cannot be serialized.
                mWeight = (float) value.optDouble("weight", 0);
                mSize = value.optInt("size");
                mFeverAlertTemperature = (float) value.optDouble("feverAlertTemperature", 38.4);
                mPicture = value.optString("picture");
                mEnablePositionAlert = value.optBoolean("enablePositionAlert", true);
                // Date and sent flag are set last, after every profile field has been read.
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
        AppDatabase.getInstance(context).childInformationDao().save(this);
    }


}
