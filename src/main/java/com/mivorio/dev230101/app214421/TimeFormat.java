package com.mivorio.dev230101.app214421;

import java.util.Locale;

/**
 * Playback times as the screen shows them.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    // "m:ss", or "h:mm:ss" from one hour on; a negative time shows as "0:00".
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
