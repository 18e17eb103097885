/*
 * Holds one station's status, listener counts and bitrate as public fields that start at zero and
 * are filled in after construction. The name is fixed at construction and never null.
 */
package com.dorlelia.izabz;

/**
 * A SHOUTcast station's figures from its stats page, and its name. empty() is one shared instance
 * that stands for "no data", so callers compare against it by reference.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String stationName;

    public ShoutcastInfo(String stationName) {
        // A missing name, such as an absent header, becomes an empty string.
        this.stationName = stationName != null ? stationName : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStationName() {
        return stationName;
    }
}
