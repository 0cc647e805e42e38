/*
 * Builds solid-color backgrounds with rounded corners in code. Each call returns a new
 * GradientDrawable with one color and one corner radius in pixels.
 */
package chat.ccsdk.com.chat.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Drawables built in code.
 */
public class DrawableUtils {
    public static Drawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
