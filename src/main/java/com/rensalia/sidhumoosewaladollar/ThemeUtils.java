/*
 * Static helpers that read attribute values through a context's theme, and return 0 or the
 * caller's default when the theme does not define the attribute.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    private static int color(Context context, int attr, int defaultColor) {
        // The attribute array has one element, so the value is at index 0; recycle returns the
        // array to its pool, and it must not be read after that.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource an attribute of the theme names, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so an attribute that points at
        // another attribute still yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAccentColor(Context context, int defaultColor) {
        return color(context, R.attr.colorAccent, defaultColor);
    }
}
