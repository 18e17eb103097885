/*
 * Small URI checks and display helpers used when deciding how to handle or show a link.
 */
package com.dorlelia.izabz;

import android.net.Uri;

public final class UriHelper {
    /** The scheme of links to this app's own screens, as the about:blank replay in the web screen knows it. */
    private static final String APP_LINK_SCHEME = "andromo";
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {
    }

    public static boolean isAppLink(Uri uri) {
        // Compared case-sensitively, unlike the scheme checks in isHttpUrl.
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for display, e.g. %20 becomes a space.
        return Uri.decode(uri.toString());
    }

    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps 59 characters plus one ellipsis, so a 61-character text shows as exactly 60.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** tel://123 and tel:123 both become tel:123. */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return number.startsWith("//") ? Uri.fromParts("tel", number.substring(2), null) : uri;
    }

    public static boolean isHttpUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
