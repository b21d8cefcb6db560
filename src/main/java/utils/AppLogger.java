/*
 * Writes debug and error lines to the Android log, and derives a log tag from the calling class's
 * name.
 */
package utils;

import android.util.Log;

public class AppLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * The simple name of the calling class.
     */
    public static String tag() {
        // Frame 1 is the method that called tag(); "utils.LinkSpan$1" becomes "LinkSpan$1", then
        // "LinkSpan".
        String name = new Throwable().getStackTrace()[1].getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
