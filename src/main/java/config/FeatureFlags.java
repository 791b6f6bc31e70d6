package config;

import android.os.Build;

/**
 * Behaviour that depends on the Android version.
 */
public class FeatureFlags {

    /**
     * Notifications need the POST_NOTIFICATIONS runtime permission from Android 13 (API 33).
     */
    public static boolean isStartPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Shared external storage needs WRITE_EXTERNAL_STORAGE up to Android 9 (API 28).
     */
    public static boolean isWritePermissionRequired() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    /**
     * From Android 10 files go to the app's own external folder instead.
     */
    public static boolean useAppSpecificStorage() {
        return !isWritePermissionRequired();
    }
}
