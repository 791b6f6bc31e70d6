/*
 * Exercises the forgot-PIN and forgot-pattern flows end to end. A reset code is mailed over SMTP
 * to an in-process GreenMail server, read back from the received message and typed into the
 * screen, which then lets the user set a new PIN or draw a new pattern. setUp starts the server on
 * a free local port and points the mail and storage system properties at it and at a temporary
 * folder; tearDown stops it and clears them. storeMailAccount supplies the sending account through
 * stored metadata. Without it, or when offline, the tests check that no mail goes out and the send
 * controls come back.
 */
package com.velradex.dont.touch.my.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;
import com.velradex.dont.touch.my.phone.activities.GestureCreateFirstActivity;
import com.velradex.dont.touch.my.phone.activities.GestureSelfUnlockActivity;
import com.velradex.dont.touch.my.phone.activities.LockPatternView;
import com.velradex.dont.touch.my.phone.activities.PatternStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

/** Reset codes mailed (real SMTP to GreenMail) for the PIN and the pattern lock. */
@RunWith(RobolectricTestRunner.class)
public class ResetCodeTest {

    /**
     * Registered with GreenMail and written into the stored metadata; awaitMail requires it as the
     * From address.
     */
    private static final String SENDER = "alarm.sender@velradex.test";
    /**
     * Passed as user_email to both screens; every mail must be addressed to it.
     */
    private static final String OWNER = "owner@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GreenMail greenMail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.passcode = "";
        AppState.alarmPlaying = false;
        // Port 0 with dynamicPort lets GreenMail take any free port, which is then published
        // through mail.smtp.port.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.start();
        // Same login and password as storeMailAccount writes into the metadata.
        greenMail.setUser(SENDER, SENDER, "s3cret-pw");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // The server speaks plain SMTP, so STARTTLS is switched off.
        System.setProperty("mail.smtp.starttls.enable", "false");
        // Storage reads go to the temporary folder, which the rule deletes after each test.
        System.setProperty("firebase.storage.dir", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        greenMail.stop();
        // System properties are JVM-wide, so they are cleared to keep this server's port and paths
        // out of later tests.
        for (String p : new String[]{"mail.smtp.host", "mail.smtp.port", "mail.smtp.starttls.enable", "firebase.storage.dir"}) {
            System.clearProperty(p);
        }
    }

