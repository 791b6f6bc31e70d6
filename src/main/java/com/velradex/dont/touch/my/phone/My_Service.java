/*
 * Runs as a sticky service that arms an accelerometer shake detector and sounds an alarm when a
 * shake is detected. On a shake it reads the siren, loop, volume, vibration and passcode settings
 * from SettingsDbHelper into AppState, plays the chosen sound and holds the music stream at the
 * chosen volume. It may also vibrate, and it starts MainActivity when the app is not in the
 * foreground. onCreate builds the player, timer and detector; onStartCommand posts the
 * notification, takes a partial wake lock and arms the detector either at once or after the lock
 * timer. onDestroy restores volume and stops sound, sensing, vibration and the wake lock, while
 * onTaskRemoved schedules a restart one second later.
 */
package com.velradex.dont.touch.my.phone;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;

import java.util.List;

public class My_Service extends Service  {
    /**
     * Public and static, so it can be reached without a service instance. Its onFinish is what
     * arms the detector in the delayed case.
     */
    public static CountDownTimer lockTimer;
    IBinder binder;
    boolean allowRebind;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    private SoundPlayer soundPlayer;
    /**
     * The music stream volume read once in onCreate. It is restored in onDestroy and, through
     * SoundPlayer, when a non-looping sound completes.
     */
    private int originalVolume;
    private Handler handler;
    /**
     * Replaced on every alarm in onShake. The same instance is posted, handed to SoundPlayer and
     * removed in onDestroy, so removeCallbacks only stops the most recent one.
     */
    private Runnable volumeRunnable;
    private Vibrator vibrator = null;
    private ShakeDetector shakeDetector;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * On API 26+ it creates the channel, then builds the tap intent from the stored lock type and
     * wraps it in a back stack headed by MainActivity's parents. It then posts the notification.
     * Any exception is printed and swallowed, so the service keeps running without a notification.
     */
    private void showForegroundNotification() {
        try {
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = AppState.CHANNEL_ID_MUSIC;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Don't touch my phone notification", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Don't touch my phone channel");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setShowBadge(true);

                if (mNotifyManager != null) {
                    mNotifyManager.createNotificationChannel(mChannel);
                }
            }
            // With NUMBER the intent carries PASSCALLFROM. With PATTERN it carries LOCK_FROM only
            // when the PATTREN preference is true, otherwise it opens MainActivity plainly. Any
            // other value gets VALUE 1.
            Intent resultIntent = new Intent(this, MainActivity.class);
            String ntf = AppLockPrefs.getInstance().getString(AppState.LOCKED);
            if (ntf.equals(AppState.NUMBER)) {
                resultIntent = new Intent(this, MainActivity.class);
                resultIntent.putExtra(AppState.PASSCALLFROM, AppState.NOTICALL);
            } else if (ntf.equals(AppState.PATTERN)) {
                if (AppLockPrefs.getInstance().getBoolean(AppState.PATTREN, false)) {
                    resultIntent = new Intent(this, MainActivity.class);
                    resultIntent.putExtra(AppState.LOCK_FROM, AppState.LOCK_FROM_NOTIFICATION_CLICK);
                }
            } else {
                resultIntent = new Intent(this, MainActivity.class);
                resultIntent.putExtra(AppState.VALUE, 1);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent;
            // From API 31 every PendingIntent must declare its mutability, hence FLAG_IMMUTABLE.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
            // code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, AppState.CHANNEL_ID_MUSIC)
                    .setContentTitle(AppState.APP_NAME)
                    .setContentText("Service is running... ")
                    .setSmallIcon(R.mipmap.dont_touch_my_phone_app_icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

            if (mNotifyManager != null) {
                // notify and startForeground use the same id, 234, so the foreground notification
                // replaces the posted one instead of adding a second.
                mNotifyManager.notify(234, mBuilder.build());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Below API 26 the service is not promoted here. It stays a started service
                    // with an ordinary notification.
                    startForeground(234, mBuilder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a running process whose name equals the package name has foreground
     * importance. A null process list or any exception gives false, and false is what lets onShake
     * launch MainActivity.
     */
    private boolean isAppForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        try {
            soundPlayer = new SoundPlayer(this); //initializes sound player
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Captured before any alarm changes the volume, so this is the level that onDestroy
            // and the completion listener restore.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            handler = new Handler();

            // Length is countdown seconds plus one, in milliseconds. With the default of 3 it runs
            // 3 * 1000 + 1000 = 4000 ms; ticks do nothing. The countdown is read once here, so
            // later changes to AppState.countdownSeconds do not affect this timer.
            lockTimer = new CountDownTimer(AppState.getCountdownSeconds() * 1000 + 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        if (AppLockPrefs.getInstance().getBoolean(AppState.SERVICE_RUNNING, false)) {
                            // Arms the detector only if SERVICE_RUNNING is still true when the
                            // countdown ends. sensorManager is assigned after the timer is built,
                            // but onFinish runs later, by which time the field is set.
                            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            shakeDetector = new ShakeDetector(getApplicationContext());
            shakeDetector.setShakeListener(new ShakeDetector.OnShakeListener() {
                @Override
                public void onShake() {
                    try {
                        AppState.setServiceActive(true);
                        // busy blocks re-entry: the first shake sets it, and further shakes do
                        // nothing until onStartCommand clears it.
                        if (!AppState.isBusy()) {
                            AppState.setBusy(true);
                            final SettingsDbHelper dbHelper = new SettingsDbHelper(getApplicationContext());
                            // Settings are re-read from the database on every alarm, so values
                            // saved between alarms apply to the next shake. The siren value must
                            // parse as an int from 0 to 7, the range of SoundPlayer.soundIds.
                            AppState.soundIndex = Integer.parseInt(dbHelper.getSetting(AppState.SIRE));
                            // Any stored loop value other than "false" enables looping. Vibration
                            // below follows the same rule.
                            if (dbHelper.getSetting(AppState.LOOP).equals("false")) {
                                AppState.loopEnabled = false;
                            } else {
                                AppState.loopEnabled = true;
                            }
                            AppState.currentVolume = Integer.parseInt(dbHelper.getSetting(AppState.VOLU));
                            // The runnable re-posts itself after each run, so it keeps forcing the
                            // chosen volume until SoundPlayer's completion listener or onDestroy
                            // removes it.
                            volumeRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppState.currentVolume, 0);
                                        handler.postDelayed(this, 100); // Check and reset volume every 100 milliseconds
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            handler.post(volumeRunnable);
                            if (dbHelper.getSetting(AppState.VIBR).equals("false")) {
                                AppState.setVibrationEnabled(false);
                            } else {
                                AppState.setVibrationEnabled(true);
                            }
                            // The player also receives originalVolume, handler and volumeRunnable
                            // so that its completion listener can restore the volume and stop the
                            // runnable when a non-looping sound ends. A looping player never
                            // completes, so in that case only onDestroy stops the sound and
                            // restores the volume.
                            soundPlayer.play(AppState.getSoundIndex(), AppState.loopEnabled, audioManager, originalVolume, AppState.currentVolume, handler, volumeRunnable, vibrator, AppState.isVibrationEnabled());
                            AppState.alarmPlaying = true;
                            if (!isAppForeground(getApplicationContext())) {
                                try {
                                    // Waits 2000 ms, then starts MainActivity with RESTART set.
                                    // FLAG_ACTIVITY_NEW_TASK is required because a service has no
                                    // activity task to start into.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            dialogIntent.putExtra(AppState.RESTART, true);
                                            startActivity(dialogIntent);
                                        }
                                    }, 2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An empty stored passcode means no passcode; any other value enables
                            // one.
                            AppState.passcode = dbHelper.getSetting(AppState.PASS);
                            if (AppState.passcode.equals("")) {
                                AppState.passEnabled = false;
                            } else {
                                AppState.passEnabled = true;
                            }
                            // Start vibration if enabled
                            if (AppState.isVibrationEnabled()) {
                                startVibration();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVibration() { // Vibrate repeatedly with the pattern below
        try {
            // Durations in milliseconds alternate between pause and vibration, starting with a
            // 1000 ms pause. Repeat index 0 loops the whole pattern until vibrator.cancel() runs
            // in onDestroy or in SoundPlayer's completion listener.
            long[] pattern = new long[]{1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000};

            vibrator.vibrate(pattern, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return allowRebind;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        try {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            if (handler != null) {
                handler.removeCallbacks(volumeRunnable);
            }
            // Fetched again here, so the volume restore does not depend on onCreate having
            // assigned the field.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            if (sensorManager != null) {
                sensorManager.unregisterListener(shakeDetector);
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (wakeLock != null) {
                // The lock is not reference counted, so one release drops it however many times
                // onStartCommand acquired it.
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // An explicit intent for this same service class, with the package also set.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires one second later or when
        // the device next wakes, whichever is later.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called on every start, including a system restart under START_STICKY, which may pass a null
     * intent; the intent is not read here. Each call re-posts the notification and re-arms
     * detection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            showForegroundNotification();
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. One lock, not
            // reference counted, is acquired at the end of this method and released in onDestroy.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
                wakeLock.setReferenceCounted(false);
            }
            AppState.setServiceActive(true);
            // setServiceActive returns the value it stores, so this block runs on every start.
            if (AppState.setServiceActive(true)) {
                try {
                    // Three cases. If DESTROY_CALLED is true, the detector is armed at once.
                    // Otherwise, if SERVICE_RUNNING is true, the lock timer restarts from its full
                    // length and arms the detector when it finishes, 4 s with the default
                    // countdown. Otherwise the detector is armed at once.
                    if (AppLockPrefs.getInstance().getBoolean(AppState.DESTROY_CALLED, false)) {
                        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    }else if (AppLockPrefs.getInstance().getBoolean(AppState.SERVICE_RUNNING, false)) {
                        if (lockTimer != null) {
                            lockTimer.cancel();
                        }
                        lockTimer.start();
                    } else {
                        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    }
                    // Clearing busy re-enables both ShakeDetector and onShake, so a new alarm can
                    // fire only after the service has received a start command.
                    AppState.setBusy(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Acquired without a timeout, so the CPU stays awake until onDestroy releases the
            // lock.
            wakeLock.acquire();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;// to restart service if closed
    }


}
