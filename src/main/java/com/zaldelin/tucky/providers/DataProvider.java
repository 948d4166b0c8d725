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
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.dao.DayDao;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is responsible to upload app-modified data to the server and to create new updated data for
 * the app reading data in the server
 */

public class DataProvider {

    /**
     * Log tag shared by every message of this class.
     */
    private static final String TAG = DataProvider.class.getSimpleName();

    /**
     * Content type for the JSON bodies posted to the hub.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Maximum number of data items per POST; for example 120 pending items go out as parts of 50,
     * 50 and 20.
     */
    private static final int dataPartSize = 50;

    /**
     * Get the new data for all the app's children and send them to the server
     *
     * @param context application context
     */
    static void sendData(Context context) {
        // Both lists are filled in step by getData, so item i of the data list always belongs to
        // listener i.
        ArrayList<JSONObject> childrenDataList = new ArrayList<>();
        ArrayList<OnProviderListener> listeners = new ArrayList<>();

        // Gathers every model that is not yet marked as sent.
        getData(context, childrenDataList, listeners);

        // Split the total data list in smaller lists to help the server
        for (int i = 0, size = childrenDataList.size(); i < size; i += dataPartSize) {
            List<JSONObject> dataPart = childrenDataList.subList(i, Math.min(size, i + dataPartSize));
            // Uses the data list size for the bounds, which holds only because both lists have the
            // same length.
            List<OnProviderListener> listenerPart = listeners.subList(i, Math.min(size, i + dataPartSize));
            Log.i(TAG, String.format("Send %d data", dataPart.size()));
            sendDataPart(context, dataPart, listenerPart);
        }
    }

