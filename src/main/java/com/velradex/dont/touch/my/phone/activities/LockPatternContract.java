/*
 * Callbacks through which the presenter sets the screen's first drawing, stage and tip, and
 * resets, marks or clears the pattern view.
 */
package com.velradex.dont.touch.my.phone.activities;

import java.util.List;

/** The screen side of the pattern creation flow, driven by {@link PatternPresenter}. */
public interface LockPatternContract {

    /**
     * Receives a copy of the first valid drawing, or null after a mismatch.
     */
    void setStoredPattern(List<LockPatternView.Cell> pattern);

    void setTipText(String text);

    void setTipTextRes(int resId);

    void setStage(Stage stage);

    void updateDisplayMode(boolean clearPattern, LockPatternView.DisplayMode mode);

    void onPatternReset();

    void onPatternConfirmed();

    void onPatternCancelled();

    void onPatternStart();

    void showWrongPattern();

    void showWrongPatternDelayed();

    void clearPatternView();
}
