/*
 * Plays one of eight bundled sounds by index through MediaPlayer, setting the music stream volume
 * first. When a non-looping sound finishes, it restores the given volume, clears
 * AppState.alarmPlaying, stops the caller's volume runnable and cancels vibration. One player is
 * held at a time, and play releases the previous one before creating the next.
 */
package com.velradex.dont.touch.my.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;

public class SoundPlayer {
    /**
     * A static array that every constructor call refills with the same resources. Valid indexes
     * for play are 0 to 7.
     */
    public static int[] soundIds = new int[8];
    Context context;
    MediaPlayer mediaPlayer = null;

    public SoundPlayer(Context context) {
        try {
            this.context = context;

            soundIds[0] = R.raw.s1;
            soundIds[1] = R.raw.s2;
            soundIds[2] = R.raw.s3;
            soundIds[3] = R.raw.s4;
            soundIds[4] = R.raw.s5;
            soundIds[5] = R.raw.s6;
            soundIds[6] = R.raw.s7;
            soundIds[7] = R.raw.s8;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player and drops the reference, so a later stop() does nothing.
     */
    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void play(int soundIndex, boolean isLooping, AudioManager audioManager, int originalVolume, int currentVolume, Handler handler, Runnable volumeRunnable, Vibrator vibrator, boolean vibration) {
        try {
            // A previous player is stopped and released, whether still playing or finished.
            release();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            // MediaPlayer.create returns a player that is already prepared, so start can follow
            // directly. An index outside 0 to 7 throws and is caught below, leaving no sound
            // playing.
            mediaPlayer = MediaPlayer.create(context, soundIds[soundIndex]);
            if (isLooping) {
                mediaPlayer.setLooping(true);
            }
            mediaPlayer.start();
            // Attached after start. A looping player never completes, so for a looping sound the
            // volume runnable and vibration continue until the service stops them.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                        AppState.alarmPlaying = false;
                        handler.removeCallbacks(volumeRunnable);
                        if (vibration) {
                            vibrator.cancel();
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

    /**
     * Unlike stop, this keeps the reference to the released player. play overwrites it immediately
     * after calling this.
     */
    public void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
