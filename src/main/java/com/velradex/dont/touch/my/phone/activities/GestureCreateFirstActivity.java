/*
 * Runs a screen where the user draws and confirms a new unlock pattern and saves it, deletes the
 * saved pattern, or, in reset mode, types an emailed six-digit code before drawing again. Each
 * drawn pattern goes through a PatternInputHandler to PatternPresenter, together with the current
 * storedPattern and stage. The presenter answers through the LockPatternContract callbacks, which
 * update those fields, the tip text and the view's display mode, until onPatternConfirmed saves
 * through PatternStorage. The reset flow reads two custom metadata values from a Firebase Storage
 * object, stores a random code in shared preferences and mails it with SendResetCodeTask. The
 * task's progress and result set the send button's label, and the send click handler reads that
 * label as its state. AppLockPrefs flags ("is_lock", "pattren", "currentlock", "app_lock_state")
 * record whether a pattern exists and decide which confirm path runs.
 */
package com.velradex.dont.touch.my.phone.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.velradex.dont.touch.my.phone.AppState;
import com.velradex.dont.touch.my.phone.R;

import java.security.SecureRandom;
import java.util.List;

import mail.MailSender;
import network.NetworkChecker;
import preferences.PreferenceHelper;

public class GestureCreateFirstActivity extends BaseLockActivity implements View.OnClickListener, LockPatternContract {

    /**
     * Starts at Introduction and changes only through setStage, which the presenter calls; each
     * drawn pattern is passed to the presenter together with this value.
     */
    private Stage stage = Stage.Introduction;
    /**
     * Null until the presenter calls setStoredPattern, normally after the first drawing;
     * onPatternConfirmed saves whatever list this holds.
     */
    protected List<LockPatternView.Cell> storedPattern = null;

    private PatternPresenter presenter;
    private PatternStorage patternStorage;

    private LockPatternView patternView;
    private TextView tipText;

