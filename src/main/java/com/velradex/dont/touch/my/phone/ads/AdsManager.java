package com.velradex.dont.touch.my.phone.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.velradex.dont.touch.my.phone.R;
import com.velradex.dont.touch.my.phone.application.LockApplication;

import app.ads.holder.NativeAdHolder;
import callbacks.ExitCallback;

/**
 * The app's ads: the interstitial shown before settings and help, the banner size used by the
 * settings screen and the exit screen's native ad. Nothing is loaded or shown unless the ad config
 * is enabled and the consent manager allows ad requests.
 */
public class AdsManager {

    public interface AdDismissListener {
        void onDismissed();
    }

    private final Context context;
    private boolean initialized;
    private boolean exitRequested;
    private boolean interstitialLoading;
    private InterstitialAd interstitialAd;
    private AdSize bannerAdSize;
    private NativeAdHolder exitNativeAdHolder;
    // The resumed activity, which an interstitial is shown over.
    private Activity currentActivity;
    private int openActivities;

    public AdsManager(Context context) {
        this.context = context.getApplicationContext();
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        // MainActivity initialises only on the first consent grant, so consent kept from an
        // earlier launch is picked up here.
        if (canRequestAds()) {
            initialize();
        }
    }

    private boolean canRequestAds() {
        try {
            LockApplication app = LockApplication.getInstance();
            return app.getAdConfig().isEnabled() && app.getConsentManager().canRequestAds();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Initialises the ads SDK once and preloads the first interstitial.
     */
    public void initialize() {
        if (initialized || !canRequestAds()) {
            return;
        }
        try {
            MobileAds.initialize(context);
            initialized = true;
            loadInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads an interstitial unless one is loaded or loading already.
     */
    public void loadInterstitial() {
        if (!initialized || exitRequested || interstitialAd != null || interstitialLoading || !canRequestAds()) {
            return;
        }
        try {
            interstitialLoading = true;
            InterstitialAd.load(context, context.getString(R.string.interstitial_unit_id),
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialLoading = false;
                            interstitialAd = ad;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialLoading = false;
                        }
                    });
        } catch (Exception e) {
            interstitialLoading = false;
            e.printStackTrace();
        }
    }

    /**
     * Shows the loaded interstitial over the current activity after delayMillis, and calls the
     * listener once it is closed. The listener is called exactly once in every case: right away
     * when no ad can be shown, or when showing fails.
     */
    public void showInterstitial(final AdDismissListener listener, int delayMillis) {
        final AdDismissListener once = new AdDismissListener() {
            private boolean called;

            @Override
            public void onDismissed() {
                if (!called) {
                    called = true;
                    listener.onDismissed();
                }
            }
        };
        final InterstitialAd ad = interstitialAd;
        final Activity activity = currentActivity;
        if (ad == null || activity == null || exitRequested || !canRequestAds()) {
            loadInterstitial();
            once.onDismissed();
            return;
        }
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                once.onDismissed();
                loadInterstitial();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                once.onDismissed();
                loadInterstitial();
            }
        });
        Runnable show = new Runnable() {
            @Override
            public void run() {
                try {
                    ad.show(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    once.onDismissed();
                }
            }
        };
        if (delayMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(show, delayMillis);
        } else {
            show.run();
        }
    }

    public void setBannerAdSize(AdSize adSize) {
        bannerAdSize = adSize;
    }

    public AdSize getBannerAdSize() {
        return bannerAdSize;
    }

    /**
     * While the user is leaving the app no interstitial is shown or loaded. The flag clears when
     * the app's last activity is destroyed.
     */
    public void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }

    /**
     * Null until the exit native ad has loaded.
     */
    public NativeAdHolder getExitNativeAdHolder() {
        return exitNativeAdHolder;
    }

    /**
     * Loads the exit screen's native ad into the holder and reports the result to the callback.
     */
    public void loadExitNativeAd(final ExitCallback callback) {
        try {
            if (!canRequestAds() || !LockApplication.getInstance().getAdConfig().isNativeAdEnabled()) {
                callback.onFailed();
                return;
            }
            AdLoader adLoader = new AdLoader.Builder(context, context.getString(R.string.admob_content_unit_id))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            if (exitNativeAdHolder != null && exitNativeAdHolder.getNativeAd() != null) {
                                exitNativeAdHolder.getNativeAd().destroy();
                            }
                            exitNativeAdHolder = new NativeAdHolder(nativeAd);
                            callback.onLoaded();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            callback.onFailed();
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed();
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            openActivities++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            openActivities--;
            if (openActivities <= 0) {
                openActivities = 0;
                exitRequested = false;
            }
        }
    }
}
