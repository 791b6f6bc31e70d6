/*
 * Turns accelerometer readings into shake events. A reading counts as a jolt when the summed
 * change across the three axes since the stored reading exceeds 12. Two jolts less than a second
 * apart fire the listener, then a timed wake lock turns the screen on and the counters reset.
 * Events are ignored while AppState reports busy.
 */
package com.velradex.dont.touch.my.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;

public class ShakeDetector implements SensorEventListener {
    public Context context;
    private OnShakeListener shakeListener;
    private float lastX = 0, lastY = 0, lastZ = 0;
    private int shakeCount = 0;
    private long firstEventTime = 0;
    private long lastEventTime;

    public ShakeDetector(Context context) {
        this.context = context;
    }

    public void setShakeListener(OnShakeListener listener) {
        this.shakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (!AppState.isBusy()) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float Threshold = 12;
                // The force compares sums of the axes, not a vector length. From a stored 0, 0, 0,
                // the reading 9.8, 2, 2 gives 13.8, which is above 12. Opposite changes on two
                // axes can cancel each other out.
                float force = Math.abs(x + y + z - lastX - lastY - lastZ);
                if (force > Threshold) {
                    detectShake(x, y, z);
                }
                // When x or y is near zero the stored reading is cleared, so the next force is
                // measured against zero.
                if (Math.abs(x) < 0.3 || Math.abs(y) < 0.3) {
                    lastX = 0;
                    lastY = 0;
                    lastZ = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void detectShake(float x, float y, float z) {
        long currentTime = System.currentTimeMillis();
        try {
            // The first jolt starts a sequence. Setting lastEventTime to now makes the gap test
            // below pass, so this jolt is counted.
            if (firstEventTime == 0) {
                firstEventTime = currentTime;
                lastEventTime = currentTime;
            }

            // Example: jolts at 0 ms and 600 ms give counts 1 and 2 and fire the listener. If the
            // second jolt came at 1200 ms, the gap is not under 1000, so all state resets and that
            // jolt is not counted.
            if (currentTime - lastEventTime < 1000) {
                lastEventTime = currentTime;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;

                if (shakeCount >= 2) {
                    if (shakeListener != null) {
                        shakeListener.onShake();
                    }
                    // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
                    // alarm fires. It times out after 10 minutes, since nothing releases it.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    wakeLock.acquire(10 * 60 * 1000L);
                    // After firing, two fresh jolts are needed for the next event. Whether an
                    // alarm starts is still gated by busy in the service.
                    resetShakeState();
                }
            } else {
                resetShakeState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetShakeState() {
        try {
            firstEventTime = 0;
            shakeCount = 0;
            lastEventTime = 0;
            lastX = 0;
            lastY = 0;
            lastZ = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
