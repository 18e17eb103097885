/*
 * Reads colors and resource ids from the current theme. getThemeResource resolves a theme's
 * primary and secondary text colors into static maps keyed by theme id. The two getters read those
 * maps, so they answer their defaults for any theme not yet passed to getThemeResource.
 */
package com.dorlelia.izabz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.util.TypedValue;

public final class ThemeUtils {

    /**
     * Text colors of the themes resolved by getThemeResource, by theme id.
     */
    private static final SparseIntArray textColors = new SparseIntArray();
    /**
     * Gets an entry only for themes that define textColorSecondary; other themes fall back to the
     * caller's value.
     */
    private static final SparseIntArray secondaryTextColors = new SparseIntArray();

    private ThemeUtils() {
    }

    /**
     * The color a theme attribute names, 0 when the theme lacks it.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An attribute that references a color resource has a resourceId. A literal color has none
        // and carries its value in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The resource id a theme attribute names, 0 when the theme lacks it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Resolves the text colors of a theme for getTextColor and getSecondaryTextColor; returns the
     * theme id.
     */
    public static int getThemeResource(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // A theme without textColorPrimary is stored as white.
        textColors.put(themeId, a.getColor(0, Color.WHITE));
        if (a.hasValue(1)) {
            secondaryTextColors.put(themeId, a.getColor(1, 0));
        }
        // The array is recycled here, so all reads from it must come before this line.
        a.recycle();
        return themeId;
    }

    public static int getTextColor(int themeId) {
        // Same white default as an unresolved primary color in getThemeResource.
        return textColors.get(themeId, Color.WHITE);
    }

    public static int getSecondaryTextColor(int themeId, int fallback) {
        return secondaryTextColors.get(themeId, fallback);
    }
}
