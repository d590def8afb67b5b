/*
 * Writes an event and its parameters as one info log line under the tag StatsReporter, e.g.
 * logEvent("a", "x", "y") logs "a [x, y]".
 */
package com.brinedor.weather.widget.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * No analytics service is linked into this widget, so events and their parameters go to the log.
 */
public class StatsReporter {

    public static void logEvent(String event, String... params) {
        Log.i("StatsReporter", event + " " + Arrays.toString(params));
    }
}
