/*
 * Resolves colours from Android themes, either the context's current theme or a new one built from
 * a style resource. Each colour lookup goes through one private reader of a single attribute with
 * a fallback colour, which is black unless the caller supplies one. A separate luminance test
 * picks black or white text for a background.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme names, or 0 when the theme lacks it.
     */
    static int getAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme made by newTheme starts with no styles; applying the style with force true lets its
     * values replace any already set.
     */
    static Resources.Theme getTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The one-element attribute array puts the colour at index 0; recycle sits in finally so the
     * array is returned even when getColor throws.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, Color.BLACK);
    }

    static int getPrimaryColor(Context context, int themeId) {
        return getPrimaryColor(getTheme(context, themeId));
    }

    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Black on light colours, white on dark ones.
     */
    static int getContrastingTextColor(int color) {
        // This is a weighted sum of the channels on a 0–255 scale. Yellow (255,255,0) gives about
        // 226, above 150, so the text is black; blue (0,0,255) gives about 29, so it is white.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
