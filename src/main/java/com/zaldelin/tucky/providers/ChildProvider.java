/*
 * Keeps the children stored in the local database in step with the objects registered on the hub.
 * mergeChildList first pushes pending local changes: it creates each unsent child on the hub and
 * deletes each child marked deleted. It then downloads the hub's object list and keeps only
 * objects whose boxNumber matches the configured child box number. Serials missing locally get
 * local records, and local children the hub no longer lists are removed. Every HTTP call uses the
 * blocking execute(), so these methods must not run on Android's main thread. Each call
 * authenticates with the current User's token.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;
import android.util.Log;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.User;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildProvider {

    private static final String TAG = ChildProvider.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Merge locally saved children list with the one stored in the Hub Numérique
     * @param context Context of the caller
     * @return Whether or not merging was successful
     */
    static boolean mergeChildList(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        for(Child child : db.childDao().getNotSent()) {
            Log.d(TAG, "Create child " + child.getId() + "...");
            if(!createChild(context, child)) {
                Log.d(TAG, "Failed");
                return false;
            }
        }
        for(Child child : db.childDao().getDeleted()) {
            Log.d(TAG, "Delete child " + child.getId() + "...");
            if(!deleteChild(context, child)) {
                Log.d(TAG, "Failed");
                return false;
            }
        }

        try {
            // Get objects list
            String url = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/objects";
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            OkHttpClient client = AppController.getInstance().getOkHttpClient();
            // Blocks until the hub answers or the call throws; the IOException is caught below.
            Response response = client.newCall(request).execute();

            if(response.code() == 200) {
                JSONObject jsonResponse = new JSONObject(response.body().string());
                JSONArray objectsArray = jsonResponse.getJSONArray("results");

                ArrayList<String> serialNumbers = new ArrayList<>();
                for(int i=0; i<objectsArray.length(); i++) {
                    JSONObject object = objectsArray.getJSONObject(i);
                    // Objects of other kinds on the account are skipped, so they never become
                    // children.
                    if(object.getString("boxNumber").equals(context.getString(R.string.hub_numerique_child_box_number))) {
                        serialNumbers.add(object.getString("serialNumber"));
                    }
                }

                // Read after the push phase, so children just deleted on the hub are already gone
                // locally and children just created are included.
                ArrayList<String> locallySerialNumbers = new ArrayList<>();
                for(Child child : AppDatabase.getInstance(context).childDao().getAll()) {
                    locallySerialNumbers.add(child.getId());
                }

                // Create missing locally stored children
                for(String serialNumber : serialNumbers) {
                    if(!locallySerialNumbers.contains(serialNumber)) {
                        Log.d(TAG, "Create child " + serialNumber + " locally...");

                        // Each new child also gets information, position and battery rows keyed by
                        // its serial and a messaging topic named after the serial. Listeners are
                        // then signalled and its latest data is requested.
                        Child child = new Child(serialNumber, false, true);
                        ChildInformation childInformation = new ChildInformation(serialNumber);
                        ChildPosition childPosition = new ChildPosition(serialNumber);
                        ChildBattery childBattery = new ChildBattery(serialNumber);
                        db.childDao().save(child);
                        db.childInformationDao().save(childInformation);
                        db.childBatteryDao().save(childBattery);
                        db.childPositionDao().save(childPosition);
                        FirebaseMessaging.getInstance().subscribeToTopic(serialNumber);
                        AppController.getInstance().signalChildUpdate();

                        DataProvider.getLastInformation(context, child);
                    }
                }

                // Delete locally stored children that are not registered in Hub Numerique, and
                // unsubscribe from their messaging topics
                for(String serialNumber : locallySerialNumbers) {
                    // The local child is removed and its topic unsubscribed, so its messages stop
                    // arriving.
                    if(!serialNumbers.contains(serialNumber)) {
                        Log.d(TAG, "Delete child " + serialNumber + " locally...");
                        db.childDao().delete(db.childDao().get(serialNumber));
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(serialNumber);
                        AppController.getInstance().signalChildUpdate();
                    }
                }
            } else {
                // Any status other than 200 becomes an IOException, so one catch does the logging
                // and returns false.
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }
        } catch(JSONException|IOException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Create a new Child instance in the Hub Numérique
     * @param context Context of the caller
     * @param child Child to create
     * @return Whether or not creation was successful
     */
    private static boolean createChild(Context context, Child child) {
        try {
            String requestString = new JSONObject()
                    .put("boxNumber", context.getString(R.string.hub_numerique_child_box_number))
                    .put("serialNumber", child.getId())
                    .put("provider", "Acme Devices")
                    .put("model", "Tucky")
                    .put("name", "Tucky")
                    .toString();
            String url = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/objects";
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .post(RequestBody.create(JSON, requestString))
                    .build();
            OkHttpClient client = AppController.getInstance().getOkHttpClient();
            Response response = client.newCall(request).execute();

            // A 409 conflict is accepted like 201, so a child the hub already holds is still
            // marked as sent.
            if(response.code() == 201 || response.code() == 409) {
                response.close();
                child.setSent(true);
                AppDatabase.getInstance(context).childDao().update(child);
                // Runs only after the child is marked sent and saved; this is the last step before
                // returning true.
                DataProvider.sendData(context);
            } else {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }
        } catch(JSONException|IOException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Delete a Child instance in the Hub Numérique
     * @param context Context of the caller
     * @param child Child to delete
     * @return Whether or not deletion was successful
     */
    private static boolean deleteChild(Context context, Child child) {
        try {
            // The object is addressed by the configured box number and the child's serial, the
            // same pair used when creating it.
            String url = context.getString(R.string.hub_numerique_base_url) + String.format("/hub/v2/objects/boxNumber/%s/serialNumber/%s", context.getString(R.string.hub_numerique_child_box_number), child.getId());
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .delete()
                    .build();
            OkHttpClient client = AppController.getInstance().getOkHttpClient();
            Response response = client.newCall(request).execute();

            // The local record is removed only after the hub confirms with 204; on any other
            // status it stays in place and false is returned.
            if(response.code() == 204) {
                AppDatabase.getInstance(context).childDao().delete(child);
            } else {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }
        } catch(IOException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }

        return true;
    }
}
