/*
 * Robolectric tests of alert routing. Each test builds MainActivity with the intent a service
 * would send, takes the activity it starts next, builds that screen from the forwarded intent, and
 * checks what the screen shows. sent and open are static and package-visible, so AlertSoundTest
 * reuses them. The fast-mode and stop-button tests check MainActivity on its own. The last test
 * starts the plug-in screen directly and waits for it to close itself.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The services open MainActivity with an "action" extra (SINGLE_TOP | CLEAR_TOP); each alert lands on its screen
 * with what it was sent. Runs as Android 15, where the screens only show the alert and the service plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertRoutesTest {
    /**
     * Must equal the action MainActivity checks for and broadcasts.
     */
    static final String STOP_MUSIC = "galtetia.mypowermanagement.STOP_MUSIC";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file, "PM_PREF", that the screens read; mode 0 is private mode.
     */
    final SharedPreferences prefs = app.getSharedPreferences("PM_PREF", 0);

    /** The intent a service sends to MainActivity. */
    static Intent sent(String action, Object... extras) {
        // extras are key/value pairs. sent("tts", "ratio", 15, "sType", "LOW") puts int ratio 15
        // and string sType "LOW". Any value that is neither an Integer nor a Boolean is cast to
        // String.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("action", action);
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
            else if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        return i;
    }

    /** Starts MainActivity with the intent and then the screen it hands the alert to. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent sent) {
        // setup drives create, start and resume, so route runs in onCreate. getNextStartedActivity
        // then returns the screen intent that openScreen built, with the copied extras and
        // "sHealth".
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fullChargeOpensCompleteScreenWithLevel() {
        // "TRICKLE_FULL" goes to the same screen as "fulled".
        Activity a = open(CompleteActivity.class, sent("TRICKLE_FULL", "ratio", 100, "NOTIFICATION_ID", 7)).get();
        assertEquals("100%", text(a, R.id.ratioTxt));
        assertTrue(text(a, R.id.musicTxt).startsWith(a.getString(R.string.content_txt_49)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void lowBatteryOpensStatusScreenWithLevelAndWarning() {
        // The Android 13 service stores the alert before it opens the screen, which reads it from there.
        prefs.edit().putString("action", "tts").putInt("ratio", 15).commit();
        Activity a = open(BatteryStatusActivity.class, sent("tts", "ratio", 15, "sType", "LOW")).get();
        assertEquals("15%", text(a, R.id.ratioTxt));
        assertEquals(a.getString(R.string.content_txt_25), text(a, R.id.tv_playState));
        assertFalse(a.isFinishing());
    }

    @Test
    public void chargeLimitOpensLimitsScreenWithLevelAndGuide() {
        Activity a = open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 80, "isFastCharging", false)).get();
        assertEquals("80%", text(a, R.id.ratioTxt));
        assertEquals(a.getString(R.string.c_17, "80%"), text(a, R.id.guide_text));
        assertNotNull(a.findViewById(R.id.bar5).getAnimation()); // the level's top bar blinks
        assertFalse(a.isFinishing());
        // The review button must bring up a dialog on this screen.
        a.findViewById(R.id.btn_review).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void healthAlertShowsTheHealthSentAsBatteryhs() {
        // Sent as "batteryhs" only. The overheat text shows only because MainActivity copies the
        // code into "sHealth".
        Activity a = open(BatteryStatusAlertActivity.class,
                sent("dangerAlert", "batteryhs", BatteryManager.BATTERY_HEALTH_OVERHEAT)).get();
        assertEquals(a.getString(R.string.content_txt_64), text(a, R.id.contextTxt));
    }

    @Test
    public void temperatureAlertShowsTheTemperature() {
        Activity a = open(BatteryTemperatureActivity.class, sent("CautionTemperature", "Temperature", "46.5°C")).get();
        assertEquals("46.5°C", text(a, R.id.b_temp_text));
    }

    @Test
    public void unplugAlertOpensPowerOffScreenAndStopsTheServiceMusic() {
        Activity a = open(ShowPowerOffActivity.class, sent("poweroff", "NOTIFICATION_ID", 3)).get();
        assertEquals(a.getString(R.string.content_txt_49) + "\nDefault music(frog)", text(a, R.id.txtContentPo));
        // Only the first recorded broadcast is checked; opening the power-off screen must send
        // STOP_MUSIC.
        assertEquals(STOP_MUSIC, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void fastModeStaysHomeAndTakesItsNoticeAway() {
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        Notification n = new Notification();
        // FLAG_NO_CLEAR matches how the fast-mode notice is posted. Its removal has to come from
        // the cancel in route, not from a clear-all.
        n.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(4321, n);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent("fastMode", "NOTIFICATION_ID", 4321)).setup().get();
        assertNull(shadowOf(nm).getNotification(4321));
        // Fast mode only cancels its notice, so no screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void stopButtonClearsTheAlertAndStopsTheMusic() {
        prefs.edit().putBoolean("nIsAlarm", true).putString("action", "fulled").putInt("ratio", 100).commit();
        // The stop intent carries an action and no "action" extra, so route takes its first
        // branch.
        Intent stop = new Intent(app, MainActivity.class).setAction(STOP_MUSIC);
        stop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Robolectric.buildActivity(MainActivity.class, stop).setup();
        assertFalse(prefs.getBoolean("nIsAlarm", true));
        assertEquals("", prefs.getString("action", null));
        Intent b = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(STOP_MUSIC, b.getAction());
        // The broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), b.getPackage());
    }

    @Test
    public void plugInScreenShowsTheLevelAndClosesItself() throws Exception {
        Intent i = new Intent(app, PluginNotiActivity.class).putExtra("action", "start").putExtra("ratio", 55);
        Activity a = Robolectric.buildActivity(PluginNotiActivity.class, i).setup().get();
        assertEquals("55%", text(a, R.id.ratioTxt));
        // Waits in real time, up to 70 × 100 ms = 7 s, for the screen to close itself.
        for (int t = 0; t < 70 && !a.isFinishing(); t++) {
            Thread.sleep(100);
        }
        assertTrue(a.isFinishing());
    }
}
