package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import config.FeatureFlags;

/**
 * Runtime permission prompts: notifications before the protection starts, and storage on the
 * Android versions that need it. Results come back through handlePermissionResult.
 */
public class PermissionHelper {

    private static final int REQUEST_START = 7001;
    private static final int REQUEST_WRITE = 7002;

    private static PermissionGrantedListener startListener;

    public interface PermissionGrantedListener {
        void onGranted();
    }

    public enum PermissionType {
        START, WRITE
    }

    public interface PermissionResultListener {
        void onGranted(PermissionType type);

        void onAllGranted();
    }

    /**
     * Nothing to prepare: the prompts are the system's own dialogs.
     */
    public static void initialize(Activity activity, String name) {
    }

    /**
     * Runs the listener at once when no notification permission is needed or it is already
     * granted; otherwise asks for it and runs the listener from handlePermissionResult on grant.
     */
    public static void requestStartPermission(Activity activity, PermissionGrantedListener listener) {
        if (!FeatureFlags.isStartPermissionRequired()
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            listener.onGranted();
            return;
        }
        startListener = listener;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_START);
    }

    public static boolean hasWritePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the listener at once when storage access is granted; otherwise asks for it, and the
     * result is reported through handlePermissionResult.
     */
    public static void requestWritePermission(Activity activity, PermissionGrantedListener listener) {
        if (hasWritePermission(activity)) {
            listener.onGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
    }

    /**
     * Start request granted: the remembered start listener runs, then onGranted(START). Write
     * request granted: onGranted(WRITE), then onAllGranted() when every result is granted.
     * Denials do nothing.
     */
    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions,
                                              int[] grantResults, PermissionResultListener listener) {
        try {
            if (requestCode == REQUEST_START) {
                if (isGranted(grantResults)) {
                    PermissionGrantedListener pending = startListener;
                    startListener = null;
                    if (pending != null) {
                        pending.onGranted();
                    }
                    listener.onGranted(PermissionType.START);
                }
            } else if (requestCode == REQUEST_WRITE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listener.onGranted(PermissionType.WRITE);
                    if (isGranted(grantResults)) {
                        listener.onAllGranted();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
