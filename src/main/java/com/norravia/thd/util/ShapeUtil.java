/*
 * Builds a rounded-rectangle background with border and fill colors in one call. strokeWidth and
 * radius are in pixels, as GradientDrawable takes them.
 */
package com.norravia.thd.util;

import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {

    /**
     * 圆角矩形背景：先边框色后填充色（OrderDescNewAdapter的bgGray以第二个颜色#E5E5E7填充）
     */
    public static GradientDrawable getBackgroundDrawable(int strokeColor, int fillColor, int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
