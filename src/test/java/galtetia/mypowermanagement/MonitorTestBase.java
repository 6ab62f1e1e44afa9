/*
 * Gives the battery-monitoring tests their shared setup and helpers. Before each test it takes the
 * Robolectric application, gives every media source a 1000 ms length, and makes paused AsyncTasks
 * run inline on the calling thread. The broadcast helpers send battery or power intents and then
 * call settle. Settle drains the main looper, blocks on the executor held in the static field
 * "executor" of PrefsActivity, and drains the looper again. The notification helpers filter what
 * the shadow NotificationManager holds by channel, and text renders RemoteViews to read one
 * TextView. Subclasses follow one order: set the battery state, trigger the component, settle,
 * then inspect.
 */
package galtetia.mypowermanagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import app.alerts.PrefsActivity;

/** Shared steps for the battery-monitoring tests: battery broadcasts as the system sends them, settings, notices. */
public abstract class MonitorTestBase {
    protected Application app;

    @Before
    public void setUpMonitor() {
        app = RuntimeEnvironment.getApplication();
        // Alert sounds and the siren play from the bundled raw files; give every source a length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTask background work now runs on the thread that calls execute, so its results
        // exist by the time settle idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected SharedPreferences prefs() {
        // The same preferences file the tests read back after driving app code.
        return app.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
    }

    /** The sticky ACTION_BATTERY_CHANGED the system keeps; temperature in tenths of a degree. */
    protected void battery(int level, int status, int plugged, int temperature, int health) {
        // The scale is fixed at 100, so level is already a percentage: level 57 over scale 100 is
        // 57 %.
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012);
        // Sticky, so a receiver registered later, or a registerReceiver call with a null receiver,
        // still gets this last state.
        app.sendStickyBroadcast(i);
        settle();
    }

    protected void discharging(int level) {
        // Plugged 0 means no power source; 300 is 30.0 degrees in the tenths stated above.
        battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    protected void charging(int level) {
        battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 300, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    /** Plug-in and unplug come without battery extras. */
    protected void power(boolean connected) {
        // Sent non-sticky, so later readers still see the battery state from the last sticky
        // intent.
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        settle();
    }

    /** Runs posted broadcasts and waits for the settings the services write in the background. */
    protected void settle() {
        // The first idle runs the receivers, which may queue background work; the last idle runs
        // the callbacks that work posts back.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            ((ExecutorService) ReflectionHelpers.getStaticField(PrefsActivity.class, "executor")).submit(() -> { }).get();
        } catch (Exception e) {
            // Failures while reaching the executor or waiting on it become test failures, so
            // helpers need no throws clauses.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected int count(String channel) {
        int n = 0;
        for (Notification no : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Calling equals on the argument skips notifications with a null channel id.
            if (channel.equals(no.getChannelId())) n++;
        }
        return n;
    }

    protected Notification latest(String channel) {
        Notification found = null;
        for (Notification no : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Keeps overwriting, so the last match in list order wins; returns null when none
            // matches.
            if (channel.equals(no.getChannelId())) found = no;
        }
        return found;
    }

    /** Waits for a notice that the service posts from a timer thread. */
    protected Notification await(String channel) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart (about 5 s), then returns whatever is there,
        // possibly null.
        for (int i = 0; i < 50 && latest(channel) == null; i++) Thread.sleep(100);
        return latest(channel);
    }

    protected static Intent target(PendingIntent pi) {
        // Reads the intent stored in the PendingIntent's shadow without sending it.
        return shadowOf(pi).getSavedIntent();
    }

    protected String text(RemoteViews views, int id) {
        // Inflates the views into a throwaway FrameLayout parent; the cast fails if the id is not
        // a TextView.
        View v = views.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
