/*
 * Draws five stars side by side and fills each one according to a single rating held between 0 and
 * 5. Touches, setRating and the animation all go through setRatingInternal, which clamps the
 * value, redraws and notifies the listener. A running fill animation is kept in one field and
 * cancelled by each other way of changing the rating, so its frames stop overwriting a newer
 * value.
 */
package com.velradex.dont.touch.my.phone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * A row of five stars. Touching or dragging sets a whole-star rating from the touch position;
 * the rating can also be set from code or animated towards a target.
 */
public class SimpleRatingBar extends View {

    private static final int NUM_STARS = 5;

    public interface OnRatingBarChangeListener {
        void onRatingBarChange(SimpleRatingBar bar, float rating, boolean fromUser);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float rating;
    private OnRatingBarChangeListener listener;
    private ValueAnimator fill;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#FFC107"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setColor(Color.parseColor("#FFA000"));
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        // Without this cancel, the next frame of a running animation would overwrite the value set
        // here.
        cancelFill();
        setRatingInternal(rating, false);
    }

    private void cancelFill() {
        if (fill != null) {
            fill.cancel();
            fill = null;
        }
    }

    private void setRatingInternal(float value, boolean fromUser) {
        // Clamped, so setRating(7) stores 5 and setRating(-1) stores 0; the listener sees the
        // clamped value.
        rating = Math.max(0, Math.min(NUM_STARS, value));
        invalidate();
        if (listener != null) {
            listener.onRatingBarChange(this, rating, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40 dp per star: at density 2 that is 400 px plus padding wide and 80 px plus
        // padding high, which resolveSize may cut down.
        int star = (int) (40 * getResources().getDisplayMetrics().density);
        int w = resolveSize(star * NUM_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(star + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_STARS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellWidth();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The star radius is 85% of half the smaller of a cell's width and the content height,
        // leaving a gap between neighbours.
        float radius = Math.min(cell, contentHeight) / 2f * 0.85f;
        float cy = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < NUM_STARS; i++) {
            float cx = getPaddingLeft() + cell * i + cell / 2f;
            buildStar(cx, cy, radius);
            // Share of star i to fill: with rating 2.5, stars 0 and 1 get 1, star 2 gets 0.5, and
            // stars 3 and 4 get 0.
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                canvas.save();
                // Clips to the left part of the star's bounding box, so 0.5 fills up to the centre
                // line cx; the border is then drawn whole on top.
                canvas.clipRect(cx - radius, cy - radius, cx - radius + 2 * radius * fill, cy + radius);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
            canvas.drawPath(starPath, borderPaint);
        }
    }

    /**
     * A five-pointed star centred on (cx, cy), first point up.
     */
    private void buildStar(float cx, float cy, float outer) {
        float inner = outer * 0.4f;
        starPath.reset();
        // Ten vertices alternate between the outer and the inner radius (0.4 of outer), 36 degrees
        // apart, starting at minus 90 degrees.
        for (int k = 0; k < 10; k++) {
            float r = (k % 2 == 0) ? outer : inner;
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float cell = cellWidth();
                // Before layout the width is 0, so the touch is consumed without changing the
                // rating.
                if (cell <= 0) {
                    return true;
                }
                float x = event.getX() - getPaddingLeft();
                // Rounds up to whole stars: with 80 px cells, x = 81 gives 2 and x = 400 gives 5;
                // touches left of the stars give 0 or less and touches past the right end give
                // more than 5, both clamped later.
                int stars = (int) Math.ceil(x / cell);
                cancelFill();
                setRatingInternal(stars, true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Finger up also counts as a click, so a click listener fires once per
                    // gesture.
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    /**
     * Animates the rating from its current value to a target. setRating, a touch or a new start()
     * cancels a running fill.
     */
    public class AnimationBuilder {
        private int repeatCount;
        private Interpolator interpolator;
        private float ratingTarget = NUM_STARS;

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public void start() {
            cancelFill();
            // Starts from the rating at this moment; with repeats, the animator restarts from this
            // same value on each one-second cycle.
            ValueAnimator animator = ValueAnimator.ofFloat(rating, ratingTarget);
            animator.setDuration(1000);
            animator.setRepeatCount(repeatCount);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // Frames pass fromUser false and skip cancelFill, so they do not stop their own
            // animator.
            animator.addUpdateListener(animation -> setRatingInternal((float) animation.getAnimatedValue(), false));
            fill = animator;
            animator.start();
        }
    }
}
