/*
 * Lets the user pick the app's display language from a long radio list, then stores, applies and
 * announces that choice. onCreate looks up the group, tints every button, and re-checks the saved
 * entry before attaching the change listener. It also records a base language once. On each change
 * the listener maps the checked child's position to a language string for the inherited
 * setLanguage, and saves that position in "PM_PREF" under "sLangRdo". It then applies a Locale or
 * a bare language code to the resources, restarts the battery service and shows a restart dialog.
 * The saved number doubles as the child position restored by getChildAt, so layout order and
 * branch numbers must stay in step.
 */
package galtetia.mypowermanagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import app.alerts.LocaleUtil;
import app.alerts.PrefsActivity;
import app.alerts.StringUtil;

import java.util.Locale;

/**
 * setLanguage, getBaseLanguage and setBaseLanguage are called here unqualified, so they come from
 * the PrefsActivity superclass chain rather than from this class.
 */
public class LanguageActivity extends PrefsActivity {
    /**
     * Null until onCreate assigns it. restoreLanguageSelection and the listener both read it, so
     * neither works if called before that assignment.
     */
    RadioGroup languageGroup;

    /**
     * Both back paths end here and only close the screen. A language change has already been
     * applied at the moment a button was checked, so leaving does not undo or confirm anything.
     */
    private void finishScreen() {
        finish();
    }

    /**
     * Applies a language given only as a code, with no region. The list's later entries use this
     * path, as does the system-locale entry, which passes the recorded base language. Failures
     * never reach the caller.
     */
    private void applyLocaleCode(String localeCode) {

        try {
            // Read once per call; the branch below decides between the LocaleUtil path and
            // updating this activity's Resources directly.
            int sdkVersion = Build.VERSION.SDK_INT;
            // From API 33 the whole job is handed to LocaleUtil.setLanguage, and the code is
            // passed as given, without the lowercasing done on the older path.
            if(sdkVersion >= 33)
            {
                LocaleUtil.setLanguage(localeCode);
            }
            else {
                // The code is lowercased and used as the language only, so the Locale has an empty
                // country; for example "vi" becomes Locale("vi"). A null code would throw here and
                // be swallowed by the catch below.
                Locale mLocale = new Locale(localeCode.toLowerCase());
                Resources res = getResources();
                // The configuration object is changed in place with the new locale and then pushed
                // back through updateConfiguration together with the current display metrics, so
                // later getString calls on these Resources use it.
                Configuration conf = res.getConfiguration();
                DisplayMetrics dm = res.getDisplayMetrics();
                conf.setLocale(mLocale);

                if (sdkVersion >= Build.VERSION_CODES.N) {
                    res.updateConfiguration(conf, dm);
                }
                else{
                    res.updateConfiguration(conf, dm);
                }
            }
        }
        catch(Exception e) {
            // Any failure is only printed. The listener carries on to the service restart and
            // restart dialog either way, so the prompt appears even when the locale could not be
            // applied.
            e.printStackTrace();
        }
    }

