package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's lock state store (lock type, service and pattern flags, timer position). It gets its
 * context once from LockManager.init, which the Application calls in onCreate.
 */
public class AppLockPrefs {

    private static final String PREFS_NAME = "app_lock_prefs";
    private static AppLockPrefs instance;
    private SharedPreferences prefs;

    private AppLockPrefs() {
    }

    public static synchronized AppLockPrefs getInstance() {
        if (instance == null) {
            instance = new AppLockPrefs();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a missing key, as callers call equals on the result unguarded.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 for a missing key.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }
}
