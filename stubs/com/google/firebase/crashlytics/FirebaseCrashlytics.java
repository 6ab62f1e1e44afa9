// Stand-in for the Firebase SDK (Crashlytics), which no registry here serves. It keeps only the
// members the app calls and sends nothing anywhere: log lines go to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is ignored here, unlike the SDK, which keeps the setting.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", message);
    }
}
