/*
 * Formats epoch milliseconds with a given pattern in the default locale, and turns second counts
 * into zero-padded clock text.
 */
package com.gallanex.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFormatter {

    public static String DATE_PATTERN = "HH:mm dd/MM/yyyy";
    public static String DURATION_PATTERN = "mm:ss";

    public static String formatDate(long millis, String style) {
        // A new formatter on each call; the time is shown in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(style, Locale.getDefault());
        return sdf.format(millis);
    }

    @SuppressLint("DefaultLocale")
    public static String formatHoursMinutesSeconds(long totalSeconds) {
        // e.g. 3725 seconds gives 01:02:05; the hours are not wrapped at 24.
        long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;
        final long hours = totalSeconds / 3600;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @SuppressLint("DefaultLocale")
    public static String formatMinutesSeconds(long totalSeconds) {
        long seconds = totalSeconds % 60;
        // Minutes are not carried into hours, e.g. 3725 seconds gives 62:05.
        final long minutes = totalSeconds / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

}
