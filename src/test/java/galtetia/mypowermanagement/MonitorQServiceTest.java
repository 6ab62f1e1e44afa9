/*
 * Checks AndroidQBatteryManageService, the monitor that MainActivity's startup starts in this test
 * environment. Each test seeds preferences and a first battery state, builds the service from
 * MainActivity's start intent, and then feeds level, power, temperature and health changes. The
 * tests inspect the ongoing notification, the alert notifications per channel and the
 * contentIntent that each alert opens. Several tests read the service's mediaPlayer field to check
 * that alert sounds end on a playback error, on a newer alert and on destroy. One test reads the
 * charge log database directly to confirm that a health alert was recorded.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;

/** The API 33+ monitor, started from the app's start as StartupReceiver starts it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorQServiceTest extends MonitorTestBase {

    /**
     * Set by startFromApp; the destroy test also ends the service through it.
     */
    private ServiceController<AndroidQBatteryManageService> monitor;

    /**
     * Returns the running service, so tests can read its mediaPlayer field.
     */
    private AndroidQBatteryManageService startFromApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // The test fails unless MainActivity's startup started AndroidQBatteryManageService.
        assertEquals(AndroidQBatteryManageService.class.getName(), started.getComponent().getClassName());
        monitor = Robolectric.buildService(AndroidQBatteryManageService.class, started).create().startCommand(0, 1);
        settle();
        return monitor.get();
    }

    private Notification ongoing() {
        return shadowOf(monitor.get()).getLastForegroundNotification();
    }

    @Test
    public void levelChangesRedrawTheOngoingNotification() {
        discharging(57);
        startFromApp();
        // The default icon set is nu_, with the level as its suffix.
        assertEquals(R.drawable.nu_57, ongoing().getSmallIcon().getResId());
        assertEquals("57%", text(ongoing().contentView, R.id.batterylevel));
        assertEquals("4.0V", text(ongoing().contentView, R.id.txt_volt));

        // sBatteryStatus 3 switches the level icons to the w_ set from the next report onward.
        prefs().edit().putInt("sBatteryStatus", 3).apply();
        discharging(56);
        assertEquals(R.drawable.w_56, ongoing().getSmallIcon().getResId());
        assertEquals("56%", text(ongoing().contentView, R.id.batterylevel));

        // While charging, the flash icon replaces the level icon.
        charging(56);
        assertEquals(R.drawable.ic_flash_on_white_24dp, ongoing().getSmallIcon().getResId());
    }

    @Test
    public void plugInShowsThePlugInNotice() {
        prefs().edit().putBoolean("cableOn", true).apply();
        discharging(40);
        startFromApp();
        power(true);
        Notification n = latest("b-channel-plugin");
        assertNotNull(n);
        Intent screen = target(n.contentIntent);
        assertEquals(PluginNotiActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("start", screen.getStringExtra("action"));
        assertEquals(40, screen.getIntExtra("ratio", -1));
        // Plugging in also stores the start level as logStartRate, the value that the charge log
        // pairs with the end level.
        assertEquals("40", prefs().getString("logStartRate", ""));
    }

    @Test
    public void targetLevelRaisesTheFullChargeAlertOnce() {
        // Target 80 with nAlertMode 1; the vibrator assertion below shows that this mode vibrates.
        prefs().edit().putInt("nBatteryLevel", 80).putInt("nAlertMode", 1).apply();
        charging(79);
        startFromApp();
        assertEquals(0, count("b-channel-complete"));

        // Crossing from 79 to 80 posts the alert and sets nIsAlarm.
        charging(80);
        Notification n = latest("b-channel-complete");
        assertNotNull(n);
        Intent main = target(n.contentIntent);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("fulled", main.getStringExtra("action"));
        assertEquals(80, main.getIntExtra("ratio", -1));
        assertTrue(prefs().getBoolean("nIsAlarm", false));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // A second report of 80 adds no alert.
        charging(80);
        assertEquals(1, count("b-channel-complete"));
        // While the alert plays, the ongoing notice shows it with a stop button.
        assertEquals(R.layout.notification_for_playing, ongoing().contentView.getLayoutId());
        assertEquals(app.getString(R.string.info_contents_txt_5), text(ongoing().contentView, R.id.message_txt));

        // The stop button of the playing notice sends STOP_MUSIC: the alert stops.
        app.sendBroadcast(new Intent("galtetia.mypowermanagement.STOP_MUSIC"));
        settle();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void lowBatteryAlertsAtItsLevel() {
        // Only the low option is on, and the drop from 21 to 20 is the crossing.
        prefs().edit().putBoolean("nTTSModeLowBattery", true).apply();
        discharging(21);
        startFromApp();
        assertEquals(0, count("b-channel-low"));

        discharging(20);
        Intent main = target(latest("b-channel-low").contentIntent);
        assertEquals("tts", main.getStringExtra("action"));
        assertEquals("LOW", main.getStringExtra("sType"));
        assertEquals(20, main.getIntExtra("ratio", -1));
        // nTtsModeInt4 is 1 after the LOW alert.
        assertEquals(1, prefs().getInt("nTtsModeInt4", 0));
    }

    @Test
    public void temperaturePastItsLimitAlerts() {
        // High limit 35 ℃.
        prefs().edit().putBoolean("nIsTm", true).putInt("ntm", 35).apply();
        discharging(60);
        startFromApp();
        assertEquals(0, count("b-channel-danger-alert"));

        // 412 tenths is 41.2 ℃, above 35; 41.2 × 9 / 5 + 32 = 106.16, so the extra reads 41 ℃ and
        // 106 ℉, and nIsTh is set.
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 412, BatteryManager.BATTERY_HEALTH_GOOD);
        Intent main = target(latest("b-channel-danger-alert").contentIntent);
        assertEquals("CautionTemperature", main.getStringExtra("action"));
        assertEquals("41\u2103(106\u2109)", main.getStringExtra("Temperature"));
        assertTrue(prefs().getBoolean("nIsTh", false));
    }

    @Test
    public void healthAlertIsLogged() {
        discharging(60);
        startFromApp();
        power(true);
        // An OVERHEAT health report while charging on AC raises dangerAlert, with the health code
        // passed as batteryhs.
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT);

        Intent main = target(latest("b-channel-danger-alert").contentIntent);
        assertEquals("dangerAlert", main.getStringExtra("action"));
        assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, main.getIntExtra("batteryhs", -1));

        // Opened read-only; the OH row's _etc column must hold the overheat message string.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir().getPath() + "/batteryChargeLog.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT _etc FROM TB_CHARGE_HISTORY WHERE _type = ?", new String[]{"OH"})) {
            assertTrue(c.moveToFirst());
            assertEquals(app.getString(R.string.content_txt_64), c.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void powerOffNoticeOncePerUnplug() {
        prefs().edit().putBoolean("powOff", true).apply();
        charging(70);
        startFromApp();
        power(false);
        Intent main = target(latest("b-channel-poweroff").contentIntent);
        assertEquals("poweroff", main.getStringExtra("action"));
        assertTrue(prefs().getBoolean("poff", false));

        // A second unplug in the same session gives no second notice; plugging in re-arms it.
        prefs().edit().putBoolean("nIsAlarm", false).apply();
        power(false);
        assertEquals(1, count("b-channel-poweroff"));
        power(true);
        assertFalse(prefs().getBoolean("poff", true));
        prefs().edit().putBoolean("nIsAlarm", false).apply();
        power(false);
        assertEquals(2, count("b-channel-poweroff"));
    }

    @Test
    public void noPowerOffNoticeWhenTheOptionIsOff() {
        charging(70);
        startFromApp();
        power(false);
        assertEquals(0, count("b-channel-poweroff"));
    }

    @Test
    public void aPlaybackErrorEndsTheAlertSound() {
        // A one-byte stream makes the content URI openable, so a player can be prepared for it.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/media/5"), new ByteArrayInputStream(new byte[1]));
        prefs().edit().putInt("nBatteryLevel", 80).putString("asp", "/external/audio/media/5").apply();
        charging(79);
        AndroidQBatteryManageService service = startFromApp();
        charging(80);
        // Simulates a playback error, after which the service's mediaPlayer field must be null.
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(service.mediaPlayer);
    }

    @Test
    public void aPlaybackErrorEndsTheLowBatterySound() {
        // lowbMode 1 makes the LOW alert play through mediaPlayer, which the error check needs.
        prefs().edit().putBoolean("nTTSModeLowBattery", true).putInt("lowbMode", 1).apply();
        discharging(21);
        AndroidQBatteryManageService service = startFromApp();
        discharging(20);
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(service.mediaPlayer);
    }

    @Test
    public void aTemperatureAlertReplacesThePlayingSound() {
        prefs().edit().putInt("nBatteryLevel", 80).putBoolean("nIsTm", true).apply();
        charging(79);
        AndroidQBatteryManageService service = startFromApp();
        charging(80);
        // Keeps the full-charge player so its state can be checked after the temperature alert.
        MediaPlayer full = service.mediaPlayer;
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 412, BatteryManager.BATTERY_HEALTH_GOOD);
        assertTrue(service.mediaPlayer.isPlaying());
        // The old player is in the END state, reached after release(), while the new sound plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(full).getState());
    }

    @Test
    public void destroyEndsTheTrickleCountdownAndTheSiren() {
        // nTrickleTimes 1 gives a one-minute countdown, and nIsTm lets the 41.2 ℃ report start the
        // siren.
        prefs().edit().putBoolean("bfcm", true).putInt("nTrickleTimes", 1).putBoolean("nIsTm", true).apply();
        charging(99);
        AndroidQBatteryManageService service = startFromApp();
        charging(100);
        battery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 412, BatteryManager.BATTERY_HEALTH_GOOD);
        MediaPlayer siren = service.mediaPlayer;
        assertTrue(siren.isPlaying());

        monitor.destroy();
        // Two minutes is past the one-minute countdown, so a countdown still running after destroy
        // would have broadcast ACTION_COUNTDOWN_FINISH.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("galtetia.mypowermanagement.ACTION_COUNTDOWN_FINISH".equals(sent.getAction()));
        }
    }

    @Test
    public void anUnreadableRingtoneStillShowsThePlayingNotice() {
        Uri gone = Uri.parse("content://media/external/audio/media/77");
        // Any attempt to use this URI as a data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        // pfrt points the power-off sound at the unreadable URI.
        prefs().edit().putBoolean("powOff", true).putString("pfrt", gone.toString()).apply();
        charging(70);
        startFromApp();
        power(false);
        // A further report redraws the ongoing notice, which must still show the playing layout
        // and the cont_29 message even though the sound failed to load.
        discharging(69);
        assertEquals(R.layout.notification_for_playing, ongoing().contentView.getLayoutId());
        assertEquals(app.getString(R.string.cont_29), text(ongoing().contentView, R.id.message_txt));
    }
}
