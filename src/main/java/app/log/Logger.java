/*
 * Writes a message to the Android log at the given priority.
 */
package app.log;

import android.util.Log;

public class Logger {
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
