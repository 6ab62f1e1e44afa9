/*
 * Drives the larger home-screen battery widget the same way BatterySmallWidget drives the small
 * one, but records type "L". Any broadcast marks the widget present in PM_PREF and starts the
 * monitoring service for this SDK if none is running; REFRESH additionally redraws all instances.
 * Each redraw wires the refresh button back to this provider and the widget body to MainActivity.
 * Deletion or disabling resets the presence flag.
 */
package galtetia.mypowermanagement;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BatteryWidget extends AppWidgetProvider {
    /**
     * Matches the class startMonitorService launches: AndroidQBatteryManageService from Android
     * 13, BatteryManageService on every earlier SDK, as both pre-13 branches test the same name.
     * Any exception returns false, which leads the caller to attempt a start.
     */
    public boolean isServiceRunning(Context context){
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if ("galtetia.mypowermanagement.AndroidQBatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }else{
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if ("galtetia.mypowermanagement.BatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                            return true;
                        }
                    }else{
                        if ("galtetia.mypowermanagement.BatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }
    /**
     * Android 8 (O) to 12 start in the foreground, older SDKs use startService. A failed start is
     * logged to Crashlytics with the exception rather than thrown.
     */
    private void startMonitorService(Context context){
        try {
            if (!isServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // 알림 권한이 있을 때만 포그라운드 서비스 시작
                    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                    if (manager.areNotificationsEnabled()) {
                        Intent pmIntent = new Intent(context, AndroidQBatteryManageService.class);
                        context.startForegroundService(pmIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent pmIntent = new Intent(context, BatteryManageService.class);
                    context.startForegroundService(pmIntent);
                } else {
                    Intent pmIntent = new Intent(context, BatteryManageService.class);
                    context.startService(pmIntent);
                }
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().log("############## \uc704\uc82f\uc5d0\uc11c \ud3ec\uadf8\ub77c\uc6b4\ub4dc \uc11c\ube44\uc2a4 \uc2dc\uc791 \uc624\ub958 \ubc1c\uc0dd!!" + e);
        }
    }
    /**
     * Writes the same "ibw" and "bwt" keys as BatterySmallWidget, which uses "S", so the type
     * reflects the last provider to write.
     */
    public void saveWidgetState(Context context, boolean state){

        SharedPreferences prefs = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ibw",state);
        editor.putString("bwt","L");
        editor.apply();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Clears the flag on any deletion, even if other instances of this widget remain; the next
        // broadcast to this provider sets it back to true.
        saveWidgetState(context, false);
    }
    @Override
    public void onDisabled(Context context) {
        // Called once the last instance is gone.
        saveWidgetState(context, false);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // All instance ids, needed only for REFRESH, since that broadcast carries no ids of its
        // own.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context.getPackageName(),
                        BatteryWidget.class.getName()));

        String action = intent.getAction();

        // Set before super.onReceive dispatches, so on a deletion or disable broadcast the later
        // onDeleted or onDisabled call leaves the flag false.
        saveWidgetState(context, true);

        startMonitorService(context);


        if (action != null && action.equals("galtetia.mypowermanagement.REFRESH")) {

            startMonitorService(context);
            // super.onReceive does not route this custom action to onUpdate, so the redraw is
            // requested here.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        super.onReceive(context, intent);

    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Rebuilds the whole battery_widget layout for one instance and pushes it, replacing its
     * previous views.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.battery_widget);
        // 새로고침 버튼 클릭 시 위젯 갱신
        Intent serviceIntent = new Intent(context, BatteryWidget.class);
        serviceIntent.setAction("galtetia.mypowermanagement.REFRESH");
        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The widget id as request code keeps one refresh PendingIntent per instance; Android
            // 12 (S) and later require a mutability flag, hence FLAG_IMMUTABLE.
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.refresh_widget, pendingIntent);


        // 위젯 영역 클릭 시 메인 화면 실행
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent2 = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 120 and the same MainActivity intent are shared with the small widget,
            // so all instances reuse one PendingIntent.
            pendingIntent2 = PendingIntent.getActivity(context, 120, intent, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent2 = PendingIntent.getActivity(context, 120, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.battery_widget_layout, pendingIntent2);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
