/*
 * Keeps the signed-in account (email, names, auth token and its expiry) as one lazily created
 * shared instance, mirrored into a private SharedPreferences file. load must run before save,
 * login, logout or getRingtoneUri, because it is the only place that sets mContext. login,
 * loginGuest and logout each wipe the previous account through clearData, which also deletes every
 * stored child row and undoes its messaging subscription and device association. isLogged checks
 * the token's expiry on each call and logs out when it has passed.
 */
package com.zaldelin.tucky.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.TuckyDao;
import com.zaldelin.tucky.providers.AuthProvider;
import com.zaldelin.tucky.providers.ProviderUtils;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;
import com.zaldelin.tucky.utils.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

public class User {

    private static final String PREFS_USER = "USER";
    private static final String PREFS_USER_EMAIL = "USER_EMAIL";
    private static final String PREFS_USER_FIRSTNAME = "USER_FIRSTNAME";
    private static final String PREFS_USER_LASTNAME = "USER_LASTNAME";
    private static final String PREFS_USER_IS_LOGIN = "USER_IS_LOGIN";
    private static final String PREFS_USER_TOKEN = "USER_TOKEN";
    private static final String PREFS_USER_TOKEN_EXPIRATION_DATE = "USER_TOKEN_EXPIRATION_DATE";

    private static final String PREFS_USER_RINGTONE = "ringtone";

    private Context mContext;

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static User mInstance;

    private String email = "";
    private String firstname = "";
    private String lastname = "";
    private boolean isLogin = false;
    private String token = "";
    private Date tokenExpiration = new Date(0);
    /**
     * Held in memory only: it has no preference key, so load never restores a guest session.
     */
    private boolean guest = false;

    private User(){
    }

    /**
     * Keys that are absent fall back to empty strings, false and epoch zero, which matches a
     * signed-out user. The expiry is read back from the millisecond value that save writes.
     */
    public void load(Context context) {
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, 0);
        email = prefs.getString(PREFS_USER_EMAIL, "");
        firstname = prefs.getString(PREFS_USER_FIRSTNAME, "");
        lastname = prefs.getString(PREFS_USER_LASTNAME, "");
        isLogin = prefs.getBoolean(PREFS_USER_IS_LOGIN, false);
        token = prefs.getString(PREFS_USER_TOKEN, "");
        tokenExpiration = new Date(prefs.getLong(PREFS_USER_TOKEN_EXPIRATION_DATE, 0));

    }

    /**
     * All fields go into one editor, and apply writes them in the background. The expiry is stored
     * as epoch milliseconds, so an expiry at 1,000 ms is saved as 1000.
     */
    public void save() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_USER, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_USER_EMAIL, email);
        editor.putString(PREFS_USER_FIRSTNAME, firstname);
        editor.putString(PREFS_USER_LASTNAME, lastname);
        editor.putBoolean(PREFS_USER_IS_LOGIN, isLogin);
        editor.putString(PREFS_USER_TOKEN, token);
        editor.putLong(PREFS_USER_TOKEN_EXPIRATION_DATE, tokenExpiration.getTime());
        editor.apply();
    }


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * Read from preferences on every call rather than cached. It falls back to the system default
     * ringtone URI when no value has been stored.
     */
    public Uri getRingtoneUri() {
        return Uri.parse(mContext.getSharedPreferences(PREFS_USER, 0).getString(PREFS_USER_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()));
    }

    /**
     * An expired token forces a logout, which blanks and saves the token, so later calls return
     * false at the empty-token check.
     */
    public boolean isLogged() {
        if (token.equals("")) {
            return false;
        }

        if (tokenExpiration.before(new Date())) {
            logout();
            return false;
        }

        return true;
    }

    public boolean isGuest() {
        return guest;
    }

    public String getToken() {
        return token;
    }

    /**
     * clearData runs before the new token is assigned, so the previous account's data and children
     * are gone before the new session is saved.
     */
    public void login(String token, Date tokenExpiration) {
        ProviderUtils.startProviderScheduler(AppController.getInstance().getApplicationContext());
        clearData();
        this.token = token;
        this.tokenExpiration = tokenExpiration;
        this.save();
        Tracker.getInstance().setUserId();
    }

    /**
     * Nothing is saved after the names are set, so the guest state exists only in memory.
     */
    public void loginGuest() {
        clearData();
        guest = true;
        firstname = "Demo";
        lastname = "Demo";
        Tracker.getInstance().setUserId();
    }

    public void logout() {
        ProviderUtils.stopProviderScheduler(AppController.getInstance().getApplicationContext());
        // The current token is passed to AuthProvider before clearData blanks it; swapping these
        // two lines would send an empty token.
        AuthProvider.logout(AppController.getInstance(), token);
        clearData();
        Tracker.getInstance().setUserId();
    }

    /**
     * The blanked fields are saved first. Then each child that getAll returns (only rows with
     * deleted = 0) is dissociated if a device is linked to it, unsubscribed from its messaging
     * topic and deleted.
     */
    private void clearData() {
        email = "";
        firstname = "";
        lastname = "";
        token = "";
        tokenExpiration = new Date(0);
        save();
        guest = false;
        ChildDao childDao = AppDatabase.getInstance(mContext).childDao();
        TuckyDao tuckyDao = AppDatabase.getInstance(mContext).tuckyDao();
        AppDatabase.getInstance(mContext).childInformationDao();
        for (Child child : childDao.getAll()) {
            if (tuckyDao.getWithAssociateChild(child.getId()) != null) {
                TuckyConnectionNotificationService.getInstance().dissociate(child.getId());
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(child.getId());
            childDao.delete(child);
        }
    }

    /**
     * synchronized stops two threads that call it at the same moment from each creating an
     * instance.
     */
    public static synchronized User getInstance() {
        if (mInstance == null) {
            mInstance = new User();
        }

        return mInstance;
    }
}
