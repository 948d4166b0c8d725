/*
 * Represents a connection-state event for a child. toJson and newFromRemote share one wire code
 * per status, which differs from ConnectionStatus.toInt. onSent flags the event as sent and stores
 * it through connectionDao.
 */
package com.zaldelin.tucky.models.event;

import android.content.Context;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends Event implements OnProviderListener {

    /**
     * Row id. It stays null until setId is called, and it is compared when two connections share a
     * date in Event.compareTo.
     */
    private Long mId;
    private ConnectionStatus mStatus;

    public Connection(Date date, String child_serial_number, ConnectionStatus status, boolean sent) {
        super(date, child_serial_number, sent);
        mStatus = status;
    }

    public Long getId() {
        return mId;
    }

    public void setStatus(ConnectionStatus status) {
        this.mStatus = status;
    }

    public ConnectionStatus getStatus() {
        return mStatus;
    }

    public JSONObject toJson() throws org.json.JSONException {
        JSONObject jsonValue = new JSONObject();
        jsonValue.put("code", "connection");
        // Wire codes are CONNECTED 1, DISCONNECTED 0, ASSOCIATED 2 and DISSOCIATED 3, whereas
        // toInt gives 3, 4, 1 and 2. newFromRemote reads the same wire codes back.
        switch (mStatus) {
            case CONNECTED:
                jsonValue.put("value", 1);
                break;
            case DISCONNECTED:
                jsonValue.put("value", 0);
                break;
            case ASSOCIATED:
                jsonValue.put("value", 2);
                break;
            case DISSOCIATED:
                jsonValue.put("value", 3);
                break;
        }

        // As in the other events, the array is stringified into the event's "value". For CONNECTED
        // it becomes [{"code":"connection","value":1}].
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonValue);

        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        jsonEvent.put("serialNumber", getChildId());
        jsonEvent.put("eventDate", DateUtil.dateToIsoString(getDate()));
        jsonEvent.put("value", jsonArray.toString());
        return jsonEvent;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"Connection %s : %s", getDate(), mStatus.name());
    }

    /**
     * Here the remote "value" is read directly as a number, not as a nested JSON string. Codes 0
     * to 3 invert toJson, and any other integer, such as 7, leaves UNDEFINE. If the value is
     * neither a number nor a boolean, the JSONException from getBoolean propagates. The result is
     * marked as already sent.
     */
    public static Connection newFromRemote(String serialNumber, JSONObject eventContent) throws JSONException {
        Date date = DateUtil.isoStringToDate(eventContent.getString("eventDate"));
        ConnectionStatus status = ConnectionStatus.UNDEFINE;
        try {
            switch (eventContent.getInt("value")) {
                case 0:
                    status = ConnectionStatus.DISCONNECTED;
                    break;
                case 1:
                    status = ConnectionStatus.CONNECTED;
                    break;
                case 2:
                    status = ConnectionStatus.ASSOCIATED;
                    break;
                case 3:
                    status = ConnectionStatus.DISSOCIATED;
                    break;
            }
        } catch (JSONException jsonException) {
            // Value sent as a boolean: connected or not
            status = eventContent.getBoolean("value") ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
        }
        return new Connection(date, serialNumber, status, true);
    }

    @Override
    public void onSent(Context context) {
        setSent(true);
        AppDatabase.getInstance(context).connectionDao().save(this);
    }

    public void setId(Long id) {
        this.mId = id;
    }
}
