/*
 * Turns a millisecond count into a clock-style string of whole seconds.
 */
package com.cyrevik.Al_Shatri;

import java.util.Locale;

public final class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(long millis) {
        // Negative input counts as zero and the remainder is truncated; for example, 3725999 ms
        // gives 3725 s, which is "1:02:05", and 59999 ms gives "0:59".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
