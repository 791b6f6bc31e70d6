/*
 * Robolectric tests of the settings screen and the routes into it. Choices made on the screen are
 * saved on back and shown again on reopen, timer positions become countdown seconds, and the play
 * button previews the chosen siren. Both the armed home button and the e-mail edit go through
 * PassActivity first. The tests share AppState's static fields and the AppLockPrefs singleton with
 * the activities, and reset() clears passEnabled before each test. Every step that posts work is
 * followed by idling the main looper before its result is checked.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.*;

import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.TimeUnit;

import preferences.PreferenceHelper;

/** The settings screen: lock type, timer, siren, vibration, and the recovery e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The activities read the lock type and armed state from this singleton. Tests write keys such
     * as "currentlock", "number" and "service_running" here before opening a screen, and read the
     * saved "timer_pos" back from it.
     */
    private final AppLockPrefs lock = AppLockPrefs.getInstance();

    @Before
    public void reset() {
        AppState.passEnabled = false;
        // Every siren source reports a 200 ms length with no preparation delay, so a preview ends
        // once the looper has idled past 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Runs main-looper tasks due within the next ms milliseconds, delayed ones included, so work
     * posted by clicks and selections has run before state is checked.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static SettingsActivity openSettings() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        return s;
    }

    /**
     * A negative pos only reads the current item. Otherwise the selection is set and the looper
     * idled, so the spinner's selection listener runs before the item is returned.
     */
    private static Object select(Activity a, int spinnerId, int pos) {
        Spinner sp = a.findViewById(spinnerId);
        if (pos >= 0) sp.setSelection(pos);
        idle(10);
        return sp.getSelectedItem();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    static String name(Intent i) {
        return i.getComponent().getClassName();
    }

    /**
     * Returns the activity started for a result by the click, or null when nothing was started
     * that way; the one-second idle lets a delayed start happen first.
     */
    private static IntentForResult clickSettingsButton(MainActivity home) {
        home.findViewById(R.id.settings_btn).performClick();
        idle(1000);
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void homeOpensSettingsAndBackSavesWhatReopenShows() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickSettingsButton(home);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), name(open));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        idle(100);
        // a fresh install: siren 1, vibrate and loop on
        assertEquals("siren 1", select(s, R.id.spinner_soundID, -1));
        assertTrue(checked(s, R.id.checkBox_vibrate) && checked(s, R.id.checkBoxLoop));

        // Spinner positions are zero-based and the labels one-based, so position 5 is saved as 5
        // and reopens as "siren 6".
        select(s, R.id.spinner_soundID, 5);
        s.findViewById(R.id.checkBox_vibrate).performClick();
        s.findViewById(R.id.checkBoxLoop).performClick();
        ((SeekBar) s.findViewById(R.id.seekBar_Volume)).setProgress(4);
        // Timer position 2 is 20 seconds, per the table in timerPositionsMapToCountdownSeconds.
        select(s, R.id.spinner_timer, 2);
        s.onBackPressed();
        assertTrue(s.isFinishing());

        SettingsDbHelper db = new SettingsDbHelper(RuntimeEnvironment.getApplication());
        assertEquals("5 false 4 false", db.getSetting("sire") + " " + db.getSetting("vibr")
                + " " + db.getSetting("volu") + " " + db.getSetting("loop"));
        assertEquals(2, lock.getInt("timer_pos"));
        // SQLiteOpenHelper hands out one cached database, so this handle is the same object
        // getSetting uses, and the assertion sees whether that read closed it.
        SQLiteDatabase readDb = db.getReadableDatabase();
        db.getSetting("pass"); // a read closes what it opened
        assertFalse(readDb.isOpen());
        // the saved values drive the alarm
        assertEquals(5, AppState.getSoundIndex());
        assertFalse(AppState.isVibrationEnabled() || AppState.loopEnabled);
        assertEquals(4, AppState.currentVolume);
        assertEquals(20, AppState.getCountdownSeconds());

        // This wrong in-memory value must be overwritten on reopen, because the screen restores 20
        // seconds from timer position 2, as the last assertion checks.
        AppState.countdownSeconds = 3;
        SettingsActivity again = openSettings();
        assertEquals("siren 6", select(again, R.id.spinner_soundID, -1));
        assertFalse(checked(again, R.id.checkBox_vibrate) || checked(again, R.id.checkBoxLoop));
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekBar_Volume)).getProgress());
        assertEquals("20 seconds", select(again, R.id.spinner_timer, -1));
        assertEquals(20, AppState.getCountdownSeconds());
    }

    @Test
    public void timerPositionsMapToCountdownSeconds() {
        SettingsActivity s = openSettings();
        int[] seconds = {3, 10, 20, 60};
        // Positions are visited out of order so each selection differs from the one before. For
        // example, position 3 gives seconds[3] = 3 and position 0 gives 60.
        for (int pos : new int[]{3, 1, 2, 0}) {
            select(s, R.id.spinner_timer, pos);
            assertEquals(seconds[pos], AppState.getCountdownSeconds());
        }
    }

    @Test
    public void playButtonPreviewsChosenSirenAndStops() {
        SettingsActivity s = openSettings();
        ImageView play = s.findViewById(R.id.play_btn);
        // The raw resource number is the position plus one: position 2 plays R.raw.s3 and position
        // 7 plays R.raw.s8.
        select(s, R.id.spinner_soundID, 2);
        play.performClick();
        MediaPlayer first = s.sirenPlayer;
        assertTrue(first.isPlaying());
        assertEquals(R.raw.s3, shadowOf(first).getSourceResId());
        assertEquals(R.drawable.pause_sound, shadowOf(play.getDrawable()).getCreatedFromResId());

        // another siren chosen while the preview plays restarts it with that siren
        select(s, R.id.spinner_soundID, 7);
        MediaPlayer second = s.sirenPlayer;
        assertFalse(first.isPlaying());
        assertTrue(second.isPlaying());
        assertEquals(R.raw.s8, shadowOf(second).getSourceResId());

        play.performClick();
        assertFalse(second.isPlaying());
        assertEquals(R.drawable.play_sound, shadowOf(play.getDrawable()).getCreatedFromResId());

        // a preview that plays to its end resets the button
        play.performClick();
        MediaPlayer third = s.sirenPlayer;
        idle(500);
        assertFalse(third.isPlaying());
        assertEquals(R.drawable.play_sound, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void whileArmedSettingsOpenOnlyAfterTheLock() {
        // A running service with a number lock chosen marks the phone as armed, so the settings
        // button is expected to start PassActivity with request code 30.
        lock.putBoolean("service_running", true);
        lock.putBoolean("number", true);
        lock.putString("currentlock", "NUMBER");
        AppState.passEnabled = true; // a PIN set earlier in this run
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult pin = clickSettingsButton(home);
        assertEquals(PassActivity.class.getName(), name(pin.intent));
        assertEquals("settings_open_call", pin.intent.getStringExtra("passcallfrom"));
        assertEquals(30, pin.requestCode);
        // A cancelled PIN entry must start nothing; only RESULT_OK goes on to open the settings
        // screen.
        shadowOf(home).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        shadowOf(home).receiveResult(pin.intent, Activity.RESULT_OK, null);
        assertEquals(SettingsActivity.class.getName(), name(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void emailChosenIsKeptAndChangingItAsksForTheLock() {
        SettingsActivity s = openSettings();
        TextView email = s.findViewById(R.id.text_view_secure_email);
        email.performClick();
        IntentForResult chooser = shadowOf(s).getNextStartedActivityForResult();
        // The account chooser uses request code 5023 and offers only Google accounts. The reply's
        // "authAccount" extra carries the chosen account name, as AccountManager's
        // KEY_ACCOUNT_NAME does.
        assertEquals(5023, chooser.requestCode);
        assertArrayEquals(new String[]{"com.google"}, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
        shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "owner@gmail.com"));
        assertEquals("owner@gmail.com", email.getText().toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.emailEditButton).getVisibility());
        // kept where the home and lock screens read it
        assertEquals("owner@gmail.com",
                PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication()).getString("email", null));

        // With a number lock set, a reopened screen shows the kept address in a disabled field.
        // Editing it then starts PassActivity, with request code 50 and the current address,
        // before the chooser opens.
        lock.putBoolean("number", true);
        lock.putString("currentlock", "NUMBER");
        s = openSettings();
        email = s.findViewById(R.id.text_view_secure_email);
        assertEquals("owner@gmail.com", email.getText().toString());
        assertFalse(email.isEnabled());
        s.findViewById(R.id.editCardView).performClick();
        IntentForResult pin = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(PassActivity.class.getName(), name(pin.intent));
        assertEquals("secure_mail_call", pin.intent.getStringExtra("passcallfrom"));
        assertEquals("owner@gmail.com", pin.intent.getStringExtra("user_email"));
        assertEquals(50, pin.requestCode);
        shadowOf(s).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        shadowOf(s).receiveResult(pin.intent, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(5023, shadowOf(s).getNextStartedActivityForResult().requestCode);

        // with no lock chosen the chooser opens at once
        lock.putString("currentlock", "NOTHING");
        s.findViewById(R.id.editCardView).performClick();
        assertEquals(5023, shadowOf(s).getNextStartedActivityForResult().requestCode);
        assertEquals("Please select your mail id", ShadowToast.getTextOfLatestToast());
    }
}
