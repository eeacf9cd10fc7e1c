/*
 * A single shared Logger writes every message to android.util.Log under one tag, so all of the
 * app's log lines can be filtered together.
 */
package ir.elnonor.pishkhan;

import android.util.Log;

/**
 * The app's log, written through android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "JAAAR";
    private static final Logger instance = new Logger();

    private Logger() {
    }

    public static Logger instance() {
        return instance;
    }

    // Log refuses a null message, so messages go through String.valueOf.
    public void i(String message) {
        // A null message is written as the text null.
        Log.i(TAG, String.valueOf(message));
    }

    public void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public void w(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
    }

    public void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
