/*
 * Checks a drawn pattern against the stored hash, then either closes the screen or shows the wrong
 * state for half a second. Input flows from the pattern view through a PatternInputHandler into
 * onPatternDrawn. A single posted task clears the red pattern; it is removed before each new check
 * and on destroy. The extras "user_email" and "lock_from" are read once in onCreate and are only
 * forwarded or compared.
 */
package com.velradex.dont.touch.my.phone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velradex.dont.touch.my.phone.AppState;
import com.velradex.dont.touch.my.phone.R;

import java.util.List;

/**
 * Asks for the saved pattern. The right pattern gives RESULT_OK to the caller, or, when opened from
 * the settings pattern card ("lock_from_settings"), goes on to the reset/delete screen.
 * "Forgot pattern?" opens the e-mailed reset code flow.
 */
public class GestureSelfUnlockActivity extends AppCompatActivity {

    private LockPatternView patternView;
    private TextView tipText;
    private PatternStorage patternStorage;
    private String userEmail, lockFrom;

    /**
     * Posted on the pattern view after a wrong attempt; it runs on the main thread and returns the
     * view to its empty, normal look.
     */
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_self_unlock);
        // Any failure during setup is only printed, leaving the screen open in whatever state it
        // reached.
        try {
            userEmail = getIntent().getStringExtra("user_email");
            lockFrom = getIntent().getStringExtra("lock_from");
            patternStorage = new PatternStorage(this);

            tipText = findViewById(R.id.gesture_unlock_tip);
            patternView = findViewById(R.id.gesture_unlock_pattern_view);
            TextView forgotText = findViewById(R.id.gesture_unlock_forgot);

            tipText.setText("Draw your pattern to unlock");

            // Only finished patterns reach onPatternDrawn; the start of a drawing is handled
            // inside PatternInputHandler.
            PatternInputHandler handler = new PatternInputHandler(patternView);
            handler.setOnPatternEnteredListener(new PatternInputHandler.OnPatternEnteredListener() {
                @Override
                public void onPatternEntered(List<LockPatternView.Cell> pattern) {
                    onPatternDrawn(pattern);
                }
            });
            patternView.setOnPatternListener(handler);
            patternView.setTactileFeedbackEnabled(true);

            forgotText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(GestureSelfUnlockActivity.this, GestureCreateFirstActivity.class);
                        // The reset flow gets btn_visible 2 and the e-mail, which is null if the
                        // caller passed none; this screen then closes without setting a result.
                        intent.putExtra("btn_visible", 2);
                        intent.putExtra("user_email", userEmail);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPatternDrawn(List<LockPatternView.Cell> pattern) {
        try {
            // Drops a clear still pending from an earlier wrong try, so it cannot wipe this
            // attempt's result early.
            patternView.removeCallbacks(clearPatternTask);
            // Patterns under 4 dots fail without consulting storage, and a missing stored pattern
            // also fails.
            if (pattern.size() >= 4 && patternStorage.checkPattern(pattern)) {
                if ("lock_from_settings".equals(lockFrom)) {
                    Intent intent = new Intent(this, GestureCreateFirstActivity.class);
                    // No result is set on this path, so the caller sees the default
                    // RESULT_CANCELED when this screen finishes.
                    intent.putExtra("btn_visible", 1);
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            } else {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                tipText.setText("Wrong pattern, try again");
                // The wrong pattern stays red for 500 ms, then clearPatternTask empties the grid.
                patternView.postDelayed(clearPatternTask, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the siren plays the volume keys are swallowed, as on the other screens.
        if (AppState.alarmPlaying && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (patternView != null) {
            // Removes the pending clear so it does not run on a destroyed screen; patternView is
            // null if setup failed before findViewById.
            patternView.removeCallbacks(clearPatternTask);
        }
        super.onDestroy();
    }
}
