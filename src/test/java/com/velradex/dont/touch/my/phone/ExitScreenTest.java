/*
 * Robolectric tests of the exit screen opened by back on home, and of home's share, rate and
 * promoted-app tiles. Tests seed state before a screen is built: a script file under the app's
 * external files folder replaces the built-in tile list, and package-manager shadows decide
 * whether market and https links resolve. Link clicks are checked through the next started intent,
 * a null one meaning nothing started, and through toasts. The rating dialog's hand hint is driven
 * frame by frame with a paused Choreographer.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velradex.dont.touch.my.phone.exitpage_new.ExitActivity;
import com.velradex.dont.touch.my.phone.exitpage_new.ExitAdTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The exit screen: back on home, share, rate us with its rating dialog, the promoted apps. */
@RunWith(RobolectricTestRunner.class)
public class ExitScreenTest {
    /**
     * Title views of the six exit tiles, in the order of ExitAdTimer.APP_NAMES and of the script's
     * entries.
     */
    private static final int[] TITLES = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};
    /**
     * The app's own store link, expected from the rating dialog and home's rate tile.
     */
    private static final String OWN = "market://details?id=com.velradex.dont.touch.my.phone";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.adsLoaded = false;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private MainActivity launch() {
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(0);
        return home;
    }

    /** The back key on the home screen; returns the screen it opened. */
    private ExitActivity pressBack(MainActivity home) {
        long t = SystemClock.uptimeMillis();
        // A down and an up event together make one back key press, as the hardware key sends it.
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        var started = shadowOf(home).getNextStartedActivityForResult();
        // The exit screen is started for a result with request code 40, which the first test later
        // answers.
        assertEquals(40, started.requestCode);
        assertEquals(ExitActivity.class.getName(), started.intent.getComponent().getClassName());
        next(home);
        // a visual activity context, as on a device (the feedback mail reads the display's size)
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            return Robolectric.buildActivity(ExitActivity.class, started.intent).setup().get();
        } finally {
            // Cleared in finally so activity contexts are created only for this build, even when
            // it throws.
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Each call takes one intent off the activity's started queue; null means nothing was
        // started since the last call.
        return shadowOf(a).getNextStartedActivity();
    }

    private File file(String path) {
        // Every seeded file lives under the app's external files folder in .Visu; its folders are
        // created first so a writer can open it.
        var f = new File(app.getExternalFilesDir(null), ".Visu/" + path);
        f.getParentFile().mkdirs();
        return f;
    }

    private void writeScript(String content) throws Exception {
        // Overwrites the exit screen's script file, so a second write replaces the first.
        try (FileWriter w = new FileWriter(file("scripts/vs_exitAds.txt"))) {
            w.write(content);
        }
    }

    private static String entry(String name, String link, String icon) {
        return "{\"app_name\":\"" + name + "\",\"app_icon_link\":\"http://x/i.png\"," + icon
                + (link == null ? "" : "\"app_play_store_link\":\"" + link + "\",") + "\"version_number\":3}";
    }

    /** No store app: market links throw ActivityNotFoundException; https ones resolve if asked. */
    private void noMarketApp(boolean browser) {
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and no market handler is registered.
        shadowOf(app).checkActivities(true);
        if (browser) {
            ComponentName web = new ComponentName("com.example.browser", "com.example.browser.Web");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(web);
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addCategory(Intent.CATEGORY_BROWSABLE);
            f.addDataScheme("https");
            // The browser component answers VIEW intents with an https scheme, carrying DEFAULT as
            // implicit startActivity resolution requires, and BROWSABLE.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(web, f);
        }
    }

    @Test
    public void backOpensExitScreenWithBuiltInTilesLinksAndExitClosesHome() {
        var home = launch();
        var exit = pressBack(home);
        for (int i = 0; i < 6; i++) {
            assertEquals(ExitAdTimer.APP_NAMES[i], text(exit, TITLES[i]));
        }
        exit.findViewById(R.id.app_image_3).performClick();
        // The third tile opens APP_LINKS[2] as it stands while a store app can take it.
        assertEquals("market://details?id=com.velradex.batterysaver", next(exit).getDataString());
        // no store app: the web link; nothing for that either: a toast
        noMarketApp(false);
        exit.findViewById(R.id.app_image_1).performClick();
        assertNull(next(exit));
        // Neither the market link nor a web link resolves, so only a toast appears.
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        noMarketApp(true);
        exit.findViewById(R.id.app_image_1).performClick();
        // With a browser, the market link's package is reopened as a Play web link:
        // id=com.velradex.flashlight moves into the https URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.velradex.flashlight",
                next(exit).getDataString());

        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
        // Robolectric matches this intent to the pending start for a result and delivers
        // RESULT_CANCELED to home, which then finishes.
        shadowOf(home).receiveResult(new Intent(home, ExitActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the tile's icon file
    public void scriptFileReplacesTilesAndBadEntriesEndTheList() throws Exception {
        var icon = file("icons/alpha.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 12 by 12 PNG, so a 12-pixel drawable proves the tile loaded this file rather than
            // its default icon.
            Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the third entry lacks its store link: parsing stops there, the first two are kept
        writeScript("{\"exit_ads\":[" + entry("Alpha", "market://details?id=a.alpha",
                "\"local_path_for_app_icon\":\"" + icon.getAbsolutePath() + "\",") + ","
                + entry("Beta", "market://details?id=b.beta", "") + "," + entry("Gamma", null, "") + ","
                + entry("Delta", "market://details?id=d.delta", "") + "]}");
        var exit = pressBack(launch());
        assertEquals("Alpha", text(exit, TITLES[0]));
        assertEquals("Beta", text(exit, TITLES[1]));
        // Gamma has no store link, so parsing stops there and Delta is never reached; the third
        // tile stays blank.
        assertEquals("", text(exit, TITLES[2]));
        // the first tile's icon is the local file (through the FileProvider), the second keeps its own
        assertEquals(12, ((ImageView) exit.findViewById(R.id.app_image_1)).getDrawable().getIntrinsicWidth());
        // The second entry names no local icon, so its tile keeps a drawable 64 pixels wide.
        assertEquals(64, ((ImageView) exit.findViewById(R.id.app_image_2)).getDrawable().getIntrinsicWidth());
        exit.findViewById(R.id.app_image_2).performClick();
        assertEquals("market://details?id=b.beta", next(exit).getDataString());
        exit.findViewById(R.id.app_image_4).performClick();
        assertNull(next(exit));

        // malformed text: no entries, the tiles stay blank (the built-in list is for a missing file)
        writeScript("exit_ads: not json");
        var broken = pressBack(launch());
        assertEquals("", text(broken, TITLES[0]));
    }

    private static void touchStars(View bar, int stars) {
        // Aims 2 pixels left of the chosen star's right edge, taking five equal slots: a 500-pixel
        // bar and 3 stars give x = 298.
        float x = bar.getWidth() / 5f * stars - 2;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private static void waitForFill(View hand) {
        // Waits up to 40 frames of 50 ms, two seconds of fake time, for the hand to hide at the
        // end of its fill.
        for (int i = 0; i < 40 && hand.getVisibility() == View.VISIBLE; i++) {
            idle(50);
        }
        assertEquals(View.INVISIBLE, hand.getVisibility());
    }

    @Test
    public void rateUsFlipsAndOpensRatingDialogWithHandHintAndStarThresholds() {
        var exit = pressBack(launch());
        var text = exit.findViewById(R.id.rate_us);
        var layout = exit.findViewById(R.id.rate_us_relative_layout);
        idle(100);
        // The test does not fix which view shows first; it records the one visible after 100 ms
        // and checks the swaps from there.
        boolean layoutShown = layout.getVisibility() == View.VISIBLE;
        for (int k = 0; k < 3; k++) { // one of the two shows, and they swap every 1.5 s
            assertEquals(layoutShown ? View.VISIBLE : View.GONE, layout.getVisibility());
            assertEquals(layoutShown ? View.GONE : View.VISIBLE, text.getVisibility());
            idle(1500);
            layoutShown = !layoutShown;
        }
        // After three swaps layoutShown again names the visible view, which is the one clicked.
        var rate = layoutShown ? layout : text; // the one showing
        rate.performClick();
        idle(0);
        var dialog = ShadowDialog.getLatestDialog();
        var hand = dialog.findViewById(R.id.hand_image_view);
        // the hint loops for as long as nothing is chosen: paused, each idle() gives one 50 ms frame
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        // With frames paused, 250 ms of idle gives five frames, still within the hint.
        idle(250);
        assertEquals(View.VISIBLE, hand.getVisibility());
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        TextView button = dialog.findViewById(R.id.rate_5_stars);
        assertTrue(bar.getWidth() > 0);
        waitForFill(hand);
        idle(900); // 800 ms after the fill began the bar resets and the hand plays again
        idle(100);
        // A second hint has started: hand visible again and the rating back to zero.
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertEquals(0f, bar.getRating(), 0f);
        waitForFill(hand);
        touchStars(bar, 3); // a touch during the fill keeps the chosen stars
        for (int i = 0; i < 24; i++) {
            // 24 frames make 1200 ms, more than the 1000 ms fill.
            idle(50); // the fill's 1000 ms pass, frame by frame
        }
        assertEquals(3f, bar.getRating(), 0f);
        assertEquals(View.INVISIBLE, hand.getVisibility());
        // Three stars leave the button on the feedback label; four, below, switch it to the store
        // label.
        assertEquals(exit.getString(R.string.feedback), button.getText().toString());
        button.performClick();
        // The feedback button starts a chooser wrapping a mail intent, and the dialog stays open.
        Intent mail = next(exit).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(dialog.isShowing());

        touchStars(bar, 4);
        assertEquals(exit.getString(R.string.rate_5_star), button.getText().toString());
        button.performClick();
        assertEquals(OWN, next(exit).getDataString());
        assertFalse(dialog.isShowing());

        // no star chosen: store
        rate.performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.rate_5_stars)).performClick();
        assertEquals(OWN, next(exit).getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareOpensChooserAndRateOpensStore() {
        var home = launch();
        home.findViewById(R.id.share_layout).performClick();
        idle(1000);
        Intent send = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Let me recommend you this application"));

        home.findViewById(R.id.rate_us_layout).performClick();
        idle(1000);
        assertEquals(OWN, next(home).getDataString());
    }

    @Test
    public void promotedAppsOpenMarketThenWebThenToast() {
        var home = launch();
        int[] tiles = {R.id.offline_layout_1, R.id.offline_layout_2, R.id.offline_layout_3};
        // Each home tile pairs with a package-name string for its market link and a web-link
        // string.
        int[] pkgs = {R.string.add_1_package_name, R.string.add_2_package_name, R.string.add_3_package_name};
        int[] links = {R.string.add_1_app_link, R.string.add_2_app_link, R.string.add_3_app_link};
        for (int i = 0; i < 3; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals("market://details?id=" + home.getString(pkgs[i]), next(home).getDataString());
        }
        noMarketApp(false);
        for (int i = 0; i < 3; i++) {
            // Cleared each time so the check sees this click's toast, not one left from the
            // previous tile.
            ShadowToast.reset();
            home.findViewById(tiles[i]).performClick();
            assertNull(next(home));
            assertEquals(home.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        }
        noMarketApp(true);
        for (int i = 0; i < 3; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(home.getString(links[i]), next(home).getDataString());
        }
    }
}
