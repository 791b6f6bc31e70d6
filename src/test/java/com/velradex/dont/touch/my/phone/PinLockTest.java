/*
 * Drives the PIN screen (PassActivity) and the settings screen under Robolectric, and checks what
 * saving, checking or deleting a PIN leaves in the settings database, in AppLockPrefs and in
 * AppState. Helpers seed the state that earlier screens would have left. They open the PIN screen
 * either directly or through the settings card, checking its launch intent on the way. They also
 * hand the PIN screen's result back to settings the way the system would. Each click idles the
 * main looper so posted work and dialogs exist before the next assertion.
 */
package com.velradex.dont.touch.my.phone;

import static com.velradex.dont.touch.my.phone.SettingsTest.idle;
import static com.velradex.dont.touch.my.phone.SettingsTest.openSettings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SwitchCompat;

import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The PIN lock: the PIN screen and the PIN row of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Preferences object from getInstance(), used both to arrange lock keys before a screen opens
     * and to check currentlock and the flags afterwards.
     */
    private final AppLockPrefs lock = AppLockPrefs.getInstance();

    @Before
    public void reset() {
        // AppState keeps the PIN and its enabled flag in static fields, which outlive a single
        // activity, so each test starts with no PIN and the lock off.
        AppState.passcode = "";
        AppState.passEnabled = false;
    }

    /** What choosing the e-mail and setting a PIN earlier leave behind. */
    private void storedPin(String pin) {
        // Marks the recovery e-mail as already chosen, so the settings PIN card opens the PIN
        // screen at once instead of first asking for an account, as it does in
        // newPinSetFromSettingsBecomesTheLock. commit() writes synchronously, so a screen opened
        // next reads it.
        preferences.PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("emailSaved", true).putString("email", "owner@gmail.com").commit();
        // The PIN goes in as the last argument; the other values are passed as they stand.
        new SettingsDbHelper(RuntimeEnvironment.getApplication()).saveSettings("2", "0", "true", "8", "true", pin);
        // number true with currentlock NUMBER is the pair that newPinSetFromSettingsBecomesTheLock
        // asserts after a successful save, so this mirrors a PIN already chosen as the lock.
        lock.putBoolean("number", true);
        lock.putString("currentlock", "NUMBER");
    }

    /** A pattern created earlier and chosen as the lock. */
    private void patternIsTheLock() {
        // The key is spelled pattren as the code reads it; with is_lock false this matches the
        // state a first pattern leaves.
        lock.putBoolean("pattren", true);
        lock.putBoolean("is_lock", false);
        lock.putString("currentlock", "PATTERN");
    }

    private String current() {
        return lock.getString("currentlock");
    }

    /**
     * Builds the PIN screen straight from an intent; passcallfrom picks the mode the screen starts
     * in.
     */
    private static PassActivity pinScreen(String from) {
        return Robolectric.buildActivity(PassActivity.class, new Intent().putExtra("passcallfrom", from)).setup().get();
    }

    /**
     * Clicks the settings PIN card, checks the started intent (request code 0, caller tag
     * settingscall, the chosen e-mail), then builds PassActivity from that same intent so its
     * extras reach the screen.
     */
    private static PassActivity openPinScreen(SettingsActivity s) {
        click(s, R.id.numberCardView);
        IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(PassActivity.class.getName(), SettingsTest.name(started.intent));
        assertEquals(0, started.requestCode);
        assertEquals("settingscall", started.intent.getStringExtra("passcallfrom"));
        assertEquals("owner@gmail.com", started.intent.getStringExtra("user_email"));
        return Robolectric.buildActivity(PassActivity.class, started.intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // A second of main-looper time lets delayed UI work posted by the click run before the
        // caller asserts.
        idle(1000);
    }

    private static void enterPin(PassActivity p, String pin) {
        ((EditText) p.findViewById(R.id.editText_Enter)).setText(pin);
        click(p, R.id.password_okay);
    }

    /**
     * Returns the text of the dialog shown after OK, or null when no dialog is up, as for a PIN
     * that is too short and only gets field errors.
     */
    private static String saveNewPin(PassActivity p, String pin, String confirm) {
        ((EditText) p.findViewById(R.id.editText_NewPass1)).setText(pin);
        ((EditText) p.findViewById(R.id.editText_NewPass2)).setText(confirm);
        click(p, R.id.ok_card_view);
        return dialogText();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest one, so isShowing separates a fresh dialog
        // from an old one.
        return d == null || !d.isShowing() ? null
                : ((TextView) d.findViewById(R.id.contentTextView)).getText().toString();
    }

    private static void pressDialogOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.inform_okay).performClick();
        idle(100);
    }

    /** Hands the PIN screen's result back to settings, as the system does. */
    private static String returnTo(SettingsActivity s, PassActivity p) {
        // The PIN screen must be finishing with RESULT_OK. Its result intent is then delivered to
        // settings, and the fromchildapp^ extra is returned: newpasssaved or passdeleted in these
        // tests.
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(s).receiveResult(new Intent(s, PassActivity.class), Activity.RESULT_OK, shadowOf(p).getResultIntent());
        return shadowOf(p).getResultIntent().getStringExtra("fromchildapp^");
    }

    private static String storedPass() {
        return new SettingsDbHelper(RuntimeEnvironment.getApplication()).getSetting(AppState.PASS);
    }

    @Test
    public void newPinSetFromSettingsBecomesTheLock() {
        SettingsActivity s = openSettings();
        // the PIN card asks for the recovery e-mail first
        click(s, R.id.numberCardView);
        assertEquals("Please select your mail id", ShadowToast.getTextOfLatestToast());
        IntentForResult chooser = shadowOf(s).getNextStartedActivityForResult();
        // 5023 is the request code settings uses for the account chooser. The result carries the
        // chosen account under authAccount, the key an account chooser returns it under.
        assertEquals(5023, chooser.requestCode);
        shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "owner@gmail.com"));
        // Looked up before the PIN screen returns, so the later check reads the switch that
        // settings updates on the result.
        SwitchCompat numberSwitch = s.findViewById(R.id.numberSwitch);
        PassActivity p = openPinScreen(s);
        // With no PIN stored yet, the screen opens on the new-PIN card.
        assertEquals(View.VISIBLE, p.findViewById(R.id.new_password_card_view).getVisibility());

        assertEquals("Pin saved successfully", saveNewPin(p, "1234", "1234"));
        pressDialogOk();
        assertEquals("1234", storedPass());
        assertTrue(lock.getBoolean("number", false));
        // The newpasssaved result makes settings enable and check the number switch, set NUMBER as
        // the current lock and turn passEnabled on.
        assertEquals("newpasssaved", returnTo(s, p));
        assertTrue(numberSwitch.isEnabled() && numberSwitch.isChecked());
        assertEquals("NUMBER", current());
        assertTrue(AppState.passEnabled);
    }

    @Test
    public void newPinIsRefusedUntilValid() {
        // The checks run in order: empty PIN, empty confirmation, mismatch, then length. Each
        // rejected case keeps the screen open for the next try.
        PassActivity p = pinScreen("settingscall");
        assertEquals("Pin is empty", saveNewPin(p, "", ""));
        pressDialogOk();
        assertEquals("Confirm pin is empty", saveNewPin(p, "1234", ""));
        pressDialogOk();
        assertEquals("Pins do not match.Try again..", saveNewPin(p, "1234", "1243"));
        pressDialogOk();
        // A 3-digit PIN shows no dialog. Both fields get the same error text instead, spaces as
        // the code has them, and nothing is stored.
        assertNull(saveNewPin(p, "123", "123"));
        for (int id : new int[]{R.id.editText_NewPass1, R.id.editText_NewPass2})
            assertEquals("You must set 4  digit pin", "" + ((EditText) p.findViewById(id)).getError());
        assertFalse(p.isFinishing());
        assertEquals("", storedPass());
    }

    @Test
    public void pinCheckLetsOnlyTheRightPinThrough() {
        storedPin("1234");
        // settings_open_call opens the check card against the stored PIN. A wrong PIN shows a
        // dialog and keeps the screen open; the right one finishes it with RESULT_OK.
        PassActivity p = pinScreen("settings_open_call");
        enterPin(p, "4321");
        assertEquals("Incorrect pin", dialogText());
        pressDialogOk();
        assertFalse(p.isFinishing());

        enterPin(p, "1234");
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
    }

    @Test
    public void pinChangedThenDeletedFromSettingsFallsBack() {
        storedPin("1234");
        SettingsActivity s = openSettings();
        PassActivity p = openPinScreen(s);
        enterPin(p, "1234");
        // Entering the stored PIN reveals delete and lets a new PIN replace the old one without a
        // reset code.
        assertEquals(View.VISIBLE, p.findViewById(R.id.delete_password).getVisibility());
        assertEquals("Pin saved successfully", saveNewPin(p, "5678", "5678"));
        pressDialogOk();
        assertEquals("5678", storedPass());
        returnTo(s, p);

        // deleted with the pattern switch off: no lock is left
        p = openPinScreen(s);
        enterPin(p, "5678");
        // Deleting clears the stored PIN and the number flag. On the result, settings disables the
        // number switch and, with the pattern switch off, sets currentlock to NOTHING.
        click(p, R.id.delete_password);
        assertEquals("Pin deleted successfully", dialogText());
        pressDialogOk();
        assertEquals("", storedPass());
        assertFalse(lock.getBoolean("number", false));
        assertEquals("passdeleted", returnTo(s, p));
        SwitchCompat numberSwitch = s.findViewById(R.id.numberSwitch);
        assertFalse(numberSwitch.isEnabled() || numberSwitch.isChecked());
        assertEquals("NOTHING", current());
        assertFalse(AppState.passEnabled);

        // the same result on a screen whose pattern switch is on keeps the pattern as the lock
        patternIsTheLock();
        SettingsActivity s2 = openSettings();
        // p is still the deleting screen, so its passdeleted result is replayed onto a settings
        // screen built after patternIsTheLock; only the pattern switch state differs.
        returnTo(s2, p);
        assertEquals("PATTERN", current());
    }

    @Test
    public void lockSwitchesExcludeEachOther() {
        SettingsActivity s = openSettings();
        // With no PIN stored, the number row only shows a custom toast pointing to the PIN card
        // and leaves the lock at NOTHING.
        click(s, R.id.numRelative);
        assertEquals("Please click on PIN to set password",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals("NOTHING", current());

        // a PIN and a pattern both stored, the pattern being the lock
        storedPin("1234");
        patternIsTheLock();
        s = openSettings();
        SwitchCompat number = s.findViewById(R.id.numberSwitch);
        SwitchCompat pattern = s.findViewById(R.id.patternSwitch);
        assertTrue(pattern.isChecked() && !number.isChecked());
        // Turning one switch on turns the other off and moves currentlock with it. Clicking the
        // checked pattern row again turns it off, leaving NOTHING.
        click(s, R.id.numRelative);
        assertTrue(number.isChecked() && !pattern.isChecked());
        assertEquals("NUMBER", current());
        click(s, R.id.patternRelative);
        assertTrue(pattern.isChecked() && !number.isChecked());
        assertEquals("PATTERN", current());
        click(s, R.id.patternRelative);
        assertFalse(pattern.isChecked());
        assertEquals("NOTHING", current());
    }
}
