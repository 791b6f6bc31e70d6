/*
 * Runs when the shared button animation on the PIN card ends. It re-reads the "emailSaved" flag
 * from the activity's preferences. When an email is saved, it opens PassActivity with that email
 * and the "settingscall" tag under request code 0, which SettingsActivity.onActivityResult
 * handles. Otherwise it shows a toast and starts the account picker.
 */
package com.velradex.dont.touch.my.phone;

import android.content.Intent;
import android.view.animation.Animation;
import android.widget.Toast;

class PassLaunchListener implements Animation.AnimationListener {
    final SettingsActivity settingsActivity;

    PassLaunchListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // The flag is read fresh rather than taken from the field, because the account picker
            // result may have stored an email after onCreate; the field is refreshed as well.
            settingsActivity.emailSaved = settingsActivity.prefs.getBoolean("emailSaved", false);
            // The activity's email field is the fallback when no "email" key is stored.
            String savedEmail = settingsActivity.prefs.getString("email", settingsActivity.email);

            if (settingsActivity.emailSaved) {
                Intent i = new Intent(settingsActivity, PassActivity.class);
                i.putExtra("user_email", savedEmail);
                i.putExtra("passcallfrom", "settingscall");
                settingsActivity.startActivityForResult(i, 0);
            } else {
                Toast.makeText(settingsActivity, "Please select your mail id", Toast.LENGTH_SHORT).show();
                settingsActivity.startEmailPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
