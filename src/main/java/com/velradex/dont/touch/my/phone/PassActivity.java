/*
 * Shows a PIN screen in one of two modes, chosen in onCreate from the passcode that
 * SettingsDbHelper returns. With a stored PIN the user must type it, and a match leads on
 * according to the passcallfrom extra. With no stored PIN the user goes straight to choosing a new
 * one. A forgot path reads mail credentials from Firebase Storage metadata, stores a six-digit
 * code in preferences and mails it through PinResetTask, whose callbacks drive the reset card's
 * label and resetState. A correct code opens the new-PIN card, and savePin stores the PIN together
 * with the current AppState settings and returns a result string to the caller.
 */
package com.velradex.dont.touch.my.phone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.velradex.dont.touch.my.phone.activities.AppLockPrefs;
import com.velradex.dont.touch.my.phone.activities.ToastHelper;

import mail.MailSender;
import network.NetworkChecker;
import preferences.PreferenceHelper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.security.SecureRandom;

/**
 * Every view field is bound in onCreate, so the click handlers and the PinResetTask callbacks all
 * rely on onCreate having run first. Most handlers do their work only when a click animation ends,
 * and wrap it in a catch that prints any exception.
 */
public class PassActivity extends AppCompatActivity
{
    /**
     * Returning true marks the event as handled and skips the default dispatch in super, which
     * would otherwise pass the volume keys on. This applies to both the key-down and key-up
     * events. All other keys go to super, and so do volume keys whenever AppState.alarmPlaying is
     * false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        try
        {
            // Volume keys are swallowed while the alarm is playing
            if (AppState.alarmPlaying)
            {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
                {
                    return true;
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                {
                    return true;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends one reset email off the main thread. execute takes five arguments in MailSender's
     * constructor order: sender account, its password, recipient, subject and body. Each argument
     * is turned to text with toString, so a null argument throws inside doInBackground and is
     * reported like any other send failure. resetState moves to onPre, then to onBack, and becomes
     * done only after a successful send.
     */
    public class PinResetTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                // If the send throws, resetState stays onBack, because only the success path in
                // onPostExecute sets done. Reopening the forgot section then disables resetCard.
                resetState = "onBack";
                // Each publishProgress call reaches onProgressUpdate on the main thread and
                // replaces resetText's label, so the card shows which step is running.
                publishProgress("Working on..");
                MailSender mailSender = new MailSender(params[0].toString(), params[1].toString(), params[2].toString(), params[3].toString(), params[4].toString());
                publishProgress("mail message..");
                mailSender.prepareMessage();
                publishProgress("Sending email..");
                mailSender.send();
                publishProgress("Email Sent");

            } catch (Exception e)
            {
                // The exception message becomes the card label. Returning the exception lets
                // onPostExecute tell a failure from a success, since success returns null.
                publishProgress(e.getMessage());
                return e;
            }

            return null;
        }

        /**
         * Runs on the main thread. On success it reveals the code entry row, clears that row and
         * raises the keyboard, then dims resetCard to 0.4 alpha. On the first success only, it
         * also schedules the resend countdown.
         */
        @Override
        public void onPostExecute(Object result)
        {
            try
            {
                // A failed send offers Send Reset Code again, as a failed metadata read does.
                if (result instanceof Exception)
                {
                    emailProgress.setVisibility(View.GONE);
                    resetCard.setEnabled(true);
                    resetText.setText("Send Reset Code");
                    return;
                }
                resetState = "done";
                emailProgress.setVisibility(View.GONE);
                resetText.setEnabled(false);
                resetLayout.setVisibility(View.VISIBLE);
                // The label left by the last progress update is Email Sent, which matches neither
                // Send Reset Code nor ReSend. The resetCard handler therefore ignores taps until
                // the countdown relabels the card.
                resetCard.setAlpha(0.4f);
                resetCodeEdit.setText("");
                resetCodeEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // The resend countdown is offered only after the first send
                if (resendCount == 0)
                {
                    // resendCount is only ever incremented here, and never reset in this activity.
                    // A later successful ReSend therefore skips this block, and no new countdown
                    // starts.
                    resendCount++;
                    // A Handler made this way binds to the calling thread's looper. Here that is
                    // the main thread, so the Runnable may touch views when it runs 5000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                resetTitle.setText("Have not received code??");
                                resetText.setText("Resend in 15 sec");
                                // Ticks every 1000 ms for 15000 ms. Integer division shows whole
                                // seconds, so 9800 ms left shows as Resend in 9 sec.
                                new CountDownTimer(15000, 1000)
                                {
                                    @Override
                                    public void onTick(long millisUntilFinished)
                                    {
                                        resetText.setText("Resend in " + millisUntilFinished / 1000 + " sec");
                                    }

                                    @Override
                                    public void onFinish()
                                    {
                                        // Re-enables and undims the card. The ReSend label is what
                                        // the resetCard handler checks to take its resend branch.
                                        resetCard.setEnabled(true);
                                        resetCard.setAlpha(1f);
                                        resetText.setText("ReSend");
                                    }
                                }.start();

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, 5000);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread before doInBackground, so resetState reads
            // onPre while the task is starting.
            super.onPreExecute();
            try
            {
                resetState = "onPre";
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressUpdate(Object... objects)
        {
            try
            {
                // resetText is looked up again on every update, which replaces the field with the
                // view bound to resetTextView. A null message in objects[0] throws here and is
                // caught, leaving the label unchanged.
                resetText = findViewById(R.id.resetTextView);
                resetText.setText(objects[0].toString());
            } catch (NullPointerException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves pinString by passing it to saveSettings along with the current AppState values, so the
     * other settings are stored as they stand in memory now. An empty string means the PIN is
     * deleted: it clears the AppLockPrefs number flag and shows Pin deleted. Any other string sets
     * that flag and shows Pin saved.
     */
    private void savePin(String pinString)
    {
        try
        {
            SettingsDbHelper dbHelper = new SettingsDbHelper(PassActivity.this);
            // Prefixing each value with an empty string turns it into text, as saveSettings takes
            // strings. For example, a vibration flag of true is stored as the text true.
            dbHelper.saveSettings("" + AppState.threshold, "" + AppState.soundIndex, "" + AppState.vibrationEnabled, "" + AppState.currentVolume, "" + AppState.loopEnabled, pinString);

            if (pinString.equals(""))
            {
                AppLockPrefs.getInstance().putBoolean("number", false);
                final Dialog inform = new Dialog(PassActivity.this);
                // requestFeature must be called on the dialog's window before setContentView, or
                // the window throws.
                inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                inform.setContentView(R.layout.inform_dialog);
                // Neither the back key nor an outside tap closes this dialog. The okay card is the
                // way on to returnResult and finish.
                inform.setCancelable(false);
                inform.setCanceledOnTouchOutside(false);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // Starts from the window's current attributes, so only width, height and gravity
                // change. The dialog then spans the screen width and takes its height from its
                // content.
                layoutParams.copyFrom(inform.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                inform.getWindow().setAttributes(layoutParams);

                TextView contentText = inform.findViewById(R.id.contentTextView);
                CardView okayCard = inform.findViewById(R.id.inform_okay);

                contentText.setText("Pin deleted successfully");
                okayCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            inform.dismiss();
                            pinEdit.setText("");
                            // The caller reads passdeleted from the fromchildapp^ extra and can
                            // tell a deletion from a save this way.
                            returnResult("passdeleted");
                            finish();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                inform.show();
            } else
            {
                AppLockPrefs.getInstance().putBoolean("number", true);
                final Dialog inform = new Dialog(PassActivity.this);
                inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                inform.setContentView(R.layout.inform_dialog);
                inform.setCancelable(false);
                inform.setCanceledOnTouchOutside(false);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(inform.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                inform.getWindow().setAttributes(layoutParams);

                TextView contentText = inform.findViewById(R.id.contentTextView);
                CardView okayCard = inform.findViewById(R.id.inform_okay);

                contentText.setText("Pin saved successfully");
                okayCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            inform.dismiss();
                            pinEdit.setText("");

                            // newpasssaved under the same extra tells the caller a non-empty PIN
                            // was stored.
                            returnResult("newpasssaved");
                            finish();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                inform.show();
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hands result back under the extra key fromchildapp^ with RESULT_OK, then finishes. The
     * launching activity receives the result only if it started this screen for a result.
     */
    private void returnResult(String result)
    {
        try
        {
            Intent intent = new Intent();
            intent.putExtra("fromchildapp^", result);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the save dialogs, this one is not marked non-cancelable. If back or an outside tap
     * closes it, the wrong entry stays in pinEdit. Only the okay card clears the field for another
     * try.
     */
    private void showIncorrectPinDialog()
    {
        try
        {
            final Dialog inform = new Dialog(PassActivity.this);
            inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            inform.setContentView(R.layout.inform_dialog);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(inform.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            inform.getWindow().setAttributes(layoutParams);

            TextView text = inform.findViewById(R.id.contentTextView);
            CardView okayCard = inform.findViewById(R.id.inform_okay);

            text.setText("Incorrect pin");
            okayCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        inform.dismiss();
                        pinEdit.setText("");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            inform.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view and loads the stored PIN into AppState.passcode. The verify, forgot, reset
     * and code-check handlers are wired only when a PIN exists; otherwise the screen goes straight
     * to new-PIN entry. The okay, cancel, new-PIN okay, new-PIN cancel and delete handlers are
     * wired in both modes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. The fullscreen flag hides the
        // status bar on this screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.password_options_layout);

        try
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Getting ready...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            // buttonAnim is shared by the okay, cancel, new-PIN okay, new-PIN cancel and delete
            // cards. Each click sets the listener right after starting the animation, so the
            // action run at its end belongs to whichever card was tapped last. The forgot, send
            // and verify cards each get their own instance.
            buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            forgotAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            sendCodeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            verifyCodeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);

            Intent intent = getIntent();
            // callFrom decides what a correct PIN does: noticall, settingscall or anything else.
            // userEmail is the recipient of the reset code. Both come from the launching intent.
            callFrom = intent.getStringExtra("passcallfrom");
            userEmail = intent.getStringExtra("user_email");

            pinEdit = findViewById(R.id.editText_Enter);

            newPinEdit = findViewById(R.id.editText_NewPass1);
            confirmPinEdit = findViewById(R.id.editText_NewPass2);
            okayCard = findViewById(R.id.password_okay);
            forgotCard = findViewById(R.id.password_forgot);
            forgotLayout = findViewById(R.id.forgotCardView);
            cancelCard = findViewById(R.id.password_cancel);

            resetCard = findViewById(R.id.pin_reset);
            resetConfirmCard = findViewById(R.id.resetCardView);
            resetCodeEdit = findViewById(R.id.editText_check);

            okNewCard = findViewById(R.id.ok_card_view);
            cancelNewCard = findViewById(R.id.cancel_card_view);
            deleteCard = findViewById(R.id.delete_password);

            newPasswordCard = findViewById(R.id.new_password_card_view);
            passwordCard = findViewById(R.id.password_card_view);
            emailProgress = findViewById(R.id.emailProgressBar);
            resetText = findViewById(R.id.resetTextView);
            resetTitle = findViewById(R.id.resetTitle);

            // The progress bar and the code entry row start hidden. They appear only during and
            // after a reset send.
            emailProgress.setVisibility(View.GONE);

            resetLayout = findViewById(R.id.resetLayout);
            resetLayout.setVisibility(View.GONE);

            SettingsDbHelper dbHelper = new SettingsDbHelper(this);
            // This stored value decides the mode below; an empty string means no PIN is set.
            AppState.passcode = dbHelper.getSetting("pass");


            // Moves focus to the confirm field once the new-PIN field holds 4 characters, so
            // typing 1234 sends the next keystroke to confirm. It reads newPinEdit directly rather
            // than s.
            pinWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try
                    {
                        if (newPinEdit.getText().length() == 4)
                        {
                            confirmPinEdit.requestFocus();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };

            TextWatcher resetTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try
                    {
                        if (s.toString().length() == 0)
                        {
                            if (resetLayout.getVisibility() == View.VISIBLE)
                            {
                                resetLayout.setVisibility(View.GONE);
                            }

                            resetCard.setEnabled(true);
                            resetCard.setAlpha(1f);
                            resetText.setEnabled(true);
                            resetText.setText("Send Reset Code");
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };


            // Verify mode: only the PIN card shows, and the forgot section and new-PIN card are
            // hidden.
            if (!AppState.passcode.equals(""))
            {
                passwordCard.setVisibility(View.VISIBLE);
                forgotLayout.setVisibility(View.GONE);
                newPasswordCard.setVisibility(View.GONE);

                pinEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // Submits as if the okay card were tapped.
                pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        try
                        {
                            // The event is null for IME actions, hence the null check before
                            // reading its key code. Enter from a hardware keyboard and the Done
                            // action both submit. Returning false leaves the default handling of
                            // the action in place.
                            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            {
                                okayCard.performClick();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });


                // Toggles the forgot section when its animation ends. Closing it returns focus to
                // the PIN field.
                forgotCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            forgotCard.startAnimation(forgotAnim);
                            forgotAnim.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    try
                                    {
                                        if (forgotLayout.getVisibility() == View.VISIBLE)
                                        {
                                            forgotLayout.setVisibility(View.GONE);
                                            pinEdit.requestFocus();
                                        } else
                                        {
                                            forgotLayout.setVisibility(View.VISIBLE);

                                            // On opening, resetState picks the card state. done
                                            // shows the code entry row again, and noMail resets
                                            // the card to Send Reset Code. onPre or onBack disable
                                            // the card, which covers a send still running and one
                                            // that threw.
                                            if (resetState.equals("done"))
                                            {
                                                resetLayout.setVisibility(View.VISIBLE);
                                                resetCodeEdit.requestFocus();
                                            } else if (resetState.equals("noMail"))
                                            {
                                                resetCard.setEnabled(true);
                                                resetCard.setAlpha(1f);
                                                resetText.setEnabled(true);
                                                resetText.setText("Send Reset Code");
                                                resetLayout.setVisibility(View.GONE);
                                            } else
                                            {
                                                resetCard.setEnabled(false);
                                            }
                                        }
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // The card's label doubles as its mode. Send Reset Code fetches credentials and
                // draws a new code, ReSend mails the saved code again with the saved credentials,
                // and any other label does nothing. With no network connection only a toast
                // appears, and no state changes.
                resetCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            resetCard.startAnimation(sendCodeAnim);
                            sendCodeAnim.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    if (NetworkChecker.isConnected(PassActivity.this))
                                    {
                                        try
                                        {
                                            if (resetText.getText().toString().equals("Send Reset Code"))
                                            {
                                                try
                                                {
                                                    emailProgress.setVisibility(View.VISIBLE);
                                                    // Disabling the card while the metadata request runs
                                                    // stops a second tap from starting another request.
                                                    resetCard.setEnabled(false);
                                                    resetText.setText("Getting info");

                                                    // The mail account credentials are read from the custom metadata of a stored file
                                                    FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com/").child("Icons/icons8-help-24.png").getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>()
                                                    {
                                                        @Override
                                                        public void onSuccess(StorageMetadata storageMetadata)
                                                        {
                                                            // username and password are kept in fields so that a
                                                            // later ReSend can reuse them without fetching the
                                                            // metadata again.
                                                            username = storageMetadata.getCustomMetadata("username");
                                                            password = storageMetadata.getCustomMetadata("password");

                                                            SecureRandom random = new SecureRandom();
                                                            // nextInt(900000) yields 0 to 899999, and adding
                                                            // 100000 gives 100000 to 999999, so the code always
                                                            // has six digits. For example, a draw of 42 becomes
                                                            // 100042.
                                                            int code = random.nextInt(900000) + 100000;
                                                            resetCode = String.valueOf(code);

                                                            // Storing the code under forgotpw lets the verify
                                                            // step read it back from preferences. apply writes
                                                            // it in the background.
                                                            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getApplicationContext()).edit();
                                                            editor.putString("forgotpw", resetCode);
                                                            editor.apply();

                                                            // The body is the fixed message with the code
                                                            // appended, so the digits in the email are the same
                                                            // digits stored under forgotpw.
                                                            new PinResetTask().execute(username, password, userEmail, "Password Reset Code", "Reset code from \"Dont Touch My Phone\" Team is " + resetCode);
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener()
                                                    {
                                                        @Override
                                                        public void onFailure(Exception e)
                                                        {
                                                            // A failed fetch restores the Send Reset Code label
                                                            // and re-enables the card, so the next tap starts
                                                            // over.
                                                            emailProgress.setVisibility(View.GONE);
                                                            resetCard.setEnabled(true);
                                                            resetText.setText("Send Reset Code");
                                                        }
                                                    });

                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            } else if (resetText.getText().toString().equals("ReSend"))
                                            {
                                                try
                                                {
                                                    // No new code is drawn here. The value already
                                                    // stored under forgotpw still applies, so both
                                                    // emails carry the same code.
                                                    new PinResetTask().execute(username, password, userEmail, "Password Reset Code", "Reset code from \"Dont Touch My Phone\" Team is " + resetCode);

                                                    emailProgress.setVisibility(View.VISIBLE);

                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    } else
                                    {
                                        // Nothing is sent and the label stays as it was, so the
                                        // same tap can be retried once connected.
                                        ToastHelper.show(getApplicationContext(), R.drawable.toast_bg3, "Internet is not connected", -1, false);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Enter or Done in the code field starts the verify animation, as if the check
                // card were tapped.
                resetCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        try
                        {
                            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            {
                                resetConfirmCard.performClick();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });


                // Compares the trimmed entry with the stored code. novalue is the default returned
                // when nothing was ever stored under forgotpw. On a match the new-PIN card opens
                // without the old PIN being entered.
                resetConfirmCard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            resetConfirmCard.startAnimation(verifyCodeAnim);
                            verifyCodeAnim.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    try
                                    {
                                        if (PreferenceHelper.getPreferences(getApplicationContext()).getString("forgotpw", "novalue").equals(resetCodeEdit.getText().toString().trim()))
                                        {
                                            passwordCard.setVisibility(View.GONE);
                                            forgotLayout.setVisibility(View.GONE);
                                            newPasswordCard.setVisibility(View.VISIBLE);
                                            newPinEdit.requestFocus();

                                            // Wires the same focus hop and Done handling as the
                                            // other new-PIN paths; the plain set-PIN branch below
                                            // is not taken in verify mode.
                                            newPinEdit.addTextChangedListener(pinWatcher);
                                            confirmPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                            {
                                                @Override
                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                                                {
                                                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                                                    {
                                                        okNewCard.performClick();
                                                    }

                                                    return false;
                                                }
                                            });
                                        } else
                                        {
                                            Toast.makeText(getApplicationContext(), "Code incorrect", Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            } else
            {
                // Set-PIN mode: only the new-PIN card shows, and the forgot, reset and code-check
                // handlers are not wired.
                passwordCard.setVisibility(View.GONE);
                forgotLayout.setVisibility(View.GONE);
                newPasswordCard.setVisibility(View.VISIBLE);
                newPinEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                newPinEdit.addTextChangedListener(pinWatcher);
                confirmPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        try
                        {
                            // The same submit rule as the PIN field, with the tap going to
                            // okNewCard.
                            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            {
                                okNewCard.performClick();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
            }

            // Compares the typed PIN with AppState.passcode as an exact string once the click
            // animation ends. What follows depends on callFrom.
            okayCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    try
                    {
                        okayCard.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                try
                                {
                                    if (pinEdit.getText().toString().equals(AppState.passcode))
                                    {
                                        // noticall opens MainActivity with value 1 and closes this
                                        // screen.
                                        if (callFrom.equals("noticall"))
                                        {
                                            Intent openApp = new Intent(PassActivity.this, MainActivity.class);
                                            openApp.putExtra("value", 1);
                                            startActivity(openApp);
                                            finish();
                                        } else if (callFrom.equals("settingscall"))
                                        {

                                            // settingscall swaps to the new-PIN card with the
                                            // delete card visible, so a user who proved the PIN
                                            // can change or remove it.
                                            newPasswordCard.setVisibility(View.VISIBLE);
                                            passwordCard.setVisibility(View.GONE);
                                            deleteCard.setVisibility(View.VISIBLE);
                                            newPasswordCard.setVisibility(View.VISIBLE);
                                            newPinEdit.requestFocus();
                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                            newPinEdit.addTextChangedListener(pinWatcher);
                                            confirmPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                            {
                                                @Override
                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                                                {
                                                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                                                    {
                                                        okNewCard.performClick();
                                                    }

                                                    return false;
                                                }
                                            });
                                        } else
                                        {
                                            // Any other caller gets RESULT_OK with no data.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    } else
                                    {
                                        showIncorrectPinDialog();
                                    }
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Finishes without setting a result, so the caller gets the default cancelled result.
            cancelCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        cancelCard.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                finish();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Validates in order: an empty new PIN, an empty confirm, a mismatch, then length, and
            // saves only when all pass. Because the mismatch check runs first, the length check
            // always sees two equal strings. For example, 12 and 12 get the 4-digit error, while
            // 1234 and 1234, or 12345 and 12345, are saved.
            okNewCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    try
                    {
                        okNewCard.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                try
                                {
                                    if (newPinEdit.getText().toString().equals(""))
                                    {
                                        // These validation dialogs only close, leaving the fields
                                        // as typed. Back or an outside tap closes them too.
                                        final Dialog inform = new Dialog(PassActivity.this);
                                        inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        inform.setContentView(R.layout.inform_dialog);

                                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                        layoutParams.copyFrom(inform.getWindow().getAttributes());
                                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        layoutParams.gravity = Gravity.CENTER;
                                        inform.getWindow().setAttributes(layoutParams);

                                        TextView text = inform.findViewById(R.id.contentTextView);
                                        CardView okayCard = inform.findViewById(R.id.inform_okay);

                                        text.setText("Pin is empty");
                                        okayCard.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                inform.dismiss();
                                            }
                                        });
                                        inform.show();
                                    } else if (confirmPinEdit.getText().toString().equals(""))
                                    {
                                        final Dialog inform = new Dialog(PassActivity.this);
                                        inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        inform.setContentView(R.layout.inform_dialog);

                                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                        layoutParams.copyFrom(inform.getWindow().getAttributes());
                                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        layoutParams.gravity = Gravity.CENTER;
                                        inform.getWindow().setAttributes(layoutParams);

                                        TextView text = inform.findViewById(R.id.contentTextView);
                                        CardView okayCard = inform.findViewById(R.id.inform_okay);

                                        text.setText("Confirm pin is empty");
                                        okayCard.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                inform.dismiss();
                                            }
                                        });
                                        inform.show();
                                    } else if (!(newPinEdit.getText().toString().equals(confirmPinEdit.getText().toString())))
                                    {
                                        final Dialog inform = new Dialog(PassActivity.this);
                                        inform.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        inform.setContentView(R.layout.inform_dialog);

                                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                        layoutParams.copyFrom(inform.getWindow().getAttributes());
                                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        layoutParams.gravity = Gravity.CENTER;
                                        inform.getWindow().setAttributes(layoutParams);

                                        TextView text = inform.findViewById(R.id.contentTextView);
                                        CardView okayCard = inform.findViewById(R.id.inform_okay);

                                        text.setText("Pins do not match.Try again..");
                                        okayCard.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // A mismatch clears both fields, so entry starts
                                                // again from the first field.
                                                newPinEdit.setText("");
                                                confirmPinEdit.setText("");
                                                inform.dismiss();
                                            }
                                        });
                                        inform.show();
                                    } else if (newPinEdit.getText().toString().length() < 4 && confirmPinEdit.getText().toString().length() < 4)
                                    {
                                        // setError marks both fields with a message in place, and
                                        // no dialog opens.
                                        newPinEdit.setError("You must set 4  digit pin");
                                        confirmPinEdit.setError("You must set 4  digit pin");
                                    } else
                                    {
                                        // Passes the new PIN on; savePin shows the confirmation
                                        // and returns newpasssaved.
                                        savePin(newPinEdit.getText().toString());
                                    }

                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Leaves without saving, so any PIN already stored stays as it was.
            cancelNewCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        cancelNewCard.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                finish();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });


            // Saves an empty PIN, which savePin treats as a deletion. This card is made visible on
            // the settingscall path after a correct PIN.
            deleteCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        deleteCard.startAnimation(buttonAnim);
                        buttonAnim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                savePin("");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Separate animation instances for the forgot, send and verify cards, so one card's click
     * never replaces another card's listener.
     */
    private Animation forgotAnim;
    private Animation sendCodeAnim;
    private Animation verifyCodeAnim;
    private CardView resetCard;
    private CardView resetConfirmCard;
    /**
     * Recipient of the reset email, taken from the user_email extra.
     */
    String userEmail;
    LinearLayout resetLayout;
    ProgressBar emailProgress;
    private TextView resetText;
    /**
     * Moves from noMail to onPre, onBack and done as a reset send progresses. The forgot toggle
     * reads it to restore the card state.
     */
    String resetState = "noMail";
    /**
     * Mail account credentials from the storage metadata, kept for ReSend.
     */
    String username;
    String password;
    /**
     * The last code drawn; it is also stored in preferences under forgotpw.
     */
    String resetCode;
    /**
     * Stays 0 until the first successful send. The resend countdown is scheduled only while it is
     * 0.
     */
    int resendCount;
    private TextView resetTitle;
    private ProgressDialog progressDialog;
    /**
     * Focus hop from the new-PIN field to the confirm field, added to newPinEdit on each path that
     * shows the new-PIN card.
     */
    TextWatcher pinWatcher;
    private Animation buttonAnim;
    EditText pinEdit;
    /**
     * Taken from the passcallfrom extra; the okay handler matches it against noticall and
     * settingscall.
     */
    String callFrom;
    CardView okayCard;
    CardView cancelCard;
    EditText newPinEdit;
    EditText confirmPinEdit;
    EditText resetCodeEdit;
    CardView okNewCard;
    CardView cancelNewCard;
    CardView deleteCard;
    CardView newPasswordCard;
    CardView passwordCard;
    CardView forgotCard;
    CardView forgotLayout;
}
