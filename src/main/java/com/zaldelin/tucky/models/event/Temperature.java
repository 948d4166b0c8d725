/*
 * Represents a temperature reading for a child with its TemperatureColor class. toJson encodes it
 * for upload, and newFromRemote rebuilds one from received data. onSent flags it as sent and
 * stores it through temperatureDao.
 */
package com.zaldelin.tucky.models.event;

import android.content.Context;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Temperature extends Event implements OnProviderListener {

    /**
     * Row id. It stays null until setId is called.
     */
    private Long mId;
    private float mValue;
    private TemperatureColor mColor;

    public Long getId() {
        return mId;
    }

    public Temperature(Date date, String child_serial_number, float temperature, TemperatureColor color, boolean sent) {
        super(date, child_serial_number, sent);
        mValue = temperature;
        mColor = color;
    }

    public float getValue() {
        return mValue;
    }

    public TemperatureColor getColor() {
        return mColor;
    }

    /**
     * Two entries, the reading and the color code, go into one array that is stringified into the
     * event's "value". For 37.5 with GREEN it gives
     * [{"code":"temperature","value":37.5},{"code":"color","value":2}].
     */
    public JSONObject toJson() throws org.json.JSONException {
        JSONObject jsonObjectTemperature = new JSONObject();
        jsonObjectTemperature.put("code", "temperature");
        jsonObjectTemperature.put("value", mValue);

        JSONObject jsonObjectColor = new JSONObject();
        jsonObjectColor.put("code", "color");
        jsonObjectColor.put("value", mColor.toInt());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObjectTemperature);
        jsonArray.put(jsonObjectColor);

        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        jsonEvent.put("serialNumber", getChildId());
        jsonEvent.put("eventDate", DateUtil.dateToIsoString(getDate()));
        jsonEvent.put("value", jsonArray.toString());

        return jsonEvent;
    }

    @Override
    public String toString() {
        // Formats with the default locale, so the decimal separator follows it; for example, 37,50
        // under a French locale.
        return String.format(Locale.getDefault(),"Temperature %s : %.2f°C (%s)", getDate(), mValue, mColor.name());
    }

    /**
     * Expects the remote "value" to be a JSON string holding an object with "temperature" and
     * "color". The double is narrowed to float, an unmatched color code becomes UNDEFINE, and a
     * missing key throws JSONException. The result is marked as already sent.
     */
    public static Temperature newFromRemote(String serialNumber, JSONObject eventContent) throws JSONException {
        Date date = DateUtil.isoStringToDate(eventContent.getString("eventDate"));
        JSONObject valueContent = new JSONObject(eventContent.getString("value"));
        float temperature = (float) valueContent.getDouble("temperature");
        TemperatureColor color = TemperatureColor.fromInt(valueContent.getInt("color"));
        return new Temperature(date, serialNumber, temperature, color, true);
    }

    /**
     * Saves the reading again through temperatureDao with the sent flag set, so the stored copy
     * reflects the upload.
     */
    @Override
    public void onSent(Context context) {
        setSent(true);
        AppDatabase.getInstance(context).temperatureDao().save(this);
    }

    public void setId(Long id) {
        this.mId = id;
    }
}
