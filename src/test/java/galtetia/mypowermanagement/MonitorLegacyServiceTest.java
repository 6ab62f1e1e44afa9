/*
 * Checks the battery monitor that MainActivity starts on releases below API 33. Each test forces
 * SDK_INT to 32, opens MainActivity, takes the service that it started, and runs that service
 * through create and a first start command. Battery, power and temperature changes are then fed
 * through MonitorTestBase helpers. The tests assert on the ongoing foreground notification, on
 * alert notifications counted per channel, on the intents those alerts open, and on flags kept in
 * preferences. Flags such as nIsAlarm, nIsTh and nIsTa are read to check that an alert fires once
 * and re-arms only after its condition clears, and the countdown tests advance the main looper
 * clock to reach their timers.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import galtetia.mypowermanagement.common.ConnectReceiver;
import galtetia.mypowermanagement.common.ServiceForBatteryWidget;

/** The monitor below API 33 (BatteryManageService), run with SDK_INT 32 and started from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MonitorLegacyServiceTest extends MonitorTestBase {

    /**
     * SDK_INT as it was before the override, put back after each test so later tests see the real
     * value.
     */
    private int sdk;
    /**
     * Controller of the service that startFromApp built; null until startFromApp runs.
     */
    private ServiceController<BatteryManageService> monitor;

    @Before
    public void olderRelease() {
        sdk = Build.VERSION.SDK_INT;
        // Build.VERSION.SDK_INT is a static final field, so it is changed by reflection; 32 is one
        // release below API 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void startFromApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The assertion fails unless MainActivity's startup started BatteryManageService at SDK
        // 32.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryManageService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, using the intent that
        // MainActivity sent.
        monitor = Robolectric.buildService(BatteryManageService.class, started).create().startCommand(0, 1);
        settle();
    }

    private Notification ongoing() {
        // The notification most recently passed to startForeground, which is the ongoing one.
        return shadowOf(monitor.get()).getLastForegroundNotification();
    }

    private void temperature(int tenths) {
        // Battery temperature extras are in tenths of a degree Celsius, so 360 means 36.0 ℃; level
        // 60, discharging, plug 0 and good health are held fixed.
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, tenths, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    @Test
    public void ongoingNotificationShowsLevelIconAndText() {
        discharging(57);
        startFromApp();
        assertEquals(R.drawable.b_57, ongoing().getSmallIcon().getResId());
        assertEquals("57%", text(ongoing().contentView, R.id.batterylevel));
        // 300 tenths is 30 ℃, and 30 × 9 / 5 + 32 = 86 ℉.
        assertEquals("30℃  86℉", text(ongoing().contentView, R.id.topAreatemTxt));

        // With these two preferences set, the next level change switches to the c_ icon set and to
        // the second layout, whose level view is widget_ratioTxt.
        prefs().edit().putInt("sBatteryStatus", 2).putInt("bsd", 1).apply();
        discharging(45);
        assertEquals(R.drawable.c_45, ongoing().getSmallIcon().getResId());
        assertEquals(R.layout.activty_notification_for_battery2, ongoing().contentView.getLayoutId());
        assertEquals("45%", text(ongoing().contentView, R.id.widget_ratioTxt));
    }

    @Test
    public void targetLevelSendsTheFullChargeAlertToMainActivity() {
        // Target level 90; a report of 89 while charging must post nothing.
        prefs().edit().putInt("nBatteryLevel", 90).apply();
        charging(89);
        startFromApp();
        assertEquals(0, count("b-channel-complete"));

        charging(90);
        Intent main = target(latest("b-channel-complete").fullScreenIntent);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("fulled", main.getStringExtra("action"));
        assertEquals(90, main.getIntExtra("ratio", -1));
    }

    @Test
    public void fullChargeAlertsOncePerSessionAndReArmsAfterUnplug() {
        prefs().edit().putInt("nBatteryLevel", 90).apply();
        charging(89);
        startFromApp();
        charging(90);
        // A repeated report of 90 posts no second alert, and nIsAlarm records that this session
        // has already alerted.
        charging(90);
        assertEquals(1, count("b-channel-complete"));
        assertTrue(prefs().getBoolean("nIsAlarm", false));

        power(false);
        // Unplugging plus one discharging report clears nIsAlarm, so climbing from 89 back to 90
        // alerts a second time.
        discharging(90);
        assertFalse(prefs().getBoolean("nIsAlarm", true));
        charging(89);
        charging(90);
        assertEquals(2, count("b-channel-complete"));
    }

    @Test
    public void fullBatteryAlertsAtHundredWithoutATarget() {
        // No nBatteryLevel target is set here; the FULL status at 100 on USB still raises the
        // fulled alert.
        charging(99);
        startFromApp();
        assertEquals(0, count("b-channel-complete"));
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("fulled", target(latest("b-channel-complete").fullScreenIntent).getStringExtra("action"));
    }

    @Test
    public void lowBatteryAlertsOnceAtEachLevelAndReArmsAboveIt() {
        // Only the very-low option is turned on.
        prefs().edit().putBoolean("nTTSModeVeryLowBattery", true).apply();
        discharging(11);
        startFromApp();
        // Dropping from 11 to 10 triggers the VERY_LOW alert.
        discharging(10);
        Intent main = target(latest("b-channel-low").fullScreenIntent);
        assertEquals("tts", main.getStringExtra("action"));
        assertEquals("VERY_LOW", main.getStringExtra("sType"));

        // Repeating 10 and then dropping to 9 adds no alert.
        discharging(10);
        assertEquals(1, count("b-channel-low"));
        discharging(9);
        assertEquals(1, count("b-channel-low"));
        // Rising to 11 resets nTtsModeInt2 to 0, so falling back to 10 alerts again, for a total
        // of two.
        discharging(11);
        assertEquals(0, prefs().getInt("nTtsModeInt2", -1));
        discharging(10);
        assertEquals(2, count("b-channel-low"));
    }

    @Test
    public void temperatureAlertPastTheLimit() throws Exception {
        prefs().edit().putBoolean("nIsTm", true).apply();
        temperature(340);
        startFromApp();
        // 360 tenths is 36 ℃, and 36 × 9 / 5 + 32 = 96.8, which is shown as 97 ℉ in the
        // Temperature extra.
        temperature(360);
        Notification n = await("b-channel-danger-alert");
        assertNotNull(n);
        Intent main = target(n.fullScreenIntent);
        assertEquals("CautionTemperature", main.getStringExtra("action"));
        assertEquals("36℃(97℉)", main.getStringExtra("Temperature"));
    }

    @Test
    public void temperatureFlagsAreOnceOnlyAndReArmInRange() {
        // Low limit 5 ℃ and high limit 40 ℃.
        prefs().edit().putBoolean("nIsTm", true).putInt("ntl", 5).putInt("ntm", 40).apply();
        temperature(300);
        startFromApp();
        assertFalse(prefs().getBoolean("nIsTh", false));
        // 400 tenths is exactly 40 ℃ and sets nIsTh; 390 (39 ℃) clears it again.
        temperature(400);
        assertTrue(prefs().getBoolean("nIsTh", false));
        temperature(390);
        assertFalse(prefs().getBoolean("nIsTh", true));
        // 50 tenths is 5 ℃, the low limit, which sets nIsTa; 60 (6 ℃) clears it.
        temperature(50);
        assertTrue(prefs().getBoolean("nIsTa", false));
        temperature(60);
        assertFalse(prefs().getBoolean("nIsTa", true));
    }

    @Test
    public void plugInNoticeOpensThePlugInScreen() throws Exception {
        // cableOn enables the plug-in notice; the level of 40 is carried as the ratio extra.
        prefs().edit().putBoolean("cableOn", true).apply();
        discharging(40);
        startFromApp();
        power(true);
        Intent screen = target(await("b-channel-plugin").fullScreenIntent);
        assertEquals(PluginNotiActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(40, screen.getIntExtra("ratio", -1));
    }

    @Test
    public void powerOffNoticeOncePerUnplugWhenOn() {
        prefs().edit().putBoolean("powOff", true).apply();
        charging(70);
        startFromApp();
        power(false);
        assertEquals("poweroff", target(latest("b-channel-poweroff").fullScreenIntent).getStringExtra("action"));
        // A second unplug without plugging in between posts nothing; a plug-in between unplugs
        // allows a second notice.
        power(false);
        assertEquals(1, count("b-channel-poweroff"));
        power(true);
        power(false);
        assertEquals(2, count("b-channel-poweroff"));
    }

    @Test
    public void fastModeCountdownEndsInTheTrickleFullAlert() {
        // With bfcm on and a trickle time of 10, reaching FULL at 100 on AC records fullStartDt
        // and holds back the full alert.
        prefs().edit().putBoolean("bfcm", true).putInt("nTrickleTimes", 10).apply();
        charging(99);
        startFromApp();
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        assertFalse(prefs().getString("fullStartDt", "").isEmpty());
        assertEquals(0, count("b-channel-complete"));

        // Advancing the main looper clock by 10 minutes reaches the end of the countdown; the
        // alert is then TRICKLE_FULL at 100, and fullStartDt is emptied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        settle();
        Intent main = target(latest("b-channel-complete").fullScreenIntent);
        assertEquals("TRICKLE_FULL", main.getStringExtra("action"));
        assertEquals(100, main.getIntExtra("ratio", -1));
        assertEquals("", prefs().getString("fullStartDt", "x"));
    }

    @Test
    public void restartedCountdownReplacesTheRunningOne() {
        prefs().edit().putBoolean("bfcm", true).putInt("nTrickleTimes", 10).apply();
        charging(99);
        startFromApp();
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        // Five minutes into the first countdown, ist is set and FULL is reported again, which
        // starts a new countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        prefs().edit().putBoolean("ist", true).apply();
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 300, BatteryManager.BATTERY_HEALTH_GOOD);

        // At 11 minutes after the first start and 6 after the second, nothing has fired, so the
        // first countdown was replaced; 4 more minutes complete the second countdown's 10 and give
        // exactly one alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        settle();
        assertEquals(0, count("b-channel-complete"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        settle();
        assertEquals(1, count("b-channel-complete"));
    }

    @Test
    public void repeatedStartsKeepOneBatteryReceiver() {
        discharging(50);
        startFromApp();
        // A second start command followed by a task removal must still leave exactly one
        // ACTION_BATTERY_CHANGED receiver.
        monitor.startCommand(0, 2);
        monitor.get().onTaskRemoved(null);
        settle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }

    /** Without exact-alarm permission the restart alarm falls back to an inexact window. */
    @Test
    public void startAndPlugInScheduleTheRestartAlarmWithoutExactAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        discharging(50);
        startFromApp();
        // A non-null result means an alarm is pending after the start, and again after
        // ConnectReceiver handles the plug-in.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        new ConnectReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Services that nothing starts yet: their first foreground notice needs a channel and an icon. */
    @Test
    public void otherServicesPostTheirFirstNoticeOnAChannel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Service> type : Arrays.asList(BatteryNotificationService.class, ServiceForBatteryWidget.class)) {
            // Only create() runs, with no start command, so the foreground notice must come from
            // onCreate.
            Notification first = shadowOf(Robolectric.buildService(type).create().get()).getLastForegroundNotification();
            assertNotNull(type.getSimpleName(), first.getChannelId());
            assertNotNull(type.getSimpleName(), nm.getNotificationChannel(first.getChannelId()));
            assertNotNull(type.getSimpleName(), first.getSmallIcon());
        }
    }

    @Test
    public void countdownServiceStopsAfterAFailedTimerSetup() {
        // nTrickleTimes is stored here as a String, unlike the int used in the countdown tests;
        // the test passes if create and destroy both return without throwing.
        prefs().edit().putString("nTrickleTimes", "10").apply();
        Robolectric.buildService(CountdownBroadcastService.class).create().destroy();
    }
}