    /**
     * Same steps as applyLocaleCode, but it takes a full Locale, so a region survives. For
     * example, Locale.KOREA keeps both "ko" and "KR", where applyLocaleCode would keep only the
     * language. No lowercasing is done on this path.
     */
    private void applyLocale(Locale mLocale) {

        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if(sdkVersion >= 33) {
                // From API 33 the Locale object is passed to LocaleUtil.setCurrentLocale instead
                // of touching Resources here.
                LocaleUtil.setCurrentLocale(mLocale);
            }
            else {
                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                DisplayMetrics dm = res.getDisplayMetrics();
                // Sets both language and country from the given Locale on the Resources
                // configuration, which updateConfiguration then commits.
                conf.setLocale(mLocale);

                if (sdkVersion >= Build.VERSION_CODES.N) {
                    res.updateConfiguration(conf, dm);
                }
                else{
                    res.updateConfiguration(conf, dm);
                }
            }
        }
        catch (Exception e) {
            // As in applyLocaleCode, errors are printed and swallowed, so the caller cannot tell
            // whether the locale took effect.
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-dismissable prompt after a language change. Its only button tears down this
     * task's activities and launches MainActivity fresh, so every screen is rebuilt under the new
     * locale.
     */
    private void showRestartDialog() {

        // Building and showing a dialog on an activity that is already finishing can fail with a
        // window error, so it returns early in that case.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The title is a string literal, not a resource, so it reads the same whatever locale was
        // just applied.
        alertBuilder.setTitle("Restart");

        // On the path below API 33 the Resources were just updated by the listener, so this
        // message and the button text are looked up under the newly chosen locale.
        String restartMsg = getResources().getString(R.string.guide_comment);

        // Not cancelable: back presses and outside touches do not close it, so the user can only
        // leave through the OK button and its restart.
        alertBuilder.setMessage(restartMsg).setCancelable(false).setPositiveButton(
                getResources().getString(R.string.info_ok_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Finishes this activity and those beneath it in the task that share its
                        // affinity. This activity is not yet destroyed, so it can still serve as
                        // the context for the start below.
                        finishAffinity();

                        Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
                        // The new launch carries the string extra "action" set to "localeChange".
                        intent.putExtra("action", "localeChange");
                        startActivity(intent);

                        // The dialog is dismissed only after the new activity has been requested.
                        dialog.cancel();
                    }
                });

        Dialog dialog = alertBuilder.create();

        // The finishing state is checked a second time right before showing, after the dialog has
        // been built.
        if (isFinishing()) {
            return;
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Re-checks the radio button at the saved position. With nothing stored the default 0 selects
     * the first child. A position beyond the group's children makes getChildAt return null, and a
     * non-RadioButton child fails the cast; both are caught and printed, leaving nothing checked.
     */
    public void restoreLanguageSelection() {
        // The same private preferences file is read later for the "enableNoti" flag that governs
        // the service start below API 26.
        SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        try {
            int rdoIndex = prefs.getInt("sLangRdo", 0);
            RadioButton rdoBtn = (RadioButton) languageGroup.getChildAt(rdoIndex);
            // Checking a child fires the group's change listener if one is attached. onCreate
            // calls this before attaching it, so a restore does not re-apply the locale, restart
            // the service or show the dialog.
            rdoBtn.setChecked(true);
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Stores the child position, not a language code. For example, the listener calls this with 10
     * for the eleventh child, and restoreLanguageSelection later checks getChildAt(10). apply()
     * writes in the background without reporting failure.
     */
    public void saveLanguageSelection(int rdoIndex) {
        SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sLangRdo", rdoIndex);
        editor.apply();
    }

    /**
     * Replaces the default back handling with finishScreen, which closes only this screen.
     */
    @Override
    public void onBackPressed() {
        finishScreen();
    }

    /**
     * Takes the clicked View and ignores it; the signature matches a click handler that a layout
     * can bind to by name.
     */
    public void onBtnBackClicked(View view) {
        finishScreen();
    }

    /**
     * Sets up the language screen. The saved choice is restored before the listener exists, the
     * base language is recorded once, and only then is the listener attached, which does all the
     * applying.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain radioGroup1 and radioBtn0 through radioBtn77. A missing id gives
        // a null here, and the tint calls below would then crash onCreate, since nothing in this
        // method catches it.
        setContentView(R.layout.activity_set_language);

        languageGroup = (RadioGroup) findViewById(R.id.radioGroup1);

        // These seventy-eight references are used only to tint the buttons; selection handling
        // goes through the group and child positions instead.
        RadioButton rdoBtn0 = (RadioButton) findViewById(R.id.radioBtn0);
        RadioButton rdoBtn1 = (RadioButton) findViewById(R.id.radioBtn1);
        RadioButton rdoBtn2 = (RadioButton) findViewById(R.id.radioBtn2);
        RadioButton rdoBtn3 = (RadioButton) findViewById(R.id.radioBtn3);
        RadioButton rdoBtn4 = (RadioButton) findViewById(R.id.radioBtn4);
        RadioButton rdoBtn5 = (RadioButton) findViewById(R.id.radioBtn5);
        RadioButton rdoBtn6 = (RadioButton) findViewById(R.id.radioBtn6);
        RadioButton rdoBtn7 = (RadioButton) findViewById(R.id.radioBtn7);
        RadioButton rdoBtn8 = (RadioButton) findViewById(R.id.radioBtn8);
        RadioButton rdoBtn9 = (RadioButton) findViewById(R.id.radioBtn9);
        RadioButton rdoBtn10 = (RadioButton) findViewById(R.id.radioBtn10);
        RadioButton rdoBtn11 = (RadioButton) findViewById(R.id.radioBtn11);
        RadioButton rdoBtn12 = (RadioButton) findViewById(R.id.radioBtn12);
        RadioButton rdoBtn13 = (RadioButton) findViewById(R.id.radioBtn13);
        RadioButton rdoBtn14 = (RadioButton) findViewById(R.id.radioBtn14);
        RadioButton rdoBtn15 = (RadioButton) findViewById(R.id.radioBtn15);
        RadioButton rdoBtn16 = (RadioButton) findViewById(R.id.radioBtn16);
        RadioButton rdoBtn17 = (RadioButton) findViewById(R.id.radioBtn17);
        RadioButton rdoBtn18 = (RadioButton) findViewById(R.id.radioBtn18);
        RadioButton rdoBtn19 = (RadioButton) findViewById(R.id.radioBtn19);
        RadioButton rdoBtn20 = (RadioButton) findViewById(R.id.radioBtn20);
        RadioButton rdoBtn21 = (RadioButton) findViewById(R.id.radioBtn21);
        RadioButton rdoBtn22 = (RadioButton) findViewById(R.id.radioBtn22);
        RadioButton rdoBtn23 = (RadioButton) findViewById(R.id.radioBtn23);
        RadioButton rdoBtn24 = (RadioButton) findViewById(R.id.radioBtn24);
        RadioButton rdoBtn25 = (RadioButton) findViewById(R.id.radioBtn25);
        RadioButton rdoBtn26 = (RadioButton) findViewById(R.id.radioBtn26);
        RadioButton rdoBtn27 = (RadioButton) findViewById(R.id.radioBtn27);
        RadioButton rdoBtn28 = (RadioButton) findViewById(R.id.radioBtn28);
        RadioButton rdoBtn29 = (RadioButton) findViewById(R.id.radioBtn29);
        RadioButton rdoBtn30 = (RadioButton) findViewById(R.id.radioBtn30);
        RadioButton rdoBtn31 = (RadioButton) findViewById(R.id.radioBtn31);
        RadioButton rdoBtn32 = (RadioButton) findViewById(R.id.radioBtn32);
        RadioButton rdoBtn33 = (RadioButton) findViewById(R.id.radioBtn33);
        RadioButton rdoBtn34 = (RadioButton) findViewById(R.id.radioBtn34);
        RadioButton rdoBtn35 = (RadioButton) findViewById(R.id.radioBtn35);
        RadioButton rdoBtn36 = (RadioButton) findViewById(R.id.radioBtn36);
        RadioButton rdoBtn37 = (RadioButton) findViewById(R.id.radioBtn37);
        RadioButton rdoBtn38 = (RadioButton) findViewById(R.id.radioBtn38);
        RadioButton rdoBtn39 = (RadioButton) findViewById(R.id.radioBtn39);
        RadioButton rdoBtn40 = (RadioButton) findViewById(R.id.radioBtn40);
        RadioButton rdoBtn41 = (RadioButton) findViewById(R.id.radioBtn41);
        RadioButton rdoBtn42 = (RadioButton) findViewById(R.id.radioBtn42);
        RadioButton rdoBtn43 = (RadioButton) findViewById(R.id.radioBtn43);
        RadioButton rdoBtn44 = (RadioButton) findViewById(R.id.radioBtn44);
        RadioButton rdoBtn45 = (RadioButton) findViewById(R.id.radioBtn45);
        RadioButton rdoBtn46 = (RadioButton) findViewById(R.id.radioBtn46);
        RadioButton rdoBtn47 = (RadioButton) findViewById(R.id.radioBtn47);
        RadioButton rdoBtn48 = (RadioButton) findViewById(R.id.radioBtn48);
        RadioButton rdoBtn49 = (RadioButton) findViewById(R.id.radioBtn49);
        RadioButton rdoBtn50 = (RadioButton) findViewById(R.id.radioBtn50);
        RadioButton rdoBtn51 = (RadioButton) findViewById(R.id.radioBtn51);
        RadioButton rdoBtn52 = (RadioButton) findViewById(R.id.radioBtn52);
        RadioButton rdoBtn53 = (RadioButton) findViewById(R.id.radioBtn53);
        RadioButton rdoBtn54 = (RadioButton) findViewById(R.id.radioBtn54);
        RadioButton rdoBtn55 = (RadioButton) findViewById(R.id.radioBtn55);
        RadioButton rdoBtn56 = (RadioButton) findViewById(R.id.radioBtn56);
        RadioButton rdoBtn57 = (RadioButton) findViewById(R.id.radioBtn57);
        RadioButton rdoBtn58 = (RadioButton) findViewById(R.id.radioBtn58);
        RadioButton rdoBtn59 = (RadioButton) findViewById(R.id.radioBtn59);
        RadioButton rdoBtn60 = (RadioButton) findViewById(R.id.radioBtn60);
        RadioButton rdoBtn61 = (RadioButton) findViewById(R.id.radioBtn61);
        RadioButton rdoBtn62 = (RadioButton) findViewById(R.id.radioBtn62);
        RadioButton rdoBtn63 = (RadioButton) findViewById(R.id.radioBtn63);
        RadioButton rdoBtn64 = (RadioButton) findViewById(R.id.radioBtn64);
        RadioButton rdoBtn65 = (RadioButton) findViewById(R.id.radioBtn65);
        RadioButton rdoBtn66 = (RadioButton) findViewById(R.id.radioBtn66);
        RadioButton rdoBtn67 = (RadioButton) findViewById(R.id.radioBtn67);
        RadioButton rdoBtn68 = (RadioButton) findViewById(R.id.radioBtn68);
        RadioButton rdoBtn69 = (RadioButton) findViewById(R.id.radioBtn69);
        RadioButton rdoBtn70 = (RadioButton) findViewById(R.id.radioBtn70);
        RadioButton rdoBtn71 = (RadioButton) findViewById(R.id.radioBtn71);
        RadioButton rdoBtn72 = (RadioButton) findViewById(R.id.radioBtn72);
        RadioButton rdoBtn73 = (RadioButton) findViewById(R.id.radioBtn73);
        RadioButton rdoBtn74 = (RadioButton) findViewById(R.id.radioBtn74);
        RadioButton rdoBtn75 = (RadioButton) findViewById(R.id.radioBtn75);
        RadioButton rdoBtn76 = (RadioButton) findViewById(R.id.radioBtn76);
        RadioButton rdoBtn77 = (RadioButton) findViewById(R.id.radioBtn77);

        // Each button gets the same single-color tint from R.color.colorxml_color_49 for all its
        // states. setButtonTintList needs API 21 or later.
        rdoBtn0.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn1.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn2.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn3.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn4.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn5.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn6.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn7.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn8.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn9.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn10.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn11.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn12.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn13.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn14.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn15.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn16.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn17.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn18.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn19.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn20.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn21.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn22.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn23.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn24.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn25.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn26.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn27.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn28.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn29.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn30.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn31.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn32.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn33.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn34.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn35.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn36.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn37.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn38.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn39.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn40.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn41.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn42.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn43.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn44.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn45.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn46.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn47.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn48.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn49.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn50.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn51.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn52.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn53.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn54.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn55.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn56.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn57.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn58.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn59.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn60.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn61.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn62.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn63.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn64.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn65.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn66.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn67.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn68.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn69.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn70.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn71.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn72.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn73.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn74.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn75.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn76.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));
        rdoBtn77.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(LanguageActivity.this, R.color.colorxml_color_49)));

        
        // Must stay ahead of the listener attachment below, so restoring the check does not
        // trigger a locale change and restart prompt on every visit.
        restoreLanguageSelection();

        // Reads the locale currently held in this activity's resource configuration; of the
        // derived values, only the language code is used afterwards.
        Locale cLocale = getResources().getConfiguration().locale;
        String country = cLocale.getDisplayCountry();
        String country2 = cLocale.getCountry(); // US
        String language2 = cLocale.getLanguage(); // en

        // The base language is written only while it is still empty, so it keeps the first value
        // seen. For example, if the resources are in en_US on the first visit, "en" is stored, and
        // later visits leave it unchanged.
        if(StringUtil.isEmpty(getBaseLanguage())) {
            setBaseLanguage(language2);
        }

        // Runs once per checked change. It picks a language by child position, applies it,
        // restarts the battery service and prompts for a restart, in that order.
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the checked button by id among the group's descendants. A cleared group
                // reports id -1, the lookup returns null, and indexOfChild(null) gives -1.
                RadioButton checkedRdoBtn = (RadioButton) group.findViewById(checkedId);
                // The index is the child's position in the group, not the number in its id, so it
                // depends on layout order. Any extra child placed before a button shifts every
                // later index.
                int rdoIndex = group.indexOfChild(checkedRdoBtn);

                // Clears the stored language and re-applies the base language recorded in
                // onCreate, through the bare-code path.
                if(rdoIndex == 0) //시스템 측 로케일 사용.
                {
                    setLanguage("");

                    saveLanguageSelection(0);

                    // The base language is a plain code such as "en", so only the language is
                    // restored, with no region.
                    applyLocaleCode(getBaseLanguage());
                }
                else if(rdoIndex == 2)
                {
                    // Indices 2 to 9 (and 14) pass a Locale, so the region is applied as well;
                    // from index 10 on only a bare language code goes through applyLocaleCode.
                    setLanguage("en");

                    // Position 1 has no branch; checking it skips every locale step but still
                    // reaches the service restart and restart dialog below.
                    saveLanguageSelection(2);
                    
                    // Locale.US carries both "en" and "US", so region-specific resources can be
                    // chosen on the older path.
                    applyLocale(Locale.US);
                }
                else if(rdoIndex == 3)
                {
                    setLanguage("ko");

                    saveLanguageSelection(3);
                    
                    // Locale.KOREA pairs "ko" with "KR"; the stored string is only "ko".
                    applyLocale(Locale.KOREA);
                }
                else if(rdoIndex == 4)
                {
                    // From here on the index is saved before setLanguage is called; the two writes
                    // do not depend on each other, so the order has no effect.
                    saveLanguageSelection(4);
                    
                    setLanguage("ja");

                    // Locale.JAPAN is ja_JP.
                    applyLocale(Locale.JAPAN);
                }
                else if(rdoIndex == 5)
                {
                    saveLanguageSelection(5);
                    
                    setLanguage("it");

                    // Locale.ITALY is it_IT.
                    applyLocale(Locale.ITALY);
                }
                else if(rdoIndex == 6)
                {
                    saveLanguageSelection(6);
                    
                    setLanguage("de");

                    // Unlike its neighbours, Locale.GERMAN is language-only ("de") with no
                    // country, so this branch applies the same thing a bare "de" code would.
                    applyLocale(Locale.GERMAN);
                }
                else if(rdoIndex == 7)
                {
                    saveLanguageSelection(7);
                    
                    setLanguage("fr");

                    // Locale.FRANCE is fr_FR.
                    applyLocale(Locale.FRANCE);
                }
                else if(rdoIndex == 8)
                {
                    saveLanguageSelection(8);
                    
                    setLanguage("zh");

                    // Locale.SIMPLIFIED_CHINESE is zh_CN, while the stored string is just "zh".
                    applyLocale(Locale.SIMPLIFIED_CHINESE);
                }
                else if(rdoIndex == 9)
                {
                    saveLanguageSelection(9);
                    
                    // The stored string uses the resource-qualifier form with "r" before the
                    // region, while the applied Locale is TRADITIONAL_CHINESE, zh_TW. The two
                    // spellings differ, but they describe the same choice.
                    setLanguage("zh-rTW");

                    applyLocale(Locale.TRADITIONAL_CHINESE);
                }
                else if(rdoIndex == 10){
                    // Every branch from here down repeats the same steps with one code. To add or
                    // move a language, the button's child position, the saved number and the code
                    // must all agree.
                    saveLanguageSelection(10);
                    
                    setLanguage("vi");

                    // Applied as a bare code; below API 33 this becomes Locale("vi") with an empty
                    // country.
                    applyLocaleCode("vi");
                }
                else if(rdoIndex == 11){
                    saveLanguageSelection(11);
                    
                    setLanguage("th");

                    applyLocaleCode("th");
                }
                else if(rdoIndex == 12){
                    saveLanguageSelection(12);
                    
                    setLanguage("id");

                    applyLocaleCode("id");
                }
                else if(rdoIndex == 13){
                    saveLanguageSelection(13);
                    
                    setLanguage("es");

                    applyLocaleCode("es");
                }
                else if(rdoIndex == 14){
                    saveLanguageSelection(14);
                    
                    // Stored as the single string "pt-br", but applied as Portuguese of Brazil,
                    // since Locale would read "pt-br" as one language code.
                    setLanguage("pt-br");

                    applyLocale(new Locale("pt", "BR"));
                }
                else if(rdoIndex == 15){
                    saveLanguageSelection(15);
                    
                    setLanguage("pt");

                    // Plain "pt" with no region, kept distinct from the Brazilian entry just
                    // above, which applies pt_BR.
                    applyLocaleCode("pt");
                }
                else if(rdoIndex == 16){
                    saveLanguageSelection(16);
                    
                    setLanguage("lo");

                    // Like the entries around it, the code is applied without a region, so only
                    // language-level resources can match.
                    applyLocaleCode("lo");
                }
                else if(rdoIndex == 17){
                    saveLanguageSelection(17);
                    
                    setLanguage("km");

                    applyLocaleCode("km");
                }
                else if(rdoIndex == 18){
                    saveLanguageSelection(18);
                    
                    setLanguage("so");

                    applyLocaleCode("so");
                }
                else if(rdoIndex == 19){
                    saveLanguageSelection(19);
                    
                    setLanguage("af");

                    applyLocaleCode("af");
                }
                else if(rdoIndex == 20){
                    saveLanguageSelection(20);
                    
                    setLanguage("az");

                    applyLocaleCode("az");
                }
                else if(rdoIndex == 21){
                    saveLanguageSelection(21);
                    
                    setLanguage("ms");

                    applyLocaleCode("ms");
                }
                else if(rdoIndex == 22){
                    saveLanguageSelection(22);
                    
                    setLanguage("jv");

                    applyLocaleCode("jv");
                }
                else if(rdoIndex == 23){
                    saveLanguageSelection(23);
                    
                    setLanguage("bs");

                    applyLocaleCode("bs");
                }
                else if(rdoIndex == 24){
                    saveLanguageSelection(24);
                    
                    setLanguage("ca");

                    applyLocaleCode("ca");
                }
                else if(rdoIndex == 25){
                    saveLanguageSelection(25);
                    
                    setLanguage("cs");

                    applyLocaleCode("cs");
                }
                else if(rdoIndex == 26){
                    saveLanguageSelection(26);
                    
                    setLanguage("da");

                    applyLocaleCode("da");
                }
                else if(rdoIndex == 27){
                    saveLanguageSelection(27);
                    
                    setLanguage("et");

                    applyLocaleCode("et");
                }
                else if(rdoIndex == 28){
                    saveLanguageSelection(28);
                    
                    setLanguage("eu");

                    applyLocaleCode("eu");
                }
                else if(rdoIndex == 29){
                    saveLanguageSelection(29);
                    
                    setLanguage("fy");

                    applyLocaleCode("fy");
                }
                else if(rdoIndex == 30){
                    saveLanguageSelection(30);
                    
                    setLanguage("ga");

                    applyLocaleCode("ga");
                }
                else if(rdoIndex == 31){
                    saveLanguageSelection(31);
                    
                    setLanguage("gl");

                    applyLocaleCode("gl");
                }
                else if(rdoIndex == 32){
                    saveLanguageSelection(32);
                    
                    setLanguage("ha");

                    applyLocaleCode("ha");
                }
                else if(rdoIndex == 33){
                    saveLanguageSelection(33);
                    
                    setLanguage("hr");

                    applyLocaleCode("hr");
                }
                else if(rdoIndex == 34){
                    saveLanguageSelection(34);
                    
                    setLanguage("is");

                    applyLocaleCode("is");
                }
                else if(rdoIndex == 35){
                    saveLanguageSelection(35);
                    
                    setLanguage("sw");

                    applyLocaleCode("sw");
                }
                else if(rdoIndex == 36){
                    saveLanguageSelection(36);
                    
                    setLanguage("ht");

                    applyLocaleCode("ht");
                }
                else if(rdoIndex == 37){
                    saveLanguageSelection(37);
                    
                    setLanguage("lv");

                    applyLocaleCode("lv");
                }
                else if(rdoIndex == 38){
                    saveLanguageSelection(38);
                    
                    setLanguage("lt");

                    applyLocaleCode("lt");
                }
                else if(rdoIndex == 39){
                    saveLanguageSelection(39);
                    
                    setLanguage("hu");

                    applyLocaleCode("hu");
                }
                else if(rdoIndex == 40){
                    saveLanguageSelection(40);
                    
                    setLanguage("mg");

                    applyLocaleCode("mg");
                }
                else if(rdoIndex == 41){
                    saveLanguageSelection(41);
                    
                    setLanguage("mt");

                    applyLocaleCode("mt");
                }
                else if(rdoIndex == 42){
                    saveLanguageSelection(42);
                    
                    setLanguage("nl");

                    applyLocaleCode("nl");
                }
                else if(rdoIndex == 43){
                    saveLanguageSelection(43);
                    
                    setLanguage("nb");

                    // "nb" is passed as stored; below API 33 it is only lowercased before becoming
                    // the Locale language.
                    applyLocaleCode("nb");
                }
                else if(rdoIndex == 44){
                    saveLanguageSelection(44);
                    
                    setLanguage("uz");

                    applyLocaleCode("uz");
                }
                else if(rdoIndex == 45){
                    saveLanguageSelection(45);
                    
                    setLanguage("pl");

                    applyLocaleCode("pl");
                }
                else if(rdoIndex == 46){
                    saveLanguageSelection(46);
                    
                    setLanguage("ro");

                    applyLocaleCode("ro");
                }
                else if(rdoIndex == 47){
                    saveLanguageSelection(47);
                    
                    setLanguage("sq");

                    applyLocaleCode("sq");
                }
                else if(rdoIndex == 48){
                    saveLanguageSelection(48);
                    
                    setLanguage("sk");

                    applyLocaleCode("sk");
                }
                else if(rdoIndex == 49){
                    saveLanguageSelection(49);
                    
                    setLanguage("sl");

                    applyLocaleCode("sl");
                }
                else if(rdoIndex == 50){
                    saveLanguageSelection(50);
                    
                    setLanguage("fi");

                    applyLocaleCode("fi");
                }
                else if(rdoIndex == 51){
                    saveLanguageSelection(51);
                    
                    setLanguage("sv");

                    applyLocaleCode("sv");
                }
                else if(rdoIndex == 52){
                    saveLanguageSelection(52);
                    
                    setLanguage("tr");

                    applyLocaleCode("tr");
                }
                else if(rdoIndex == 53){
                    saveLanguageSelection(53);
                    
                    setLanguage("el");

                    applyLocaleCode("el");
                }
                else if(rdoIndex == 54){
                    saveLanguageSelection(54);
                    
                    setLanguage("be");

                    applyLocaleCode("be");
                }
                else if(rdoIndex == 55){
                    saveLanguageSelection(55);
                    
                    setLanguage("bg");

                    applyLocaleCode("bg");
                }
                else if(rdoIndex == 56){
                    saveLanguageSelection(56);
                    
                    setLanguage("ky");

                    applyLocaleCode("ky");
                }
                else if(rdoIndex == 57){
                    saveLanguageSelection(57);
                    
                    setLanguage("kk");

                    applyLocaleCode("kk");
                }
                else if(rdoIndex == 58){
                    saveLanguageSelection(58);
                    
                    setLanguage("mk");

                    applyLocaleCode("mk");
                }
                else if(rdoIndex == 59){
                    saveLanguageSelection(59);
                    
                    setLanguage("mn");

                    applyLocaleCode("mn");
                }
                else if(rdoIndex == 60){
                    saveLanguageSelection(60);
                    
                    setLanguage("ru");

                    applyLocaleCode("ru");
                }
                else if(rdoIndex == 61){
                    saveLanguageSelection(61);
                    
                    setLanguage("sr");

                    // Applied without a region or script, so only a plain "sr" resource set can
                    // match.
                    applyLocaleCode("sr");
                }
                else if(rdoIndex == 62){
                    saveLanguageSelection(62);
                    
                    setLanguage("uk");

                    applyLocaleCode("uk");
                }
                else if(rdoIndex == 63){
                    saveLanguageSelection(63);
                    
                    setLanguage("ka");

                    applyLocaleCode("ka");
                }
                else if(rdoIndex == 64){
                    saveLanguageSelection(64);
                    
                    setLanguage("hy");

                    applyLocaleCode("hy");
                }
                else if(rdoIndex == 65){
                    saveLanguageSelection(65);
                    
                    setLanguage("he");

                    // Passed unchanged to applyLocaleCode; any mapping of the code happens inside
                    // Locale, not here.
                    applyLocaleCode("he");
                }
                else if(rdoIndex == 66){
                    saveLanguageSelection(66);
                    
                    setLanguage("ur");

                    applyLocaleCode("ur");
                }
                else if(rdoIndex == 67){
                    saveLanguageSelection(67);
                    
                    setLanguage("ar");

                    applyLocaleCode("ar");
                }
                else if(rdoIndex == 68){
                    saveLanguageSelection(68);
                    
                    setLanguage("ps");

                    applyLocaleCode("ps");
                }
                else if(rdoIndex == 69){
                    saveLanguageSelection(69);
                    
                    setLanguage("fa");

                    applyLocaleCode("fa");
                }
                else if(rdoIndex == 70){
                    saveLanguageSelection(70);
                    
                    setLanguage("am");

                    applyLocaleCode("am");
                }
                else if(rdoIndex == 71){
                    saveLanguageSelection(71);
                    
                    setLanguage("ne");

                    applyLocaleCode("ne");
                }
                else if(rdoIndex == 72){
                    saveLanguageSelection(72);
                    
                    setLanguage("mr");

                    applyLocaleCode("mr");
                }
                else if(rdoIndex == 73){
                    saveLanguageSelection(73);
                    
                    setLanguage("hi");

                    applyLocaleCode("hi");
                }
                else if(rdoIndex == 74){
                    saveLanguageSelection(74);
                    
                    setLanguage("bn");

                    applyLocaleCode("bn");
                }
                else if(rdoIndex == 75){
                    saveLanguageSelection(75);
                    
                    setLanguage("gu");

                    applyLocaleCode("gu");
                }
                else if(rdoIndex == 76){
                    saveLanguageSelection(76);
                    
                    setLanguage("ta");

                    applyLocaleCode("ta");
                }
                else if(rdoIndex == 77){
                    saveLanguageSelection(77);
                    
                    setLanguage("te");

                    // Branch order does not matter for correctness, since each index matches
                    // exactly one condition; only the number-to-code pairing does.
                    applyLocaleCode("te");
                }
                else if(rdoIndex == 78){
                    saveLanguageSelection(78);
                    
                    setLanguage("ml");

                    // The last branch in the chain. Any index above it, like 1 or -1, matches
                    // nothing and falls through to the steps below.
                    applyLocaleCode("ml");
                }

                // Runs after every checked change, whichever branch, if any, was taken.
                int sdkVersion = Build.VERSION.SDK_INT;

                // Restart the battery service so it picks up the new locale
                if(sdkVersion >= 33) {
                    // From API 33 the service used is AndroidQBatteryManageService. It is stopped
                    // and then started as a foreground service, and the platform requires that a
                    // service started this way quickly calls startForeground.
                    LanguageActivity.this.stopService(new Intent(LanguageActivity.this, AndroidQBatteryManageService.class));
                    LanguageActivity.this.startForegroundService(new Intent(LanguageActivity.this, AndroidQBatteryManageService.class));
                }
                else {
                    // Below API 33 the service used is BatteryManageService. It is always stopped
                    // first, whatever happens next.
                    LanguageActivity.this.stopService(new Intent(LanguageActivity.this, BatteryManageService.class));
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        // From API 26 it is restarted as a foreground service unconditionally; the
                        // "enableNoti" flag is not consulted on this path.
                        LanguageActivity.this.startForegroundService(new Intent(LanguageActivity.this, BatteryManageService.class));
                    }
                    else
                    {
                        // Below API 26 the restart depends on "enableNoti", which defaults to
                        // false. With no stored flag, the service stays stopped after the stop
                        // above.
                        SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
                        boolean boolNotifyAlert = prefs.getBoolean("enableNoti", false);
                        if(boolNotifyAlert){
                            LanguageActivity.this.startService(new Intent(LanguageActivity.this, BatteryManageService.class));
                        }
                    }
                }

                // The restart prompt follows every change, so the user is always led into
                // relaunching MainActivity after picking a language.
                showRestartDialog();
            }
        });
    }
}
