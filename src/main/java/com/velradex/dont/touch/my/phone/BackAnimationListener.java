/*
 * Steps the tutorial pager in MainActivity back one page once the back-button animation finishes.
 * It reads and writes the activity's shared pageIndex and moves the pager and indicator to match.
 * It restores the Next label and arrow, because after a step back there is always a later page
 * ahead.
 */
package com.velradex.dont.touch.my.phone;

import android.view.View;
import android.view.animation.Animation;

class BackAnimationListener implements Animation.AnimationListener {
    final BackClickListener listener;

    BackAnimationListener(BackClickListener backClickListener) {
        this.listener = backClickListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
// Page 0 has no earlier page, so nothing changes there. From page 1 the index becomes 0 and the
// back control is hidden.
if (listener.activity.pageIndex >= 1) {
            listener.activity.pageIndex--;
            listener.activity.pager.setCurrentItem(listener.activity.pageIndex);
            listener.indicator.onPageSelected(listener.activity.pageIndex);
            listener.activity.rightLayout.setVisibility(View.VISIBLE);
            listener.activity.nextTextView.setText("Next");
            listener.activity.rightArrow.setVisibility(View.VISIBLE);
            if (listener.activity.pageIndex == 0) {
                listener.activity.leftLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
