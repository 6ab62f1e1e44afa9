package app.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * locale 설정 관련 도우미 클래스
 */

public abstract class LocaleUtil {
    private static Locale currentLocale;

    public static String readPreference(Context pContext, String key) {
        String result = "";
        try {
            SharedPreferences prefs = pContext.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
            result = prefs.getString(key, "");
        } catch (OutOfMemoryError e) {
            result = "";
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    public static void applyStoredLocale(Context context) {
        try {
            // A stored language wins; the base language is used only if reading or applying the
            // stored one throws. An empty stored value leaves the current locale unchanged.
            if (StringUtil.isEmpty(getLanguage(context)) == false) {
                setLanguage(getLanguage(context));
            }
        } catch (Exception e) {
            try {
                setLanguage(getBaseLanguage(context));
            } catch (Exception e1) {
                // Silent
            }
        }
    }

    public static String getBaseLanguage(Context context) {
        return readPreference(context, "sBaseLng");
    }

    public static String getLanguage(Context context) {
        return readPreference(context, "sLanguage");
    }

    public static void setLanguage(String sLanguage) {
        // "zh-rTW" and "pt-br" are forms that the Locale constructor would not read as Traditional
        // Chinese or Portuguese of Brazil, so they are mapped explicitly. Other tags go directly to
        // new Locale.
        if (sLanguage.equals("zh-rTW")) {
            currentLocale = Locale.TRADITIONAL_CHINESE;
        } else if (sLanguage.equals("pt-br")) {
            currentLocale = new Locale("pt", "BR");
        } else {
            currentLocale = new Locale(sLanguage);
        }
    }

    public static void setCurrentLocale(Locale currentLocale) {
        LocaleUtil.currentLocale = currentLocale;
    }

    public static Context wrapContext(Context context) {
        // Until a locale has been set, the original context is returned unchanged.
        if (currentLocale == null) {
            return context;
        }
        // A copy of the configuration is changed, so the base resources keep their own.
        Configuration config = new Configuration(context.getResources().getConfiguration());

        config.setLocale(currentLocale);

        return context.createConfigurationContext(config);
    }
}
