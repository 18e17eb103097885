/*
 * Playback modes of remote tracks; STREAM is the only one and the stored default.
 */
package com.dorlelia.izabz;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
