/*
 * Runs the app's main screen: a three-page tutorial pager, the ON and OFF buttons that arm and
 * disarm My_Service, and the ways into settings, help, sharing, rating and three other listed
 * apps. Arming shows a countdown and only then starts the service. Disarming stops the service,
 * clears notifications and resets saved state. Turning off and opening settings can first require
 * a PIN or pattern screen, and its result comes back through onActivityResult. Ads are requested
 * only once consent allows it; on first launch a blocking overlay covers the screen while consent
 * is gathered. The tutorial's next and back controls are separate listener classes that change
 * this activity's package-visible fields.
 */
package com.velradex.dont.touch.my.phone;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.viewpagerindicator.CirclePageIndicator;
import com.velradex.dont.touch.my.phone.activities.GestureSelfUnlockActivity;
import com.velradex.dont.touch.my.phone.activities.HelpActivity;
import com.velradex.dont.touch.my.phone.activities.ToastHelper;
import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;
import com.velradex.dont.touch.my.phone.ads.AdsManager;
import com.velradex.dont.touch.my.phone.application.LockApplication;
import com.velradex.dont.touch.my.phone.exitpage_new.ExitActivity;
import com.velradex.dont.touch.my.phone.exitpage_new.ExitAdTimer;

import callbacks.ExitCallback;
import consent.AdConsentChecker;
import config.FeatureFlags;
import consent.ConsentManager;
import errors.ConsentError;
import permissions.PermissionHelper;
import preferences.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by the exit-ad callback in loadExitAd once that ad loads. It is static, so it outlives
     * this activity instance, and it is read through areAdsLoaded.
     */
    static boolean adsLoaded;
    /**
     * Refreshed from the saved service_running flag in onCreate, but only when the system lists
     * My_Service as running.
     */
    public static boolean serviceRunning;
    SharedPreferences prefs;
    TextView timerText;
    Animation buttonAnim, zoomExitAnim;
    LinearLayout timerLayout;
    /**
     * Holds the latest arming countdown. It is replaced on each startCountdown run and cancelled
     * when arming restarts or the service is stopped.
     */
    CountDownTimer timer;
    /**
     * Filled with eight raw sound resources in onCreate.
     */
    int[] soundIds = new int[8];
    public static ImageButton offButton, onButton;
    ImageView settingsButton, shareButton, rateButton, helpButton;
    RelativeLayout shareLayout, rateLayout, helpLayout;
    RelativeLayout loadingLayout;
    RelativeLayout demoLayout;
    String email;
    /**
     * Set by hideLoadingLayout, so the three-second timer in onCreate does not start the exit
     * animation a second time.
     */
    boolean loadingStarted;
    /**
     * Current tutorial page, from 0 to 2. It is shared with the Next and Back listeners, which
     * change it and then move the pager to match.
     */
    int pageIndex = 0;
    ViewPager pager;
    RelativeLayout leftLayout, rightLayout;
    Animation nextAnim, backAnim;
    ImageView rightArrow;
    TextView nextTextView, backTextView;
    CheckBox demoCheckBox;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
/**
 * The images and captions below are matched by index. Both have three entries, which is why the
 * page listeners treat index 2 as the last page.
 */
