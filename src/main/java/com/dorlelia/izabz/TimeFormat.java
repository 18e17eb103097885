/*
 * Turns a millisecond count into a clock string, dropping partial seconds; negative counts show as
 * 0:00.
 */
package com.dorlelia.izabz;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(int ms) {
        // Example: 3725000 ms gives 3725 s, so 1 h, 2 min and 5 s, formatted "1:02:05". 59999 ms
        // gives "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
