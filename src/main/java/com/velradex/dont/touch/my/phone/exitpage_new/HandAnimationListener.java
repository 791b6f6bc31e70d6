/*
 * Loops the rate dialog's hand hint. Each time the hand animation ends with no rating chosen, it
 * fills the rating bar to 5 stars and hides the hand. 800 ms later it resets the bar and replays
 * the hand, and this repeats until the user rates or the dialog closes.
 */
package com.velradex.dont.touch.my.phone.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

class HandAnimationListener implements Animation.AnimationListener {
    final ExitActivity activity;

    HandAnimationListener(ExitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Once the user picks stars, rating is non-zero and the loop stops here.
            if (activity.rating == 0) {
                activity.ratingBar
                        .getAnimationBuilder()
                        .setRepeatCount(0)
                        .setInterpolator(new LinearInterpolator())
                        .setRatingTarget(5)
                        .start();

                activity.handImage.setVisibility(View.INVISIBLE);
                activity.handHandler.postDelayed(this::restartHandAnimation, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void restartHandAnimation() {
        activity.ratingBar.setRating(0);
        activity.handImage.startAnimation(activity.handUpAnim);
        activity.handImage.setVisibility(View.VISIBLE);
    }
}
