/*
 * Robolectric tests that drive MainActivity from the launch intent through consent, the home
 * native ad, the step into settings and help, the settings banner and the exit ad. Ads are
 * recognised by the "Test ad" text their views show. Whether the exit ad is loaded depends on
 * consent being known when home starts, so some tests launch home twice.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velradex.dont.touch.my.phone.activities.HelpActivity;
import com.velradex.dont.touch.my.phone.application.LockApplication;
import com.velradex.dont.touch.my.phone.exitpage_new.ExitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import preferences.PreferenceHelper;

/** Ads: consent, the home native ad, the interstitial step to help, the settings banner, the exit ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // adsLoaded is a static field, so it outlives the previous test's application; clearing it
        // starts each test with no exit ad loaded.
        MainActivity.adsLoaded = false;
    }

    private static void idle(long ms) {
        // Runs main-looper tasks that fall due within ms of fake time, including delayed posts.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The launcher's start, stopped right after onCreate. */
    private ActivityController<MainActivity> created() {
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Uses the package's launch intent, as the launcher would, and stops after onCreate so the
        // state before start can be checked.
        return Robolectric.buildActivity(MainActivity.class, launch).create();
    }

    private MainActivity launch() {
        var home = created().start().postCreate(null).resume().visible().get();
        idle(0);
        return home;
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String headline(ViewGroup placeholder) {
        return ((TextView) placeholder.findViewById(R.id.ad_headline)).getText().toString();
    }

    private ExitActivity back(MainActivity home) {
        home.onBackPressed();
        // Home starts the exit screen for a result; the recorded intent is taken off the shadow's
        // queue and built into a running ExitActivity.
        var exit = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
    }

    private Activity click(MainActivity home, int id, Class<? extends Activity> expected) {
        home.findViewById(id).performClick();
        // One second of fake time lets any delayed step before navigation finish and start the
        // next screen.
        idle(1000);
        var next = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        var screen = Robolectric.buildActivity(expected, next).setup().get();
        idle(0);
        return screen;
    }

    @Test
    public void firstLaunchBlocksUntilConsentThenShowsNativeAdAndLaterLaunchesSkipIt() {
        var first = created();
        var home = first.get();
        // Straight after onCreate on a fresh install the blocker covers home and the ads SDK is
        // not initialised, since consent is not yet known.
        assertEquals(View.VISIBLE, shown(home, R.id.blocker_layout));
        assertFalse(LockApplication.getInstance().getAdsManager().isInitialized());

        first.start().resume().visible();
        idle(0);
        // Once start and resume have run, consent is gathered: the blocker goes, AdsManager is
        // initialised and the grant is stored as a preference.
        assertEquals(View.GONE, shown(home, R.id.blocker_layout));
        assertTrue(LockApplication.getInstance().getAdsManager().isInitialized());
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean("can_request_ads", false));
        ViewGroup placeholder = home.findViewById(R.id.popup_adplaceholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals("Test ad", headline(placeholder));
        first.pause().stop().destroy();

        // a later launch: consent is already known, no overlay from the start, the ad again
        var later = created();
        assertEquals(View.GONE, shown(later.get(), R.id.blocker_layout));
        later.start().resume().visible();
        idle(0);
        assertEquals("Test ad", headline(later.get().findViewById(R.id.popup_adplaceholder)));
    }

    @Test
    public void interstitialStepEndsInSettingsWhichShowsTheBanner() {
        var home = launch();
        var settings = click(home, R.id.settings_btn, SettingsActivity.class);
        ViewGroup banner = settings.findViewById(R.id.ad_view_container);
        // Settings shows the banner: an AdView as the container's first child, whose own first
        // child is a text view with the test ad's text.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        var ad = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("Test ad", ad.getText().toString());
        settings.finish();
        click(home, R.id.help_layout, HelpActivity.class);
    }

    @Test
    public void exitAdLoadedAtStartReachesExitScreen() {
        // The first launch only gathers consent; the second has it at start, so it loads the exit
        // ad before back is pressed.
        launch().finish(); // first launch: consent gathered
        var home = launch();
        assertTrue(MainActivity.areAdsLoaded());
        var exit = back(home);
        assertEquals(View.VISIBLE, shown(exit, R.id.nativeLinear));
        assertEquals("Test ad", headline(exit.findViewById(R.id.popup_adplaceholder)));
    }

    @Test
    public void withoutConsentAtStartOrNetworkNoAdsShow() {
        // first launch: consent comes only after the start, so no exit ad was loaded
        var first = launch();
        // Consent arrives after start here, so nothing was loaded and both exit ad views stay
        // gone.
        assertFalse(MainActivity.areAdsLoaded());
        var exit = back(first);
        assertEquals(View.GONE, shown(exit, R.id.nativeLinear));
        assertEquals(View.GONE, shown(exit, R.id.popup_adplaceholder));

        // offline, consent given: the title instead of the ad, no exit ad, no banner
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Consent is stored from the first launch, but with no active network
        // NetworkChecker.isConnected gives false for this launch.
        var home = launch();
        assertEquals(View.VISIBLE, shown(home, R.id.titleText));
        assertEquals(View.GONE, shown(home, R.id.popup_adplaceholder));
        assertFalse(MainActivity.areAdsLoaded());
        // no interstitial while leaving was requested (back above): settings open all the same
        var settings = click(home, R.id.settings_btn, SettingsActivity.class);
        // AdsManager clears exitRequested only when the app's last activity is destroyed, and the
        // earlier home and exit screens never were, so the click reached settings with no
        // interstitial; offline, the banner container stays gone.
        assertEquals(View.GONE, shown(settings, R.id.ad_view_container));
    }
}
