/*
 * Converts dp to pixels with a cached density and builds filled drawables with dp corner radii.
 */
package com.obnefen.milktime.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

public class DpUtils {

    private static float density;

    public static int dpToPx(Context context, double dp) {
        // Zero means the density is not yet read; the first caller's Context sets it for all later
        // calls.
        if (density == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }

        // Adds 0.5 before truncating: 10 dp at density 2.625 gives 26.75, so 26 px.
        return (int) (dp * density + 0.5);
    }

    public static Drawable createRoundedDrawable(Context context, double radius, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(context, radius));
        shape.setColor(color);
        return shape;
    }
}
