package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;

/**
 * Initialises the lock module from the Application: hands the context to AppLockPrefs.
 */
public class LockManager {

    private static LockManager instance;

    private LockManager() {
    }

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    public void init(Context context) {
        AppLockPrefs.getInstance().init(context);
    }
}
