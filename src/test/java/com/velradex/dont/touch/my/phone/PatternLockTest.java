/*
 * Robolectric tests draw patterns with synthetic touch events on the lock views of
 * GestureCreateFirstActivity and GestureSelfUnlockActivity, then follow the results through
 * SettingsActivity and MainActivity. They cover creating a pattern with its confirm step,
 * rejecting short or mismatched drawings, unlocking to disarm or to reach settings and the email
 * change, resetting, and deleting. Native graphics mode lets a view render into a bitmap, so a
 * cell's pixel colour shows whether a drawing was marked wrong and when it clears. AppLockPrefs
 * carries state between activities: pattren marks that a pattern exists and currentlock names the
 * chosen lock.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;
import com.velradex.dont.touch.my.phone.activities.GestureCreateFirstActivity;
import com.velradex.dont.touch.my.phone.activities.GestureSelfUnlockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import preferences.PreferenceHelper;

/** Pattern lock create / unlock / reset / delete, drawn by touch on the real LockPatternView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternLockTest {

    /**
     * Cells are indexed row * 3 + column on the 3×3 grid. L runs down the left column and then one
     * cell right; Z takes seven cells. Both meet the four-dot minimum.
     */
    private static final int[] L = {0, 3, 6, 7};
    private static final int[] Z = {0, 1, 2, 4, 6, 7, 8};
    /**
     * Expected ARGB colours at a cell's centre: WRONG while a rejected drawing is shown, and DOT
     * after it is cleared.
     */
    private static final int WRONG = 0xFFEF5350, DOT = 0xFFFFFFFF;

    private Application app;
    private AppLockPrefs lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lock = AppLockPrefs.getInstance();
        // Stores an email as saved; the email-change test expects it to be passed on in the unlock
        // intent. commit writes synchronously, so activities built afterwards see it.
        PreferenceHelper.getPreferences(app).edit()
                .putString("email", "owner@example.com").putBoolean("emailSaved", true).commit();
        AppState.alarmPlaying = false;
    }

    @Test
    public void patternCardCreatesPatternAndMakesItTheLock() {
        // With no pattern yet, the pattern card starts GestureCreateFirstActivity for a result
        // with request code 20.
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = sc.get();
        click(settings, R.id.patternCardView);
        IntentForResult r = nextForResult(settings, GestureCreateFirstActivity.class, 20);
        // Settings is paused and stopped, as if covered by the create screen, and is restarted
        // once the result arrives.
        sc.pause().stop();

        Activity create = open(r.intent);
        // The first drawing only asks for confirmation. The matching second drawing stores pattren
        // and finishes with RESULT_OK.
        draw(create, R.id.lock_pattern_view, L);
        assertEquals("Draw pattern again to confirm", text(create, R.id.lock_tip));
        assertFalse(create.isFinishing());
        draw(create, R.id.lock_pattern_view, L);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(lock.getBoolean("pattren", false));

        // Delivering the result and resuming settings turns the pattern switch on, makes PATTERN
        // the lock and shows the success toast.
        shadowOf(settings).receiveResult(r.intent, Activity.RESULT_OK, null);
        sc.restart().start().resume();
        idle(0);
        SwitchCompat sw = settings.findViewById(R.id.patternSwitch);
        assertTrue(sw.isEnabled() && sw.isChecked());
        assertEquals("PATTERN", lock.getString("currentlock"));
        assertEquals("Pattern has been set successfully", toast());

        // A new SettingsActivity shows the same switch state, so the state carries across
        // instances.
        SwitchCompat again = open(new Intent(app, SettingsActivity.class)).findViewById(R.id.patternSwitch);
        assertTrue(again.isEnabled() && again.isChecked());
    }

    @Test
    public void createRejectsShortPatternAndConfirmMismatch() {
        Activity create = open(new Intent(app, GestureCreateFirstActivity.class));
        View pv = create.findViewById(R.id.lock_pattern_view);

        // Three dots are under the minimum. The drawing is shown in WRONG and then cleared,
        // checked at cell 0, the first dot drawn.
        draw(create, R.id.lock_pattern_view, 0, 1, 2);
        assertEquals("Connect at least 4 dots", text(create, R.id.lock_tip));
        assertWrongThenCleared(pv, 0);

        draw(create, R.id.lock_pattern_view, L);
        // Z does not confirm L, so nothing is stored and the screen stays open.
        draw(create, R.id.lock_pattern_view, Z);
        assertEquals("Patterns do not match, try again", text(create, R.id.lock_tip));
        assertWrongThenCleared(pv, 0);
        assertFalse(create.isFinishing());
        assertFalse(lock.getBoolean("pattren", false));

        // A mismatch starts over: the next drawing is a new first one, not a confirmation.
        draw(create, R.id.lock_pattern_view, Z);
        assertEquals("Draw pattern again to confirm", text(create, R.id.lock_tip));
        draw(create, R.id.lock_pattern_view, Z);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    }

    @Test
    public void unlockWithPatternDisarmsHome() {
        makePattern(L);
        lock.putBoolean("service_running", true);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, My_Service.class);
        // Reporting My_Service as running makes the home screen open in its armed state.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_on_icon).getVisibility());

        main.findViewById(R.id.btn_on_icon).performClick();
        idle(0);
        // With PATTERN as the lock, ON opens the pattern unlock for request code 10.
        IntentForResult r = nextForResult(main, GestureSelfUnlockActivity.class, 10);
        Activity unlock = open(r.intent);
        // Four dots is a valid length but not the saved pattern, so the tip reports a wrong
        // pattern and cell 1 flashes.
        draw(unlock, R.id.gesture_unlock_pattern_view, 1, 4, 7, 8);
        assertEquals("Wrong pattern, try again", text(unlock, R.id.gesture_unlock_tip));
        assertWrongThenCleared(unlock.findViewById(R.id.gesture_unlock_pattern_view), 1);
        assertFalse(unlock.isFinishing());

        draw(unlock, R.id.gesture_unlock_pattern_view, L);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // Passing RESULT_OK back to the home screen completes the disarm: OFF shown,
        // service_running false, My_Service stopped.
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_off_icon).getVisibility());
        assertFalse(lock.getBoolean("service_running", true));
        assertEquals(My_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unlockWithPatternOpensSettingsAndEmailChange() {
        makePattern(L);
        lock.putBoolean("service_running", true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings button is also guarded by the pattern, with request code 30. RESULT_OK then
        // starts SettingsActivity.
        click(main, R.id.settings_btn);
        IntentForResult r = nextForResult(main, GestureSelfUnlockActivity.class, 30);
        Activity unlock = open(r.intent);
        draw(unlock, R.id.gesture_unlock_pattern_view, L);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Activity settings = open(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.editCardView).performClick();
        idle(0);
        // Changing the email asks for the pattern with request code 50 and passes the saved email
        // to the unlock screen.
        r = nextForResult(settings, GestureSelfUnlockActivity.class, 50);
        assertEquals("owner@example.com", r.intent.getStringExtra("user_email"));
        unlock = open(r.intent);
        draw(unlock, R.id.gesture_unlock_pattern_view, L);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(settings).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle(0);
        // After the unlock, settings starts an activity for a result with request code 5023 and
        // shows a prompt toast.
        assertEquals(5023, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        assertEquals("Please select your mail id", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetFromSettingsReplacesPattern() {
        makePattern(L);
        Activity settings = open(new Intent(app, SettingsActivity.class));
        click(settings, R.id.patternCardView);
        // With a pattern already set, the card starts the unlock screen directly rather than for a
        // result. A correct drawing finishes it and opens the create screen with btn_visible 1.
        Intent toUnlock = shadowOf(settings).getNextStartedActivity();
        assertEquals(GestureSelfUnlockActivity.class.getName(), toUnlock.getComponent().getClassName());
        Activity unlock = open(toUnlock);
        draw(unlock, R.id.gesture_unlock_pattern_view, L);
        assertTrue(unlock.isFinishing());
        Intent toReset = shadowOf(unlock).getNextStartedActivity();
        assertEquals(GestureCreateFirstActivity.class.getName(), toReset.getComponent().getClassName());
        assertEquals(1, toReset.getIntExtra("btn_visible", 0));

        Activity reset = open(toReset);
        // In that mode the drawing area stays hidden behind the reset/delete card until reset is
        // pressed.
        assertEquals(View.GONE, reset.findViewById(R.id.relative_lay_pattern_view).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.password_card_view).getVisibility());
        click(reset, R.id.pattern_reset);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.relative_lay_pattern_view).getVisibility());
        assertEquals("Enter New Pattern", text(reset, R.id.lock_tip));
        draw(reset, R.id.lock_pattern_view, Z);
        draw(reset, R.id.lock_pattern_view, Z);
        assertTrue(reset.isFinishing());
        assertEquals("Pattern has been reset", toast());
        assertEquals("PATTERN", lock.getString("currentlock"));

        // A fresh unlock screen now rejects the old pattern and accepts the new one.
        Activity check = open(new Intent(app, GestureSelfUnlockActivity.class));
        draw(check, R.id.gesture_unlock_pattern_view, L);
        assertFalse(check.isFinishing());
        draw(check, R.id.gesture_unlock_pattern_view, Z);
        assertTrue(check.isFinishing());
    }

    @Test
    public void deleteAfterConfirmResetsLockToNothing() {
        makePattern(L);
        // btn_visible 1 opens the create screen in the mode that offers delete.
        Intent toDelete = new Intent(app, GestureCreateFirstActivity.class).putExtra("btn_visible", 1);
        Activity del = open(toDelete);
        // Delete asks for confirmation first. Cancel dismisses the dialog and keeps the pattern.
        click(del, R.id.pattern_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.delete_cancel).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertTrue(lock.getBoolean("pattren", false));

        click(del, R.id.pattern_delete);
        // Confirming clears pattren, sets currentlock to NOTHING, shows a toast and finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_okay).performClick();
        idle(1000);
        assertEquals("Pattern deleted successfully", toast());
        assertTrue(del.isFinishing());
        assertFalse(lock.getBoolean("pattren", true));
        assertEquals("NOTHING", lock.getString("currentlock"));

        Activity settings = open(new Intent(app, SettingsActivity.class));
        // Settings then shows the switch off and disabled, and the card goes back to creating a
        // pattern with code 20.
        SwitchCompat sw = settings.findViewById(R.id.patternSwitch);
        assertFalse(sw.isEnabled() || sw.isChecked());
        click(settings, R.id.patternCardView);
        nextForResult(settings, GestureCreateFirstActivity.class, 20);

        // With the PIN as the lock, deleting the pattern leaves the PIN in place.
        makePattern(L);
        lock.putString("currentlock", "NUMBER");
        del = open(toDelete);
        click(del, R.id.pattern_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_okay).performClick();
        idle(1000);
        assertFalse(lock.getBoolean("pattren", true));
        assertEquals("NUMBER", lock.getString("currentlock"));
    }

    // ---- helpers ----

    private void makePattern(int[] cells) {
        // Draws the same cells twice on a fresh create screen to save them, then sets PATTERN as
        // the lock directly.
        Activity create = open(new Intent(app, GestureCreateFirstActivity.class));
        draw(create, R.id.lock_pattern_view, cells);
        draw(create, R.id.lock_pattern_view, cells);
        assertTrue(create.isFinishing());
        lock.putString("currentlock", "PATTERN");
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            // Builds whichever activity the intent names, looked up by class name, so tests can
            // follow intents the app started. An unknown class fails the test.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            idle(0);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long ms) {
        // Runs everything already due on the main looper. When ms > 0 it then advances the clock
        // by ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idle();
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Each click advances one second, so delayed effects of the click have run.
        idle(1000);
    }

    private static IntentForResult nextForResult(Activity a, Class<?> target, int requestCode) {
        // Pops the next for-result start and checks its target and request code. If nothing was
        // started, r is null and the test fails.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(target.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Drags one finger over the given cells (index = row * 3 + column) and lifts it. */
    private static void draw(Activity a, int id, int... cells) {
        View v = a.findViewById(id);
        // Lays the view out at 300×300 only when the activity left it at zero width, so the cell
        // centres below have real coordinates.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 300, 300);
        }
        // All events share one down time and are spaced 20 ms apart.
        long t = SystemClock.uptimeMillis();
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE on each later cell,
        // and UP reusing the last cell's position. For L that is DOWN 0, MOVE 3, 6, 7, then UP at
        // 7.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Cell c sits at column c % 3 and row c / 3. For example, cell 7 is column 1, row 2,
            // centred at (150, 250) on a 300-pixel view.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, cx(v, c % 3), cy(v, c / 3), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(0);
    }

    private static float cx(View v, int column) {
        // Takes a third of the width times column + 0.5, the centre of that column.
        return v.getWidth() / 3f * (column + 0.5f);
    }

    private static float cy(View v, int row) {
        return v.getHeight() / 3f * (row + 0.5f);
    }

    private static int pixel(View v, int cell) {
        // Renders the whole view into a bitmap and samples the centre of the cell, where its dot
        // is drawn.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel((int) cx(v, cell % 3), (int) cy(v, cell / 3));
    }

    /** The drawn cell shows red, and half a second later the pattern is cleared to a plain dot. */
    private static void assertWrongThenCleared(View v, int cell) {
        // Compared as hex strings so a failure prints readable colours. The 600 ms idle goes past
        // the delay before the view clears.
        assertEquals(Integer.toHexString(WRONG), Integer.toHexString(pixel(v, cell)));
        idle(600);
        assertEquals(Integer.toHexString(DOT), Integer.toHexString(pixel(v, cell)));
    }
}
