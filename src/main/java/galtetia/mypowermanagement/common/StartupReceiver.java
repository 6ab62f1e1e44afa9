/*
 * Starts the battery management service when its broadcast arrives, then schedules
 * ServiceAlarmReceiver thirty minutes later. The steps match ConnectReceiver, but the service
 * start and the scheduling share one try block here. An exception while starting the service
 * therefore skips scheduling the alarm. scheduleAlarm also swallows its own failures.
 */
package galtetia.mypowermanagement.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import galtetia.mypowermanagement.AndroidQBatteryManageService;
import galtetia.mypowermanagement.BatteryManageService;

public class StartupReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the latest onReceive call. Its only use is being passed to
     * scheduleAlarm.
     */
    Context appContext;

    private void scheduleAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ServiceAlarmReceiver.class);
            // The request code 2010 and the ServiceAlarmReceiver intent match ConnectReceiver, so
            // both receivers resolve to one PendingIntent and the newer schedule replaces the
            // older alarm.
            final int id = 2010;
            PendingIntent pending = null;
            if (Build.VERSION.SDK_INT >= 31) {
                pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            long now = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= 31) {
                if (alarmManager.canScheduleExactAlarms()) {
                    // 1000 * 60 * 30 is 1,800,000 ms, so the alarm is set thirty minutes after
                    // now.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
                } else {
                    // Without exact-alarm permission, the alarm may fire at any point within the
                    // hour that starts now.
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, now, AlarmManager.INTERVAL_HOUR, pending);
                }
            } else if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + 1000 * 60 * 30, pending);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            appContext = context;
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the service starts only when notifications are enabled.
                if (NotificationManagerCompat.from(context).areNotificationsEnabled() == true) {
                    // ContextCompat.startForegroundService uses startForegroundService from API 26
                    // and startService below it.
                    ContextCompat.startForegroundService(context, new Intent(context, AndroidQBatteryManageService.class));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(context, new Intent(context, BatteryManageService.class));
                } else {
                    context.startService(new Intent(context, BatteryManageService.class));
                }
            }

            // scheduleAlarm sets an inexact window itself where exact alarms are not allowed.
            scheduleAlarm(appContext);
        } catch (Exception e) {
        }
    }
}
