/*
 * Static helpers that read the app's label from the package manager and the accent color from a
 * context's theme.
 */
package com.dorlelia.izabz;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's label. The accent color has no part in it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The colorAccent of the context's theme.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }
}
