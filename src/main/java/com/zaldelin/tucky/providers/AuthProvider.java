/*
 * Runs a token-based OAuth login against the hub and revokes tokens on logout. getLoginUri posts
 * the client settings, a fresh random state and a nonce to the hub, then hands the login address
 * from the reply's Location header to the listener. analyseRedirectUri later reads the redirect
 * fragment and checks its state against the one kept from the latest getLoginUri call. On a match
 * it logs the User in with the token and its expiry, then fetches user information on a new
 * thread. The shared static expectedState ties the two steps together, so getLoginUri must run
 * first, and a given state is accepted at most once.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.interfaces.UserProviderInformationCallback;
import com.zaldelin.tucky.models.User;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider {

    private static final String TAG = AuthProvider.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * State sent with the most recent login request. A later getLoginUri call overwrites it, so
     * only the newest login address can complete. volatile makes a write on one thread visible to
     * a read on another.
     */
    private static volatile String expectedState;

    private static String randomValue() {
        // Builds 130 random bits and writes them in base 32 at 5 bits per digit, giving at most 26
        // characters, or fewer when the leading bits are zero.
        return new BigInteger(130, RANDOM).toString(32);
    }

    /**
     * Get Uri for login
     * @param context Context used to read the Hub Numérique settings
     * @param listener Listening for failure or success
     */
    public static void getLoginUri(final Context context, final OnGetLoginUriListener listener) {

        // Get Uri
        String state = randomValue();
        // Stored before the request goes out, so the redirect can be matched even if it comes back
        // quickly.
        expectedState = state;
        JSONObject object = new JSONObject();
        try {
            object.put("client_id", context.getString(R.string.hub_numerique_client_id));
            object.put("redirect_uri", context.getString(R.string.hub_numerique_redirect_uri));
            object.put("scope", context.getString(R.string.hub_numerique_scopes));
            object.put("response_type", "token");
            object.put("state", state);
            // The nonce is sent but not kept, so nothing here checks it later.
            object.put("nonce", randomValue());
        } catch(JSONException e) {
            Log.w(TAG, e.getMessage());
            listener.onFailure();
        }
        String url = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/oauth/redirect-uri";
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, object.toString()))
                .build();
        OkHttpClient client = AppController.getInstance().getOkHttpClient();
        // enqueue returns at once, and the listener is called on OkHttp's worker thread rather
        // than the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e.getMessage());
                listener.onFailure();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 201 counts as success, with the login address taken from Location; any
                // other status, 200 included, reports failure.
                if(response.code() == 201) {
                    listener.onSuccess(Uri.parse(response.header("Location")));
                } else {
                    Log.w(TAG, String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().toString()));
                    listener.onFailure();
                }
                response.close();
            }
        });

    }

    /**
     * Analyse received redirect Uri
     * @param context Context used to fetch the user information
     * @param uriToAnalyse Uri returned by Hub Numérique
     * @param listener Listening for login process
     */
    public static void analyseRedirectUri(final Context context, final Uri uriToAnalyse, final OnAnalyseRedirectUriListener listener) {
        if(uriToAnalyse != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            // With response_type token the result comes back in the fragment as key=value pairs
            // joined by '&'. A value runs from the first '=' and may be empty or hold '=' itself.
            String uriFragment = uriToAnalyse.getFragment();
            if(uriFragment != null) {
                String[] pairs = uriFragment.split("&");
                for (String pair : pairs) {
                    String[] keyAndValue = pair.split("=", 2);
                    params.put(keyAndValue[0], keyAndValue[1]);
                }
                // The field is read once into a local, so the check and the clearing act on the
                // same value. For example, if getLoginUri issued "abc" and the fragment carries
                // state=xyz, this fails and leaves "abc" in place, so the genuine redirect can
                // still succeed.
                String state = expectedState;
                if(state == null || !state.equals(params.get("state"))) {
                    listener.onFailure();
                    return;
                }
                // Cleared only after a match, so replaying the same redirect fails at the check
                // above.
                expectedState = null;
                String token = params.get("access_token");
                // expires_in is in seconds; for example, 3600 gives an expiry of now plus
                // 3,600,000 ms.
                Date expiryDate = new Date(System.currentTimeMillis() + (Long.parseLong(params.get("expires_in")) * 1000));
                User.getInstance().login(token, expiryDate);
                // Starts UserProvider.getInformation on its own thread, so the listener's final
                // result arrives on that thread and not the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserProvider.getInformation(context, new UserProviderInformationCallback() {
                            @Override
                            public void onSuccess() {
                                listener.onSuccess();
                            }
                            @Override
                            public void onFailed() {
                                listener.onFailure();
                            }
                        });
                    }
                }).start();
            } else if(uriToAnalyse.getQueryParameter("state") != null) {
                listener.onCancel();
            } else {
                listener.onFailure();
            }
        } else {
            listener.onFailure();
        }
    }

    /**
     * Logout the user
     * @param context Context used to read the Hub Numérique settings
     * @param token Token of the user to logout
     */
    public static void logout(final Context context, String token) {
        // Log out with API
        String url = context.getString(R.string.hub_numerique_base_url) + "/hub/v2/oauth/logout";
        // Sent as a DELETE carrying the token as a Bearer credential. The callbacks only log, so
        // the caller gets no result.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .delete()
                .build();
        OkHttpClient client = AppController.getInstance().getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 204 is the only status treated as a successful logout; any other status is only
                // logged.
                if(response.code() != 204) {
                    Log.w(TAG, String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().toString()));
                }
            }
        });
    }
}
