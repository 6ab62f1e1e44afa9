/*
 * Serves as a base activity that reads and writes settings in the private SharedPreferences file
 * PM_PREF and, on API 33 and up, routes the base context through LocaleUtil. The instance setters
 * use apply, so writes land in memory at once and reach disk later. The static saveSettingAsync
 * instead commits on one shared background thread and converts string values to a boolean, int or
 * string depending on the key. The static isLowBatteryModeOn reads flags through a
 * SharedPreferences that the caller supplies.
 */
package app.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PrefsActivity extends Activity {
    /**
     * A single static thread serves every instance, so saveSettingAsync tasks run one at a time in
     * submission order, and a later write to a key wins over an earlier one.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * On API 33 and up, LocaleUtil.wrapContext supplies the context that is actually attached, and
     * LocaleUtil.applyStoredLocale then runs on the original context; older releases attach the
     * context unchanged.
     */
    protected void attachBaseContext(Context cont) {
        if(Build.VERSION.SDK_INT >= 33) {
            super.attachBaseContext(LocaleUtil.wrapContext(cont));
            LocaleUtil.applyStoredLocale(cont);
        }
        else super.attachBaseContext(cont);
    }

    public String getStringPref(String key) {
        // A missing key returns the empty string rather than null, so unset and empty values look
        // the same; StringUtil.isEmpty covers both cases.
        return getSharedPreferences("PM_PREF", MODE_PRIVATE).getString(key, "");
    }

    /**
     * Reads sBaseLng, which setBaseLanguage writes; the sLanguage value written by setLanguage has
     * no reader in this class.
     */
    public String getBaseLanguage() {
        return getStringPref("sBaseLng");
    }

    public void setLanguage(String lang) {
        setStringPref("sLanguage", lang);
    }

    public void setBaseLanguage(String lang) {
        setStringPref("sBaseLng", lang);
    }

    public void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
        // apply makes the new value visible to reads in this process at once, and the disk write
        // follows later.
        editor.putBoolean(key, value);
        editor.apply();  // Apply in background efficiently
    }

    public void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Determines if any low battery TTS mode is enabled.
     *
     * @param sharedPreferences the SharedPreferences instance
     * @return true if any low battery mode flag is set to true or lowsel > 0
     */
    public static boolean isLowBatteryModeOn(SharedPreferences sharedPreferences) {
        boolean lowBattery = sharedPreferences.getBoolean("nTTSModeLowBattery", false);
        boolean veryLow = sharedPreferences.getBoolean("nTTSModeVeryLowBattery", false);
        boolean veryVeryLow = sharedPreferences.getBoolean("nTTSModeVeryVeryLowBattery", false);
        boolean firstLow = sharedPreferences.getBoolean("nTTSModeFirstBattery", false);
        // Missing keys read as false or 0 and a negative lowsel counts as off, so a fresh install
        // returns false.
        int lowSel = sharedPreferences.getInt("lowsel", 0);

        return lowBattery || veryLow || veryVeryLow || firstLow || lowSel > 0;
    }

    /**
     * For the boolean and int keys, only the exact string 1 means true or 1, so 0, true or null
     * all store false or 0. String keys keep the value as given. Keys not listed in the switch
     * write nothing.
     */
    public static void saveSettingAsync(Context context, String key, String value) {
        // The lambda holds the given context until the task runs on the executor thread.
        executor.execute(() -> {
            SharedPreferences prefs = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            switch (key) {
                case "nIsAlarm":
                    // commit blocks until the disk write finishes, which here blocks only the
                    // executor thread, so each task's single change is stored before the next task
                    // starts.
                    editor.putBoolean("nIsAlarm", "1".equals(value));
                    editor.commit(); // Immediate save
                    break;
                case "action":
                    editor.putString("action", value);
                    editor.commit();
                    break;
                case "nTCust":
                    // nTCust and the nTtsModeInt keys store 1 or 0 as ints rather than booleans,
                    // so readers must use getInt for them.
                    editor.putInt("nTCust", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "isc":
                    editor.putBoolean("isc", "1".equals(value));
                    editor.commit();
                    break;
                case "ist":
                    editor.putBoolean("ist", "1".equals(value));
                    editor.commit();
                    break;
                case "bfcm":
                    editor.putBoolean("bfcm", "1".equals(value));
                    editor.commit();
                    break;
                case "poff":
                    editor.putBoolean("poff", "1".equals(value));
                    editor.commit();
                    break;
                case "fstop":
                    editor.putBoolean("fstop", "1".equals(value));
                    editor.commit();
                    break;
                case "nIsTa":
                    editor.putBoolean("nIsTa", "1".equals(value));
                    editor.commit();
                    break;
                case "nIsTh":
                    editor.putBoolean("nIsTh", "1".equals(value));
                    editor.commit();
                    break;
                case "logStartRate":
                    // logStartRate, logStartDt and fullStartDt are stored as given, with no
                    // parsing or checks.
                    editor.putString("logStartRate", value);
                    editor.commit();
                    break;
                case "logStartDt":
                    editor.putString("logStartDt", value);
                    editor.commit();
                    break;
                case "nHeadSetPlug":
                    editor.putBoolean("nHeadSetPlug", "1".equals(value));
                    editor.commit();
                    break;
                case "fullStartDt":
                    editor.putString("fullStartDt", value);
                    editor.commit();
                    break;
                case "nTtsModeInt1":
                    editor.putInt("nTtsModeInt1", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt2":
                    editor.putInt("nTtsModeInt2", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt3":
                    editor.putInt("nTtsModeInt3", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt4":
                    editor.putInt("nTtsModeInt4", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt5":
                    editor.putInt("nTtsModeInt5", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt6":
                    editor.putInt("nTtsModeInt6", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt7":
                    editor.putInt("nTtsModeInt7", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
                case "nTtsModeInt8":
                    editor.putInt("nTtsModeInt8", "1".equals(value) ? 1 : 0);
                    editor.commit();
                    break;
            }
        });
    }
}
