/*
 * Keeps a home-screen battery widget tied to the battery monitoring service. Every broadcast it
 * receives records in PM_PREF that a widget is present, with type "S". It also starts the service
 * matching the SDK when no copy is running. The custom REFRESH action also redraws every instance.
 * Each redraw binds the refresh button to a REFRESH broadcast back to this provider and the rest
 * of the widget to MainActivity. Deletion and disabling then write the presence flag back.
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

public class BatterySmallWidget extends AppWidgetProvider {
    /**
     * Looks for the service that startMonitorService would launch on this SDK:
     * AndroidQBatteryManageService from Android 13 (TIRAMISU), BatteryManageService below it. Any
     * exception, such as a null ActivityManager, yields false, so the caller goes on to try a
     * start.
     */
    public boolean isServiceRunning(Context context){
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if ("galtetia.mypowermanagement.AndroidQBatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }else{
                    if ("galtetia.mypowermanagement.BatteryManageService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Chooses the start call by SDK: a foreground start from Android 8 (O), a plain startService
     * before it. A failed start is logged to Crashlytics with the exception rather than thrown, so
     * the broadcast that triggered it still completes.
     */
    private void startMonitorService(Context context){
        try {
            if(!isServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // 알림 권한이 있을 때만 포그라운드 서비스 시작
                    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                    if (manager.areNotificationsEnabled()) {
                        Intent pmIntent = new Intent(context, AndroidQBatteryManageService.class);
                        context.startForegroundService(pmIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
     * Both keys are shared with BatteryWidget, which writes "L" as the type, so "bwt" holds
     * whichever provider wrote last. apply() updates memory at once and saves to disk in the
     * background.
     */
    public void saveWidgetState(Context context, boolean state){

        SharedPreferences prefs = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ibw",state);
        editor.putString("bwt","S");
        editor.apply();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Marks the widget absent only when no instance remains.
        saveWidgetState(context, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BatterySmallWidget.class)).length > 0);
    }
    @Override
    public void onDisabled(Context context) {
        // The system calls this after the last instance is removed, so the flag is cleared without
        // checking ids.
        saveWidgetState(context, false);
    }

    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Every broadcast, deletions included, first marks the widget present and starts the service.
     * onDisabled, and onDeleted once no instance remains, then run from super.onReceive and set the
     * flag back to false.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of every instance of this provider, needed only for REFRESH because that broadcast
        // carries no widget ids.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context.getPackageName(),
                        BatterySmallWidget.class.getName()));

        String action = intent.getAction();
        saveWidgetState(context, true);

        startMonitorService(context);

        if (action != null && action.equals("galtetia.mypowermanagement.REFRESH")) {

            startMonitorService(context);
            // onUpdate is called directly because super.onReceive dispatches only the standard
            // widget actions and ignores this custom one.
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
     * Builds a fresh RemoteViews from small_battery_widget for one instance, binds both click
     * targets, and pushes it, replacing whatever the instance showed before.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.small_battery_widget);
        // 새로고침 버튼 클릭 시 위젯 갱신
        Intent serviceIntent = new Intent(context, BatterySmallWidget.class);
        serviceIntent.setAction("galtetia.mypowermanagement.REFRESH");
        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Using the widget id as request code gives each instance its own PendingIntent. From
            // Android 12 (S) a mutability flag is required, so FLAG_IMMUTABLE is added there.
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.refresh_widget, pendingIntent);


        // 위젯 영역 클릭 시 메인 화면 실행
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent2 = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 120 with the same MainActivity intent is used by every instance and by
            // BatteryWidget, so they all share one PendingIntent that FLAG_UPDATE_CURRENT
            // refreshes.
            pendingIntent2 = PendingIntent.getActivity(context, 120, intent, PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent2 = PendingIntent.getActivity(context, 120, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.battery_widget_layout, pendingIntent2);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }
}
