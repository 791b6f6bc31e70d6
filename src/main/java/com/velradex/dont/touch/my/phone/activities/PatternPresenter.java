/*
 * Advances a two-drawing creation flow: the screen passes in each finished pattern with its stored
 * first drawing and current stage, and the presenter answers only through LockPatternContract
 * calls. It keeps no pattern or stage itself; both live on the screen.
 */
package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Creation flow of a pattern: the first drawing (at least 4 dots) is kept, the second must match it.
 * A mismatch starts over at {@link Stage#Introduction}.
 */
public class PatternPresenter {

    private static final int MIN_CELLS = 4;

    private LockPatternContract view;

    public PatternPresenter(Context context, LockPatternContract view) {
        this.view = view;
    }

    public void onPatternDetected(List<LockPatternView.Cell> pattern, List<LockPatternView.Cell> storedPattern, Stage stage) {
        if (view == null || pattern == null) {
            return;
        }
        try {
            // ChoiceConfirmed has no branch, so patterns drawn after confirmation are ignored.
            if (stage == Stage.Introduction) {
                if (pattern.size() < MIN_CELLS) {
                    view.setTipText("Connect at least 4 dots");
                    view.showWrongPatternDelayed();
                } else {
                    view.setStoredPattern(new ArrayList<>(pattern));
                    updateStage(Stage.NeedToConfirm);
                    view.setTipText("Draw pattern again to confirm");
                    view.clearPatternView();
                }
            } else if (stage == Stage.NeedToConfirm) {
                // List.equals compares cell by cell in order, so the same dots drawn in a
                // different order count as a mismatch.
                if (pattern.equals(storedPattern)) {
                    updateStage(Stage.ChoiceConfirmed);
                    view.onPatternConfirmed();
                } else {
                    view.setStoredPattern(null);
                    updateStage(Stage.Introduction);
                    view.setTipText("Patterns do not match, try again");
                    view.showWrongPattern();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStage(Stage stage) {
        if (view != null) {
            view.setStage(stage);
        }
    }

    public void release() {
        // After release every call returns at once, as view is null.
        view = null;
    }
}
