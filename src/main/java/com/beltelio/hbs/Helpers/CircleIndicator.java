/*
 * Attach it with setViewPager. The page listener invalidates on each page selection, and onDraw
 * reads the adapter's count and current item afresh, so nothing is cached between draws.
 */
package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current page's dot darker. Redraws on every page change.
 */
public class CircleIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * A single listener instance, so it can be removed from a previous pager when a new one is
     * attached.
     */
    private final ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the old pager so page changes there no longer redraw this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(listener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(listener);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 16 dp, the width comes from the parent's spec.
        int height = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // Changes to the adapter are not observed and show only on the next redraw.
        int count = viewPager.getAdapter().getCount();
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density, gap = 8 * density;
        // Centres the row, whose width is count*2r plus (count-1) gaps. At density 1, width 100
        // and count 3, the row is 40 wide, the first centre is (100-24-16)/2+4 = 34, and the
        // others are 50 and 66.
        float x = (getWidth() - count * 2 * radius - (count - 1) * gap) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * (2 * radius + gap), getHeight() / 2f, radius, paint);
        }
    }
}
