/*
 * Lists UNKNOWN, then the states of loading, expanding and saving, in that order.
 */
package com.dorlelia.izabz;

/**
 * The states of the playlist manager, kept in its preferences.
 */
public enum Status {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