    /**
     * Send a list of data to the server
     *
     * @param context   application context
     * @param dataPart  list of new data to send
     * @param listeners listeners to alert when data has been successfully sent
     */
    private static void sendDataPart(Context context, List<JSONObject> dataPart, List<OnProviderListener> listeners) {
        // An empty part makes no request.
        if (dataPart.size() == 0)
            return;
        try {
            // Alerts go to a separate endpoint in sendAlert; everything else is posted here as one
            // JSON array.
            String urlString = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/data";

            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .post(RequestBody.create(JSON, new JSONArray(dataPart).toString()))
                    .build();

            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

            // For these codes the body holds one result per posted item, in the order they were
            // posted.
            if (response.code() == 201 || response.code() == 401) {
                // The body can only be read once, so it is parsed here in a single pass.
                JSONArray responseDataArray = new JSONArray(response.body().string());
                for (int i = 0; i < responseDataArray.length(); i++) {
                    // Result i is matched to listener i, so the server must answer in request
                    // order; an item is marked sent only through its own listener, and only when
                    // the hub accepted it.
                    JSONObject jsonObject = responseDataArray.getJSONObject(i);
                    if (jsonObject.getInt("code") == 201) {
                        // data sent
                        listeners.get(i).onSent(context);
                    } else Log.e(TAG, "Response code: " + jsonObject.getInt("code"));
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            // Failed items keep their unsent flag and are picked up again by the next sendData.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Create new data for all children from models
     *
     * @param context          application context
     * @param childrenDataList empty list to fill with new data for each child
     * @param listeners        empty list to fill with the models matching each data
     */
    private static void getData(Context context, ArrayList<JSONObject> childrenDataList,
                                ArrayList<OnProviderListener> listeners) {
        // Each child is expected to already have an information, battery and position row, since
        // their flags are read without a null check.
        AppDatabase db = AppDatabase.getInstance(context);

        // toJson runs before either add, so an item that fails to serialise is added to neither
        // list and the two lists stay aligned; the loop still stops at that item.
        try {
            // Add children information, battery and position
            for (Child child : db.childDao().getAll()) {
                // Single per-child models are sent only when changed locally; events below come as
                // lists of every unsent row.
                ChildInformation information = db.childInformationDao().get(child.getId());
                if (!information.isSent()) {
                    childrenDataList.add(information.toJson());
                    listeners.add(information);
                }
                ChildBattery battery = db.childBatteryDao().get(child.getId());
                if (!battery.isSent()) {
                    childrenDataList.add(battery.toJson());
                    listeners.add(battery);
                }
                ChildPosition position = db.childPositionDao().get(child.getId());
                if (!position.isSent()) {
                    childrenDataList.add(position.toJson());
                    listeners.add(position);
                }
            }
            // Add temperatures
            for (Temperature temperature : db.temperatureDao().getNoSent()) {
                childrenDataList.add(temperature.toJson());
                listeners.add(temperature);
            }
            // Add comments
            for (Comment comment : db.commentDao().getNoSent()) {
                childrenDataList.add(comment.toJson());
                listeners.add(comment);
            }
            // Add connections
            for (Connection connection : db.connectionDao().getNoSent()) {
                childrenDataList.add(connection.toJson());
                listeners.add(connection);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send alerts when they do not have been sent
     *
     * @param context  application context
     */
    public static void sendAlerts(Context context) {
        // Alerts are posted one at a time to their own endpoint, not batched with the other data.
        Log.i(TAG, "Send alerts");
        try {
            // The first failing alert ends the loop; it and the ones after it stay unsent for a
            // later call.
            for (Alert alert : AppDatabase.getInstance(context).alertDao().getNoSent()) {
                sendAlert(context, alert);
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Send a specific alert to the server
     *
     * @param context application context
     * @param alert   alert to send
     * @throws IOException if the request fails or the server does not accept the alert
     */
    private static void sendAlert(Context context, Alert alert) throws IOException {
        // The alert time is sent as an ISO string built by DateUtil.
        JSONObject jsonAlert = new JSONObject();
        try {
            jsonAlert.put("child_id", alert.getChildId());
            jsonAlert.put("alert_type", alert.getType().toInt());
            jsonAlert.put("alert_time", DateUtil.dateToIsoString(alert.getDate()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url(context.getString(R.string.url_api_send_alert))
                .header("Authorization", "Bearer " + User.getInstance().getToken())
                .post(RequestBody.create(JSON, jsonAlert.toString()))
                .build();
        // Runs synchronously, so this must not be called on the main thread.
        Response response = AppController.getInstance().getOkHttpClient()
                .newCall(request).execute();

        // Failed to send the alert because of server issues
        if (response.code() != 200) {
            throw new IOException(String.format(Locale.getDefault(), "[%d] %s",
                    response.code(), response.body().string()));
        }
        // The sent flag is stored only after the server accepted the alert, so a failed call
        // leaves it to be sent again.
        response.close();
        alert.setSent(true);
        AppDatabase.getInstance(context).alertDao().update(alert);
    }

    /**
     * Get the latest data for children
     *
     * @param context     application context
     * @param child child to get the latest data
     */
    static void getLastInformation(Context context, Child child) {
        Log.i(TAG, "Get information for " + child);
        try {
            // count=1 asks for the most recent "data" entry of this child only.
            String urlString = context.getString(R.string.hub_numerique_base_url) +
                    String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s?count=1",
                            context.getString(R.string.hub_numerique_child_box_number),
                            child.getId(),
                            "data");

            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

            if (response.code() == 200) {
                JSONObject responseDataObject = new JSONObject(response.body().string());
                JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                if (responseDataArray.length() > 0) {
                    ChildInformation childInformation;
                    // The existing row is updated in place rather than replaced, so fields not set
                    // from the remote entry are kept.
                    ChildInformationDao childInformationDao = AppDatabase.getInstance(context).childInformationDao();
                    childInformation = childInformationDao.get(child.getId());
                    childInformation.setFromRemote(responseDataArray.getJSONObject(0));
                    childInformationDao.save(childInformation);

                    // Signal data update
                    AppController.getInstance().signalDataUpdateFor(child.getId());
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Get the latest position of the child and create position data from it
     *
     * @param context     application context
     * @param child child object from which to get the position
     */
    static void getLastPosition(Context context, Child child) {
        Log.i(TAG, "Get position for " + child);
        try {
            // count=1 asks for the most recent "state" entry of this child only.
            String urlString = context.getString(R.string.hub_numerique_base_url) +
                    String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s?count=1",
                            context.getString(R.string.hub_numerique_child_box_number),
                            child.getId(),
                            "state");

            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

            if (response.code() == 200) {
                JSONObject responseDataObject = new JSONObject(response.body().string());
                JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                if (responseDataArray.length() > 0) {
                    // A new position is built from the remote entry and saved in place of the
                    // stored one; no data update is signalled here.
                    ChildPosition childPosition = new ChildPosition(child.getId());
                    childPosition.setFromRemote(responseDataArray.getJSONObject(0));

                    AppDatabase.getInstance(context).childPositionDao().save(childPosition);
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Get the latest battery data of the child and save it
     *
     * @param context application context
     * @param child   child object from which to get the battery
     */
    static void getLastBattery(Context context, Child child) {
        Log.i(TAG, "Get battery for " + child);
        try {
            // count=1 asks for the most recent "battery" entry of this child only.
            String urlString = context.getString(R.string.hub_numerique_base_url) +
                    String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s?count=1",
                            context.getString(R.string.hub_numerique_child_box_number),
                            child.getId(),
                            "battery");

            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

            if (response.code() == 200) {
                JSONObject responseDataObject = new JSONObject(response.body().string());
                JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                if (responseDataArray.length() > 0) {
                    // A new battery object is built from the remote entry; no data update is
                    // signalled here.
                    ChildBattery childBattery = new ChildBattery(child.getId());
                    childBattery.setFromRemote(responseDataArray.getJSONObject(0));

                    AppDatabase.getInstance(context).childBatteryDao().save(childBattery);
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Get the most recent temperature
     *
     * @param context   application context
     * @param child child for whom the temperature will be get
     */
    static void getLastTemperature(Context context, Child child) {
        Log.i(TAG, String.format("Get last temperature for %s", child.toString()));
        try {
            // Same request as the day fetch below, but limited to the newest "temperature_color"
            // entry.
            String urlString = context.getString(R.string.hub_numerique_base_url) +
                    String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s",
                            context.getString(R.string.hub_numerique_child_box_number),
                            child.getId(),
                            "temperature_color");

            Request request = new Request.Builder()
                    .url(urlString + "?count=1")
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.code() == 200) {
                JSONObject responseDataObject = new JSONObject(response.body().string());
                JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                if (responseDataArray.length() > 0) {
                    // The newest entry is stored as one more temperature event.
                    Temperature temperature = Temperature.newFromRemote(child.getId(), responseDataArray.getJSONObject(0));
                    AppDatabase.getInstance(context).temperatureDao().save(temperature);
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Get the most recent connection
     *
     * @param context   application context
     * @param child child for whom the connection status will be get
     * @return the saved connection, or null if none was received
     */
    static Connection getLastConnection(Context context, Child child) {
        Log.i(TAG, String.format("Get last connection for %s", child.toString()));
        try {
            // Same request as the day fetch below, but limited to the newest "connection" entry.
            String urlString = context.getString(R.string.hub_numerique_base_url) +
                    String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s",
                            context.getString(R.string.hub_numerique_child_box_number),
                            child.getId(),
                            "connection");

            Request request = new Request.Builder()
                    .url(urlString + "?count=1")
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

            if (response.code() == 200) {
                JSONObject responseDataObject = new JSONObject(response.body().string());
                JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                if (responseDataArray.length() > 0) {
                    // The saved object is also returned so the caller can use it without reading
                    // the database again.
                    Connection connection = Connection.newFromRemote(child.getId(), responseDataArray.getJSONObject(0));
                    AppDatabase.getInstance(context).connectionDao().save(connection);
                    return connection;
                }
            } else throw new IOException(String.format(
                    Locale.getDefault(),
                    "[%d] %s",
                    response.code(),
                    response.body().string()));
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
        // Reached both when the hub had no entry and when the request or parsing failed.
        return null;
    }

    /**
     * Get the data that might be missing for a particular day
     *
     * @param context application context
     * @param childId id of the child
     * @param year    year of the date
     * @param month   month of the date
     * @param day     day of the date
     */
    static void getDayData(Context context, String childId, int year, int month, int day) {
        DayDao dayDao = AppDatabase.getInstance(context).dayDao();
        // Returns null when this child and date were never synced.
        Day date = dayDao.get(childId, year, month, day);

        // Create the day if day does not exist
        if (date == null)
            date = new Day(childId, year, month, day, DayStatus.NO_SYNC);

        // Get Day date from Day object
        Date startDate = date.getStartDate();
        // The day's start and end dates bound the three remote queries below.
        Date endDate = date.getEndDate();

        // Get temperatures, connections and comments of the day from remote
        // Check request status to know if data sync is a success
        int temperatureRequestStatus = getTemperaturesBetween(context, childId, startDate, endDate);
        // Each fetch stores its own results, so a later failure does not undo what an earlier one
        // saved.
        int connectionRequestStatus = getConnectionsBetween(context, childId, startDate, endDate);
        int commentRequestStatus = getCommentsBetween(context, childId, startDate, endDate);

        // Update sync status if all the requests are successful
        if (temperatureRequestStatus != -1 && connectionRequestStatus != -1 && commentRequestStatus != -1)
            date.setStatus(DayStatus.SYNC);
        else if (date.getStatus() == DayStatus.NO_SYNC)
            // Mark the sync as failed only if the day has not already been synced
            date.setStatus(DayStatus.SYNC_FAILED);

        // The day is saved in every case, so a new day is stored even when its sync failed.
        dayDao.save(date);
    }

    /**
     * Get the temperatures between two days
     *
     * @param context   application context
     * @param child child for whom to get the temperatures
     * @param from      first day of the period
     * @param to        last day of the period
     * @return number of temperatures received if the request was successful, -1 otherwise
     */
    @SuppressWarnings("SameParameterValue")
    private static int getTemperaturesBetween(Context context, String child, Date from, Date to) {
        Log.i(TAG, String.format("Get temperatures for %s between %s and %s ", child, from, to));
        ArrayList<JSONObject> temperatures = new ArrayList<>();
        // Locale.US keeps the page size written with ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "?count=%d&startDate=%s&endDate=%s",
                1000, DateUtil.dateToIsoString(from), DateUtil.dateToIsoString(to));
        try {
            // The first page uses the query built above; each later page uses the query the server
            // returns, and an empty string ends the loop.
            while (!url.equals("")) {
                // nextResults is appended to this path, so it must be a query string relative to
                // it.
                String urlString = context.getString(R.string.hub_numerique_base_url) +
                        String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s",
                                context.getString(R.string.hub_numerique_child_box_number),
                                child,
                                "temperature_color");
                Request request = new Request.Builder()
                        .url(urlString + url)
                        .header("Authorization", "Bearer " + User.getInstance().getToken())
                        .get()
                        .build();
                Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

                if (response.code() == 200) {
                    JSONObject responseDataObject = new JSONObject(response.body().string());
                    JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                    // Save the temperature in a list to save them in the app database at the same
                    // time
                    for (int i = 0; i < responseDataArray.length(); i++) {
                        temperatures.add(responseDataArray.getJSONObject(i));
                    }
                    // Get the url to the next page if data are not all returned yet
                    url = responseDataObject.getString("nextResults");
                } else throw new IOException(String.format(
                        Locale.getDefault(),
                        "[%d] %s",
                        response.code(),
                        response.body().string()));
            }

            // Parse temperature data and save them in the app database
            ArrayList<Temperature> temperatureEvents = new ArrayList<>();
            for (JSONObject temperatureData : temperatures) {
                temperatureEvents.add(Temperature.newFromRemote(child, temperatureData));
            }
            AppDatabase.getInstance(context).temperatureDao().save(temperatureEvents);

            // Signal data update
            AppController.getInstance().signalDataUpdateFor(child);

            return temperatures.size();
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
        return -1;
    }

    /**
     * Get the connections between two days
     *
     * @param context   application context
     * @param child child for whom to get the connections
     * @param from      first day of the period
     * @param to        last day of the period
     * @return number of connections received if the request was successful, -1 otherwise
     */
    @SuppressWarnings("SameParameterValue")
    private static int getConnectionsBetween(Context context, String child, Date from, Date to) {
        Log.i(TAG, String.format("Get connections for %s between %s and %s ", child, from, to));
        ArrayList<JSONObject> connections = new ArrayList<>();
        // Locale.US keeps the page size written with ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "?count=%d&startDate=%s&endDate=%s",
                1000, DateUtil.dateToIsoString(from), DateUtil.dateToIsoString(to));
        try {
            // Pages are followed until the server returns an empty nextResults.
            while (!url.equals("")) {
                // nextResults is appended to this path, so it must be a query string relative to
                // it.
                String urlString = context.getString(R.string.hub_numerique_base_url) +
                        String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s",
                                context.getString(R.string.hub_numerique_child_box_number),
                                child,
                                "connection");
                Request request = new Request.Builder()
                        .url(urlString + url)
                        .header("Authorization", "Bearer " + User.getInstance().getToken())
                        .get()
                        .build();
                Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

                if (response.code() == 200) {
                    JSONObject responseDataObject = new JSONObject(response.body().string());
                    JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                    // Save the connection in a list to save them in the app database at the same
                    // time
                    for (int i = 0; i < responseDataArray.length(); i++) {
                        connections.add(responseDataArray.getJSONObject(i));
                    }
                    // Get the url to the next page if data are not all returned yet
                    url = responseDataObject.getString("nextResults");
                } else throw new IOException(String.format(
                        Locale.getDefault(),
                        "[%d] %s",
                        response.code(),
                        response.body().string()));
            }

            // Parse connection data and save them in the app database
            ArrayList<Connection> connectionEvents = new ArrayList<>();
            for (JSONObject connectionData : connections) {
                connectionEvents.add(Connection.newFromRemote(child, connectionData));
            }
            AppDatabase.getInstance(context).connectionDao().save(connectionEvents);

            // Signal data update
            AppController.getInstance().signalDataUpdateFor(child);

            return connections.size();
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
        return -1;
    }

    /**
     * Get the comments between two days
     *
     * @param context   application context
     * @param child child for whom to get the comments
     * @param from      first day of the period
     * @param to        last day of the period
     * @return number of comments received if the request was successful, -1 otherwise
     */
    @SuppressWarnings("SameParameterValue")
    private static int getCommentsBetween(Context context, String child, Date from, Date to) {
        Log.i(TAG, String.format("Get comments for %s between %s and %s ", child, from, to));
        ArrayList<JSONObject> comments = new ArrayList<>();
        // Locale.US keeps the page size written with ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "?count=%d&startDate=%s&endDate=%s",
                1000, DateUtil.dateToIsoString(from), DateUtil.dateToIsoString(to));
        try {
            // Pages are followed until the server returns an empty nextResults.
            while (!url.equals("")) {
                // nextResults is appended to this path, so it must be a query string relative to
                // it.
                String urlString = context.getString(R.string.hub_numerique_base_url) +
                        String.format("/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s",
                                context.getString(R.string.hub_numerique_child_box_number),
                                child,
                                "comment");
                Request request = new Request.Builder()
                        .url(urlString + url)
                        .header("Authorization", "Bearer " + User.getInstance().getToken())
                        .get()
                        .build();
                Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();

                if (response.code() == 200) {
                    JSONObject responseDataObject = new JSONObject(response.body().string());
                    JSONArray responseDataArray = responseDataObject.getJSONArray("results");
                    // Save the comments in a list to save them in the app database at the same
                    // time
                    for (int i = 0; i < responseDataArray.length(); i++) {
                        comments.add(responseDataArray.getJSONObject(i));
                    }
                    // Get the url to the next page if data are not all returned yet
                    url = responseDataObject.getString("nextResults");
                } else throw new IOException(String.format(
                        Locale.getDefault(),
                        "[%d] %s",
                        response.code(),
                        response.body().string()));
            }

            // Parse comments data and save them in the app database
            ArrayList<Comment> commentEventList = new ArrayList<>();
            for (JSONObject commentData : comments) {
                commentEventList.add(Comment.newFromRemote(child, commentData));
            }
            AppDatabase.getInstance(context).commentDao().save(commentEventList);

            // Signal data update
            AppController.getInstance().signalDataUpdateFor(child);

            return comments.size();
        } catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
        return -1;
    }
}
