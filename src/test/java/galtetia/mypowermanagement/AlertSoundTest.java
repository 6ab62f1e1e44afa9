package galtetia.mypowermanagement;

import static galtetia.mypowermanagement.AlertRoutesTest.open;
import static galtetia.mypowermanagement.AlertRoutesTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.media.VibrationPatterns;

/**
 * Below Android 13 the alert screens play, vibrate and speak themselves (BatteryManageService opens them), as the
 * settings say, and stop on close and unplug; then the rules they share: quiet hours, alert mode, repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("PM_PREF", 0);
    final List<MediaPlayer> players = new ArrayList<>();
    ShadowVibrator vibrator;
    int sdk;

    @Before
    public void setUp() {
        sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        vibrator = shadowOf((Vibrator) app.getSystemService(Vibrator.class));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private int playing() {
        int n = 0;
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
        }
        return n;
    }

    private static String hhmm(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.ROOT, "%02d", c.get(Calendar.MINUTE));
    }

    @Test
    public void fullChargeSoundPlaysAndStopsOnClose() {
        Activity a = open(CompleteActivity.class, sent("fulled", "ratio", 100)).get();
        assertEquals(1, playing());
        a.findViewById(R.id.button_close).performClick();
        assertEquals(0, playing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullChargeSoundAndVibrationStopOnUnplug() {
        prefs.edit().putInt("nAlertMode", 2).putInt("nVibrateVal", 1).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100));
        assertEquals(1, playing());
        assertArrayEquals(VibrationPatterns.ALTERNATE_PATTERN, vibrator.getPattern());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playing());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void lowBatterySpeaksTheWarning() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Activity a = open(BatteryStatusActivity.class, sent("tts", "ratio", 15, "sType", "LOW")).get();
        shadowOf(Looper.getMainLooper()).idle();
        String warning = a.getString(R.string.content_txt_25);
        assertEquals(warning, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(warning, AlertRoutesTest.text(a, R.id.ttsTextView));
    }

    @Test
    public void chargeLimitVibratesAndStopsOnClose() {
        prefs.edit().putInt("nAlertMode", 1).putInt("nVibrateVal", 0).commit();
        ActivityController<BatteryLimitsActivity> c = open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 80));
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(VibrationPatterns.DEFAULT_PATTERN, vibrator.getPattern());
        c.get().onCloseBtnClicked(null);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void healthAlertSirenPlaysAndStopsOnBack() {
        prefs.edit().putInt("nBatteryStatusCautionAlert", 1).commit();
        Activity a = open(BatteryStatusAlertActivity.class,
                sent("dangerAlert", "batteryhs", BatteryManager.BATTERY_HEALTH_COLD)).get();
        assertEquals(1, playing());
        a.onBackPressed();
        assertEquals(0, playing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void temperatureSirenPlaysAndStopsOnExit() {
        Activity a = open(BatteryTemperatureActivity.class, sent("CautionTemperature", "Temperature", "47°C")).get();
        assertEquals(1, playing());
        ((BatteryTemperatureActivity) a).onBtnExitClicked(null);
        assertEquals(0, playing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void powerOffScreenPlaysAndCloses() {
        ActivityController<ShowPowerOffActivity> c = open(ShowPowerOffActivity.class, sent("poweroff"));
        assertEquals(1, playing());
        c.get().findViewById(R.id.btnClosePo).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(0, playing());
    }

    // Rules

    @Test
    public void quietHoursSilenceTheAlarmOnlyInsideTheWindow() {
        prefs.edit().putBoolean("nSilentMode", true).putString("nStartTime", hhmm(-60)).putString("nEndTime", hhmm(60)).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100)).get().finish();
        assertEquals(0, playing());
        prefs.edit().putString("nStartTime", hhmm(60)).putString("nEndTime", hhmm(120)).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100));
        assertEquals(1, playing());
        // A window that starts where it ends is never quiet.
        prefs.edit().putString("nStartTime", hhmm(0)).putString("nEndTime", hhmm(0)).commit();
        open(ShowPowerOffActivity.class, sent("poweroff"));
        assertEquals(2, playing());
    }

    @Test
    public void alertModeChoosesSoundVibrationOrBoth() {
        int[][] expected = {{1, 0}, {0, 1}, {1, 1}}; // {playing, vibrating} for nAlertMode 0, 1, 2
        for (int mode = 0; mode < 3; mode++) {
            prefs.edit().putInt("nAlertMode", mode).commit();
            ActivityController<BatteryLimitsActivity> c = open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 90));
            assertEquals("mode " + mode, expected[mode][0], playing());
            assertEquals("mode " + mode, expected[mode][1] == 1, vibrator.isVibrating());
            c.get().onCloseBtnClicked(null);
            c.pause().stop().destroy();
        }
    }

    @Test
    public void chosenTrackRepeatsOnlyWhenRepeatIsOn() {
        Uri track = Uri.parse("content://media/external/audio/media/7");
        prefs.edit().putString("asp", "/external/audio/media/7").putString("asn", "My song").commit();
        for (boolean repeat : new boolean[] {true, false}) {
            shadowOf(app.getContentResolver()).registerInputStream(track, new ByteArrayInputStream(new byte[1]));
            prefs.edit().putBoolean("nIsRepeat", repeat).commit();
            players.clear();
            open(CompleteActivity.class, sent("fulled", "ratio", 90));
            MediaPlayer player = players.get(0);
            assertEquals(track, shadowOf(player).getSourceUri());
            shadowOf(player).invokeCompletionListener();
            assertEquals("repeat " + repeat, repeat, shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }
}
