package com.zaldenex.freemusic2018tiuk;

/** Formats a time in milliseconds as m:ss. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
