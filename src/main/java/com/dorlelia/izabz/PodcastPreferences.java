/*
 * Reads the playback mode from the app's default preferences file, named after the package.
 */
package com.dorlelia.izabz;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode, STREAM when none is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PlaybackMode", PlaybackMode.STREAM.name());
        // An unknown stored name throws IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
