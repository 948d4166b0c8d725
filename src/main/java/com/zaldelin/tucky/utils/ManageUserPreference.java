/*
 * Persists a single User as Gson JSON under USER_Favorite in the private USER preferences file.
 * saveUser overwrites any earlier user. getUser decodes the stored user, or returns null when none
 * has been saved. clearUser wipes the whole file, after which getUser returns null again.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldelin.tucky.models.User;
import com.google.gson.Gson;

public class ManageUserPreference {

    public static final String PREFS_NAME_user = "USER";
    public static final String FAVORITES_User = "USER_Favorite";

    public ManageUserPreference() {
        super();
    }


    public void saveUser(Context context, User user) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(PREFS_NAME_user,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(user);
        editor.putString(FAVORITES_User, jsonFavorites);
        editor.commit();
    }


    public User getUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_user,
                Context.MODE_PRIVATE);

        if (settings.contains(FAVORITES_User)) {
            String jsonFavorites = settings.getString(FAVORITES_User, null);
            Gson gson = new Gson();
            return gson.fromJson(jsonFavorites,
                    User.class);
        } else
            return null;

    }


    public void clearUser(Context context) {
        // The literal "USER" equals PREFS_NAME_user, so this clears the same file that saveUser
        // writes.
        SharedPreferences.Editor preferences = context.getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
        preferences.clear();
        preferences.commit();
    }


}
