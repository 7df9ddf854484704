package im.optional;

import android.util.Log;

/**
 * Writes the IM module's logs to android.util.Log under one tag.
 */
public class ImLogger {
    private static final String TAG = "ImOptional";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }
}