private final Integer[] pageImages = {R.drawable.one, R.drawable.two, R.drawable.three};
    private final String[] pageTexts = {
            "It protects your Mobile from Unknown people by Activate Alarm",
            "Place your Mobile on a flat,fixed place and Activate Service",
            "Use Pin or Pattern lock to service on & off for more Security"
    };
    private final ArrayList<Integer> pageImageList = new ArrayList<Integer>();
    private ImageView titleImage;
    ExitAdTimer exitTimer;
    private FrameLayout popupAdPlaceholder;
    private NotificationManager mNotifyMgr;
    private FrameLayout blockerLayout;

    /**
     * Arms the alarm: shows the countdown and swaps to the ON button. It saves service_running as
     * true straight away and leaves the start of My_Service to the end of the countdown.
     */
    private void startLocking() {
        timerLayout.setVisibility(View.VISIBLE);
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        // The extra second makes the display start at the configured number. With 5 seconds the
        // timer runs for 6000 ms, and its first tick, just under 6000 ms, truncates to 5.
        int delay = AppState.getCountdownSeconds() * 1000;
        delay = delay + 1000;
        startCountdown(delay);
        // startCountdown only posts the creation of the new timer to the message queue. At this
        // point timer still holds any earlier countdown, and cancelling it keeps two countdowns
        // from running at once.
        if (timer != null) {
            timer.cancel();
        }
        // The toast shows the plain configured seconds, without the extra second added for the
        // timer.
        ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Service starts after " + AppState.getCountdownSeconds() + " seconds", -1, false);
        AppLockPrefs.getInstance().putBoolean("service_running", true);
    }

    /**
     * The exit ad is loaded only when AdConsentChecker.canShowAds returns true. Any exception is logged
     * and the ad is skipped.
     */
    private void startExitAdIfOnline() {
        try {
boolean adsAllowed = AdConsentChecker.canShowAds(MainActivity.this);
            if (adsAllowed) {
                loadExitAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the screen width in density-independent pixels and passes the matching adaptive
     * anchored banner size to the shared AdsManager.
     */
    private void setAdBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Pixels divided by density gives dp, and the cast truncates the result. For example, 1080
        // px at density 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
        LockApplication.getInstance().getAdsManager().setBannerAdSize(adSize);
    }

    /**
     * Plays the zoom exit on the loading overlay. The overlay is removed from layout only when the
     * animation ends, so it stays visible for the whole animation.
     */
    private void hideLoadingLayout() {
        try {
            // This flag is set before the animation starts, so the delayed timer in onCreate skips
            // hiding the overlay again.
            loadingStarted = true;
            loadingLayout.startAnimation(zoomExitAnim);
            zoomExitAnim.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the exit ad has loaded in this process. It stays false until the ExitAdTimer
     * callback fires onLoaded.
     */
    public static boolean areAdsLoaded() {
        return adsLoaded;
    }

    /**
     * Checks the system's running-service list by class name. If the query throws a
     * SecurityException, the error is logged and the service is treated as not running; an empty
     * list gives the same result.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a newly loaded native ad in parentLayout. The ad held before is destroyed first, so
     * only one ad is kept at a time. The inflated ad layout replaces all of the container's
     * current children.
     */
    private void showNativeAd(FrameLayout parentLayout, NativeAd nativeAd) {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        View layout = getLayoutInflater().inflate(R.layout.ad_unified, null);
        nativeAdView = layout.findViewById(R.id.ad);
        populateNativeAdView(nativeAd, nativeAdView);
        parentLayout.removeAllViews();
        parentLayout.addView(layout);
        parentLayout.invalidate();
    }

    /**
     * Starts an ExitAdTimer with the application context. Only a successful load changes state, by
     * setting adsLoaded; a failure leaves the flag unchanged.
     */
    private void loadExitAd() {
        try {
            ExitCallback callback = new ExitCallback() {
                @Override
                public void onLoaded() {
                    adsLoaded = true;
                }

                @Override
                public void onFailed() {
                }
            };
            exitTimer = new ExitAdTimer(getApplicationContext(),callback);
            exitTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens SettingsActivity. While the alarm is on, the unlock screen guards it. With the alarm
     * off, an interstitial is shown first and settings opens when it is dismissed.
     */
    private void openSettings() {
        try {
            if (AppLockPrefs.getInstance().getBoolean("service_running", false)) {
                String lockType = AppLockPrefs.getInstance().getString("currentlock");
                // A NUMBER lock opens PassActivity for request 30, and onActivityResult opens
                // settings only on RESULT_OK. If the PIN lock is not enabled, nothing opens.
                if (lockType.equals("NUMBER")) {
                    if (!AppState.passEnabled) {
                        return;
                    }
Intent passIntent;
                    // The saved email is used when present. The field is only the fallback for a
                    // missing preference.
                    String email = prefs.getString("email", this.email);
                    passIntent = new Intent(MainActivity.this, PassActivity.class);
                    passIntent.putExtra("user_email", email);
                    passIntent.putExtra("passcallfrom", "settings_open_call");
                    startActivityForResult(passIntent, 30);
                    return;
                }
                // A PATTERN lock opens GestureSelfUnlockActivity for the same request code 30. It
                // only does so when the pattren flag is saved as true; otherwise nothing opens.
                if (lockType.equals("PATTERN")) {
                    if (!AppLockPrefs.getInstance().getBoolean("pattren", false)) {
                        return;
                    }
Intent passIntent;
                    String email = prefs.getString("email", this.email);
                    passIntent = new Intent(MainActivity.this, GestureSelfUnlockActivity.class);
                    passIntent.putExtra("user_email", email);
                    passIntent.putExtra("lock_from", "lock_to_settings");
                    startActivityForResult(passIntent, 30);
                    return;
                }
                // Any other lock type opens settings straight away, even while the alarm is on.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            } else {
                LockApplication.getInstance().getAdsManager().showInterstitial(new AdsManager.AdDismissListener() {
                    @Override
                    public void onDismissed() {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                }, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the inflated template with the ad's assets, but only while consent still allows ad
     * requests; otherwise the template is added empty. For the body, call-to-action and icon, the
     * view is hidden when the ad lacks that asset and made visible when it has it.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            if (LockApplication.getInstance().getConsentManager().canRequestAds()) {
                MediaView mediaView = adView.findViewById(R.id.ad_media);
                adView.setMediaView(mediaView);
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_app_icon));
                // The template's view lookups may return null. Each asset is written only when its
                // view exists.
                if (adView.getHeadlineView() != null) {
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                }
                if (nativeAd.getBody() == null && adView.getBodyView() != null) {
                    adView.getBodyView().setVisibility(View.GONE);
                } else if (adView.getBodyView() != null) {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }
                if (nativeAd.getCallToAction() == null && adView.getCallToActionView() != null) {
                    adView.getCallToActionView().setVisibility(View.GONE);
                } else if (adView.getCallToActionView() != null) {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
                if (nativeAd.getIcon() == null && adView.getIconView() != null) {
                    adView.getIconView().setVisibility(View.GONE);
                } else if (adView.getIconView() != null) {
                    ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }
                // Image children that the media view adds get adjustViewBounds, so a picture keeps
                // its aspect ratio when it is fitted to the view.
                mediaView.setOnHierarchyChangeListener(
                        new ViewGroup.OnHierarchyChangeListener() {
                            @Override
                            public void onChildViewAdded(View parent, View child) {
                                if (child instanceof ImageView) {
                                    ImageView imageView = (ImageView) child;
                                    imageView.setAdjustViewBounds(true);
                                }
                            }

                            @Override
                            public void onChildViewRemoved(View parent, View child) {
                            }
                        });
                // setNativeAd comes last, after every asset view has been assigned and filled, so
                // the ad is registered with the complete view set.
                adView.setNativeAd(nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one native ad for adUnitID, with video starting muted. On success, showNativeAd
     * puts the ad into parentLayout. A load failure is ignored, and the container keeps whatever
     * it already showed.
     */
    private void loadNativeAd(FrameLayout parentLayout, String adUnitID) {
        try {
            if (LockApplication.getInstance().getConsentManager().canRequestAds()) {
                AdLoader.Builder builder =
                        new AdLoader.Builder(getApplicationContext(), adUnitID);
                builder.forNativeAd(nativeAd -> showNativeAd(parentLayout, nativeAd));
                VideoOptions videoOptions =
                        new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions =
                        new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                builder.withNativeAdOptions(adOptions);

                AdLoader adLoader =
                        builder
                                .withAdListener(
                                        new AdListener() {
                                            @Override
                                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            }
                                        })
                                .build();
                // The device named by the test_device string is registered as a test device. This
                // is set on the global MobileAds configuration before each request.
                List<String> testDeviceIds = Collections.singletonList(
                        getString(R.string.test_device));
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
                AdRequest adRequest = new AdRequest.Builder().build();
                adLoader.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the title image for the ad container and shows the loading text. It then starts the
     * native ad load that fills the container later.
     */
    private void showAdPlaceholder() {
        try {
            titleImage.setVisibility(View.GONE);
            popupAdPlaceholder.setVisibility(View.VISIBLE);
loadNativeAd(popupAdPlaceholder, getString(R.string.admob_content_unit_id));
            TextView tvLoading = findViewById(R.id.loadingText);
            tvLoading.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the consent flow only while ads cannot be requested yet. Once consent exists, the
     * blocker is simply hidden.
     */
    private void requestConsentAndLoadAds() {
        try {
            if (!LockApplication.getInstance().getConsentManager().canRequestAds()) {
                // A full-screen blocker with a white spinner covers the screen while consent is
                // gathered. It is removed in the callback whatever the outcome.
                blockerLayout.setVisibility(View.VISIBLE);
                ProgressBar progressBar = findViewById(R.id.block_progress_bar);
                ProgressTintUtil.setTint(progressBar.getIndeterminateDrawable(), getResources().getColor(R.color.White));
LockApplication.getInstance().getConsentManager().gatherConsent(MainActivity.this, new ConsentManager.OnConsentGatheredListener() {
                    @Override
                    public void onConsentGathered(ConsentError consentError) {
                        blockerLayout.setVisibility(View.GONE);
                        // The can_request_ads preference makes this first-grant setup run once.
                        // Only while the flag is still false is it saved as true, the ads manager
                        // initialized and the ad placeholder shown.
                        if (LockApplication.getInstance().getConsentManager().canRequestAds()) {
                            SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
                            boolean canRequestAds = preferences.getBoolean("can_request_ads", false);
                            if (!canRequestAds) {
                                SharedPreferences.Editor editor;
                                editor = preferences.edit();
                                editor.putBoolean("can_request_ads", true);
                                editor.apply();
                                LockApplication.getInstance().getAdsManager().initialize();
                                showAdPlaceholder();
                            }
                        }
                    }
                });
            } else {
                blockerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android 8.0 (API 26) and later need startForegroundService to start a service that keeps
     * running after the app leaves the foreground. Older versions use startService.
     */
    public void startProtectionService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getBaseContext(), My_Service.class));
            } else {
                startService(new Intent(getBaseContext(), My_Service.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The service did not start, so the screen and the saved flag go back to off.
            toggleService("Stop");
        }
    }

    /**
     * Stops My_Service and any arming countdown that is still running, and blanks the countdown
     * text. A stop during the countdown therefore keeps the service from starting when the timer
     * would have finished.
     */
    public void stopProtectionService() {
        try {
            stopService(new Intent(getBaseContext(), My_Service.class));
            if (timer != null) {
                timer.cancel();
                timerText.setText(" ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Volume keys are swallowed while the alarm is playing.
            if (AppState.alarmPlaying) {
                // Returning true consumes both the press and the release, so the volume cannot be
                // changed. Other keys, and all keys while no alarm plays, go to normal dispatch.
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return true;
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes all notifications this app has posted. The manager is fetched again on each call.
     */
    public void cancelNotifications() {
        try {
            mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact strings Start and Stop do anything; any other value is ignored. A null param
     * throws at the first comparison, and the error is only logged.
     */
    public void toggleService(String param) {
        try {
            if (param.equals("Start")) {
                // When a start permission is required, arming happens only from the helper's
                // callback after the permission is granted.
                if (FeatureFlags.isStartPermissionRequired()) {
                    PermissionHelper.requestStartPermission(MainActivity.this, () -> startLocking());
                } else {
                    startLocking();
                }
            } else if (param.equals("Stop")) {
                stopProtectionService();
                cancelNotifications();
                AppState.setBusy(false);
                SharedPreferences settings = getSharedPreferences("noticall",
                        Context.MODE_PRIVATE);
                settings.edit().remove("called").apply();
                timerLayout.setVisibility(View.INVISIBLE);
                offButton.setVisibility(View.VISIBLE);
                onButton.setVisibility(View.INVISIBLE);
                AppLockPrefs.getInstance().putBoolean("service_running", false);
                AppState.alarmPlaying = false;
                // My_Service keeps a static lockTimer, and it is cancelled here too when present.
                if (My_Service.lockTimer != null) {
                    My_Service.lockTimer.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and starts the visible countdown from a message posted with zero delay, so the new
     * timer exists only after the calling code has returned. new Handler() binds to the calling
     * thread's Looper. On a thread without one the constructor throws, and the error is only
     * logged.
     */
    public void startCountdown(int millis) {
        try {
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            // Ticks every 1000 ms. Each tick shows the remaining whole seconds,
                            // truncated, so 3400 ms shows 3.
                            timer = new CountDownTimer(millis, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    timerText.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
                                }

                                // When the countdown finishes, its view is hidden and My_Service
                                // starts. A stop before this point cancels the timer, so this
                                // never runs.
                                public void onFinish() {
                                    try {
                                        timerText.setText("");
                                        timerLayout.setVisibility(View.INVISIBLE);
                                        startProtectionService();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            timer.start();
                        }
                    },
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes: 40 is the exit screen, and this activity finishes whatever that screen
     * returns. 30 is an unlock before settings. 10 is an unlock from the ON button, which toggles
     * the alarm on success. An unlock screen returning anything other than RESULT_OK changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 40) {
            finish();
        } else if (requestCode == 30 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if(requestCode == 10 && resultCode == RESULT_OK){
            toggleServiceState();
        }
    }

    /**
     * Back does not close this screen directly. The exit screen opens for request 40, and
     * onActivityResult finishes this activity when it returns. The exit request is flagged on
     * AdsManager after the launch.
     */
    @Override
    public void onBackPressed() {
        try {
            startActivityForResult(new Intent(MainActivity.this, ExitActivity.class), 40);
            LockApplication.getInstance().getAdsManager().setExitRequested(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launcher starts the app into a task that already has other activities, this extra
        // copy finishes at once, so the existing screen stays in front.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // PermissionHelper is initialized before any of the permission checks below use it.
        PermissionHelper.initialize(MainActivity.this, getString(R.string.app_name));
        setContentView(R.layout.activity_main);
        // All remaining setup sits in one try block, so an exception at any step skips every later
        // step, including the click listeners.
        try {
            // An interstitial is preloaded only when consent allows ads and the ads manager has
            // already been initialized.
            if (LockApplication.getInstance().getConsentManager().canRequestAds()) {
                if (LockApplication.getInstance().getAdsManager().isInitialized()) {
                    LockApplication.getInstance().getAdsManager().loadInterstitial();
                }
            }
            setAdBannerSize();
            blockerLayout = findViewById(R.id.blocker_layout);
            prefs = PreferenceHelper.getPreferences(getApplicationContext());
            // destroy_called is false while this activity lives and is set to true in onDestroy.
            AppLockPrefs.getInstance().putBoolean("destroy_called", false);
            // Where write permission is required, the exit ad loads here only if that permission
            // is already held. Otherwise onRequestPermissionsResult loads it after the grant.
            if (FeatureFlags.isWritePermissionRequired()) {
                if (PermissionHelper.hasWritePermission(MainActivity.this)) {
                    startExitAdIfOnline();
                }
            } else {
                startExitAdIfOnline();
            }
            soundIds[0] = R.raw.s1;
            soundIds[1] = R.raw.s2;
            soundIds[2] = R.raw.s3;
            soundIds[3] = R.raw.s4;
            soundIds[4] = R.raw.s5;
            soundIds[5] = R.raw.s6;
            soundIds[6] = R.raw.s7;
            soundIds[7] = R.raw.s8;
            loadingLayout = findViewById(R.id.loadingLayout);
            demoLayout = findViewById(R.id.demoLayout);
            buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            zoomExitAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_exit);
            timerLayout = findViewById(R.id.timer_layout);
            timerText = findViewById(R.id.textView);
            offButton = findViewById(R.id.btn_off_icon);
            onButton = findViewById(R.id.btn_on_icon);
            settingsButton = findViewById(R.id.settings_btn);
            shareButton = findViewById(R.id.share);
            rateButton = findViewById(R.id.rate);
            helpButton = findViewById(R.id.help);
            shareLayout = findViewById(R.id.share_layout);
            rateLayout = findViewById(R.id.rate_us_layout);
            helpLayout = findViewById(R.id.help_layout);
            Button stopButton = findViewById(R.id.stop_button);
            leftLayout = findViewById(R.id.leftLayout);
            rightLayout = findViewById(R.id.rightLayout);
            RelativeLayout checkBoxLayout = findViewById(R.id.checkBoxRelative);
            rightArrow = findViewById(R.id.right);
            nextTextView = findViewById(R.id.nextTextView);
            backTextView = findViewById(R.id.backTextView);
            // nextAnim and backAnim are separate instances of the same button animation, one for
            // each tutorial control.
            nextAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            backAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            demoCheckBox = findViewById(R.id.checkbox);
            Intent intent = getIntent();
            titleImage = findViewById(R.id.titleText);
            popupAdPlaceholder = findViewById(R.id.popup_adplaceholder);
            // A restart extra hides the tutorial and leaves the loading overlay as it is.
            // Otherwise the saved demo_closed choice decides whether the tutorial or the loading
            // overlay shows.
            boolean restart = intent.getBooleanExtra("restart", false);
            if (restart) {
                demoLayout.setVisibility(View.GONE);
            } else {
                boolean demoClosed = AppLockPrefs.getInstance().getBoolean("demo_closed", false);
                if (demoClosed) {
                    demoLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    demoLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
            // With ads allowed, the loading overlay is hidden after about three seconds unless
            // hiding has already started, and the native ad load starts now. Without ads, the
            // overlay goes at once and the title image takes the ad's place.
            boolean adsAllowed = AdConsentChecker.canShowAds(getApplicationContext());
            if (adsAllowed) {
                CountDownTimer timer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (!loadingStarted) {
                                hideLoadingLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                timer.start();
                showAdPlaceholder();
            } else {
                loadingLayout.setVisibility(View.GONE);
                titleImage.setVisibility(View.VISIBLE);
                popupAdPlaceholder.setVisibility(View.GONE);
            }
            // pageImageList gets the three image ids, and the adapter also gets the three captions
            // to match by index.
            Collections.addAll(pageImageList, pageImages);
            pager = findViewById(R.id.pager);
pager.setAdapter(new ImagePagerAdapter(getLayoutInflater(), pageImageList, pageTexts));
            CirclePageIndicator indicator = findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            float density = getResources().getDisplayMetrics().density;
// The indicator radius is 5 dp converted to pixels. At density 3.0 this is 15 px.
indicator.setRadius(5 * density);
indicator.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        // Keeps pageIndex in step with swipes and sets the controls. Page 0 hides
                        // the back control, page 2 hides the arrow and shows Finish, and the
                        // middle page shows both controls with Next.
                        @Override
                        public void onPageSelected(int position) {
                            pageIndex = position;
                            leftLayout.setVisibility(View.VISIBLE);
                            rightArrow.setVisibility(View.VISIBLE);
                            nextTextView.setText("Next");
                            if (pageIndex == 0) {
                                leftLayout.setVisibility(View.GONE);
                            }
                            if (pageIndex == 2) {
                                rightArrow.setVisibility(View.INVISIBLE);
                                nextTextView.setText("Finish");
                            }
                        }
                    });
            // Next and Back share this activity and the indicator. They change pageIndex and move
            // the pager themselves.
            rightLayout.setOnClickListener(
                    new NextClickListener(this, indicator));
            leftLayout.setOnClickListener(
                    new BackClickListener(this, indicator));
            // The checkbox saves whether the tutorial is skipped on the next launch; unchecking it
            // stores false.
            demoCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked) {
                                AppLockPrefs.getInstance().putBoolean("demo_closed", true);
                            } else {
                                demoCheckBox.setChecked(false);
                                AppLockPrefs.getInstance().putBoolean("demo_closed", false);
                            }
                        }
                    });

            // The buttons start from what the system reports. A running service shows ON only when
            // service_running is also saved as true. No running service always shows OFF.
            if (isServiceRunning(My_Service.class)) {
                serviceRunning = AppLockPrefs.getInstance().getBoolean("service_running", false);
                if (serviceRunning) {
                    onButton.setVisibility(View.VISIBLE);
                    offButton.setVisibility(View.INVISIBLE);
                }
            } else {
                onButton.setVisibility(View.INVISIBLE);
                offButton.setVisibility(View.VISIBLE);
            }
            // Tapping OFF needs no unlock. toggleServiceState picks start or stop from the current
            // state.
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        toggleServiceState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Tapping ON requires the configured unlock. NUMBER opens PassActivity and PATTERN
            // opens GestureSelfUnlockActivity, both for request 10; on RESULT_OK, onActivityResult
            // toggles the alarm. If the matching lock is not enabled, the tap does nothing. Any
            // other lock type toggles at once.
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String lockType = AppLockPrefs.getInstance().getString("currentlock");
                        if (lockType.equals("NUMBER")) {
                            if (!AppState.passEnabled) {
                                return;
                            }
                            Intent passIntent;
                            String email = prefs.getString("email", MainActivity.this.email);
                            passIntent = new Intent(getApplicationContext(), PassActivity.class);
                            passIntent.putExtra("user_email", email);
                            passIntent.putExtra("passcallfrom", "maincall");
                            startActivityForResult(passIntent, 10);
                        } else if(lockType.equals("PATTERN")){
                            if (!AppLockPrefs.getInstance().getBoolean("pattren", false)) {
                                return;
                            }
                            Intent passIntent;
                            String email = prefs.getString("email", MainActivity.this.email);
                            passIntent = new Intent(getApplicationContext(), GestureSelfUnlockActivity.class);
                            passIntent.putExtra("user_email", email);
                            passIntent.putExtra("lock_from", "lock_from_lock_main_activity");
                            startActivityForResult(passIntent, 10);
                        } else {
                            toggleServiceState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The settings, share, rate and help controls all share buttonAnim and set its
            // listener on every tap. The listener from the most recent tap is the one that runs
            // when the animation ends.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        settingsButton.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    // Where write permission is required, settings opens only from
                                    // the grant callback.
                                    if (FeatureFlags.isWritePermissionRequired()) {
                                        PermissionHelper.requestWritePermission(MainActivity.this, new PermissionHelper.PermissionGrantedListener() {
                                            @Override
                                            public void onGranted() {
                                                openSettings();
                                            }
                                        });
                                    } else {
                                        openSettings();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        shareButton.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    // The shared text is a fixed recommendation line followed by
                                    // the store link. The subject is the app name, and a chooser
                                    // lets the user pick the sending app.
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    String shareBody = "";
                                    String sub = getResources().getString(R.string.app_name);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
                                    shareBody = shareBody + "\n" + "Let me recommend you this application" + "\n\n";
                                    shareBody = shareBody + "https://play.google.com/store/apps/details?id=com.velradex.dont.touch.my.phone" + " \n\n";
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sendIntent, "choose one"));
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        rateButton.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    // The link comes from the share_text_content string resource
                                    // and opens with ACTION_VIEW.
                                    Uri uri = Uri.parse(getString(R.string.share_text_content));
                                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                                    rateIntent.setData(uri);
                                    startActivity(rateIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            helpLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            helpButton.startAnimation(buttonAnim);
                            buttonAnim.setAnimationListener(
                                    new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Help opens from the interstitial's dismiss callback,
                                            // not straight after the animation.
                                            LockApplication.getInstance().getAdsManager().showInterstitial(new AdsManager.AdDismissListener() {
                                                @Override
                                                public void onDismissed() {
                                                    startActivity(new Intent(MainActivity.this, HelpActivity.class));
                                                }
                                            }, 0);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                        }
                    });
            // Each of the three listed apps is opened through a market link built from its package
            // name. If no app handles that link, the web link from resources is tried. If that
            // fails too, a short no_app_found toast appears.
            LinearLayoutCompat add1 = findViewById(R.id.offline_layout_1);
            LinearLayoutCompat add2 = findViewById(R.id.offline_layout_2);
            LinearLayoutCompat add3 = findViewById(R.id.offline_layout_3);
            add1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                try {
                                    Uri uri =
                                            Uri.parse("market://details?id=" + getString(R.string.add_1_package_name));
                                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setData(uri);
                                    startActivity(linkIntent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    try {
                                        Uri uri =
                                                Uri.parse(getString(R.string.add_1_app_link));
                                        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                        linkIntent.setData(uri);
                                        startActivity(linkIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(MainActivity.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            add2.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                try {
                                    Uri uri =
                                            Uri.parse("market://details?id=" + getString(R.string.add_2_package_name));
                                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setData(uri);
                                    startActivity(linkIntent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    try {
                                        Uri uri =
                                                Uri.parse(getString(R.string.add_2_app_link));
                                        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                        linkIntent.setData(uri);
                                        startActivity(linkIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(MainActivity.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            add3.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                try {
                                    Uri uri =
                                            Uri.parse("market://details?id=" + getString(R.string.add_3_package_name));
                                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setData(uri);
                                    startActivity(linkIntent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    try {
                                        Uri uri =
                                                Uri.parse(getString(R.string.add_3_app_link));
                                        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                        linkIntent.setData(uri);
                                        startActivity(linkIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(MainActivity.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // Consent is handled last, after all views and listeners exist, because its callback
            // can call showAdPlaceholder, which uses titleImage and popupAdPlaceholder.
            requestConsentAndLoadAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the native ad and its view and saves destroy_called as true. The fields are set to
     * null so a later call does not destroy the same objects again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            AppLockPrefs.getInstance().putBoolean("destroy_called", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the result to PermissionHelper. A write grant starts the exit-ad load. When all
     * requested permissions are granted, settings opens and the exit-ad load starts as well.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(MainActivity.this, requestCode, permissions, grantResults, new PermissionHelper.PermissionResultListener() {
            @Override
            public void onGranted(PermissionHelper.PermissionType permissionType) {
                try {
                    if (permissionType == PermissionHelper.PermissionType.WRITE) {
                        startExitAdIfOnline();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onAllGranted() {
                try {
                    openSettings();
                    startExitAdIfOnline();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Turns the alarm off while the system reports My_Service running or the ON button shows,
     * which includes the arming countdown before the service starts.
     */
    public void toggleServiceState() {
        try {
            if (isServiceRunning(My_Service.class) || onButton.getVisibility() == View.VISIBLE) {
                toggleService("Stop");
            } else {
                toggleService("Start");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
