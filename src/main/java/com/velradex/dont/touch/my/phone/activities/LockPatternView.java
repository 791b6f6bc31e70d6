/*
 * Turns single-finger touches into an ordered list of distinct grid cells and draws that list as a
 * line through the dot centres, plus a segment to the finger while drawing. Touch handling fills
 * the list through addCellAt and hitCell, which share the 3x3 layout with centerX and centerY;
 * onDraw reads the same list, the finger position and the display mode. A finished pattern stays
 * on screen until clearPattern or the next touch-down resets it.
 */
package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots laid out evenly over the view. The user connects dots with one finger; the
 * cells crossed are reported to the {@link OnPatternListener} when the finger is lifted.
 */
public class LockPatternView extends View {

    /** One dot of the grid. Instances are shared, so they compare by identity. */
    public static final class Cell {
        /**
         * Indexed [row][column]; Cell.of with a value outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * ARGB colours: undrawn dots; the line and used dots in any mode but Wrong; and the Wrong
     * state.
     */
    private static final int COLOR_DOT = 0xFFFFFFFF;
    private static final int COLOR_CORRECT = 0xFF4FC3F7;
    private static final int COLOR_WRONG = 0xFFEF5350;

    /**
     * Cells in drawing order, each at most once, so never more than 9.
     */
    private final List<Cell> pattern = new ArrayList<>(9);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * Set by disableInput, separately from View.setEnabled; either one makes onTouchEvent ignore
     * touches.
     */
    private boolean inputEnabled = true;
    private boolean tactileFeedbackEnabled;
    /**
     * True from the first cell hit until finger up, cancel or reset; onDraw extends the line to
     * the finger only while it is set.
     */
    private boolean patternInProgress;
    private float fingerX, fingerY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void clearPattern() {
        resetCells();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private void resetCells() {
        pattern.clear();
        patternInProgress = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down always starts a new pattern, even while the previous one is still
                // shown.
                resetCells();
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched between frames are replayed in order, so a fast swipe still adds
                // the cells it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    patternInProgress = false;
                    if (listener != null) {
                        // The listener gets a copy, so it may keep or change it while the view
                        // goes on; the cells stay displayed until cleared.
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Only a cancel during an active pattern clears and notifies; after finger up, the
                // finished pattern is left as is.
                if (patternInProgress) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                break;
            default:
                return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        Cell cell = hitCell(x, y);
        // A miss or an already used cell adds nothing, so crossing a dot twice keeps only its
        // first visit.
        if (cell == null || pattern.contains(cell)) {
            return;
        }
        if (pattern.isEmpty()) {
            patternInProgress = true;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            // FLAG_IGNORE_VIEW_SETTING makes the vibration happen even when the view's own haptic
            // setting is off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    private Cell hitCell(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // Needed because the int cast truncates towards zero: x = -10 with 100 px cells would give
        // column 0.
        if (x < 0 || y < 0 || row > 2 || column > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        // A hit lies only inside a circle of 35% of the smaller cell side: in a 300x300 view the
        // top-left centre is (50, 50) with radius 35, so (80, 50) hits and (90, 50) misses.
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private float centerX(int column) {
        return getWidth() / 3f * (column + 0.5f);
    }

    private float centerY(int row) {
        return getHeight() / 3f * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes use the smaller side so dots and line keep their proportions on a non-square view,
        // while centres still spread over the full width and height.
        float size = Math.min(getWidth(), getHeight()) / 3f;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (!pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (patternInProgress) {
                path.lineTo(fingerX, fingerY);
            }
            pathPaint.setColor(color);
            // The line width is 8% of a cell's side; used dots get a radius of 15% and the others
            // 7%.
            pathPaint.setStrokeWidth(size * 0.08f);
            canvas.drawPath(path, pathPaint);
        }

        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean drawn = pattern.contains(Cell.of(r, c));
                dotPaint.setColor(drawn ? color : COLOR_DOT);
                canvas.drawCircle(centerX(c), centerY(r), size * (drawn ? 0.15f : 0.07f), dotPaint);
            }
        }
    }
}
