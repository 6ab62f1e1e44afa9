/*
 * Robolectric tests of how alert screens play, vibrate and speak below Android 13. setUp forces
 * SDK_INT to 32 and tearDown restores it. A create listener records every MediaPlayer, so
 * playing() can count the ones in STARTED state, and the vibrator shadow is checked for pattern
 * and cancellation. Screens are opened through AlertRoutesTest.sent and open. Later tests set
 * quiet hours, alert mode and repeat in "PM_PREF" and check the outcome.
 */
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
        // The real level is saved first, so tearDown can put it back for other tests.
        sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        // Every data source reports 3000 ms, so players prepare and start without real audio
        // files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        vibrator = shadowOf((Vibrator) app.getSystemService(Vibrator.class));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Counts recorded players in STARTED state; players that were stopped, paused or never
     * prepared do not count.
     */
    private int playing() {
        int n = 0;
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
        }
        return n;
    }

    /**
     * The hour is not zero-padded, so 9:05 gives "9:05". The value still splits at ':' as the
     * screens expect.
     */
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
        // Mode 2 asks for both sound and vibration; slot 1 is PATTERN_MEDIUM.
        prefs.edit().putInt("nAlertMode", 2).putInt("nVibrateVal", 1).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100));
        assertEquals(1, playing());
        assertArrayEquals(VibrationPatterns.PATTERN_MEDIUM, vibrator.getPattern());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The unplug broadcast reaches the screen's receiver only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playing());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void lowBatterySpeaksTheWarning() {
        // Without this, the shadow engine would report the default language as unavailable.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Activity a = open(BatteryStatusActivity.class, sent("tts", "ratio", 15, "sType", "LOW")).get();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow never calls onInit itself, so the test reports the engine ready.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        String warning = a.getString(R.string.content_txt_25);
        assertEquals(warning, engine.getLastSpokenText());
        assertEquals(warning, AlertRoutesTest.text(a, R.id.ttsTextView));
    }

    @Test
    public void chargeLimitVibratesAndStopsOnClose() {
        // Mode 1 vibrates only; slot 0 is PATTERN_SHORT.
        prefs.edit().putInt("nAlertMode", 1).putInt("nVibrateVal", 0).commit();
        ActivityController<BatteryLimitsActivity> c = open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 80));
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(VibrationPatterns.PATTERN_SHORT, vibrator.getPattern());
        c.get().onCloseBtnClicked(null);
        assertTrue(c.get().isFinishing());
        // Cancellation is checked only after the lifecycle is driven through destroy.
        c.pause().stop().destroy();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void healthAlertSirenPlaysAndStopsOnBack() {
        // Set before the screen opens, which is when the screen reads it.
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

    @Test
    public void ringtoneThatIsNotPlayedClosesCleanlyAndOneThatFailsFallsBack() {
        // A device throws on stop() of a player never prepared; ASSERT makes the stand-in do so too,
        // except in players from its own MediaPlayer.create, which sets states in an order ASSERT refuses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // The stack trace of a fresh Throwable shows whether MediaPlayer.create is the caller.
            if (Arrays.stream(new Throwable().getStackTrace()).noneMatch(f -> f.toString().contains("MediaPlayer.create("))) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        String tone = "content://media/internal/audio/media/5";
        // Alarm volume 0 mutes the ring stream, so the ringtone player is set up but not prepared.
        prefs.edit().putInt("nVolume", 0).putString("pfrt", tone).putBoolean("isRingTone", true).putString("ringToneUri", tone).commit();
        // Each screen must go through the full teardown without hitting ASSERT.
        open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 80)).pause().stop().destroy();
        open(ShowPowerOffActivity.class, sent("poweroff")).pause().stop().destroy();
        // A ringtone that no longer resolves: the bundled sound plays instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(tone)), new IOException("gone"));
        open(ShowPowerOffActivity.class, sent("poweroff"));
        assertEquals(1, playing());
    }

    @Test
    public void chosenTrackErrorStopsTheLimitAlarmQuietly() {
        Uri track = Uri.parse("content://media/external/audio/media/7");
        // Gives the track URI readable content, so the screens accept the chosen track as
        // available.
        shadowOf(app.getContentResolver()).registerInputStream(track, new ByteArrayInputStream(new byte[1]));
        prefs.edit().putString("asp", "/external/audio/media/7").commit();
        open(BatteryLimitsActivity.class, sent("Battery_Protect", "ratio", 80));
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(track, shadowOf(player).getSourceUri());
        // After the error, no player may still be in STARTED state.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(0, playing());
    }

    @Test
    public void repeatedAlertKeepsTheUsersVolumeAndOnePickupListener() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A volume of 3 set beforehand, to check that the alert gives the user's volume back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<ShowPowerOffActivity> c = open(ShowPowerOffActivity.class, sent("poweroff"));
        // The same intent again, as when the alert repeats while the screen is open.
        c.newIntent(c.get().getIntent());
        c.pause().stop().destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Without a gyroscope the pickup mode would have no sensor to register.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        prefs.edit().putBoolean("nPickupMode", true).commit();
        Intent full = new Intent(app, BatteryStatusActivity.class).putExtra("action", "fulled").putExtra("ratio", 100);
        // A second intent must not add a second listener: the count stays at 1.
        Robolectric.buildActivity(BatteryStatusActivity.class, full).setup().newIntent(full);
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    // Rules

    @Test
    public void quietHoursSilenceTheAlarmOnlyInsideTheWindow() {
        // The window runs from an hour ago to an hour ahead, so now is inside it and nothing
        // plays.
        prefs.edit().putBoolean("nSilentMode", true).putString("nStartTime", hhmm(-60)).putString("nEndTime", hhmm(60)).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100)).get().finish();
        assertEquals(0, playing());
        // The window now starts an hour ahead, so the alert plays.
        prefs.edit().putString("nStartTime", hhmm(60)).putString("nEndTime", hhmm(120)).commit();
        open(CompleteActivity.class, sent("fulled", "ratio", 100));
        assertEquals(1, playing());
        // A window that starts where it ends is never quiet.
        prefs.edit().putString("nStartTime", hhmm(0)).putString("nEndTime", hhmm(0)).commit();
        open(ShowPowerOffActivity.class, sent("poweroff"));
        // 2 because the CompleteActivity from the step before was never closed and is still
        // playing.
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
            // Closing and destroying before the next mode makes each pass count only its own
            // player and vibration.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void chosenTrackRepeatsOnlyWhenRepeatIsOn() {
        Uri track = Uri.parse("content://media/external/audio/media/7");
        prefs.edit().putString("asp", "/external/audio/media/7").putString("asn", "My song").commit();
        for (boolean repeat : new boolean[] {true, false}) {
            // Registered again on each pass, before that pass's screen opens.
            shadowOf(app.getContentResolver()).registerInputStream(track, new ByteArrayInputStream(new byte[1]));
            prefs.edit().putBoolean("nIsRepeat", repeat).commit();
            // Cleared so that players.get(0) is this pass's player.
            players.clear();
            open(CompleteActivity.class, sent("fulled", "ratio", 90));
            MediaPlayer player = players.get(0);
            assertEquals(track, shadowOf(player).getSourceUri());
            // After one completion the player runs again only when "nIsRepeat" is on.
            shadowOf(player).invokeCompletionListener();
            assertEquals("repeat " + repeat, repeat, shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }
}
