/*
 * Moves the tutorial forward one page once the next-button animation finishes, using
 * MainActivity's shared pageIndex. On the last page, index 2, it hides the tutorial and the
 * loading overlay instead of moving. On earlier pages it advances the pager and indicator and
 * reveals the back control.
 */
package com.velradex.dont.touch.my.phone;

import android.view.View;
import android.view.animation.Animation;

class NextAnimationListener implements Animation.AnimationListener {
    final NextClickListener listener;

    NextAnimationListener(NextClickListener nextClickListener) {
        this.listener = nextClickListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
if (listener.activity.pageIndex == 2) {
            listener.activity.demoLayout.setVisibility(View.GONE);
            listener.activity.loadingLayout.setVisibility(View.GONE);
        } else if (listener.activity.pageIndex < 2) {
            listener.activity.pageIndex += 1;
            listener.activity.pager.setCurrentItem(listener.activity.pageIndex);
listener.indicator.onPageSelected(listener.activity.pageIndex);
            listener.activity.leftLayout.setVisibility(View.VISIBLE);
            // For example, from page 1 the index becomes 2, the label reads Finish and the arrow
            // hides, so the next tap ends the tutorial.
            if (listener.activity.pageIndex == 2) {
                listener.activity.nextTextView.setText("Finish");
                listener.activity.rightArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
