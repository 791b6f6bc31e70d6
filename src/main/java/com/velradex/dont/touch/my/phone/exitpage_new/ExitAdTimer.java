package com.velradex.dont.touch.my.phone.exitpage_new;

import android.content.Context;

import com.velradex.dont.touch.my.phone.application.LockApplication;

import callbacks.ExitCallback;

/**
 * Loads the exit screen's native ad through the app's AdsManager and reports the result. Also
 * holds the built-in list of promoted apps the exit screen shows when no script file is present.
 */
public class ExitAdTimer {

    public static final String[] APP_NAMES = {
            "Flashlight",
            "QR Scanner",
            "Battery Saver",
            "Compass",
            "Voice Recorder",
            "Bubble Level"
    };

    public static final String[] APP_LINKS = {
            "market://details?id=com.velradex.flashlight",
            "market://details?id=com.velradex.qrscanner",
            "market://details?id=com.velradex.batterysaver",
            "market://details?id=com.velradex.compass",
            "market://details?id=com.velradex.voicerecorder",
            "market://details?id=com.velradex.bubblelevel"
    };

    private final ExitCallback callback;

    /**
     * The context is not kept: the ads manager loads with the application's own.
     */
    public ExitAdTimer(Context context, ExitCallback callback) {
        this.callback = callback;
    }

    public void start() {
        try {
            LockApplication.getInstance().getAdsManager().loadExitNativeAd(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed();
        }
    }
}
