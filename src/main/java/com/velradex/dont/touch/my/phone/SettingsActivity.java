/*
 * Settings screen for the alarm: siren choice with a preview player, vibrate and loop checkboxes,
 * music-stream volume, countdown timer, the choice between PIN and pattern lock, the secure email,
 * and a banner ad. onCreate loads persisted values from SettingsDbHelper into AppState statics,
 * fills the widgets from them and wires the listeners. The active lock lives in AppLockPrefs
 * "currentlock" as NUMBER, PATTERN or NOTHING, while the "number" and "pattren" flags say whether
 * each lock type is set up. Child screens report back through onActivityResult with request codes
 * 0, 20, 50 and 5023. Back press runs saveSettings, which writes the database, reloads AppState
 * and finishes.
 */
package com.velradex.dont.touch.my.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velradex.dont.touch.my.phone.activities.GestureCreateFirstActivity;
import com.velradex.dont.touch.my.phone.activities.GestureSelfUnlockActivity;
import com.velradex.dont.touch.my.phone.activities.ToastHelper;
import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;
import com.velradex.dont.touch.my.phone.application.LockApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import permissions.PermissionHelper;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Preview player for the selected siren; null when none exists, and set back to null by
     * stopSiren after release.
     */
    MediaPlayer sirenPlayer = null;
    /**
     * Raw resource ids of the eight sirens, filled in onCreate; spinner position n plays
     * sounds[n], so this array and the spinner labels must stay in the same order and length.
     */
    int[] sounds = new int[8];
    /**
     * Holds the "emailSaved" flag and the "email" string; PassLaunchListener reads it through this
     * field, so it must be set before either card is tapped.
     */
    SharedPreferences prefs;
    boolean emailSaved;
    String email;
    SwitchCompat numberSwitch;
    SwitchCompat patternSwitch;
    RelativeLayout numberLayout;
    RelativeLayout patternLayout;
    private Spinner spinnerSound;
    private CheckBox checkboxVibrate;
    SettingsDbHelper db;
    private AudioManager audioManager;
    private ImageView playBtn;
    /**
     * True while the play button shows the play icon; the play button toggles it, and a completed
     * non-looping preview sets it back to true.
     */
    private boolean sirenStopped = true;
    TextView emailText;
    RelativeLayout editEmailBtn;
    CardView numberCard;
    CardView patternCard;
    CardView editCard;
    /**
     * One animation instance is shared by the PIN and pattern cards, and each click replaces its
     * listener, so the card tapped last decides what opens at the end.
     */
    Animation numAnimation;
    boolean patternPending;

    /**
     * Opens an account chooser limited to the "com.google" account type under request code 5023;
     * onActivityResult stores the chosen name as the email. It is package-private so
     * PassLaunchListener can call it.
     */
    final void startEmailPicker() {
        try {
            Intent intent = accountpicker.AccountChooser.newChooseAccountIntent(new accountpicker.AccountChooser.Options.Builder()
                    .setAllowableAccountTypes(Collections.singletonList("com.google"))
                    .build());
            startActivityForResult(intent, 5023);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEmailClick(View view) {
        try {
            startEmailPicker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changing the saved email first requires the current lock. PIN goes to PassActivity and
     * pattern to GestureSelfUnlockActivity, both tagged "secure_mail_call" under request code 50,
     * and a RESULT_OK there reopens the account picker. Any other lock value, such as "NOTHING",
     * goes straight to the picker.
     */
    private void onEditEmailClick(View view) {
        try {
            String lock = AppLockPrefs.getInstance().getString("currentlock");
            String savedEmail = prefs.getString("email", email);
            if (lock.equals("NUMBER")) {
                Intent intent = new Intent(SettingsActivity.this, PassActivity.class);
                intent.putExtra("user_email", savedEmail);
                intent.putExtra("passcallfrom", "secure_mail_call");
                startActivityForResult(intent, 50);
            } else if (lock.equals("PATTERN")) {
                Intent intent = new Intent(SettingsActivity.this, GestureSelfUnlockActivity.class);
                intent.putExtra("user_email", savedEmail);
                intent.putExtra("lock_from", "secure_mail_call");
                startActivityForResult(intent, 50);
            } else {
                Toast.makeText(this, "Please select your mail id", Toast.LENGTH_SHORT).show();
                startEmailPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the button animation and hands the follow-up to PassLaunchListener, which opens
     * PassActivity under request code 0 when the animation ends.
     */
    private void onNumberCardClick(View view) {
        try {
            numberCard.startAnimation(numAnimation);
            numAnimation.setAnimationListener(new PassLaunchListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Toggles the PIN switch in code when its row is tapped. With a PIN set up ("number" true), a
     * checked switch turns off and sets NOTHING; an unchecked one turns on, sets NUMBER and
     * unchecks the pattern switch, so at most one lock stays selected. Without a PIN it only shows
     * a hint.
     */
    private void onNumberSwitchClick(View view) {
        try {
            boolean num = AppLockPrefs.getInstance().getBoolean("number", false);
            boolean pat = AppLockPrefs.getInstance().getBoolean("pattren", false);
            if (num) {
                if (numberSwitch.isChecked()) {
                    numberSwitch.setChecked(false);
                    AppLockPrefs.getInstance().putString("currentlock", "NOTHING");
                } else {
                    numberSwitch.setChecked(true);
                    AppLockPrefs.getInstance().putString("currentlock", "NUMBER");
                    // The pattern switch is only touched when a pattern has been set up.
                    if (pat)
                        if (patternSwitch.isChecked())
                            patternSwitch.setChecked(false);
                }
            } else {
                ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Please click on PIN to set password", -1, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of onNumberSwitchClick for the pattern lock: with "pattren" true it toggles between
     * NOTHING and PATTERN and unchecks the PIN switch when turning on; otherwise it shows a hint.
     */
    private void onPatternSwitchClick(View view) {
        try {
            boolean pat = AppLockPrefs.getInstance().getBoolean("pattren", false);
            boolean num = AppLockPrefs.getInstance().getBoolean("number", false);
            if (pat) {
                if (patternSwitch.isChecked()) {
                    patternSwitch.setChecked(false);
                    AppLockPrefs.getInstance().putString("currentlock", "NOTHING");
                } else {
                    patternSwitch.setChecked(true);
                    AppLockPrefs.getInstance().putString("currentlock", "PATTERN");
                    if (num)
                        if (numberSwitch.isChecked())
                            numberSwitch.setChecked(false);
                }
            } else {
                ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Please click on PATTERN to set password", -1, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any earlier preview first so that only one plays at a time. index must be 0..7. The
     * completion listener resets the play button; a looping player never completes, so it never
     * fires in that case.
     */
    private void playSiren(int index, boolean loop) {
        try {
            // Releases any earlier player before creating the next one, so a spinner change during
            // a preview never leaves two players alive.
            stopSiren();
            // MediaPlayer.create returns a prepared player. An index outside 0..7 throws
            // ArrayIndexOutOfBoundsException, which the catch below swallows, so nothing plays.
            sirenPlayer = MediaPlayer.create(this, sounds[index]);
            if (loop)
                sirenPlayer.setLooping(true);
            sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        // Releasing here and nulling sirenPlayer lets the spinner listener see
                        // that no preview is active.
                        stopSiren();
                        sirenStopped = true;
                        playBtn.setImageResource(R.drawable.play_sound);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            sirenPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies stored settings into AppState statics. "sire" and "volu" are parsed as ints, "vibr"
     * and "loop" count as true unless the text is exactly "false", and an empty "pass" disables
     * the passcode. Only NumberFormatException is caught here; a non-numeric value stops the copy
     * at that field, and any other exception reaches the caller's catch.
     */
    private void loadSettings(SettingsDbHelper db) {
        try {
            AppState.soundIndex = Integer.parseInt(db.getSetting("sire"));
            // The comparison is exact, so a stored "False" does not equal "false" and vibration
            // would be enabled.
            if (db.getSetting("vibr").equals("false")) {
                AppState.setVibrationEnabled(false);
            } else {
                AppState.setVibrationEnabled(true);
            }
            AppState.currentVolume = Integer.parseInt(db.getSetting("volu"));
            if ((db.getSetting("loop").equals("false"))) {
                AppState.loopEnabled = false;
            } else {
                AppState.loopEnabled = true;
            }
            AppState.passcode = db.getSetting("pass");
            // An empty passcode means no passcode: "" sets passEnabled to false, while any
            // non-empty text such as "1234" sets it to true.
            if (AppState.passcode.equals("")) {
                AppState.passEnabled = false;
            } else {
                AppState.passEnabled = true;
            }
            // Closes the helper it was given, so the instance in the db field is closed once
            // onCreate has called this.
            db.close();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on back press. It stores the timer position, stops any preview, writes all settings
     * through a new SettingsDbHelper, reloads them into AppState so the statics match what was
     * saved, and finishes. finish() sits inside the try, so an exception keeps the activity open.
     */
    private void saveSettings() {
        try {
            int timerposition = timerSpinner.getSelectedItemPosition();
            AppLockPrefs.getInstance().putInt("timer_pos", timerposition);

            stopSiren();
            playBtn.setImageResource(R.drawable.play_sound);
            SeekBar seek = findViewById(R.id.seekBar_Volume);

            spinnerSound = findViewById(R.id.spinner_soundID);
            checkboxVibrate = findViewById(R.id.checkBox_vibrate);
            CheckBox checkboxLoop = findViewById(R.id.checkBoxLoop);
            String vibrationEnabledString = checkboxVibrate.isChecked() ? "true" : "false";
            String loopString = checkboxLoop.isChecked() ? "true" : "false";
            // Arguments go in the order threshold, sound position, vibrate, volume, loop,
            // passcode. Threshold and passcode pass through from AppState unchanged, and numbers
            // become strings by concatenation with "", so progress 7 is stored as "7".
            new SettingsDbHelper(SettingsActivity.this).saveSettings("" + AppState.threshold, "" + spinnerSound.getSelectedItemPosition(),
                    vibrationEnabledString, "" + seek.getProgress(), loopString, AppState.passcode);
            // A fresh helper is needed because loadSettings closes the one it receives.
            loadSettings(new SettingsDbHelper(this));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps timer spinner positions to countdown seconds in the order of timerList in onCreate:
     * position 0 gives 3, 1 gives 10, 2 gives 20 and 3 gives 60. Any other position leaves the
     * countdown unchanged.
     */
    private void setTimerIndex(int pos) {
        try {
            if (pos == 0) {
                AppState.setCountdownSeconds(3);
            } else if (pos == 1) {
                AppState.setCountdownSeconds(10);
            } else if (pos == 2) {
                AppState.setCountdownSeconds(20);
            } else if (pos == 3) {
                AppState.setCountdownSeconds(60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the preview player, whether it is playing or has finished.
     */
    private void stopSiren() {
        try {
            if (sirenPlayer != null) {
                sirenPlayer.stop();
                sirenPlayer.release();
                // With the field nulled, playSiren and the spinner listener can tell that no
                // player exists.
                sirenPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While AppState.alarmPlaying is true, volume up and volume down events (both press and
     * release) are consumed here and not passed on. Other keys, and these keys when no alarm is
     * playing, go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (AppState.alarmPlaying) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
                    return true;
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    private Spinner timerSpinner;

    /**
     * Returns the maximum index of the music stream. onCreate stores it in AppState.maxVolume and
     * uses it as the seek bar maximum, so seek bar progress is a stream volume index.
     */
    public int getMaxVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Dispatches results by request code: 0 from PassActivity (PIN saved or deleted), 20 from
     * GestureCreateFirstActivity (pattern created), 50 from the lock check before an email change,
     * and 5023 from the account picker. Any result other than RESULT_OK leaves the screen
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            try {
                if (resultCode == RESULT_OK) {
                    // The key includes the trailing "^" as it stands. A missing extra gives null,
                    // and the equals call then throws a NullPointerException, which the outer
                    // catch absorbs.
                    String result = intent.getStringExtra("fromchildapp^");
                    // "newpasssaved": when "number" is true, the PIN switch is enabled, checked
                    // and made the current lock, and a checked pattern switch is unchecked.
                    if (result.equals("newpasssaved")) {
                        try {
                            boolean num = AppLockPrefs.getInstance().getBoolean("number", false);
                            boolean pat = AppLockPrefs.getInstance().getBoolean("pattren", false);
                            if (num) {
                                numberSwitch.setEnabled(true);
                                numberSwitch.setChecked(true);
                                if (pat)
                                    if (patternSwitch.isChecked())
                                        patternSwitch.setChecked(false);
                                AppLockPrefs.getInstance().putString("currentlock", "NUMBER");
                            }
                            // Refreshes AppState.passcode and passEnabled from the database after
                            // the PIN screen returns.
                            loadSettings(new SettingsDbHelper(this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (result.equals("passdeleted")) {
                        try {
                            numberSwitch.setEnabled(false);
                            numberSwitch.setChecked(false);
                            boolean pat = patternSwitch.isChecked();
                            if (pat)
                                AppLockPrefs.getInstance().putString("currentlock", "PATTERN");
                            else
                                AppLockPrefs.getInstance().putString("currentlock", "NOTHING");
                            loadSettings(new SettingsDbHelper(this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 20) {
            try {
                // A pattern was created: a checked PIN switch is unchecked when a PIN exists, the
                // pattern switch is enabled and checked, and PATTERN becomes the current lock.
                if (resultCode == RESULT_OK) {
                    boolean num = AppLockPrefs.getInstance().getBoolean("number", false);
                    if (num)
                        if (numberSwitch.isChecked())
                            numberSwitch.setChecked(false);
                    patternSwitch.setEnabled(true);
                    patternSwitch.setChecked(true);
                    AppLockPrefs.getInstance().putString("currentlock", "PATTERN");
                    ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Pattern has been set successfully", -1, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 50) {
            try {
                if (resultCode == RESULT_OK) {
                    // The picker is started from a posted Runnable, so it runs on the main thread
                    // after onActivityResult has returned.
                    emailText.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(SettingsActivity.this, "Please select your mail id", Toast.LENGTH_SHORT).show();
                                startEmailPicker();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 5023 && resultCode == RESULT_OK) {
            try {
                // "authAccount" carries the chosen account name. It is shown and the edit button
                // revealed, and the flag and the email are persisted with apply(), which writes in
                // the background.
                email = intent.getStringExtra("authAccount");
                emailText.setText(email);
                editEmailBtn.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("emailSaved", true);
                editor.putString("email", email);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, because saveSettings calls finish() itself, and only when saving
        // succeeds.
        saveSettings();
    }

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Order matters. Preferences and the email views come first. loadSettings then fills AppState
     * before the spinner, checkboxes and seek bar read from it, and switch states are set from
     * AppLockPrefs before the row listeners are attached. Everything after setContentView is one
     * try block, so an exception skips the remaining wiring without closing the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            adContainer = findViewById(R.id.ad_view_container);
            // prefs must be set before the email lookups below and before any card click reaches
            // PassLaunchListener.
            prefs = preferences.PreferenceHelper.getPreferences(getApplicationContext());
            emailSaved = prefs.getBoolean("emailSaved", false);
            // The default is the field, still null here, so email stays null when none is saved
            // and the text view keeps its layout text.
            email = prefs.getString("email", email);
            editCard = findViewById(R.id.editCardView);
            editEmailBtn = findViewById(R.id.emailEditButton);
            emailText = findViewById(R.id.text_view_secure_email);
            if (email != null)
                emailText.setText(email);
            emailText.setOnClickListener(v -> onEmailClick(v));
            // Once an email is saved, the text is dimmed and disabled; changes then go through the
            // edit card, which first asks for the current lock.
            if (emailSaved) {
                emailText.setEnabled(false);
                emailText.setAlpha(0.4f);
                editEmailBtn.setVisibility(View.VISIBLE);
            } else {
                editEmailBtn.setVisibility(View.GONE);
                emailText.setEnabled(true);
                emailText.setAlpha(1f);
            }

            editCard.setOnClickListener(v -> onEditEmailClick(v));
            // Stored before the seek bar reads it as its maximum below.
            AppState.maxVolume = getMaxVolume();
            db = new SettingsDbHelper(this);
            // loadSettings closes db, so the db field is not used for queries after this call.
            loadSettings(db);
            // This order must match the labels "siren 1" to "siren 8", because the spinner
            // position indexes the array.
            sounds[0] = R.raw.s1;
            sounds[1] = R.raw.s2;
            sounds[2] = R.raw.s3;
            sounds[3] = R.raw.s4;
            sounds[4] = R.raw.s5;
            sounds[5] = R.raw.s6;
            sounds[6] = R.raw.s7;
            sounds[7] = R.raw.s8;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            numAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            spinnerSound = findViewById(R.id.spinner_soundID);
            List<String> categories = new ArrayList<>();
            categories.add("siren 1");
            categories.add("siren 2");
            categories.add("siren 3");
            categories.add("siren 4");
            categories.add("siren 5");
            categories.add("siren 6");
            categories.add("siren 7");
            categories.add("siren 8");
// Creating adapter for spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, categories);
            // Drop down layout style
            adapter.setDropDownViewResource(R.layout.custom_spinner_bgcolor);
            // attaching data adapter to spinner
            spinnerSound.setAdapter(adapter);
            // Preselects the siren position loaded from "sire" into AppState.
            spinnerSound.setSelection(AppState.getSoundIndex());
            spinnerSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A new selection restarts the preview only while one is playing, and
                        // always without looping. The callback after the initial setSelection
                        // finds sirenPlayer null and plays nothing.
                        if (sirenPlayer != null) {
                            if (sirenPlayer.isPlaying())
                                playSiren(position, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            timerSpinner = findViewById(R.id.spinner_timer);
            List<String> timerList = new ArrayList<>();
            timerList.add("3 seconds");
            timerList.add("10 seconds");
            timerList.add("20 seconds");
            timerList.add("1 minute");
// Creating adapter for spinner
            ArrayAdapter<String> timerAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, timerList);
            // Drop down layout style
            timerAdapter.setDropDownViewResource(R.layout.custom_spinner_bgcolor);
            // attaching data adapter to spinner
            timerSpinner.setAdapter(timerAdapter);
            // Restores the stored timer position and applies its seconds right away, so AppState
            // matches the spinner before any selection callback.
            int position = AppLockPrefs.getInstance().getInt("timer_pos");
            timerSpinner.setSelection(position);
            setTimerIndex(position);
            timerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        setTimerIndex(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            checkboxVibrate = findViewById(R.id.checkBox_vibrate);
            // Both checkboxes read AppState, which loadSettings has just filled.
            checkboxVibrate.setChecked(AppState.isVibrationEnabled());
            CheckBox checkboxLoop = findViewById(R.id.checkBoxLoop);
            checkboxLoop.setChecked(AppState.loopEnabled);
            numberLayout = findViewById(R.id.numRelative);
            patternLayout = findViewById(R.id.patternRelative);
            numberSwitch = findViewById(R.id.numberSwitch);
            patternSwitch = findViewById(R.id.patternSwitch);
            playBtn = findViewById(R.id.play_btn);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The first press starts a non-looping preview of the spinner's current
                        // position and shows the pause icon; the next press stops and releases it.
                        // The loop checkbox has no effect on the preview.
                        if (sirenStopped) {
                            sirenStopped = false;
                            playSiren(((Spinner) findViewById(R.id.spinner_soundID)).getSelectedItemPosition(), false);
                            playBtn.setImageResource(R.drawable.pause_sound);
                        } else {
                            stopSiren();
                            sirenStopped = true;
                            playBtn.setImageResource(R.drawable.play_sound);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            numberCard = findViewById(R.id.numberCardView);
            numberCard.setOnClickListener(v -> onNumberCardClick(v));
            patternCard = findViewById(R.id.patternCardView);
            patternCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        patternPending = false;
                        patternCard.startAnimation(numAnimation);
                        // Replaces any listener the PIN card set on the shared animation.
                        numAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    emailSaved = prefs.getBoolean("emailSaved", false);
                                    String savedEmail = prefs.getString("email", email);

                                    if (emailSaved) {
                                        boolean newsetup = AppLockPrefs.getInstance().getBoolean("is_lock", true);
                                        if (!newsetup) {
                                            boolean pat = AppLockPrefs.getInstance().getBoolean("pattren", false);
                                            if (pat) {
                                                Intent intent = new Intent(SettingsActivity.this, GestureSelfUnlockActivity.class);
                                                intent.putExtra("user_email", savedEmail);
                                                intent.putExtra("lock_from", "lock_from_settings");
                                                startActivity(intent);
                                            }
                                        } else {
                                            Intent intent = new Intent(SettingsActivity.this, GestureCreateFirstActivity.class);
                                            startActivityForResult(intent, 20);
                                        }
                                    } else {
                                        Toast.makeText(SettingsActivity.this, "Please select your mail id", Toast.LENGTH_SHORT).show();
                                        startEmailPicker();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each switch is enabled only when its lock type is set up; the saved currentlock then
            // checks at most one of them, and a null or unknown value checks neither.
            String locks = AppLockPrefs.getInstance().getString("currentlock");
            boolean num = AppLockPrefs.getInstance().getBoolean("number", false);
            boolean pat = AppLockPrefs.getInstance().getBoolean("pattren", false);
            if (num)
                numberSwitch.setEnabled(true);
            if (pat)
                patternSwitch.setEnabled(true);
            if (locks != null) {
                switch (locks) {
                    case "PATTERN":
                        patternSwitch.setChecked(true);
                        break;
                    case "NUMBER":
                        numberSwitch.setChecked(true);
                        break;
                    case "NOTHING":
                        break;
                    default:
                        break;
                }
            }
            // When both switches end up disabled, the stored current lock is reset to NOTHING.
            if (!patternSwitch.isEnabled() && !numberSwitch.isEnabled())
                AppLockPrefs.getInstance().putString("currentlock", "NOTHING");

            // Taps land on the surrounding rows, which toggle the switches in code; the switches'
            // own checked changes have no listener.
            numberLayout.setOnClickListener(v -> onNumberSwitchClick(v));
            patternLayout.setOnClickListener(v -> onPatternSwitchClick(v));

            SeekBar volumeControl = findViewById(R.id.seekBar_Volume);
            volumeControl.setMax(AppState.maxVolume);
            volumeControl.setProgress(AppState.currentVolume);
            // Applies the stored volume to the music stream when the screen opens. The seek bar
            // listener is attached after setProgress, so it does not fire for this initial value.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppState.currentVolume, 0);
            volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Each move sets the stream volume at once with no flags (0), so no system
                        // volume panel is requested; the value reaches the database only on back
                        // press.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The banner is shown only when the ad config is enabled, consent allows ads and a
            // banner size is known. Otherwise the container is hidden, and when the config is
            // disabled it is left as laid out.
            if (LockApplication.getInstance().getAdConfig().isEnabled()) {
                if (!consent.AdConsentChecker.canShowAds(getApplicationContext())) { // No AdMob ads will be served
                    adContainer.setVisibility(View.GONE);
                } else {
                    if (LockApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
                        ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
                        // The container takes the banner's pixel height before the ad loads.
                        layoutParams.height = LockApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(getApplicationContext());
                        adContainer.setLayoutParams(layoutParams);
                        adContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg_creation));
                        adView = new AdView(this.getApplicationContext());
                        adView.setAdUnitId(getString(R.string.banner_id));
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.setAdSize(LockApplication.getInstance().getAdsManager().getBannerAdSize());
                        adView.loadAd(adRequest);
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // The ad can finish loading after the screen is finishing or
                                // destroyed. The view is attached only while the activity is still
                                // live, and then slides in from the bottom.
                                if (!isFinishing() && !isChangingConfigurations()) {
                                    if (!isDestroyed()) {
                                        adContainer.removeAllViews();
                                        adView.setVisibility(View.GONE);
                                        adContainer.addView(adView);
                                        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_bottom_in);
                                        anim.setStartOffset(0);
                                        adView.startAnimation(anim);
                                        adView.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        });
                    } else {
                        adContainer.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches and destroys the banner; nulling adView means a repeated call skips it.
        super.onDestroy();
        try {
            if (adContainer != null)
                adContainer.removeAllViews();

            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        // Runs after every resume, and onActivityResult has already run by then. While "is_lock"
        // reads true (its default when unset), the pattern switch is disabled and unchecked here,
        // which undoes a request-code-20 result that left "is_lock" true.
        super.onPostResume();
        try {
            boolean newsetup = AppLockPrefs.getInstance().getBoolean("is_lock", true);
            if (newsetup) {
                patternSwitch.setEnabled(false);
                patternSwitch.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Permission results go to PermissionHelper; both callbacks are empty, so this screen
        // takes no action when permissions are granted.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults,
                new PermissionHelper.PermissionResultListener() {
                    @Override
                    public void onGranted(PermissionHelper.PermissionType type) {
                    }

                    @Override
                    public void onAllGranted() {
                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
