/*
 * Turns a drawable resource into a new ARGB bitmap and writes bold white text centred on it, for
 * use as a map marker. The only state is the context, which loads the drawable and gives the
 * screen density.
 */
package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Builds map marker bitmaps.
 */
public class MapUtils {

    private final Context context;

    public MapUtils(Context context) {
        this.context = context;
    }

    /** The drawable as a bitmap with the text centred on it. */
    public Bitmap GetBitmapMarker(int drawableRes, String text) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // A drawable that reports no intrinsic size (zero or less) becomes a 48dp square instead;
        // at a density of 2.0 that is 96 pixels.
        int fallback = (int) (48 * context.getResources().getDisplayMetrics().density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is a quarter of the bitmap's height, so a 96-pixel marker gets 24-pixel text.
        paint.setTextSize(height / 4f);
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs' middle sits at the centre; ascent -22 and descent 6 give
        // height/2 + 8.
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
