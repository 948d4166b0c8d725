/*
 * Seeds the local database with demo children read from the bundled raw JSON resource. loadData
 * parses the whole resource through getJsonObject. For each entry of the "children" array it
 * generates one UUID, which ties together the child, battery, position and information rows and
 * every temperature, comment and connection event saved for that child. Event dates in the file
 * are second offsets from one timestamp taken when loading starts, so the demo timeline sits
 * around the moment it is loaded. A parse or read failure stops the loop and is reported in a
 * toast.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestMode {

    public static void loadData(Context context) {
        // Captured once, before the loop, so every event of every child is offset from the same
        // instant and their spacing matches the file exactly.
        final long currentTime = (new Date()).getTime();

        try {
            JSONObject inputFile = getJsonObject(context, R.raw.guest_mode);
            if (inputFile == null) {
                return;
            }
            JSONArray children = inputFile.getJSONArray("children");
            for (int i = 0; i < children.length(); i++) {
                JSONObject childJSON = children.getJSONObject(i);
                // Infos
                JSONObject informationsJSON = childJSON.getJSONObject("information");
                // A random id is made for each child, so calling loadData twice stores a second
                // copy of each demo child instead of overwriting the first.
                String id = UUID.randomUUID().toString();
                String firstName = informationsJSON.getString("firstName");
                String lastName = informationsJSON.getString("lastName");
                Gender gender = Gender.fromValue(informationsJSON.getInt("gender"));
                Date birthDate = new Date(informationsJSON.getLong("birthDate"));
                float weight = (float)informationsJSON.getDouble("weight");
                int size = informationsJSON.getInt("size");
                float feverAlertTemperature = (float)informationsJSON.getDouble("feverAlertTemperature");
                String pic = informationsJSON.getString("picture");

                // Create objects
                Child child = new Child(id, false, false);
                // The battery level starts at 0 and the position as unknown. The battery, position
                // and information rows are stamped with the real current time, not with an offset
                // from the file.
                ChildBattery battery = new ChildBattery(id, true, new Date(), 0);
                ChildPosition position = new ChildPosition(id, true, new Date(), Position.POSITION_UNKNOWN);
                ChildInformation childInfo = new ChildInformation(id, false, new Date(), firstName, lastName, birthDate, weight, size, gender, pic, feverAlertTemperature, true);
                // Save
                AppDatabase db = AppDatabase.getInstance(context);
                db.childDao().save(child);
                db.childBatteryDao().save(battery);
                db.childPositionDao().save(position);
                db.childInformationDao().save(childInfo);

                // Events
                JSONObject eventsJSON = childJSON.getJSONObject("events");
                // Temperature
                JSONArray temperaturesJSON = eventsJSON.getJSONArray("temperatures");
                Log.e("GuestMode", String.valueOf(temperaturesJSON.length()));
                for (int j = 0; j < temperaturesJSON.length(); j++) {
                    JSONObject dateJSON = temperaturesJSON.getJSONObject(j);
                    long seconds = dateJSON.getLong("date");
                    // "date" holds seconds relative to load time and is multiplied by 1000 to get
                    // milliseconds. For example, -7200 gives a reading two hours before loadData
                    // ran, and a positive value places the event after it.
                    Date date = new Date(currentTime + seconds*1000);
                    float value = (float)dateJSON.getDouble("value");
                    // Colors, comment types and connection statuses are stored as ints in the file
                    // and mapped through each enum's fromInt lookup.
                    TemperatureColor color = TemperatureColor.fromInt(dateJSON.getInt("color"));
                    Temperature temperature = new Temperature(date, id, value, color, true);
                    db.temperatureDao().save(temperature);
                }
                // Comments
                JSONArray commentsJSON = eventsJSON.getJSONArray("comments");
                for (int j = 0; j < commentsJSON.length(); j++) {
                    JSONObject dateJSON = commentsJSON.getJSONObject(j);
                    long seconds = dateJSON.getLong("date");
                    Date date = new Date(currentTime + seconds*1000);
                    CommentType type = CommentType.fromInt(dateJSON.getInt("type"));
                    String content = dateJSON.getString("content");
                    Comment comment = new Comment(date, id, type, content, true);
                    db.commentDao().save(comment);
                }
                // Connections
                JSONArray connectionsJSON = eventsJSON.getJSONArray("connections");
                for (int j = 0; j < connectionsJSON.length(); j++) {
                    JSONObject dateJSON = connectionsJSON.getJSONObject(j);
                    long seconds = dateJSON.getLong("date");
                    Date date = new Date(currentTime + seconds*1000);
                    ConnectionStatus status = ConnectionStatus.fromInt(dateJSON.getInt("status"));
                    Connection connection = new Connection(date, id, status, true);
                    db.connectionDao().save(connection);
                }
            }
        } catch (JSONException|IOException e) {
            // A missing key, a wrong value type or an unreadable resource skips all remaining
            // children. Children handled earlier have already been passed to the DAOs. The
            // exception message is shown to the user as a short toast.
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the raw resource as UTF-8 text line by line and parses it as one JSON object. Lines
     * are joined without separators, which keeps valid JSON valid, because line breaks can only
     * sit between tokens. Read errors surface as IOException and malformed text as JSONException;
     * loadData catches both.
     */
    private static JSONObject getJsonObject(Context context, int id) throws IOException, JSONException {
        InputStream is = context.getResources().openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return new JSONObject(sb.toString());
    }
}
