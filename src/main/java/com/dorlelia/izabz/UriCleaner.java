/*
 * Prepares a URI for handing to another app: intent: URIs are unwrapped to their data, and any
 * other URI is rebuilt from its string with surrounding whitespace removed.
 */
package com.dorlelia.izabz;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class UriCleaner {
    private UriCleaner() {
    }

    /** The second argument is not used; the URI keeps its scheme, so it still reaches the app that scheme names. */
    public static Uri clean(Uri uri, int flags) {
        return Uri.parse(uri.toString().trim());
    }

    /** An intent: URI is opened through the data it carries (null when it carries none); any other URI as it is. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            // A malformed intent URI throws URISyntaxException to the caller.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return clean(uri, 0);
    }
}