    private CardView resetCard, deleteCard;
    private Dialog deleteDialog;
    /**
     * One animation shared by the reset card, the delete card and both dialog buttons; each click
     * replaces its listener, so the listener set most recently decides what runs when it ends.
     */
    private Animation buttonAnim;
    /**
     * Posted on the pattern view after a wrong pattern so the red pattern clears by itself after a
     * short delay.
     */
    private Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };
    /**
     * Kept apart from buttonAnim so that the send and verify listeners in the reset flow are not
     * replaced by the card clicks.
     */
    private Animation resetAnim, sendAnim;
    /**
     * The code last generated; the ReSend path mails this same value again instead of making a new
     * one.
     */
    private String resetCode;
    /**
     * Counts successful sends; the resend countdown is armed only when it is zero, so the resend
     * offer appears once per screen.
     */
    private int resendCount;
    RelativeLayout resetTopLayout, patternLayout;
    ImageView lockIcon;
    TextView resetText;

    CardView passwordCard;
    EditText codeInput;
    CardView sendCodeButton, resetButton;
    LinearLayout resetLayout;
    ProgressBar progressBar;
    TextView resetTitle;
    /**
     * Filled only by a successful metadata read; the ReSend path reuses them, so a resend needs an
     * earlier successful first send.
     */
    String userName, userPassword, userEmail;

    // ---------------- Resource Override ---------------- //

    @Override
    public int getLayoutResId() {
        return R.layout.activity_create_pwd;
    }

    @Override
    protected void bindClickListeners() {
        try {
            resetCard.setOnClickListener(this);
            deleteCard.setOnClickListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void initPresenter() {
        try {
            // Passes this activity twice, once as the context and once as the LockPatternContract
            // callback target.
            presenter = new PatternPresenter(this, this);
            // Needs patternView already bound; if it is null, the failure is caught inside
            // setupPatternListener and no listener is attached.
            setupPatternListener();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        try {
            resetTopLayout = findViewById(R.id.resetTopRelativeLayout);
            codeInput = findViewById(R.id.editTextCheck);
            sendCodeButton = findViewById(R.id.sendResetCodeButton);
            resetButton = findViewById(R.id.resetButton);
            progressBar = findViewById(R.id.emailProgressBar);
            resetLayout = findViewById(R.id.resetLinearLayout);
            resetText = findViewById(R.id.resetTextView);
            resetTitle = findViewById(R.id.resetTitle);
            lockIcon = findViewById(R.id.lock_icon);
            resetAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            sendAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);

            buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            patternView = this.findViewById(R.id.lock_pattern_view);
            tipText = this.findViewById(R.id.lock_tip);
            resetCard = this.findViewById(R.id.pattern_reset);
            deleteCard = this.findViewById(R.id.pattern_delete);

            passwordCard = findViewById(R.id.password_card_view);
            patternLayout = findViewById(R.id.relative_lay_pattern_view);

            // Default prompt; the reset paths later overwrite it with "Enter New Pattern".
            tipText.setText("Please draw a pattern");
            // "btn_visible" picks the mode: 1 shows the password card in place of the pattern, 2
            // starts the emailed-code reset flow, and 0 (also the default when the extra is
            // missing) keeps the layout as inflated.
            int buttonVisible = getIntent().getIntExtra("btn_visible", 0);
            userEmail = getIntent().getStringExtra("user_email");

            if (buttonVisible == 1) {
                patternLayout.setVisibility(View.GONE);
                passwordCard.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.GONE);
            } else if (buttonVisible == 2) {
                resetTopLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                passwordCard.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                lockIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                sendCodeButton.setEnabled(true);
                sendCodeButton.setAlpha(1f);
                resetText.setEnabled(true);
                resetText.setText("Send Reset Code");
                resetLayout.setVisibility(View.GONE);


                // The label on resetText acts as this button's state: "Send Reset Code" makes and
                // mails a new code, "ReSend" mails the existing one, and any other label (progress
                // text or countdown) ignores the click.
                sendCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            sendCodeButton.startAnimation(sendAnim);
                            // The listener is attached right after starting the animation; the
                            // animation begins on the next frame, so onAnimationEnd still reaches
                            // it.
                            sendAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    try {
                                        // With no connection, only a toast is shown, and the label
                                        // and button stay as they were.
                                        if (NetworkChecker.isConnected(GestureCreateFirstActivity.this)) {
                                            try {
                                                if (resetText.getText().toString().equals("Send Reset Code")) {
                                                    try {
                                                        progressBar.setVisibility(View.VISIBLE);
                                                        // Disabling the button, and the progress text that
                                                        // later replaces the label, stop a second tap from
                                                        // starting a parallel send.
                                                        sendCodeButton.setEnabled(false);
                                                        resetText.setText("Getting info");
                                                        // Only the custom metadata of this object is
                                                        // fetched, not its content; the "username" and
                                                        // "password" entries become the first two MailSender
                                                        // arguments.
                                                        FirebaseStorage.getInstance()
                                                                .getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com/")
                                                                .child("Icons/icons8-help-24.png").getMetadata()
                                                                .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                                                    @Override
                                                                    public void onSuccess(StorageMetadata storageMetadata) {
                                                                        userName = storageMetadata.getCustomMetadata("username");
                                                                        userPassword = storageMetadata.getCustomMetadata("password");

                                                                        SecureRandom r = new SecureRandom();
                                                                        // nextInt(900000) gives 0..899999, so adding 100000
                                                                        // gives 100000..999999 and the code always has six
                                                                        // digits, for example 0 becomes 100000 and 899999
                                                                        // becomes 999999.
                                                                        int code = r.nextInt(900000) + 100000;
                                                                        resetCode = String.valueOf(code);
                                                                        // The code is stored under "forgotpw" as well as in
                                                                        // the field, because the verify button reads it back
                                                                        // from preferences.
                                                                        SharedPreferences sp = PreferenceHelper.getPreferences(getApplicationContext());
                                                                        SharedPreferences.Editor spEditor = sp.edit();
                                                                        spEditor.putString("forgotpw", resetCode);
                                                                        spEditor.apply();

                                                                        // Argument order matters to SendResetCodeTask:
                                                                        // userName, userPassword, recipient email, subject,
                                                                        // body.
                                                                        new SendResetCodeTask().execute(userName, userPassword, userEmail, "Password Reset Code", "Reset code from \"Dont Touch My Phone\" Team is " + resetCode);
                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception e) {
                                                                // A failed metadata read puts the button back to its
                                                                // first state so the user can try again.
                                                                progressBar.setVisibility(View.GONE);
                                                                sendCodeButton.setEnabled(true);
                                                                resetText.setText("Send Reset Code");
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else if (resetText.getText().toString().equals("ReSend")) {//getting ReSend text due to timer

                                                    try {
                                                        // Sends the same resetCode and credentials again, so
                                                        // an earlier mail stays valid; the button is not
                                                        // disabled here, but the task's progress text
                                                        // changes the label, so further taps fall through to
                                                        // the ignore branch.
                                                        new SendResetCodeTask().execute(userName, userPassword, userEmail, "Password Reset Code", "Reset code from \"Dont Touch My Phone\" Team is " + resetCode);
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                } else {
                                                    // Labels such as "Resend in 9 sec" or "Email Sent"
                                                    // land here. After the one resend the label stays
                                                    // "Email Sent" and no countdown restarts, so later
                                                    // taps do nothing.
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A drawable id of -1 is passed for the icon in this
                                            // call, while the toasts after a verified code pass
                                            // R.drawable.ic_app_lock_white.
                                            ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Internet is not connected", -1, false);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        try {
                            // Handles both a hardware Enter key event and the keyboard's Done
                            // action; event is null for IME actions, hence the null check.
                            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                                resetButton.performClick();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        // Returning false lets the keyboard still do its default handling after
                        // the click is forwarded.
                        return false;
                    }
                });

                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            resetButton.startAnimation(resetAnim);
                            resetAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    try {
                                        SharedPreferences sp = PreferenceHelper.getPreferences(getApplicationContext());
                                        // Reads the stored code into a local that hides the
                                        // resetCode field. "novalue" is the fallback when no code
                                        // was ever stored.
                                        String resetCode = sp.getString("forgotpw", "novalue");
                                        // The entry is trimmed, so a trailing space or newline
                                        // from the keyboard still matches, for example " 123456 "
                                        // matches "123456".
                                        if (resetCode.equals(codeInput.getText().toString().trim())) {

                                            hideKeyboard(GestureCreateFirstActivity.this);
                                            // Puts the presenter back at Introduction so the next
                                            // drawing starts a fresh draw-and-confirm cycle.
                                            resetToIntroduction();
                                            resetTopLayout.setVisibility(View.GONE);
                                            patternLayout.setVisibility(View.VISIBLE);
                                            passwordCard.setVisibility(View.GONE);
                                            lockIcon.setVisibility(View.VISIBLE);
                                            tipText.setVisibility(View.VISIBLE);
                                            tipText.setText("Enter New Pattern");
                                            ToastHelper.show(GestureCreateFirstActivity.this, R.drawable.toast_bg3, "Reset your Pattern", R.drawable.ic_app_lock_white, false);
                                        } else {
                                            // A wrong code leaves the entry text and the send
                                            // state unchanged, so the user can retype.
                                            Toast.makeText(getApplicationContext(), "Code incorrect", Toast.LENGTH_SHORT).show();
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only while the alarm plays are both volume keys swallowed, for key down and key up
            // alike, since the action is not checked; otherwise keys pass on normally.
            if (AppState.alarmPlaying) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Also reached when the check throws, so key handling falls back to the default.
        return super.dispatchKeyEvent(event);
    }

    // ---------------- Presenter Callback ---------------- //

    @Override
    public void setStoredPattern(List<LockPatternView.Cell> pattern) {
        // Called by the presenter; the next onPatternEntered sends this list back to it as the
        // pattern to compare against.
        this.storedPattern = pattern;
    }

    @Override
    public void setTipText(String text) {
        tipText.setText(text);
    }

    @Override
    public void setTipTextRes(int resId) {
        tipText.setText(resId);
    }

    @Override
    public void setStage(Stage stage) {
        // Stored so that setupPatternListener's callback can pass it to the presenter with the
        // next pattern.
        this.stage = stage;
    }

    @Override
    public void updateDisplayMode(boolean clearPattern, LockPatternView.DisplayMode mode) {
        try {
            // The flag controls input, not clearing: true enables drawing and false disables it;
            // the display mode is applied in both cases.
            if (clearPattern) {
                patternView.enableInput();
            } else {
                patternView.disableInput();
            }
            patternView.setDisplayMode(mode);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPatternReset() {
        clearPatternView();
    }

    @Override
    public void onPatternConfirmed() {
        try {
            // "is_lock" defaults to true and is true again after a delete, so this branch treats
            // the save as a first setup; saveLockAndFinish then sets it to false.
            if (AppLockPrefs.getInstance().getBoolean("is_lock", true)) {
                patternStorage.savePattern(storedPattern);
                clearPatternView();
                saveLockAndFinish();
            } else {
                // When a pattern already exists the new one replaces it and the screen closes with
                // a toast, without setting a result code.
                patternStorage.savePattern(storedPattern);
                clearPatternView();
                ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Pattern has been reset", -1, false);
                finish();
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPatternCancelled() {

    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void showWrongPattern() {
        try {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // Removing before posting keeps a single pending clear, so rapid wrong attempts clear
            // 500 ms after the last one rather than mid-drawing.
            patternView.removeCallbacks(clearPatternTask);
            patternView.postDelayed(clearPatternTask, 500);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showWrongPatternDelayed() {
        try {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // Same as showWrongPattern; the presenter can call either, and both clear after 500
            // ms.
            patternView.removeCallbacks(clearPatternTask);
            patternView.postDelayed(clearPatternTask, 500);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void clearPatternView() {
        patternView.clearPattern();
    }

    // ---------------- Initialization ---------------- //

    private void setupPatternListener() {
        try {
            // Created here rather than in initViews because only onPatternConfirmed uses it; if
            // this method fails, that save call will fail too.
            patternStorage = new PatternStorage(this);

            // The handler turns the view's raw gestures into one finished cell list and passes it
            // to the callback below.
            PatternInputHandler handler = new PatternInputHandler(patternView);
            handler.setOnPatternEnteredListener(new PatternInputHandler.OnPatternEnteredListener() {
                @Override
                public void onPatternEntered(List<LockPatternView.Cell> pattern) {
                    // Each finished drawing goes to the presenter with the current stored pattern
                    // and stage; the presenter replies through the contract callbacks in this
                    // class.
                    presenter.onPatternDetected(pattern, storedPattern, stage);
                }
            });

            patternView.setOnPatternListener(handler);
            // Tactile feedback is turned on for the pattern view.
            patternView.setTactileFeedbackEnabled(true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // ---------------- Activity Result ---------------- //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------- User Actions ---------------- //

    @Override
    public void onClick(View v) {
            // The card clicks act only after their press animation ends, through listeners on the
            // shared buttonAnim.
            switch (v.getId()) {
            case R.id.pattern_reset:
                try {
                    resetCard.startAnimation(buttonAnim);
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // Resets the presenter first; the lines after it replace the intro
                                // tip with "Enter New Pattern" and show the pattern area.
                                resetToIntroduction();
                                patternLayout.setVisibility(View.VISIBLE);
                                passwordCard.setVisibility(View.GONE);
                                tipText.setVisibility(View.VISIBLE);
                                tipText.setText("Enter New Pattern");
                                resetTopLayout.setVisibility(View.GONE);
                                ToastHelper.show(GestureCreateFirstActivity.this, R.drawable.toast_bg3, "Reset your Pattern", R.drawable.ic_app_lock_white, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;

            case R.id.pattern_delete:
                try {
                    // Uses the same buttonAnim as the reset card, so this listener replaces the
                    // reset card's one.
                    deleteCard.startAnimation(buttonAnim);
                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A new dialog is built on every delete tap and stored in deleteDialog
                            // so the inner button handlers can dismiss it.
                            deleteDialog = new Dialog(GestureCreateFirstActivity.this);
                            // Requesting no title has to come before setContentView, as Android
                            // requires for window features.
                            deleteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            deleteDialog.setContentView(R.layout.delete_dialog);
                            // Taps outside and the back key cannot close it, so the dialog closes
                            // only through its two buttons.
                            deleteDialog.setCanceledOnTouchOutside(false);
                            deleteDialog.setCancelable(false);
                            // Copies the current window attributes and then widens the dialog to
                            // the full screen width, centred, with its height fitting the content.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(deleteDialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            lp.gravity = Gravity.CENTER;
                            deleteDialog.getWindow().setAttributes(lp);
                            final CardView cancelButton = deleteDialog.findViewById(R.id.delete_cancel);
                            final CardView okayButton = deleteDialog.findViewById(R.id.delete_okay);

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog buttons also reuse buttonAnim; each one installs
                                    // its own listener just before starting it.
                                    cancelButton.startAnimation(buttonAnim);
                                    buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            deleteDialog.dismiss();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            });

                            okayButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        okayButton.startAnimation(buttonAnim);
                                        buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                try {
                                                    ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Pattern deleted successfully", -1, false);
                                                    // Deleting sets "is_lock" back to true, so the next
                                                    // confirmed pattern takes the first-setup path in
                                                    // onPatternConfirmed.
                                                    AppLockPrefs.getInstance().putBoolean("is_lock", true);
                                                    AppLockPrefs.getInstance().putBoolean("pattren", false);

                                                    String currentLock = AppLockPrefs.getInstance().getString("currentlock");
                                                    // The null check covers a missing "currentlock";
                                                    // "currentlock" becomes "NOTHING" only when it was
                                                    // "PATTERN", so another active lock type is kept.
                                                    if (currentLock != null && currentLock.equals("PATTERN")) {
                                                        AppLockPrefs.getInstance().putString("currentlock", "NOTHING");
                                                    }

                                                    // Dismissing before finish closes the dialog window
                                                    // ahead of the activity.
                                                    deleteDialog.dismiss();
                                                    finish();
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                            deleteDialog.show();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    // ---------------- Lifecycle ---------------- //

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // super.onDestroy runs first; if presenter is null, the failure here is caught and
            // printed.
            presenter.release();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // ---------------- Utility ---------------- //

    public static void hideKeyboard(Activity activity) {
        try {
            // Takes the window token from the focused view; with nothing focused, a new unattached
            // View is used so the call still has a view to read a token from.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the presenter to its first stage and shows the intro header; callers then overwrite
     * the tip with their own text.
     */
    private void resetToIntroduction() {
        try {
            presenter.updateStage(Stage.Introduction);
            tipText.setText(getString(R.string.lock_recording_intro_header1));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void saveLockAndFinish() {
        try {
            // Marks a lock as set: "pattren" true and "is_lock" false, which sends later
            // confirmations down the replace-and-finish path.
            AppLockPrefs.getInstance().putBoolean("app_lock_state", true);
            AppLockPrefs.getInstance().putBoolean("pattren", true);
            AppLockPrefs.getInstance().putBoolean("is_lock", false);

            // RESULT_OK is set only on this first-setup path; the replace path in
            // onPatternConfirmed finishes without a result.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so its callbacks reach this activity's views; parameters are untyped
     * Objects, read in the order set where it is executed.
     */
    public class SendResetCodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Each step publishes a label that onProgressUpdate writes onto resetText, which
                // also keeps the send handler from treating the button as ready.
                publishProgress("Working on..");

                // Takes exactly five parameters; fewer would throw here, be caught below and be
                // reported as a failure.
                MailSender mailSender = new MailSender(params[0].toString(), params[1].toString(), params[2].toString(), params[3].toString(), params[4].toString());

                publishProgress("mail message..");

                mailSender.prepareMessage();

                publishProgress("Sending email..");

                mailSender.send();

                publishProgress("Email Sent");
            } catch (Exception e) {
                // The error message replaces the button label; a null message is absorbed in
                // onProgressUpdate, and onPostExecute then restores "Send Reset Code".
                publishProgress(e.getMessage());
                // Returning the exception, rather than null, is how onPostExecute tells failure
                // from success.
                return e;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                // A failed send offers Send Reset Code again, as a failed metadata read does.
                if (result instanceof Exception) {
                    // Undoes the sending state just as the metadata failure does, so the next tap
                    // starts a new code.
                    progressBar.setVisibility(View.GONE);
                    sendCodeButton.setEnabled(true);
                    resetText.setText("Send Reset Code");
                    return;
                }
                try {
                    progressBar.setVisibility(View.GONE);
                    // After a send the label is disabled and the button dimmed to 0.4; the first
                    // send also disabled the button, so only the countdown below enables it again.
                    resetText.setEnabled(false);
                    sendCodeButton.setAlpha(0.4f);
                    resetLayout.setVisibility(View.VISIBLE);
                    codeInput.requestFocus();
                    codeInput.setText("");
                    // Asks for the soft keyboard so the user can type the code right away into the
                    // cleared, focused field.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    // Only the first successful send arms the countdown; resendCount is never
                    // lowered, so a resend does not arm it again.
                    if (resendCount == 0) {
                        resendCount++;
                        // Waits 5 seconds before the countdown starts, giving the mail time to
                        // arrive before a resend is offered.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    resetTitle.setText("Have not received code??");
                                    resetText.setText("Resend in 15 sec");
                                    // Runs 15 seconds with a tick each second; onFinish enables
                                    // the button and sets the "ReSend" label that the send handler
                                    // looks for.
                                    new CountDownTimer(15000, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                            // Integer division drops the fraction, so 14999 ms
                                            // shows "14 sec".
                                            resetText.setText("Resend in " + millisUntilFinished / 1000 + " sec");
                                        }

                                        // After this, a tap on the send button takes the ReSend
                                        // branch and mails the same code again.
                                        public void onFinish() {
                                            sendCodeButton.setEnabled(true);
                                            sendCodeButton.setAlpha(1f);
                                            resetText.setText("ReSend");
                                        }
                                    }.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressUpdate(Object... text) {
            try {
                try {
                    // Looks up the label view again before each update rather than relying on the
                    // field.
                    resetText = findViewById(R.id.resetTextView);
                    // A null progress value, as from an exception without a message, makes
                    // toString throw; the catch below absorbs it and the label keeps its previous
                    // text.
                    resetText.setText(text[0].toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
