package galtetia.mypowermanagement.common;

import android.os.Bundle;

import app.alerts.PrefsActivity;
import galtetia.mypowermanagement.R;

/**
 * Applies the theme saved under "sTheme": the number is the position of the chosen radio button
 * in activity_theme, one theme per button.
 */
public class BaseActivity extends PrefsActivity {
    private static final int[] THEMES = { R.style.DTheme_Light, R.style.DTheme_Dark };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeNumber = getSharedPreferences("PM_PREF", MODE_PRIVATE).getInt("sTheme", 0);
        // A value outside THEMES keeps the manifest theme instead of throwing.
        if (themeNumber >= 0 && themeNumber < THEMES.length) {
            // setTheme has to run before super.onCreate so the views are built with this theme.
            setTheme(THEMES[themeNumber]);
        }
        super.onCreate(savedInstanceState);
    }
}
