/*
 * Represents a user comment event: a CommentType plus free text for a child at a given time.
 * toJson encodes it for upload, and newFromRemote rebuilds one from a received event. onSent flags
 * it as sent and saves it through commentDao.
 */
package com.zaldelin.tucky.models.event;

import android.content.Context;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Event implements OnProviderListener {
    private Long mId;
    private CommentType mType;
    private String mContent;

    public Comment() {}

    public Comment(Date date, String child_serial_number, CommentType type, String content, boolean sent) {
        super(date, child_serial_number, sent);
        mType = type;
        mContent = content;
    }

    public void setType(CommentType type){
        mType = type;
    }

    public String getContent() {
        return mContent;
    }

    public CommentType getType() { return mType; }

    /**
     * The type and text go into an object that is stringified into the entry's "value". The array
     * holding that entry is stringified again into the event's "value". For EAT with the text
     * "bottle", the inner string is {"type":4,"comment":"bottle"}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObjectValue = new JSONObject();
        jsonObjectValue.put("type", mType.toInt());
        jsonObjectValue.put("comment", mContent);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "comment");
        jsonObject.put("value", jsonObjectValue.toString());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);

        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        jsonEvent.put("serialNumber", getChildId());
        jsonEvent.put("eventDate", DateUtil.dateToIsoString(getDate()));
        jsonEvent.put("value", jsonArray.toString());
        return jsonEvent;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"Comment %s : (%s) %s", getDate(), mType.name(), mContent);
    }

    /**
     * Reads the event date, then parses the event's "value" string as an object holding "comment"
     * and "type". A missing key throws JSONException to the caller, and an unmatched type becomes
     * UNDEFINE. Remote comments are created already marked as sent.
     */
    public static Comment newFromRemote(String serialNumber, JSONObject eventContent) throws JSONException {
        Date date = DateUtil.isoStringToDate(eventContent.getString("eventDate"));
        JSONObject valueContent = new JSONObject(eventContent.getString("value"));
        String content = valueContent.getString("comment");
        CommentType type = CommentType.fromInt(valueContent.getInt("type"));
        return new Comment(date, serialNumber, type, content, true);
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    /**
     * Saves the comment again through commentDao with the sent flag set, so the stored copy
     * reflects the upload.
     */
    @Override
    public void onSent(Context context) {
        setSent(true);
        AppDatabase.getInstance(context).commentDao().save(this);
    }
}
