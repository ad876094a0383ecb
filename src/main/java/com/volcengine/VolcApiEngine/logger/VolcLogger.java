/*
 * Shares one logger that formats messages with String.format and writes them at debug, info, warn
 * or error level under the tag "VolcApiEngine".
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

/**
 * Formats with String.format and writes to android.util.Log under one tag.
 */
public class VolcLogger {
    private static final String TAG = "VolcApiEngine";
    private static final VolcLogger instance = new VolcLogger();

    public static VolcLogger getInstance() {
        return instance;
    }

    /**
     * The message is formatted even when debug output is filtered, and a format that doesn't match
     * its args throws.
     */
    public void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
