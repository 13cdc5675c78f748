/*
 * Static logging helpers that write warnings and errors under one fixed tag. The class cannot be
 * instantiated.
 */
package vn.weldalia.sdk;

import android.util.Log;

public final class Logger {

    private static final String TAG = "vn.weldalia.sdk";

    private Logger() {
        throw new UnsupportedOperationException("Instantiate is not allow.");
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is not formatted, so a literal percent sign needs no
        // escaping.
        return args.length == 0 ? message : String.format(message, args);
    }
}
