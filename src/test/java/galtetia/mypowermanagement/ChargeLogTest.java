/*
 * Drives the charge-log screens under Robolectric. Each test seeds the start of a charge into the
 * PM_PREF preferences, writes records through BatteryLogTask into batteryChargeLog.db, and then
 * opens the log activities to check what their lists and counters show. chargeStarted comes before
 * each NONPLUG write and supplies the start time and start level that the log row pairs with the
 * level passed to the task. rows() reads the table directly, so deletions can be checked without
 * any screen.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.media.BatteryLogTask;

@RunWith(RobolectricTestRunner.class)
public class ChargeLogTest {
    /**
     * Robolectric's application for the current test; the preferences, tasks and database files
     * below all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the view with buttonId and returns the intent that the click started, or null if it
     * started none; each call takes that intent off the shadow's queue.
     */
    private Intent click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A charge that started two minutes ago, as the services store it at plug-in. */
    private void chargeStarted(String rate) {
        // The timestamp is 120000 ms, two minutes, before now, formatted to the second.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 120000));
        // commit() writes synchronously, so both values are stored before the log task runs.
        app.getSharedPreferences("PM_PREF", 0).edit().putString("logStartDt", start).putString("logStartRate", rate).commit();
    }

    private void writeLog(String action, String... args) throws Exception {
        // get() blocks until the task's background work returns; idling the main looper afterwards
        // runs whatever the task posted to the main thread, so the write is complete before any
        // assertion.
        new BatteryLogTask(app, action).execute(args).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        // Opens the log database by its full path under the app's files dir; mode 0 is private.
        SQLiteDatabase db = app.openOrCreateDatabase(app.getFilesDir().getPath() + "/batteryChargeLog.db", 0, null);
        // Try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor c = db.rawQuery("SELECT COUNT(1) FROM TB_CHARGE_HISTORY", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void homeScreenOpensTheLogMenuAndItsThreeScreens() {
        // setup() takes the activity through create, start, resume and visible, so the button
        // exists and can be clicked.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent menuIntent = click(home, R.id.btnChargeLog);
        assertEquals(StaticMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(StaticMenuActivity.class, menuIntent).setup().get();
        // Each of the menu's three buttons must start a different log screen.
        assertEquals(NewChargeLogActivity.class.getName(), click(menu, R.id.btnDefault).getComponent().getClassName());
        assertEquals(ChargeLogActivity.class.getName(), click(menu, R.id.btnLandscape).getComponent().getClassName());
        assertEquals(MonthChargeLogActivity.class.getName(), click(menu, R.id.btnAll).getComponent().getClassName());
    }

    @Test
    public void finishedChargeShowsInTheLogAndTheFullList() throws Exception {
        chargeStarted("35");
        // A charge that started at 35 and ends at 80 gives the row's range text and a gain of 80 −
        // 35 = 45, shown as +45%.
        writeLog("NONPLUG", "80", "CHARGE", "NO");

        NewChargeLogActivity log = Robolectric.buildActivity(NewChargeLogActivity.class).setup().get();
        ListView today = log.findViewById(R.id.cLoglist);
        assertEquals(1, today.getAdapter().getCount());
        // The adapter is cursor-backed, so each item is the cursor moved to that row.
        Cursor row = (Cursor) today.getAdapter().getItem(0);
        assertEquals("35%  →  80%", row.getString(row.getColumnIndex("_note_column1")));
        assertEquals("+45%", row.getString(row.getColumnIndex("_note_column2")));

        MonthChargeLogActivity all = Robolectric.buildActivity(MonthChargeLogActivity.class).setup().get();
        assertEquals(1, ((ListView) all.findViewById(R.id.cLoglist)).getAdapter().getCount());
    }

    @Test
    public void healthAlertRecordIsCountedForTheDay() throws Exception {
        chargeStarted("50");
        // A CAUTION record of type OH that carries a message in place of a level.
        writeLog("CAUTION", "Battery temperature is too high.", "CAUTION", "OH");

        ChargeLogActivity daily = Robolectric.buildActivity(ChargeLogActivity.class).setup().get();
        // The OH record is counted in textView46, while textView43 stays at 0.
        assertEquals("1", ((TextView) daily.findViewById(R.id.textView46)).getText().toString());
        assertEquals("0", ((TextView) daily.findViewById(R.id.textView43)).getText().toString());
        assertEquals(2, ((ListView) daily.findViewById(R.id.cLoglist)).getAdapter().getCount()); // header + row
    }

    @Test
    public void healthAlertWithNoChargeRunningIsStillLogged() throws Exception {
        // No chargeStarted call here, so PM_PREF holds no start of charge, yet exactly one row is
        // still written.
        writeLog("CAUTION", "Battery temperature is too high.", "CAUTION", "OH");
        assertEquals(1, rows());
    }

    @Test
    public void deletingAllHistoryEmptiesTheLogs() throws Exception {
        chargeStarted("20");
        writeLog("NONPLUG", "60", "CHARGE", "NO");
        assertEquals(1, rows());

        MonthChargeLogActivity all = Robolectric.buildActivity(MonthChargeLogActivity.class).setup().get();
        // null stands in for the clicked view; the call opens a confirm dialog, and clicking its
        // confirm button performs the deletion.
        all.onDeleteAllHistory(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        assertEquals(0, rows());

        // A fresh record, so the second screen also has something to delete.
        chargeStarted("20");
        writeLog("NONPLUG", "60", "CHARGE", "NO");
        NewChargeLogActivity log = Robolectric.buildActivity(NewChargeLogActivity.class).setup().get();
        log.onDeleteAllHistory(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        assertEquals(0, rows());
        // After the deletion, NewChargeLogActivity finishes and starts itself again.
        assertTrue(log.isFinishing());
        assertEquals(NewChargeLogActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }
}
