package app.alerts;

import android.util.Log;

/**
 * Turns the app's debug logging on or off; log writes only while it is on.
 */
public class SdkSetup {
    /**
     * Off by default, so log() writes nothing until configure(true) runs.
     */
    private static boolean debug = false;

    public static void configure(boolean enabled) {
        debug = enabled;
    }

    public static void log(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}
