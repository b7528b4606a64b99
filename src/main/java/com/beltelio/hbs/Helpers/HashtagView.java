package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A wrapping cloud of text tags. In select mode a tap toggles a tag and tells the listeners.
 */
public class HashtagView extends View {

    public interface TagsSelectListener {
        void onItemSelected(Object item, boolean selected);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<RectF> rects = new ArrayList<>();
    private final HashSet<Integer> selected = new HashSet<>();
    private final ArrayList<TagsSelectListener> listeners = new ArrayList<>();
    private boolean selectMode;

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setData(List<String> data) {
        tags.clear();
        tags.addAll(data);
        selected.clear();
        requestLayout();
        invalidate();
    }

    public void setInSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            selected.clear();
        }
        invalidate();
    }

    public void removeOnTagSelectListener(TagsSelectListener listener) {
        listeners.remove(listener);
    }

    /** Places the tags in rows no wider than width; returns the height used. */
    private int layoutTags(int width) {
        rects.clear();
        float pad = 8 * density, gap = 6 * density, tagHeight = textPaint.getTextSize() + 2 * pad;
        float x = 0, y = 0;
        for (String tag : tags) {
            float tagWidth = textPaint.measureText(tag) + 2 * pad;
            if (x > 0 && x + tagWidth > width) {
                x = 0;
                y += tagHeight + gap;
            }
            rects.add(new RectF(x, y, x + tagWidth, y + tagHeight));
            x += tagWidth + gap;
        }
        return tags.isEmpty() ? 0 : (int) (y + tagHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(layoutTags(width), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutTags(getWidth());
        for (int i = 0; i < tags.size(); i++) {
            RectF rect = rects.get(i);
            boolean isSelected = selected.contains(i);
            tagPaint.setStyle(isSelected ? Paint.Style.FILL : Paint.Style.STROKE);
            tagPaint.setColor(isSelected ? Color.DKGRAY : Color.GRAY);
            canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, tagPaint);
            textPaint.setColor(isSelected ? Color.WHITE : Color.BLACK);
            canvas.drawText(tags.get(i), rect.left + 8 * density, rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selectMode) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < rects.size(); i++) {
                if (rects.get(i).contains(event.getX(), event.getY())) {
                    boolean isSelected = !selected.remove(i);
                    if (isSelected) {
                        selected.add(i);
                    }
                    for (TagsSelectListener listener : new ArrayList<>(listeners)) {
                        listener.onItemSelected(tags.get(i), isSelected);
                    }
                    invalidate();
                }
            }
        }
        return true;
    }
}
