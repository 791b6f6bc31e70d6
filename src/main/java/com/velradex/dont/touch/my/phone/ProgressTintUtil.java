package com.velradex.dont.touch.my.phone;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a drawable, e.g. a progress bar's indeterminate drawable. A null drawable is ignored.
 */
public class ProgressTintUtil {

    public static void setTint(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        DrawableCompat.setTint(drawable, color);
    }
}
