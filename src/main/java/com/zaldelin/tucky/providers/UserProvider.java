/*
 * Fetches the logged-in user's profile from the hub users endpoint and stores first name, last
 * name and email on the User singleton. The request runs synchronously with execute(), so callers
 * must be off the main thread. ProviderService calls it from its worker thread with a null
 * callback. When a callback is given, it receives onSuccess or onFailed.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;
import android.util.Log;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.interfaces.UserProviderInformationCallback;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.utils.Tracker;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class UserProvider
{
    public final static String TAG = UserProvider.class.getSimpleName();

    public static void getInformation(final Context context, final UserProviderInformationCallback callback){
        Log.i("DataProvider", "Get user information");
        final String url = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/users";

        try {
            // Start request and create response
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get()
                    .build();

            // execute() blocks until the response arrives, or it throws IOException.
            Response httpResponse = AppController.getInstance().getOkHttpClient()
                    .newCall(request)
                    .execute();

            if(httpResponse.code() == 200) {
                JSONObject response = new JSONObject(httpResponse.body().string());
                User user = User.getInstance();
                // The fields are set one by one. If a later key is missing, the JSONException
                // leaves the earlier fields changed on the singleton but not saved.
                user.setFirstname(response.getString("firstName"));
                user.setLastname(response.getString("lastName"));
                user.setEmail(response.getString("email"));
                user.save();
                // The Tracker update runs only after a successful save.
                Tracker.getInstance().setUserId();
                if(callback != null) {
                    callback.onSuccess();
                }
            }
            else {
                // On any code other than 200, the body text is logged with the status code before
                // onFailed.
                Log.w(TAG, String.format(Locale.getDefault(),"[%d] %s", httpResponse.code(), httpResponse.body().string()));
                if(callback != null) {
                    callback.onFailed();
                }
            }
        }
        catch (JSONException | IOException e) {
            // Network errors and malformed or incomplete JSON both end in onFailed.
            Log.w(TAG, e.getMessage());
            if(callback != null) {
                callback.onFailed();
            }
        }
    }
}
