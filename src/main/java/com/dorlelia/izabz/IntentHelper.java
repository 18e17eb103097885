/*
 * Builds or starts intents for links: a browser view, an SMS compose intent carrying its body, and
 * a jump to an activity of this package named by a link's host.
 */
package com.dorlelia.izabz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    private IntentHelper() {
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** sms: and smsto: links are opaque, so the body is read from the part after '?' by hand. */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        String part = uri.getEncodedSchemeSpecificPart();
        int q = part == null ? -1 : part.indexOf('?');
        // Example: "smsto:555?body=hi%20there" gives part "555?body=hi%20there", and parsing
        // "body=hi%20there" as a query yields sms_body "hi there".
        if (q >= 0) {
            String body = new Uri.Builder().encodedQuery(part.substring(q + 1)).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /** Opens the activity of this app that the link's host names, e.g. Audio573292. */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            // The host is taken as a simple class name in this package; a missing class, a class
            // that is not an Activity, or one the system cannot start gives false.
            Class<?> cls = Class.forName(IntentHelper.class.getPackage().getName() + "." + name);
            if (!Activity.class.isAssignableFrom(cls)) {
                return false;
            }
            activity.startActivity(new Intent(activity, cls));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
