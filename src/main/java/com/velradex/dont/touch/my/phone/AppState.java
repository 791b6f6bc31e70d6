/*
 * Holds process-wide static state shared by the service, the shake detector, the sound player and
 * the settings helper. It has string keys for preferences, intent extras and settings columns,
 * plus mutable alarm settings that the service copies from the database when a shake fires.
 * Nothing here synchronizes access, so callers read and write the fields directly or through the
 * small accessors.
 */
package com.velradex.dont.touch.my.phone;

public class AppState  {
    public static final String APP_NAME = "Don't touch my phone";
    public static final String NUMBER = "NUMBER";
    public static final String PATTERN = "PATTERN";
    public static final String NOTICALL = "noticall";
    public static final String SERVICE_RUNNING = "service_running";
    public static final String DESTROY_CALLED = "destroy_called";
    public static final String PATTREN = "pattren";
    public static final String LOCK_FROM = "lock_from";
    public static final String LOCK_FROM_NOTIFICATION_CLICK = "lock_from_notification_click";
    /**
     * The constant's name and its string value differ. The lock type is stored and read under the
     * value "currentlock".
     */
    public static final String LOCKED = "currentlock";
    public static final String CHANNEL_ID_MUSIC = "Don't touch my phone_channel_01";
    /**
     * SENS through PASS double as the settings table's column names and as the keys that
     * SettingsDbHelper.getSetting accepts.
     */
    public static final String SENS = "sens";
    public static final String SIRE = "sire";
    public static final String VIBR = "vibr";
    public static final String VOLU = "volu";
    public static final String LOOP = "loop";
    public static final String PASS = "pass";
    public static final String VALUE = "value";
    public static final String PASSCALLFROM = "passcallfrom";
    public static final String RESTART = "restart";
    /**
     * SettingsDbHelper.onCreate seeds the default volume from this value: 15 - 15 / 2 = 15 - 7 =
     * 8.
     */
    public static int maxVolume = 15;
    public static int currentVolume;
    public static boolean loopEnabled;
    public static String passcode = "";
    public static boolean passEnabled;
    public static boolean alarmPlaying;
    protected static int threshold = 2;
    public static int countdownSeconds = 3;
    protected static int soundIndex;
    /**
     * Set true when an alarm starts and false when the service handles a start command.
     * ShakeDetector ignores sensor events while it is true.
     */
    private static boolean busy;
    private static boolean serviceActive;
    public static boolean vibrationEnabled = false;

    public static int getSoundIndex() {
        return soundIndex;
    }

    public static int getCountdownSeconds() {
        return countdownSeconds;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setBusy(boolean value) {
        AppState.busy = value;
    }

    /**
     * Returns the value it has just stored, so a caller testing the result is testing its own
     * argument.
     */
    public static boolean setServiceActive(boolean value) {
        AppState.serviceActive = value;
        return serviceActive;
    }

    public static void setVibrationEnabled(boolean value) {
        AppState.vibrationEnabled = value;
    }

    public static void setCountdownSeconds(int value) {
        AppState.countdownSeconds = value;
    }



}