    /** The stored file whose custom metadata holds the SMTP account. */
    private void storeMailAccount() throws Exception {
        // The object gets three arbitrary bytes. The sibling file with the .metadata suffix holds
        // username and password as key=value lines.
        File object = new File(tmp.getRoot(), "YOUR_PROJECT_ID.appspot.com/Icons/icons8-help-24.png");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(object.getPath() + ".metadata").toPath(),
                ("username=" + SENDER + "\npassword=s3cret-pw\n").getBytes("UTF-8"));
    }

    private PassActivity openPinScreen() {
        // Stores 1234 as the PIN (last argument), so the screen opens on the check card. The
        // maincall launch with the owner's e-mail is the path whose Forgot link these tests use.
        new SettingsDbHelper(app).saveSettings("2", "0", "false", "8", "true", "1234");
        Intent intent = new Intent(app, PassActivity.class)
                .putExtra("user_email", OWNER).putExtra("passcallfrom", "maincall");
        return Robolectric.buildActivity(PassActivity.class, intent).setup().get();
    }

    /** The pattern screen's "Forgot pattern?" opens the reset screen; it is built from that intent. */
    private GestureCreateFirstActivity openPatternResetScreen() {
        // Follows the unlock screen's forgot link. The next started intent must target the create
        // screen with btn_visible 2, and the reset screen is built from exactly that intent.
        Intent unlock = new Intent(app, GestureSelfUnlockActivity.class).putExtra("user_email", OWNER)
                .putExtra("lock_from", "lock_from_lock_main_activity");
        Activity self = Robolectric.buildActivity(GestureSelfUnlockActivity.class, unlock).setup().get();
        click(self.findViewById(R.id.gesture_unlock_forgot));
        Intent next = shadowOf(self).getNextStartedActivity();
        assertEquals(GestureCreateFirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("btn_visible", 0));
        return Robolectric.buildActivity(GestureCreateFirstActivity.class, next).setup().get();
    }

    private static void click(View v) {
        // performClick returns false when no click listener is set, so a button that isn't wired
        // fails here.
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Text of the latest ToastHelper toast (custom view). */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The Firebase listener and the AsyncTask end on the main looper; the mail goes over a real socket. */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 50 ms, about 20 seconds. Each round runs queued main-looper work,
        // where the send reports its end, then sleeps in real time while the SMTP exchange runs on
        // another thread. A final idle and check turn a timeout into a failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for mail number n and the task's end (progress hidden); returns the mailed code. */
    private String awaitMail(Activity a, int n) throws Exception {
        // Waits for both the n-th mail and the hidden progress bar, so the screen has finished
        // handling the send before its code is used.
        await(() -> greenMail.getReceivedMessages().length >= n && !shown(a, R.id.emailProgressBar));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Exactly n mails, so a send that went out twice fails here.
        assertEquals(n, mails.length);
        MimeMessage mail = mails[n - 1];
        assertEquals(OWNER, mail.getAllRecipients()[0].toString());
        assertEquals(SENDER, mail.getFrom()[0].toString());
        assertEquals("Password Reset Code", mail.getSubject());
        // The six-digit code follows "Team is" in the body. It is returned as text, so leading
        // zeros are kept.
        Matcher m = Pattern.compile("Team is (\\d{6})").matcher(GreenMailUtil.getBody(mail));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Past the 5 s pause and the 15 s countdown the send button offers ReSend, which mails the same code. */
    private void resendAfterCountdown(Activity a, int sendButton, String code) throws Exception {
        // 6 s of looper time passes the 5 s pause, so the label shows the countdown; 16 s more
        // passes the 15 s countdown.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(text(a, R.id.resetTextView).startsWith("Resend in "));
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertEquals("ReSend", text(a, R.id.resetTextView));
        click(a.findViewById(sendButton));
        assertEquals(code, awaitMail(a, 2));
    }

    @Test
    public void pinForgotMailsCodeThatOpensNewPinCard() throws Exception {
        storeMailAccount();
        PassActivity a = openPinScreen();
        assertTrue(shown(a, R.id.password_card_view));
        click(a.findViewById(R.id.password_forgot));
        // Forgot swaps in the forgot card, whose button still reads Send Reset Code.
        assertTrue(shown(a, R.id.forgotCardView));
        assertEquals("Send Reset Code", text(a, R.id.resetTextView));

        click(a.findViewById(R.id.pin_reset));
        String code = awaitMail(a, 1);
        assertTrue(shown(a, R.id.resetLayout));
        resendAfterCountdown(a, R.id.pin_reset, code);

        // A wrong code is guaranteed by picking whichever of two fixed values differs from the
        // mailed one. For example, if 111111 was mailed, 222222 is typed.
        type(a, R.id.editText_check, code.equals("111111") ? "222222" : "111111");
        click(a.findViewById(R.id.resetCardView));
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.new_password_card_view).getVisibility());

        type(a, R.id.editText_check, code);
        click(a.findViewById(R.id.resetCardView));
        // The right code shows the new-PIN card and hides the check card, so a new PIN can be
        // saved without the old one.
        assertTrue(shown(a, R.id.new_password_card_view));
        assertEquals(View.GONE, a.findViewById(R.id.password_card_view).getVisibility());

        type(a, R.id.editText_NewPass1, "5678");
        type(a, R.id.editText_NewPass2, "5678");
        click(a.findViewById(R.id.ok_card_view));
        // Reads the pass setting from the database to confirm the save was stored.
        assertEquals("5678", new SettingsDbHelper(app).getSetting("pass"));
    }

    @Test
    public void patternForgotMailsCodeThatLeadsToDrawingNewPattern() throws Exception {
        storeMailAccount();
        AppLockPrefs.getInstance().putBoolean("is_lock", false); // as left by the first pattern made
        AppLockPrefs.getInstance().putBoolean("pattren", true);
        GestureCreateFirstActivity a = openPatternResetScreen();
        assertTrue(shown(a, R.id.resetTopRelativeLayout));
        // Opened for reset, the screen shows the reset section and keeps the drawing pad hidden
        // until a code is verified.
        assertEquals(View.GONE, a.findViewById(R.id.relative_lay_pattern_view).getVisibility());

        click(a.findViewById(R.id.sendResetCodeButton));
        String code = awaitMail(a, 1);
        assertTrue(shown(a, R.id.resetLinearLayout));
        resendAfterCountdown(a, R.id.sendResetCodeButton, code);

        type(a, R.id.editTextCheck, code.equals("111111") ? "222222" : "111111");
        click(a.findViewById(R.id.resetButton));
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.relative_lay_pattern_view).getVisibility());

        type(a, R.id.editTextCheck, code);
        click(a.findViewById(R.id.resetButton));
        assertTrue(shown(a, R.id.relative_lay_pattern_view));
        assertEquals("Enter New Pattern", text(a, R.id.lock_tip));

        LockPatternView pad = a.findViewById(R.id.lock_pattern_view);
        // Dots 0, 3, 6, 7 run down the left column, then one step right along the bottom row. The
        // second identical stroke confirms it.
        draw(pad, 0, 3, 6, 7);
        assertEquals("Draw pattern again to confirm", text(a, R.id.lock_tip));
        draw(pad, 0, 3, 6, 7);
        assertTrue(a.isFinishing());
        assertEquals("Pattern has been reset", toastText());
        List<LockPatternView.Cell> cells = new ArrayList<>();
        // Dot c maps to row c/3 and column c%3, the same layout draw uses; for example, 7 becomes
        // row 2, column 1. checkPattern then confirms that the stored pattern is the new one.
        for (int c : new int[]{0, 3, 6, 7}) cells.add(LockPatternView.Cell.of(c / 3, c % 3));
        assertTrue(new PatternStorage(app).checkPattern(cells));
    }

    /** One finger stroke through the given dots (0..8, row by row). */
    private static void draw(LockPatternView v, int... dots) {
        // A pad that was never laid out has zero size, so it is measured and laid out at 900x900,
        // giving each of the 3x3 cells a 300-pixel square.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 900, 900);
        }
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Sends dots.length + 1 events: DOWN on the first dot, MOVE on each later dot, then UP on
        // the last dot, whose index min() clamps. For 0, 3, 6, 7 that is DOWN at 0, MOVE at 3, 6
        // and 7, and UP at 7.
        for (int i = 0; i <= dots.length; i++) {
            int d = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each touch lands at the centre of a cell. With 300-pixel cells, dot 7 gives x =
            // 300*(1+0.5) = 450 and y = 300*(2+0.5) = 750. Event times step by 20 ms from the
            // start of the stroke.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, w * (d % 3 + 0.5f), h * (d / 3 + 0.5f), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void offlineShowsToastAndSendsNothing() throws Exception {
        storeMailAccount();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is reported as the active one, so both screens' sends meet
        // an offline check. The same state covers the pattern screen opened below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        PassActivity pin = openPinScreen();
        click(pin.findViewById(R.id.password_forgot));
        click(pin.findViewById(R.id.pin_reset));
        assertOfflineToast(pin);

        GestureCreateFirstActivity pattern = openPatternResetScreen();
        click(pattern.findViewById(R.id.sendResetCodeButton));
        assertOfflineToast(pattern);
    }

    private void assertOfflineToast(Activity a) throws Exception {
        assertEquals("Internet is not connected", toastText());
        assertEquals("Send Reset Code", text(a, R.id.resetTextView));
        // A short real-time wait before counting mails gives a send started by mistake time to
        // arrive. Resetting toasts keeps the second screen's check from passing on the first
        // screen's toast.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, greenMail.getReceivedMessages().length);
        ShadowToast.reset();
    }

    @Test
    public void failedMetadataReadRestoresSendResetCode() throws Exception {
        // No stored object: the metadata read fails.
        PassActivity pin = openPinScreen();
        click(pin.findViewById(R.id.password_forgot));
        click(pin.findViewById(R.id.pin_reset));
        assertRestored(pin, R.id.pin_reset);

        GestureCreateFirstActivity pattern = openPatternResetScreen();
        click(pattern.findViewById(R.id.sendResetCodeButton));
        assertRestored(pattern, R.id.sendResetCodeButton);
    }

    private void assertRestored(Activity a, int sendButton) throws Exception {
        // After the failed read, the screen must be back in its pre-send state: send label, hidden
        // progress, enabled button and hidden reset section.
        ShadowLooper.idleMainLooper();
        assertEquals("Send Reset Code", text(a, R.id.resetTextView));
        assertEquals(View.GONE, a.findViewById(R.id.emailProgressBar).getVisibility());
        assertTrue(a.findViewById(sendButton).isEnabled());
        assertEquals(View.GONE, a.findViewById(resetLayoutId(a)).getVisibility());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    private static int resetLayoutId(Activity a) {
        // The two screens name their reset section differently, so the id is chosen by screen
        // type.
        return a instanceof PassActivity ? R.id.resetLayout : R.id.resetLinearLayout;
    }
}
