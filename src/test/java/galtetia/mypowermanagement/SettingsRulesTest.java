/*
 * Pins the numbers that settings screens store in "PM_PREF" and that other code compares. These
 * are the caution radio position, the bounds of the trickle count, and how language buttons map to
 * stored positions. Each test builds a screen through setup, changes one control, and reads the
 * stored value back. Reopening the screen checks that the saved choice is shown again.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * A field initialiser, so each test instance reads the application Robolectric prepared for
     * that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);

    /** The monitor shows health alerts while the saved position is below 2: the third button turns them off. */
    @Test
    public void cautionChoiceIsTheButtonPositionTheMonitorCompares() {
        CautionActivity caution = Robolectric.buildActivity(CautionActivity.class, new Intent(context, CautionActivity.class)).setup().get();
        // With nothing saved, the first button is the checked one.
        assertTrue(((RadioButton) caution.findViewById(R.id.radioBtn1)).isChecked());
        ((RadioButton) caution.findViewById(R.id.radioBtn3)).setChecked(true);
        // setChecked fires the screen's listener, which stores the zero-based index 2.
        assertEquals(2, prefs.getInt("nBatteryStatusCautionAlert", 0));
        // A fresh activity must show the stored position, proving the screen reads it back.
        caution = Robolectric.buildActivity(CautionActivity.class, new Intent(context, CautionActivity.class)).setup().get();
        assertTrue(((RadioButton) caution.findViewById(R.id.radioBtn3)).isChecked());
    }

    @Test
    public void trickleCountStaysWithinOneToTen() {
        TrickleActivity trickle = Robolectric.buildActivity(TrickleActivity.class, new Intent(context, TrickleActivity.class)).setup().get();
        // One plus press already gives the upper bound, 10.
        trickle.onPlusBtnClicked(null);
        assertEquals(10, prefs.getInt("nTrickleTimes", 0));
        // Twelve minus presses from 10 would reach -2 if unchecked; the stored value stops at 1.
        for (int i = 0; i < 12; i++) trickle.onMinusBtnClicked(null);
        assertEquals(1, prefs.getInt("nTrickleTimes", 0));
    }

    /** The language list counts a separator after "system": the n-th language button saves position n + 1. */
    @Test
    public void languageButtonsSitAtThePositionsTheCodeCounts() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, new Intent(context, LanguageActivity.class)).setup().get();
        ((RadioButton) language.findViewById(R.id.radioBtn77)).setChecked(true);
        // Worked example of the n + 1 rule: radioBtn77 stores 78.
        assertEquals(78, prefs.getInt("sLangRdo", 0));
        assertEquals("ml", prefs.getString("sLanguage", ""));
        ((RadioButton) language.findViewById(R.id.radioBtn0)).setChecked(true);
        // The default "x" shows that an empty string was actually written for the first button.
        assertEquals("", prefs.getString("sLanguage", "x"));
    }
}
