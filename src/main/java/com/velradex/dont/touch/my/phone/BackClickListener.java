/*
 * Handles taps on the tutorial's back control. It plays the activity's nextAnim on the back label
 * and attaches a BackAnimationListener, which does the actual page change when that animation
 * ends.
 */
package com.velradex.dont.touch.my.phone;

import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

class BackClickListener implements View.OnClickListener {
     final MainActivity activity;
final CirclePageIndicator indicator;

    BackClickListener(final MainActivity mainActivity, final CirclePageIndicator indicator) {
        this.activity = mainActivity;
        this.indicator = indicator;
    }

    @Override
    public void onClick(View view) {
        this.activity.backTextView.startAnimation(this.activity.nextAnim);
activity.nextAnim.setAnimationListener(
                new BackAnimationListener(this));
    }
}
