/*
 * Runs on the alarm that ConnectReceiver and StartupReceiver schedule. It starts the battery
 * management service only when the running-services list does not already contain it.
 * isServiceRunning looks for the same class that onReceive would start at the current API level.
 * Any failure during the scan counts as not running, so a start is then attempted. This receiver
 * schedules no further alarm.
 */
package galtetia.mypowermanagement.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import galtetia.mypowermanagement.AndroidQBatteryManageService;
import galtetia.mypowermanagement.BatteryManageService;

public class ServiceAlarmReceiver extends BroadcastReceiver {
    public boolean isServiceRunning(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // From API 26 this call lists only the app's own services, which is enough here
            // because only this app's own service classes are searched for.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (Build.VERSION.SDK_INT >= 33) {
                    // The match is on the fully qualified class name as a string, so renaming or
                    // moving either service class means updating these literals.
                    if ("galtetia.mypowermanagement.AndroidQBatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                } else {
                    if ("galtetia.mypowermanagement.BatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Starts only when the service is not listed; unlike the other receivers, API 33 and
            // above does not check that notifications are enabled.
            if (!isServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.startForegroundService(context, new Intent(context, AndroidQBatteryManageService.class));
                } else if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(context, new Intent(context, BatteryManageService.class));
                } else {
                    context.startService(new Intent(context, BatteryManageService.class));
                }
            }
        } catch (Exception e) {
            // A failed start is only logged here. Nothing retries until the next alarm.
            e.printStackTrace();
        }

    }
}
