/*
 * setScore clamps the value and invalidates, and onDraw clips a filled circle to the fraction each
 * position holds. A touch maps the finger's x position to a whole score through setScore.
 */
package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five circles filled up to the score (0-5, fractions drawn partly filled). A touch sets the score
 * to the circle under the finger.
 */
public class CustomRatingBar extends View {

    private static final int STARS = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float score;

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.rgb(255, 193, 7));
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setScore(float score) {
        // Clamps to 0..5, so 7 becomes 5 and -1 becomes 0.
        this.score = Math.max(0, Math.min(STARS, score));
        invalidate();
    }

    public float getScore() {
        return score;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 28 dp per circle by default, which is 140 dp wide and 28 dp high.
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / STARS;
        // Takes the smaller of cell width and height, less the stroke width, so outlines are not
        // cut at the edges.
        float radius = Math.min(cell, getHeight()) / 2 - strokePaint.getStrokeWidth();
        float cy = getHeight() / 2f;
        for (int i = 0; i < STARS; i++) {
            float cx = cell * i + cell / 2;
            // The share of circle i that is filled. For a score of 3.5, circles 0 to 2 are full,
            // circle 3 is half full and circle 4 is empty.
            float filled = Math.max(0, Math.min(1, score - i));
            if (filled > 0) {
                canvas.save();
                // Clips to the left part of the circle's box, 2r*filled wide, so partial scores
                // fill left to right.
                canvas.clipRect(cx - radius, cy - radius, cx - radius + 2 * radius * filled, cy + radius);
                canvas.drawCircle(cx, cy, radius, fillPaint);
                // Restores before the outline is drawn, so the outline is never clipped.
                canvas.restore();
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Takes the ceiling of the finger's position in fifths, with at least 1. A touch at
            // 30% of the width gives 1.5, then 2. Touches past the right edge clamp to 5.
            // Returning true keeps MOVE events coming.
            setScore(Math.max(1, (float) Math.ceil(event.getX() / getWidth() * STARS)));
            return true;
        }
        return super.onTouchEvent(event);
    }
}
