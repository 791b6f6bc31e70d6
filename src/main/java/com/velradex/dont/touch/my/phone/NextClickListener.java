/*
 * Handles taps on the tutorial's next control. It plays the activity's backAnim on the next label
 * and attaches a NextAnimationListener, which moves the page when that animation ends.
 */
package com.velradex.dont.touch.my.phone;

import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

class NextClickListener implements View.OnClickListener {
    final MainActivity activity;
final CirclePageIndicator indicator;

    NextClickListener(final MainActivity mainActivity, final CirclePageIndicator indicator) {
        this.activity = mainActivity;
        this.indicator = indicator;
    }

    @Override
    public void onClick(View view) {
        this.activity.nextTextView.startAnimation(this.activity.backAnim);
        activity.backAnim.setAnimationListener(
                new NextAnimationListener(this));
    }
}
