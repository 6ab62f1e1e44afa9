/*
 * Starts the battery management service when a broadcast arrives, then schedules
 * ServiceAlarmReceiver so that the service is checked again later. The service class and the start
 * call depend on the API level. The alarm always uses request code 2010 with an intent for
 * ServiceAlarmReceiver, the same as StartupReceiver, so each new schedule replaces the alarm
 * already pending.
 */
package galtetia.mypowermanagement.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import galtetia.mypowermanagement.AndroidQBatteryManageService;
import galtetia.mypowermanagement.BatteryManageService;

public class ConnectReceiver extends BroadcastReceiver {

    private void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ServiceAlarmReceiver.class);
        final int id = 2010;
        PendingIntent pending = null;
        // From API 31 every PendingIntent must state its mutability, so IMMUTABLE is added there.
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 2010.
        if (Build.VERSION.SDK_INT >= 31) {
            pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        long now = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= 31) {
            if (alarmManager.canScheduleExactAlarms()) {
                // 1000 * 60 * 30 is 1,800,000 ms, so the alarm fires thirty minutes after now.
                // RTC_WAKEUP wakes the device at that wall-clock time.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
            } else {
                // Without exact-alarm permission, the alarm may fire at any point in the hour that
                // starts now, not thirty minutes later.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, now, AlarmManager.INTERVAL_HOUR, pending);
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
            }
        } else {
            if (alarmManager != null) {
                // Below API 23, setExactAndAllowWhileIdle does not exist, so plain setExact is
                // used.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Failures starting the service are swallowed; the alarm is scheduled either way.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the service starts only when notifications are enabled.
                if (NotificationManagerCompat.from(context).areNotificationsEnabled() == true) {
                    Intent serviceIntent = new Intent(context, AndroidQBatteryManageService.class);
                    context.startForegroundService(serviceIntent);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent serviceIntent = new Intent(context, BatteryManageService.class);
                    // From API 26 a background start must go through startForegroundService. Below
                    // 26, startService is used instead.
                    context.startForegroundService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(context, BatteryManageService.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
        }
        // scheduleAlarm sets an inexact window itself where exact alarms are not allowed.
        scheduleAlarm(context);
    }
}
