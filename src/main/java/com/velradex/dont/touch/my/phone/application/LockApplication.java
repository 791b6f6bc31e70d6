package com.velradex.dont.touch.my.phone.application;

import android.app.Application;

import com.velradex.dont.touch.my.phone.activities.LockListener;
import com.velradex.dont.touch.my.phone.activities.LockManager;
import com.velradex.dont.touch.my.phone.activities.ScreenMetrics;
import com.velradex.dont.touch.my.phone.ads.AdConfig;
import com.velradex.dont.touch.my.phone.ads.AdsManager;
import consent.ConsentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide Application that sets a static self-reference and holds the ad and consent objects
 * built at startup.
 */
public class LockApplication extends Application {

    private static LockApplication instance;
    /**
     * Static and created in onCreate, so it is null before that or if LockManager init throws; as
     * an ArrayList it keeps order and allows duplicates.
     */
    private static List<LockListener> listeners;
    private AdConfig adConfig;
    private ConsentManager consentManager;
    private AdsManager adsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            instance = this;
            // Runs before listeners is created, so if it throws, listeners stays null and
            // ScreenMetrics is left unset.
            LockManager.getInstance().init(instance);
            listeners = new ArrayList<>();
            // Screen size in pixels is read only here, once, at startup.
            ScreenMetrics.width = getResources().getDisplayMetrics().widthPixels;
            ScreenMetrics.height = getResources().getDisplayMetrics().heightPixels;
            // Built in sequence inside one try, so if one constructor throws, the later fields
            // stay null and their getters return null.
            adConfig = new AdConfig(this);
            consentManager = new ConsentManager(this);
            adsManager = new AdsManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static LockApplication getInstance() {
        return instance;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public void addListener(LockListener listener) {
        // Any exception, including from a null list, is only printed and the listener is not
        // added.
        try {
            // Adding the same listener twice stores it twice.
            listeners.add(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeListener(LockListener listener) {
        try {
            // ArrayList.remove drops only the first equal entry and does nothing if it is absent.
            listeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
