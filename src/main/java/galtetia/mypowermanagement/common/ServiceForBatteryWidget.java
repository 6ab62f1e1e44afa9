/*
 * Keeps the BatteryWidget home-screen widget in step with the battery. Each ACTION_BATTERY_CHANGED
 * broadcast becomes a percentage, which is shown as text and as a ten-segment gauge and then
 * pushed to every placed BatteryWidget. onStartCommand registers the receiver and onDestroy
 * unregisters it, so updates arrive only while the service runs, and START_STICKY has the system
 * restart it if it is killed. On API 26 and above, onCreate first puts the service in the
 * foreground with a low-importance notification. updateBatteryBars paints segments with a colour
 * helper and then blanks the top ones, so the order of those calls matters.
 */
package galtetia.mypowermanagement.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import galtetia.mypowermanagement.BatteryWidget;
import galtetia.mypowermanagement.R;

// RUN this SERVICE in FOREGROUND on API 26 and above

public class ServiceForBatteryWidget extends Service {

    // BATTERY INFORMATION HEADING
    BroadcastReceiver batteryReceiver = new BroadcastReceiver(){

        // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered as soon as
        // the receiver is registered and the widget updates right after the service starts.
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                // Missing extras fall back to scale 100 and level 0, which reads as 0%.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                // Integer division truncates: level 45 of scale 50 gives 4500 / 50 = 90, while 199
                // of 200 gives 99, not 99.5.
                int percentage = (level * 100) / scale;

                // 해당 화면의 객체 얻기
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
                remoteViews.setTextViewText(R.id.widget_ratioTxt, String.valueOf(percentage)+ "%");

                // 전지의 잔량(10개) 그림의 갯수를 변경한다.
                updateBatteryBars( remoteViews, percentage);

                // 요청을 날린다.
                AppWidgetManager manager = AppWidgetManager.getInstance( ServiceForBatteryWidget.this );
                // Naming the provider class makes updateAppWidget update every placed
                // BatteryWidget rather than a single widget ID.
                ComponentName name = new ComponentName(context, BatteryWidget.class);
                manager.updateAppWidget(name, remoteViews);
            }
        }
    };

    /**
     * Paints segments 1 to 4 red. Callers then blank whatever lies above the charge level, which
     * may include some of these four.
     */
    private void colorBarsRed( RemoteViews remoteViews ) {

        remoteViews.setImageViewResource(R.id.widet_bar4,
                R.drawable.battery_line_garo_gauge_red_xml);


        remoteViews.setImageViewResource(R.id.widet_bar3,
                R.drawable.battery_line_garo_gauge_red_xml);
        remoteViews.setImageViewResource(R.id.widet_bar2,
                R.drawable.battery_line_garo_gauge_red_xml);
        remoteViews.setImageViewResource(R.id.widet_bar1,
                R.drawable.battery_line_garo_gauge_red_xml);
    }

    /**
     * Paints segments 1 to 7 yellow. Callers blank those above the level, and segments 8 to 10 are
     * blanked by every caller of this helper.
     */
    private void colorBarsYellow( RemoteViews remoteViews ) {
        remoteViews.setImageViewResource(R.id.widet_bar7,
                R.drawable.battery_line_garo_gauge_yellow_xml);
        remoteViews.setImageViewResource(R.id.widet_bar6,
                R.drawable.battery_line_garo_gauge_yellow_xml);
        remoteViews.setImageViewResource(R.id.widet_bar5,
                R.drawable.battery_line_garo_gauge_yellow_xml);

        remoteViews.setImageViewResource(R.id.widet_bar4,
                R.drawable.battery_line_garo_gauge_yellow_xml);

        remoteViews.setImageViewResource(R.id.widet_bar3,
                R.drawable.battery_line_garo_gauge_yellow_xml);
        remoteViews.setImageViewResource(R.id.widet_bar2,
                R.drawable.battery_line_garo_gauge_yellow_xml);
        remoteViews.setImageViewResource(R.id.widet_bar1,
                R.drawable.battery_line_garo_gauge_yellow_xml);
    }

    /**
     * Paints all ten segments green. Callers blank only the top ones, up to two of them.
     */
    private void colorBarsGreen( RemoteViews remoteViews){

        remoteViews.setImageViewResource(R.id.widet_bar10,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar9,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar8,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar7,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar6,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar5,
                R.drawable.battery_line_garo_gauge_green_xml);

        remoteViews.setImageViewResource(R.id.widet_bar4,
                R.drawable.battery_line_garo_gauge_green_xml);

        remoteViews.setImageViewResource(R.id.widet_bar3,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar2,
                R.drawable.battery_line_garo_gauge_green_xml);
        remoteViews.setImageViewResource(R.id.widet_bar1,
                R.drawable.battery_line_garo_gauge_green_xml);
    }


    /**
     * The lit count works out to percentage / 10 + 1, capped at ten: 45% gives 4 + 1 = 5 yellow
     * segments, and 0% still shows one red segment. The colour depends on the band: below 40 red,
     * 40 to 69 yellow, 70 and up green. Every branch ends with all ten segments set, either
     * coloured or empty. The blanking calls must follow the helper call, or the helper would
     * repaint segments that should be empty.
     */
    private void updateBatteryBars( RemoteViews remoteViews, int percentage) {

        try {
            // RED GAUGE
            if (percentage < 10) {
                // Below 10%: segments 2 to 10 are blanked, leaving one red; 7% gives 7 / 10 + 1 =
                // 1.
                colorBarsRed(remoteViews);

                // BLACK GAUGE(9)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar6,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar5,
                        R.drawable.battery_line_garo_gauge_empty_xml);

                remoteViews.setImageViewResource(R.id.widet_bar4,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar3,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar2,
                        R.drawable.battery_line_garo_gauge_empty_xml);
            } else if (percentage < 20) {
                // 10 to 19%: blanking 3 to 10 leaves two red segments.
                colorBarsRed(remoteViews);

                // BLACK GAUGE(8)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar6,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar5,
                        R.drawable.battery_line_garo_gauge_empty_xml);

                remoteViews.setImageViewResource(R.id.widet_bar4,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar3,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 30) {
                // 20 to 29%: blanking 4 to 10 leaves three red segments.
                colorBarsRed(remoteViews);

                // BLACK GAUGE(7)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar6,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar5,
                        R.drawable.battery_line_garo_gauge_empty_xml);

                remoteViews.setImageViewResource(R.id.widet_bar4,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 40) {
                // 30 to 39%: all four red segments stay lit, and 5 to 10 are blanked.
                colorBarsRed(remoteViews);

                // BLACK GAUGE(6)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar6,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar5,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 50) {

                // 40 to 49%: yellow covers 1 to 7, and blanking 6 to 10 leaves five.
                colorBarsYellow(remoteViews);

                // BLACK GAUGE(5)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar6,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 60) {

                // 50 to 59%: blanking 7 to 10 leaves six yellow segments.
                colorBarsYellow(remoteViews);

                // BLACK GAUGE(4)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar7,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 70) {

                // 60 to 69%: blanking 8 to 10 leaves seven yellow segments.
                colorBarsYellow(remoteViews);

                // BLACK GAUGE(3)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar8,
                        R.drawable.battery_line_garo_gauge_empty_xml);
            } else if (percentage < 80) {

                // 70 to 79%: green covers all ten, and blanking 9 and 10 leaves eight.
                colorBarsGreen(remoteViews);

                // BLACK GAUGE(2)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);
                remoteViews.setImageViewResource(R.id.widet_bar9,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 90) {

                // 80 to 89%: only segment 10 is blanked, leaving nine green.
                colorBarsGreen(remoteViews);

                // BLACK GAUGE(1)
                remoteViews.setImageViewResource(R.id.widet_bar10,
                        R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (percentage < 95 || percentage >= 95) {

                // Any value from 90 up, including readings above 100 when the level exceeds the
                // scale, shows all ten green.
                colorBarsGreen(remoteViews);

            }
        }
        catch (Exception e){
            // A failing view call is logged and the remaining segment calls are skipped; the
            // receiver still pushes whatever was set to the widget.
            e.printStackTrace();
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Started with startService only; binding is refused.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 the service must run in the foreground to keep working in the background; ID
        // 1 is used for its notification, on the status bar channel the monitor service uses.
        if( Build.VERSION.SDK_INT >=26 ) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("b_channel_bar", getString(R.string.content_txt_43), NotificationManager.IMPORTANCE_LOW));
            // The channel must exist before this, because the notification names it by ID.
            // Foreground notifications can't use ID 0, which is why a non-zero ID is given.
            startForeground(1, new Notification.Builder(this, "b_channel_bar").setSmallIcon(R.drawable.push_icon).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Throws if the receiver was never registered, for example when the service is
            // destroyed before onStartCommand runs; that exception is ignored.
            unregisterReceiver(batteryReceiver);
        }
        catch (Exception e){
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // REGISTER BATTERY RECEIVER
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registration happens on each start request rather than once in onCreate. The sticky
        // intent that registerReceiver returns is not used here; the receiver gets it as well.
        registerReceiver(batteryReceiver, filter);

        // If the process is killed, the system recreates the service and calls onStartCommand
        // again, which registers the receiver anew.
        return START_STICKY;
    }

}
