/*
 * Persists login credentials, a per-user data string and a holiday temperature in a private
 * preferences store, through one editor that every writer shares. The constructor compares a
 * stored schema number with the built-in one and wipes the store on any mismatch, including an
 * empty store, so it must run before any read. A username change between saves is tracked in
 * memory only and exposed as a flag that the caller reads and can reset.
 */
package com.elneren.common.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferencesHelper {
    private static final String MAX_PREFERENCES = "MAX_PREFERENCES";

    /**
     * Raising this number makes the next construction erase every stored key, including
     * credentials and per-user data.
     */
    private static final int VERSION_NUMBER = 1;
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_VERSION = "version";
    private static final String KEY_HOLIDAY_TEMPERATURE = "holiday_temperature";

    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Held only in memory, so after each construction the first save of a non-empty name counts as
     * a change, while saving an empty name first does not.
     */
    private String lastUserName = "";
    private boolean userChanged;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(MAX_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // A missing key yields -1, which never matches, so an empty store is also reset and
        // stamped with the version.
        if (sharedPreferences.getInt(KEY_VERSION, -1) != VERSION_NUMBER) {
            resetData();
        }
    }

    public boolean isUserKnown() {
        return !sharedPreferences.getString(KEY_USERNAME, "").equals("");
    }

    public String getUsername() {
        return sharedPreferences.getString(KEY_USERNAME, "");
    }

    public String getPassword() {
        return sharedPreferences.getString(KEY_PASSWORD, "");
    }

    public String getData() {
        // The stored username itself serves as the key, so each user who has logged in keeps a
        // separate entry; with no user saved, the key is the empty string.
        return sharedPreferences.getString(getUsername(), "");
    }

    public float getHolidayTemperature() {
        // -1 marks an unset value; the default of 21 is then written and read back, which works
        // because apply updates the in-memory map at once.
        float temp = sharedPreferences.getFloat(KEY_HOLIDAY_TEMPERATURE, -1);
        if (-1 == temp) {
            setHolidayTemperature(21f);
            temp = sharedPreferences.getFloat(KEY_HOLIDAY_TEMPERATURE, -1);
        }
        return temp;
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }

    public void saveUsername(String username) {
        Log.w("### dev", "lastUserName >> " + lastUserName);
        Log.w("### dev", "username from saveUserName, call >> " + username);
        if (lastUserName.equals(username)) {
            Log.w("### dev", "User changed false");
            userChanged = false;
        } else {
            Log.w("### dev", "User changed true");
            userChanged = true;
            lastUserName = username;
        }
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    public void savePassword(String password) {
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }

    public void saveData(String data) {
        Log.i("### dev", "saveData to Sp");
        editor.putString(getUsername(), data);
        editor.apply();
    }

    public void setHolidayTemperature(float temp) {
        editor.putFloat(KEY_HOLIDAY_TEMPERATURE, temp);
        editor.apply();
    }

    private void resetData() {
        Log.w("### dev", "reset Sp data, version number >> " + VERSION_NUMBER);
        // The editor applies clear before any put in the same batch, so the version written next
        // survives the wipe.
        editor.clear();
        editor.putInt(KEY_VERSION, VERSION_NUMBER);
        editor.apply();
    }
}
