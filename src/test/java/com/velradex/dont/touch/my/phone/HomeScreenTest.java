/*
 * Robolectric tests drive MainActivity, My_Service and ShakeDetector through the home screen's
 * flows: the intro pager, arming after a notification-permission request and a countdown, the
 * alarm raised by two accelerometer jolts, disarming through the chosen lock, and the service's
 * notification and restart scheduling. Work the app posts with a delay on the main looper runs as
 * a test moves that looper forward with idle. AppState and My_Service keep static fields that
 * outlive a test, so setUp resets them first. It also hooks MediaPlayer creation so a test can
 * inspect each player an alarm makes.
 */
package com.velradex.dont.touch.my.phone;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Home screen: demo pager, arm with countdown, alarm on movement, disarm, service upkeep. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    /**
     * Holds every MediaPlayer built during a test, in creation order. The alarm test indexes into
     * it to tell one alarm's player from the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppState flags are static and survive from one test to the next in the same JVM, so they
        // are reset here. The 3-second countdown is the figure the arming test's timings and toast
        // text rely on.
        AppState.setBusy(false);
        AppState.alarmPlaying = false;
        AppState.passEnabled = false;
        AppState.setCountdownSeconds(3);
        AppState.setVibrationEnabled(false);
        // Clears any lock timer that an earlier My_Service instance left in the static field.
        My_Service.lockTimer = null;
        // Gives every media source a 60000 ms duration, so idle(60000) in the alarm test reaches
        // the end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Moves the paused main looper forward by ms and runs whatever falls due. idle(0) only drains
     * work that is already due.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * setup() runs create, start and resume with the given intent. The looper is then drained so
     * work posted during startup has run before any assertion.
     */
    private MainActivity launch(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return a;
    }

    private MainActivity launch() {
        // Uses the launcher intent, the same intent a tap on the app icon sends.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Every click also advances one second of looper time, so short delayed effects of the click
     * have happened before the test checks them.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(1000);
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals s exactly.
     */
    private static boolean shows(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
            }
        }
        return false;
    }

    private static String toastText() {
        // Reads the message from the toast's own toast_text view. This throws if the latest toast
        // has no such view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private String startedServiceClass() {
        // Pops the next started-service intent, so each call consumes one start. null means no
        // service was started since the last pop.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    private <T> T sys(String name) {
        // The unchecked cast lets callers assign the result directly to the manager type they
        // expect.
        return (T) app.getSystemService(name);
    }

    private static void jolt(SensorEventListener l, float x, float y, float z) {
        // Hands one accelerometer reading straight to the listener, without going through
        // SensorManager. 9.8 on z is gravity with the phone lying flat, so x and y carry the jolt.
        l.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void demoPagerMovesWithNextBackSwipeAndDontShowAgainSkipsItLater() {
        // With no demo_closed preference, the three-page intro shows first, on page 0, where there
        // is no Back.
        MainActivity a = launch();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(VISIBLE, vis(a, R.id.demoLayout));
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shows(pager, "It protects your Mobile from Unknown people by Activate Alarm"));
        assertEquals(GONE, vis(a, R.id.leftLayout));

        // rightLayout acts as Next and leftLayout as Back. On the last page Next reads Finish and
        // the right arrow is INVISIBLE.
        click(a, R.id.rightLayout);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(VISIBLE, vis(a, R.id.leftLayout));
        assertEquals("Next", text(a, R.id.nextTextView));
        click(a, R.id.rightLayout);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Finish", text(a, R.id.nextTextView));
        assertEquals(INVISIBLE, vis(a, R.id.right));
        assertTrue(shows(pager, "Use Pin or Pattern lock to service on & off for more Security"));
        click(a, R.id.leftLayout);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", text(a, R.id.nextTextView));
        assertEquals(VISIBLE, vis(a, R.id.right));
        click(a, R.id.leftLayout);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(GONE, vis(a, R.id.leftLayout));

        // swipes go through the indicator's page listener, and Back/Next follow the swiped page
        pager.setCurrentItem(2);
        idle(1000);
        assertEquals("Finish", text(a, R.id.nextTextView));
        assertEquals(VISIBLE, vis(a, R.id.leftLayout));
        pager.setCurrentItem(0);
        idle(1000);
        assertEquals(GONE, vis(a, R.id.leftLayout));
        pager.setCurrentItem(2);
        idle(1000);
        click(a, R.id.leftLayout);
        assertEquals(1, pager.getCurrentItem());
        // From page 1, one Next reaches the last page and the second, now Finish, hides the whole
        // intro.
        click(a, R.id.rightLayout);
        click(a, R.id.rightLayout);
        assertEquals(GONE, vis(a, R.id.demoLayout));

        // Ticking the checkbox stores demo_closed, and a fresh launch reads it and skips the
        // intro.
        a.findViewById(R.id.checkbox).performClick();
        assertTrue(AppLockPrefs.getInstance().getBoolean("demo_closed", false));
        assertEquals(GONE, vis(launch(), R.id.demoLayout));
    }

    @Test
    public void offButtonAsksNotificationPermissionThenCountsDownAndStartsForegroundService() {
        // The intro is marked closed so the home controls are reachable at once.
        AppLockPrefs.getInstance().putBoolean("demo_closed", true);
        MainActivity a = launch();
        assertEquals(VISIBLE, vis(a, R.id.btn_off_icon));
        click(a, R.id.btn_off_icon);
        // The first OFF press requests POST_NOTIFICATIONS instead of arming.
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, req.requestedPermissions[0]);
        // After a denial nothing is armed, even five seconds later, which is longer than the
        // 3-second countdown.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(5000);
        assertEquals(INVISIBLE, vis(a, R.id.timer_layout));
        assertNull(startedServiceClass());

        // The grant is recorded on the shadow first, so checkSelfPermission agrees with the
        // PERMISSION_GRANTED result that is reported next.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals(VISIBLE, vis(a, R.id.timer_layout));
        assertEquals(VISIBLE, vis(a, R.id.btn_on_icon));
        assertEquals(INVISIBLE, vis(a, R.id.btn_off_icon));
        assertEquals("Service starts after 3 seconds", toastText());
        // service_running is stored as soon as the countdown starts, before the service itself
        // exists.
        assertTrue(AppLockPrefs.getInstance().getBoolean("service_running", false));
        // The shown number is read rather than fixed, and it must then drop by one per second.
        int shown = Integer.parseInt(text(a, R.id.textView));
        idle(1000);
        assertEquals(shown - 1, Integer.parseInt(text(a, R.id.textView)));
        // Timeline from the grant: nothing has started at 3000 ms, and My_Service has started by
        // 4000 ms.
        idle(2000);
        assertNull(startedServiceClass());
        idle(1000);
        // peek leaves the intent queued, so startedServiceClass below still finds it. The peeked
        // intent is reused to build the service.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(My_Service.class.getName(), startedServiceClass());
        assertEquals(INVISIBLE, vis(a, R.id.timer_layout));

        // Robolectric does not run a started service by itself, so it is built and given one start
        // command by hand. Its foreground notification uses id 234.
        My_Service service = Robolectric.buildService(My_Service.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf((NotificationManager) sys(Context.NOTIFICATION_SERVICE)).getNotification(234);
        assertEquals("Service is running... ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(234, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void afterItsLockTimerTwoJoltsPlayTheSettingsSirenVibrateAndBringHomeBack() {
        // The fourth value matches the stream volume asserted later. The fifth is the value later
        // switched to false, which the test's own comment calls playing once.
        new SettingsDbHelper(app).saveSettings("2", "2", "true", "5", "true", "");
        AppLockPrefs.getInstance().putBoolean("service_running", true);
        ShadowSensorManager sm = shadowOf((SensorManager) sys(Context.SENSOR_SERVICE));
        // The shadow SensorManager starts with no sensors, so an accelerometer is added before the
        // service looks one up.
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ServiceController<My_Service> sc = Robolectric.buildService(My_Service.class).create().startCommand(0, 1);
        // Keeps the wake lock taken when the service starts, so destroy can be checked for
        // releasing it.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        // No listener is registered at 3.5 s, but the detector is listening by 4.1 s, so arming
        // delays the movement watch until a point between those two times.
        idle(3500);
        assertTrue(sm.getListeners().isEmpty());
        idle(600);
        SensorEventListener detector = sm.getListeners().get(0);
        // A single jolt creates no player. The opposite jolt right after it completes a shake and
        // starts the alarm.
        jolt(detector, 10, 10, 9.8f);
        assertTrue(players.isEmpty());
        jolt(detector, -10, -10, 9.8f);
        MediaPlayer mp = players.get(0);
        // The player uses R.raw.s3, loops, and sets the music stream to 5, the volume in the saved
        // row.
        assertEquals(R.raw.s3, shadowOf(mp).getSourceResId());
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        assertEquals(5, ((AudioManager) sys(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf((Vibrator) sys(Context.VIBRATOR_SERVICE)).isVibrating());
        idle(2000);
        assertNull(shadowOf(app).getNextStartedActivity()); // the app is in front

        new SettingsDbHelper(app).saveSettings("2", "2", "true", "5", "false", ""); // now played once
        sc.startCommand(0, 2); // armed again, now with the app in the background
        // An empty process list makes the app look as if it is in the background. Two seconds
        // after the alarm, MainActivity is then relaunched with restart=true.
        shadowOf((ActivityManager) sys(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        idle(4100);
        jolt(detector, 10, 10, 9.8f);
        jolt(detector, -10, -10, 9.8f);
        // The second alarm builds a second player.
        assertEquals(2, players.size());
        idle(2000);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("restart", false));
        MainActivity a = launch(back);
        assertEquals(GONE, vis(a, R.id.demoLayout));
        // The relaunched screen consumes both a volume-up press and a volume-down release.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));

        idle(60000); // the siren ends on its own, and the next alarm frees its player
        sc.startCommand(0, 3);
        idle(4100);
        jolt(detector, 10, 10, 9.8f);
        jolt(detector, -10, -10, 9.8f);
        // Index 1 is the second alarm's player. Starting the third alarm released it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // Destroying the service releases the current player, unregisters the detector and lets go
        // of the wake lock.
        sc.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
        assertFalse(sm.hasListener(detector));
        assertFalse(cpu.isHeld());
    }

    @Test
    public void shakeNeedsTwoJoltsWithinASecondAndStartsOverAfterAGap() throws Exception {
        // A one-element array lets the lambda change the count.
        final int[] shakes = {0};
        ShakeDetector d = new ShakeDetector(app);
        d.setShakeListener(() -> shakes[0]++);
        jolt(d, 0, 0, 9.8f);   // lying flat: no jolt
        jolt(d, 1, 1, 9.8f);   // tilt under the threshold
        jolt(d, 10, 10, 9.8f); // first jolt
        assertEquals(0, shakes[0]);
        // Real time passes here, not looper time. 1100 ms is past the one-second window between
        // the two jolts of a shake.
        Thread.sleep(1100);
        jolt(d, -10, -10, 9.8f); // too late: the count starts over, this jolt not counted
        assertEquals(0, shakes[0]);
        jolt(d, 10, 10, 9.8f);
        assertEquals(0, shakes[0]);
        jolt(d, -10, -10, 9.8f);
        assertEquals(1, shakes[0]);
        // The shake takes a screen wake lock, and eleven minutes of looper time releases it.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld()); // the alarm turns the screen on, and lets it go later
        idle(11 * 60 * 1000);
        assertFalse(screen.isHeld());

        AppState.setBusy(true); // the alarm is already ringing
        jolt(d, 10, 10, 9.8f);
        jolt(d, -10, -10, 9.8f);
        // While AppState is busy, a full shake is not counted.
        assertEquals(1, shakes[0]);
    }

    private MainActivity armedHome(String lock) {
        // Builds an armed home screen. The intro is skipped, service_running is stored, the shadow
        // ActivityManager reports My_Service as running, the service is started, and the given
        // lock type is set.
        AppLockPrefs.getInstance().putBoolean("demo_closed", true);
        AppLockPrefs.getInstance().putBoolean("service_running", true);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, My_Service.class);
        shadowOf((ActivityManager) sys(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        Robolectric.buildService(My_Service.class).create().startCommand(0, 1);
        AppLockPrefs.getInstance().putString("currentlock", lock);
        MainActivity a = launch();
        assertEquals(VISIBLE, vis(a, R.id.btn_on_icon));
        assertEquals(INVISIBLE, vis(a, R.id.btn_off_icon));
        return a;
    }

    private void assertDisarmed(MainActivity a) {
        // Checks every trace of a disarm: My_Service stopped, no notifications left, OFF shown and
        // ON hidden. service_running is read with a default of true, so a missing key also fails.
        assertEquals(My_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf((NotificationManager) sys(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(VISIBLE, vis(a, R.id.btn_off_icon));
        assertEquals(INVISIBLE, vis(a, R.id.btn_on_icon));
        assertFalse(AppLockPrefs.getInstance().getBoolean("service_running", true));
    }

    @Test
    public void onButtonDisarmsThroughTheChosenLock() {
        AppState.passEnabled = true; // a PIN is set (loaded from the settings row)
        MainActivity a = armedHome("NUMBER");
        click(a, R.id.btn_on_icon);
        // With NUMBER as the lock, ON opens PassActivity for a result, tagged maincall.
        IntentForResult pin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PassActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals("maincall", pin.intent.getStringExtra("passcallfrom"));
        // A cancelled PIN leaves the service running and ON showing. Only RESULT_OK disarms.
        shadowOf(a).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(VISIBLE, vis(a, R.id.btn_on_icon));
        shadowOf(a).receiveResult(pin.intent, Activity.RESULT_OK, null);
        assertDisarmed(a);

        // With NOTHING as the lock, ON disarms at once without opening any screen.
        a = armedHome("NOTHING");
        click(a, R.id.btn_on_icon);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertDisarmed(a);

        // during the arming countdown, ON stops it before the service starts
        shadowOf((ActivityManager) sys(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        // The permission is granted up front, so OFF starts the countdown immediately.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        click(a, R.id.btn_off_icon);
        assertEquals(VISIBLE, vis(a, R.id.timer_layout));
        click(a, R.id.btn_on_icon);
        idle(5000);
        assertNull(startedServiceClass());
        assertEquals(VISIBLE, vis(a, R.id.btn_off_icon));
    }

    @Test
    public void lockTypeWithoutItsCredentialLeavesTheAlarmOn() {
        // NUMBER without passEnabled and PATTERN without a saved pattern each give an ON press
        // with no effect. No unlock screen opens, no service stops, and service_running stays
        // true.
        MainActivity a = armedHome("NUMBER"); // no PIN
        click(a, R.id.btn_on_icon);
        a = armedHome("PATTERN"); // no pattern drawn
        click(a, R.id.btn_on_icon);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(VISIBLE, vis(a, R.id.btn_on_icon));
        assertTrue(AppLockPrefs.getInstance().getBoolean("service_running", false));
    }

    @Test
    public void notificationOpensHomeAndRemovingTheTaskSchedulesARestart() {
        AppLockPrefs.getInstance().putString("currentlock", "PATTERN"); // no pattern drawn
        My_Service service = Robolectric.buildService(My_Service.class).create().startCommand(0, 1).get();
        Notification n = shadowOf((NotificationManager) sys(Context.NOTIFICATION_SERVICE)).getNotification(234);
        // The notification's content intent starts activities, and the last intent in its stack
        // targets MainActivity.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // Removing the task schedules an ELAPSED_REALTIME alarm that starts My_Service again.
        service.onTaskRemoved(new Intent());
        ScheduledAlarm alarm = shadowOf((AlarmManager) sys(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Looper time is paused, so elapsedRealtime still equals its value at scheduling, and the
        // one-second offset matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(My_Service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
