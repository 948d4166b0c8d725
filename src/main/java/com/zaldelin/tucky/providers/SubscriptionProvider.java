/*
 * Downloads subscription periods for every Tucky stored in AppDatabase and saves each one as a
 * Subscription row. loadAllSubscriptions reads the Tucky list and sends one asynchronous OkHttp
 * GET per Tucky. Each response is handled later on an OkHttp thread, so the method returns before
 * anything is saved. The optional listener is called once for each Tucky whose response parsed
 * fully, not once for the whole batch.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;
import android.util.Log;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Subscription;
import com.zaldelin.tucky.models.Tucky;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeParseException;

public class SubscriptionProvider
{
    public interface OnSubscriptionProviderListener
    {
        void OnSubscriptionsLoaded(Tucky tucky);
    }

    private static final String TAG = SubscriptionProvider.class.getSimpleName();

    private static void loadSubscriptionsForTucky(final Context context, final Tucky tucky, final OnSubscriptionProviderListener listener)
    {
        // The Tucky's serial number is formatted into the url_api_get_subscriptions string
        // resource.
        final String url = context.getString(R.string.url_api_get_subscriptions, tucky.getSerialNumber());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        AppController.getInstance().getOkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures are only logged, and the listener is not called for
                        // this Tucky.
                        Log.w(TAG, "Load subscriptions: " + e.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == 200) {
                            // string() reads the whole body and closes it.
                            String resString = response.body().string();
                            try {
                                JSONObject res = new JSONObject(resString);
                                // A missing subscriptions array throws JSONException, which is
                                // caught below.
                                JSONArray sub = res.getJSONArray("subscriptions");
                                for (int i = 0; i < sub.length(); i++) {
                                    JSONObject obj = sub.getJSONObject(i);

                                    // LocalDate.parse expects ISO-8601 year-month-day text in
                                    // start_date and end_date; other text is caught below like
                                    // malformed JSON.
                                    Subscription s = new Subscription(obj.getInt("id"),
                                            tucky.getId(),
                                            LocalDate.parse(obj.getString("start_date")),
                                            LocalDate.parse(obj.getString("end_date")));

                                    // Each row is saved as soon as it parses. If a later element
                                    // fails, the earlier rows stay saved and the listener is
                                    // skipped.
                                    AppDatabase.getInstance(context).subscriptionDao().save(s);
                                }

                                // The listener fires once per loaded Tucky, also when it has no
                                // subscription.
                                if (listener != null) {
                                    listener.OnSubscriptionsLoaded(tucky);
                                }
                            }
                            catch (JSONException | DateTimeParseException e) {
                                Log.w(TAG, "Load subscriptions: " + e.getLocalizedMessage());
                            }
                        }
                        else {
                            Log.w(TAG, "Load subscriptions: response code " + response.code());
                            // The body is not read on this path, so closing the response here
                            // releases the connection.
                            response.close();
                        }
                    }
                });
    }

    public static void loadAllSubscriptions(Context context, OnSubscriptionProviderListener listener)
    {
        // An empty Tucky list sends no request and never calls the listener.
        List<Tucky> tuckyList = AppDatabase.getInstance(context).tuckyDao().getAll();

        for (Tucky tucky : tuckyList) {
            loadSubscriptionsForTucky(context, tucky, listener);
        }
    }
}
