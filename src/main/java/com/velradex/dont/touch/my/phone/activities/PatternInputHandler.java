package com.velradex.dont.touch.my.phone.activities;

import java.util.List;

/** Listens to a {@link LockPatternView} and hands each finished pattern to its listener. */
public class PatternInputHandler implements LockPatternView.OnPatternListener {

    public interface OnPatternEnteredListener {
        void onPatternEntered(List<LockPatternView.Cell> pattern);
    }

    private final LockPatternView patternView;
    private OnPatternEnteredListener listener;

    public PatternInputHandler(LockPatternView patternView) {
        this.patternView = patternView;
    }

    public void setOnPatternEnteredListener(OnPatternEnteredListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPatternStart() {
        // A new drawing replaces the red "wrong" look of the previous one.
        patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        try {
            if (listener != null) {
                listener.onPatternEntered(pattern);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
