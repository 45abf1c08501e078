/*
 * Draws a round initial badge that fits any bounds and reports a 48 dp intrinsic size. The
 * constructor fixes the letter, the two colours and the white, bold, centred text paint. draw
 * rebuilds the gradient from the current bounds on every call, and alpha and colour filters apply
 * to both paints.
 */
package com.priteza.unlimited.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A placeholder avatar: a filled circle shaded from color1 to color2, with the first letter of
 * the text in white in its middle.
 */
public class DefaultAvatarDrawable extends Drawable {

    private static final int SIZE_DP = 48;

    private final String letter;
    private final int color1;
    private final int color2;
    private final int size;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefaultAvatarDrawable(Context context, String text, int color1, int color2) {
        // Null or empty text draws no letter; otherwise only the first char is kept.
        this.letter = (text == null || text.isEmpty()) ? "" : text.substring(0, 1);
        this.color1 = color1;
        this.color2 = color2;
        // Converts 48 dp to pixels, so a density of 2.0 gives 96.
        this.size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side, so bounds of 96 by 64 give a radius of 32, centred.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        // The gradient runs diagonally across the circle's square, from color1 at the top left to
        // color2 at the bottom right. It is rebuilt here so it follows any change of bounds.
        circlePaint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                color1, color2, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, circlePaint);

        textPaint.setTextSize(radius);
        // ascent is negative and descent positive, so their half-sum is the distance from the
        // baseline to the glyph's middle. Subtracting it puts the letter's middle on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, cx, baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
