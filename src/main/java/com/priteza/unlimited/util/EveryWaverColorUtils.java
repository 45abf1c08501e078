package com.priteza.unlimited.util;

import android.graphics.Color;

/**
 * Colours derived from text, for placeholder avatars.
 */
public class EveryWaverColorUtils {

    /**
     * A stable, readable colour for the given text: the same text always gives the same colour.
     * Null or empty text gives grey.
     */
    public static int colorFromString(String text) {
        if (text == null || text.isEmpty()) {
            return Color.GRAY;
        }
        float hue = (text.hashCode() & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, 0.6f, 0.75f});
    }

    /**
     * The colour with its brightness scaled by factor (below 1 darker, above 1 lighter), kept
     * within range.
     */
    public static int changeColorBrightness(int color, double factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) Math.min(1.0, Math.max(0.0, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
