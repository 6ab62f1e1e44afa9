package galtetia.mypowermanagement;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import galtetia.mypowermanagement.common.ServiceAlarmReceiver;

import app.alerts.DateUtil;
import app.alerts.PrefsActivity;

import app.media.BatteryLogTask;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryManageService extends Service {

    /**
     * Id of the status notification that showForegroundNotification posts with notify below API
     * 26, and onDestroy cancels this same id. API 26 and later use foregroundId with
     * startForeground instead, so there this id is never posted.
     */
    private static int notificationId = 3080;

    /**
     * Raw level and scale from the last battery intent that had EXTRA_PRESENT set, written only by
     * processBatteryIntent. batteryLevel is measured on batteryScale (EXTRA_SCALE, default 100),
     * so it equals a percentage only when the scale is 100; code that needs a percentage reads
     * batteryRatio.
     */
    int batteryScale;
    int batteryLevel;

    /**
     * Health code from the health extra (-1 when missing), voltage converted to volts by
     * processBatteryIntent, temperature in tenths of a degree Celsius as the battery broadcast
     * gives it, EXTRA_STATUS, and EXTRA_PLUGGED, where 0 means no plug.
     */
    int batteryHealth;
    double batteryVoltage ;
    int batteryTemperature ;
    int chargeStatus ;
    int plugType ;

    /**
     * Tag written to the unplug log entry: FU when the cached ratio was above 99, NO otherwise.
     */
    String plugState = "";
    /**
     * Charge percentage, computed as batteryLevel * 100 / batteryScale with integer division. For
     * level 123 on scale 255 it is 12300 / 255 = 48. Most notices, widgets, logs and extras read
     * this value rather than batteryLevel.
     */
    int batteryRatio;

    /*
       notification에 뜨는 화면제어
     */
    public NotificationManager notificationManager;
    /**
     * The collapsed custom view and, for style 0 on API 31 and later, the expanded one.
     * buildStatusViews replaces them, and showForegroundNotification attaches whatever they hold
     * at that moment.
     */
    RemoteViews notificationView, expandedNotificationView;
    /**
     * Context passed to the receiver's last onReceive. Only onReceive assigns it, so it stays null
     * until the first broadcast arrives, and onDestroy uses it to reach the NotificationManager.
     */
    Context context;
    /**
     * Id passed to startForeground on API 26 and later. Reposting with the same id replaces the
     * running status notification instead of adding another one.
     */
    int foregroundId = 3020;

    /* 배터리 레벨 얻기**/
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BatteryManageService.this.context = context;
                    String action = intent.getAction();
                    Log.d("Battery", "------->action : " + action);

                    if (action != null && action.equals(Intent.ACTION_BATTERY_OKAY)) {
                        Log.d("Battery", "BatteryManageService : ACTION_BATTERY_OKAY");
                    } else if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {//배터리 상태 변화.
                        Log.d("Battery", "BatteryManageService : BatteryChanged");
                        // A battery change refreshes the cached readings and then every widget,
                        // notice and status view through onBatteryChanged.
                        onBatteryChanged(context, intent);
                    } else if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {//배터리 충전기 연결.
                        Log.d("Battery", "BatteryManageService : PowerPlugin");
                        // handlePowerConnected runs first. When this intent carries battery
                        // extras, batteryRatio is refreshed before it is saved as logStartRate
                        // below; when it does not, the ratio from the last battery change is
                        // saved.
                        handlePowerConnected(context, intent);
                        // Start time, formatted as yyyy-MM-dd HH:mm:ss, and starting percentage of
                        // the charging session that begins with this plug-in.
                        PrefsActivity.saveSettingAsync(context, "logStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
                        PrefsActivity.saveSettingAsync(context, "logStartRate", String.valueOf(batteryRatio));

                        SharedPreferences pref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
                        boolean isAutoPowerOff = pref.getBoolean("powOff", false);
                        // Writing 0 to poff on each plug-in re-arms the power-off prompt. On API
                        // 29 and later that prompt fires at most once per plug cycle, when the
                        // charger is removed again.
                        if (isAutoPowerOff) {
                            PrefsActivity.saveSettingAsync(context, "poff", "0");//전원 추가..끄기는 아래서 함
                        }

                    } else if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {//배터리 충전기 해제.
                        Log.d("Battery", "BatteryManageService : PowerDisconnected");


                        // Unplugging clears both notice flags. With nIsAlarm at 0,
                        // onBatteryChanged and handlePowerConnected may raise a charge notice
                        // again; with isc at 0, the full, trickle and protect notices stop
                        // returning early.
                        PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");//알람 정상 해제
                        PrefsActivity.saveSettingAsync(context, "isc", "0");//충전료하 플래그
                        // This intent does not refresh batteryRatio, so the tag comes from the
                        // last battery change: a cached 100 gives FU and 99 gives NO.
                        if (batteryRatio > 99) {
                            plugState = "FU";//Battery Full
                        } else {
                            plugState = "NO";
                        }
                        // The log task is created with the tag NONPLUG and run with the cached
                        // ratio, the word CHARGE and the plug tag.
                        BatteryLogTask logTaks = new BatteryLogTask(BatteryManageService.this.context, "NONPLUG");
                        logTaks.execute(String.valueOf(batteryRatio), "CHARGE", plugState);

                        SharedPreferences pref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
                        // When bfcm is on, a trickle countdown may be running. Each of the three
                        // branches below resets a different set of flags and stops the timer.
                        final boolean isAutoFull = pref.getBoolean("bfcm", false);

                        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        // isDeviceLocked exists only from API 22. The version test comes first in
                        // the && chain, so that call never runs on older devices. If either lock
                        // check reports unlocked, the flags are reset with no prompt. Only a
                        // device where both checks report locked, or one below API 22, reaches the
                        // prompt in the next branch.
                        if (Build.VERSION.SDK_INT >= 22 && (!km.isDeviceLocked() || !km.isKeyguardLocked()) && isAutoFull) {
                            //다른 앱으로 이동 중
                            //충전 해제 플래그 리셋
                            PrefsActivity.saveSettingAsync(context, "fullStartDt", "");
                            // Writing an empty fullStartDt means the next full charge in
                            // onBatteryChanged starts a fresh countdown. bfcm itself is switched
                            // off.
                            PrefsActivity.saveSettingAsync(context, "bfcm", "0");
                            cancelTrickleTimer();//Trickle pref reset, timer stop
                        } else if (isAutoFull) {
                            //충전 해제 플래그 리셋
                            PrefsActivity.saveSettingAsync(context, "fullStartDt", "");
                            PrefsActivity.saveSettingAsync(context, "bfcm", "0");
                            if (Build.VERSION.SDK_INT > 28) {
                                // The id is the current time in milliseconds modulo 10000, so it
                                // lies between 0 and 9999; a time ending in 1234567 gives 4567.
                                // The same number is the PendingIntent request code, so alerts
                                // raised at different moments keep separate intents with their own
                                // extras under FLAG_UPDATE_CURRENT.
                                int	notificationID = (int) (System.currentTimeMillis() % 10000);

                                Intent notificationIntent = new Intent(context, MainActivity.class);
                                notificationIntent.putExtra("action", "fastMode");
                                // The id travels with the intent, so the activity opened from the
                                // alert receives the id of its notification.
                                notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                PendingIntent pendingI;
                                // From API 31 every PendingIntent must state whether it is
                                // mutable, so FLAG_IMMUTABLE is added only there; older versions
                                // get FLAG_UPDATE_CURRENT alone.
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                // The full, trickle and protect notices also use channel
                                // b-channel-complete, so all four share one set of user channel
                                // settings.
                                String id = "b-channel-complete";
                                NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                                // The full-screen intent on a high-importance channel lets the
                                // system launch MainActivity with action fastMode directly or show
                                // it as a heads-up alert, depending on device state.
                                NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                                        .setContentText(context.getResources().getString(R.string.cont_29))
                                        .setAutoCancel(false).setPriority(Notification.PRIORITY_HIGH)
                                        .setCategory(Notification.CATEGORY_REMINDER)
                                        .setSmallIcon(R.drawable.push_icon)
                                        .setFullScreenIntent(pendingI, true);

                                Notification noti = bld.build();
                                // FLAG_NO_CLEAR together with setAutoCancel(false) keeps this
                                // prompt in the shade when the user taps or clears all. Most other
                                // alerts in this class are auto-cancel.
                                noti.flags |= Notification.FLAG_NO_CLEAR;

                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                // Creating a channel whose id already exists does not add a second
                                // channel. That lets every alert create its channel right before
                                // it posts.
                                notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)
                                notificationManager.notify(notificationID, noti);

                            } else {
                                // Below API 29 the activity is started straight from the
                                // receiver's context. FLAG_ACTIVITY_NEW_TASK is required when
                                // starting an activity from outside an activity.
                                Intent fastModeIntent = new Intent(context, MainActivity.class);
                                fastModeIntent.putExtra("action", "fastMode");
                                fastModeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                fastModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(fastModeIntent);
                            }

                            // The countdown is stopped in both bfcm branches, whether or not the
                            // prompt was shown.
                            cancelTrickleTimer();//Trickle pref reset, timer stop
                        } else {
                            // Without bfcm, the only thing cleared is a pending fstop request,
                            // together with the trickle timer.
                            boolean isForceCharge = pref.getBoolean("fstop", false);
                            if (isForceCharge) {
                                PrefsActivity.saveSettingAsync(context, "fstop", "0");//fstop flag reset
                                cancelTrickleTimer();//Trickle pref reset, timer stop
                            }
                        }

                        // Power-off prompt. On API 29 and later it appears once per plug cycle:
                        // poff is set after posting and cleared on the next plug-in. Below API 29,
                        // MainActivity is started with action poweroff on every unplug while
                        // powOff is on.
                        boolean isAutoPower = pref.getBoolean("powOff", false);
                        if (isAutoPower) {
                            if (Build.VERSION.SDK_INT > 28) {
                                boolean poff = pref.getBoolean("poff", false);
                                // Under Do Not Disturb nothing is posted and poff stays unset, so
                                // the next unplug tries again.
                                if (!poff && !isDoNotDisturbOn()) {
                                    int notificationID = (int) (System.currentTimeMillis() % 10000);

                                    Intent notificationIntent = new Intent(context, MainActivity.class);
                                    notificationIntent.putExtra("action","poweroff");
                                    notificationIntent.putExtra("NOTIFICATION_ID",notificationID);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    PendingIntent pendingI;
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    } else {
                                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    // Separate channel b-channel-poweroff, so this prompt has its
                                    // own channel settings apart from the completion notices.
                                    String id = "b-channel-poweroff";
                                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);
                                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                                            .setContentText(context.getResources().getString(R.string.cont_29))
                                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                                            .setCategory(Notification.CATEGORY_REMINDER)
                                            .setSmallIcon(R.drawable.push_icon)
                                            .setFullScreenIntent(pendingI, true);

                                    Notification noti = bld.build();
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)
                                    notificationManager.notify(notificationID, noti);

                                    // Marks the prompt as shown for this plug cycle.
                                    PrefsActivity.saveSettingAsync(context, "poff", "1");
                                }
                            } else {
                                Intent powerOffIntent = new Intent(context, MainActivity.class);
                                powerOffIntent.putExtra("action", "poweroff");
                                powerOffIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                powerOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(powerOffIntent);
                            }

                        }
                    }

                    // This check is separate from the chain above. Headset state 0 or 1 is stored
                    // in nHeadSetPlug; any other state, including the -1 used when the extra is
                    // missing, is ignored.
                    if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        int state = intent.getIntExtra("state", -1);
                        switch (state) {
                            case 0:
                                PrefsActivity.saveSettingAsync(context, "nHeadSetPlug", "0");
                                break;
                            case 1:
                                PrefsActivity.saveSettingAsync(context, "nHeadSetPlug", "1");
                                break;
                        }
                    }
                    // Runs for every action. An intent without EXTRA_STATUS gives
                    // BATTERY_STATUS_UNKNOWN inside, which never matches the discharging test, so
                    // such intents speak nothing.
                    try {
                        speakBatteryStatus(context, intent);
                    }catch(Exception e){

                    }
                }			
    };

    /**
     * Handles one ACTION_BATTERY_CHANGED: it refreshes the cached readings, redraws the chosen
     * widget, decides which charge notice to raise while plugged in (protect, trickle, full or
     * none), and then reposts the status notification. Notices are gated by nIsAlarm. markAlarmSet
     * sets it when a notice fires, and it is cleared when the ratio moves while charging, on
     * unplug, or when charging stops with no plug.
     */
    private void onBatteryChanged(Context context, Intent intent) {
        processBatteryIntent(context, intent);

        //위젯 배터리
        SharedPreferences pref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
        // ibw turns widget refresh on. bwt picks the large widget with L or the small one with S;
        // the empty default, or any other value, refreshes neither.
        final boolean isBatteryWidget = pref.getBoolean("ibw", false);

        if (isBatteryWidget) {
            String bwt = pref.getString("bwt", "");
            if (bwt.equals("L")) {
                updateBatteryWidget(context);
            }
            if (bwt.equals("S")) {
                updateSmallBatteryWidget(context);
            }
        }
        //notification bar
        final SharedPreferences sharedPref = pref;
        //충전중, 완충 명령
        int oldBatteryLevel = sharedPref.getInt("nBatteryLevel", 100);
        boolean isAlarmCheck = sharedPref.getBoolean("nIsAlarm", false);

        // Counts as plugged when EXTRA_PLUGGED is AC, USB, wireless or dock, or when the status
        // says charging even without a plug type.
        if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS
                || plugType == BatteryManager.BATTERY_PLUGGED_DOCK
                || chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            echoValue(batteryScale - batteryLevel);

            // While nIsAlarm is set no new notice is raised; the else branch further down only
            // waits for the ratio to move so the flag can be cleared.
            if (!isAlarmCheck) {
                boolean isAutoFullCharge = sharedPref.getBoolean("bfcm", false);

                // Plugged in but not charging at 80% or more, for example on AC with status
                // NOT_CHARGING at 82%. The protect notice is raised with the current bfcm setting,
                // nIsAlarm is set, and the method returns at once, so this event does not refresh
                // the status notification.
                if (chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING && batteryRatio >= 80) {
                    Log.d("Battery", "--------> plug : " + plugType);
                    Log.d("Battery", "--------> Charging has stopped ");

                    markAlarmSet(context, sharedPref);

                    if (isAutoFullCharge) {
                        cancelTrickleTimer();
                    }
                    showBatteryProtectNotice(context, intent, isAutoFullCharge);
                    return;
                }

                // With bfcm on, charging below full is watched for a stall. A full battery,
                // meaning status FULL or a ratio of 100, starts the timed trickle countdown
                // instead of an immediate notice.
                if (isAutoFullCharge) {//책상에서 충전중인 상태일때 플래그 설정으로 인해 오프될 경우 완충.
                    //어댑터 orign battery
                    //trickle === full /fastmode(bfcm) == trickle_full
                    if (chargeStatus != BatteryManager.BATTERY_STATUS_FULL && batteryRatio <= 99) {
                        if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB
                                || plugType == BatteryManager.BATTERY_PLUGGED_DOCK || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                            if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                                // A stall is a ratio that matches nBatteryLevel while below 100.
                                // For example, plugged via AC, charging, with ratio 87 and
                                // nBatteryLevel 87, it raises the trickle notice with an empty
                                // type and sets nIsAlarm.
                                if (batteryRatio == oldBatteryLevel && oldBatteryLevel < 100) {
                                    markAlarmSet(context, sharedPref);
                                    showTrickleFullNotice(context, "");
                                }
                            }
                        }
                    } else {
                        try {
                            // An empty fullStartDt means no countdown has started for this full
                            // charge yet, so the start time is saved and a new timer begins. Later
                            // full-battery events leave the running timer alone unless ist asks
                            // for a restart.
                            String fullStartDt = sharedPref.getString("fullStartDt", "");
                            if ("".equals(fullStartDt)) {

                                PrefsActivity.saveSettingAsync(context, "fullStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
                                startTrickleTimer(sharedPref);
                            } else {
                                // "ist" asks for the countdown to be restarted: the start time is
                                // reset, the running timer is replaced, and the request is cleared.
                                boolean isStart = sharedPref.getBoolean("ist", false);
                                if (isStart) {
                                    PrefsActivity.saveSettingAsync(context, "ist", "0");
                                    PrefsActivity.saveSettingAsync(context, "fullStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
                                    cancelTrickleTimer();
                                    startTrickleTimer(sharedPref);

                                }
                            }
                        } catch (Exception e) {
                            // If reading the preferences or starting the countdown throws, the
                            // fully-charged notice is raised at once instead of the timed one, and
                            // any running timer is stopped.
                            markAlarmSet(context, sharedPref);
                            showFullyChargedNotice(context, intent);
                            cancelTrickleTimer();
                        }

                    }
                } else {
                    // Both halves of this test need batteryRatio <= 99, so the branch runs for any
                    // ratio up to 99 whatever the status; the else branch handles 100 and above.
                    if (chargeStatus != BatteryManager.BATTERY_STATUS_FULL && batteryRatio <= 99 || (chargeStatus == BatteryManager.BATTERY_STATUS_FULL && batteryRatio <= 99)) {
                        if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB
                                || plugType == BatteryManager.BATTERY_PLUGGED_DOCK || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                            if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                                // Same stall test as in the bfcm case, but it raises the
                                // fully-charged notice. Example: plugged via USB, charging, ratio
                                // 95 and nBatteryLevel 95.
                                if (batteryRatio == oldBatteryLevel && oldBatteryLevel < 100) {
                                    markAlarmSet(context, sharedPref);
                                    showFullyChargedNotice(context, intent);
                                }
                            }
                        }

                        // While charging below 100, any difference between the ratio and
                        // nBatteryLevel writes nIsAlarm = 0. For example, ratio 96 against 95.
                        if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                            if (batteryRatio > oldBatteryLevel || batteryRatio < oldBatteryLevel) {
                                if (batteryRatio < 100) {
                                    PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
                                }
                            }
                        }// 충전중인 상태에서 toner Level이 틀릴 경우.
                    } else {
                        // At 100% without bfcm, the fully-charged notice is raised right away and
                        // nIsAlarm is set, so later events at 100% raise nothing until the flag is
                        // cleared.
                        markAlarmSet(context, sharedPref);
                        showFullyChargedNotice(context, intent);
                    }
                }
            } else {
                // With nIsAlarm already set, a ratio change while charging below 100 clears it.
                // That lets the next stall or full state raise a new notice; for example, 96 after
                // a stall at 95.
                if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (batteryRatio > oldBatteryLevel || batteryRatio < oldBatteryLevel) {
                        if (batteryRatio < 100) {
                            PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
                        }
                    }
                }// 충전중인 상태에서 toner Level이 틀릴 경우.
            }
        } else if ((chargeStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) && isAlarmCheck) {
            // 충전기가 빠진 상태에서는 알람 플래그 해제
            PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
        }

        // On API 26 and later the status notification is reposted on every battery change that
        // reaches this point. Below 26 it is posted only while enableNoti is on.
        if (Build.VERSION.SDK_INT >= 26) {//API 26 이상.
            if (batteryRatio >= 0) {
                showForegroundNotification(context,batteryRatio,batteryTemperature,batteryVoltage);
            }
        } else {
            if (batteryRatio >= 0 && sharedPref.getBoolean("enableNoti", false)) {
                // Voltage 상관없이 무조건 널 발행...
                showForegroundNotification(context,batteryRatio,batteryTemperature,batteryVoltage);
            }
        }
    }

    /**
     * Builds a new RemoteViews with the ratio text and the ten-bar gauge for the large widget, and
     * pushes it to every instance of the BatteryWidget provider. Any exception is ignored, leaving
     * the widget as it was.
     */
    private void updateBatteryWidget(Context context){
        try{
            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.battery_widget);
            views.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryRatio)+"%");

            updateBarImages(views, batteryRatio);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BatteryManageService.this);
            appWidgetManager.updateAppWidget(new ComponentName(context, BatteryWidget.class),views);
        }catch(Exception e){}
    }
    /**
     * Same as updateBatteryWidget, but uses the small layout and the BatterySmallWidget provider.
     */
    private void updateSmallBatteryWidget(Context context){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_battery_widget);
            views.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryRatio)+"%");

            updateBarImages(views, batteryRatio);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BatteryManageService.this);
            appWidgetManager.updateAppWidget(new ComponentName(context, BatterySmallWidget.class), views);
        }catch(Exception e){}
     }

    /**
     * Re-arms the one-time low-battery alerts once the level climbs back above their threshold. It
     * only clears flags and never raises an alert. It receives batteryLevel, the raw level, not
     * the ratio, and it does nothing unless PrefsActivity.isLowBatteryModeOn reports the mode on.
     */
    private void checkLowBatteryAlert(final Context context, int batLevel){
        SharedPreferences pref = context.getSharedPreferences("PM_PREF",MODE_PRIVATE);
        boolean isLowAlert = PrefsActivity.isLowBatteryModeOn(pref);
        if(!isLowAlert) {
            return;
        }

        //Old Custom Sound Alert
        if(pref.getInt("lowsel",0)>0) {
            if (batLevel > pref.getInt("nClvl",5)) {
                if(pref.getInt("nTCust", 0) > 0){
                    clearPreferenceFlag(context, pref,"nTCust");
                }
                return;
            }
        }else{
            // TTS
            int nTts4 = pref.getInt("nTtsModeInt4", 0);
            int nTts3 = pref.getInt("nTtsModeInt3", 0);
            int nTts2 = pref.getInt("nTtsModeInt2", 0);
            int nTts1 = pref.getInt("nTtsModeInt1", 0);
            int nTts5 = pref.getInt("nTtsModeInt5", 0);
            int nTts6 = pref.getInt("nTtsModeInt6", 0);
            int nTts7 = pref.getInt("nTtsModeInt7", 0);
            int nTts8 = pref.getInt("nTtsModeInt8", 0);

            // The thresholds are checked from the highest down, and each match returns, so at most
            // one flag is cleared per call. At level 31 with Int8 and Int7 both set, this call
            // clears Int8 and a later event at the same level clears Int7.
            if(batLevel > 30  && nTts8>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt8");
                return;
            }else if(batLevel > 25  && nTts7>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt7");
                return;
            }else if(batLevel > 20  && nTts4>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt4");
                return;
            }else if(batLevel > 15  && nTts3>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt3");
                return;
            }else if(batLevel > 10  && nTts2>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt2");
                return;
            }else if(batLevel > 7  && nTts1>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt1");
                return;
            }else if(batLevel > 5  && nTts5>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt5");
                return;
            }else if(batLevel > 2  && nTts6>0){
                clearPreferenceFlag(context, pref,"nTtsModeInt6");
                return;
            }
        }
    }

    /**
     * Reads the global zen_mode setting on API 29 and later; 0 means Do Not Disturb is off and any
     * other mode counts as on. Below API 29, or when the setting cannot be read and getInt throws,
     * the answer is off, so alerts are not suppressed.
     */
    private boolean isDoNotDisturbOn(){
        boolean ret = false;
        try{
            if (Build.VERSION.SDK_INT > 28) {
                int zenMode = Settings.Global.getInt(getContentResolver(),"zen_mode");
                if(zenMode == 0){
                    return false;
                }
                ret = true;
            }
        }catch(Exception e){
        }
        return ret;
    }

    /**
     * Tells the user a charger was connected. From API 29 this is a full-screen notification that
     * opens MainActivity and is skipped under Do Not Disturb; below that, MainActivity is started
     * directly. It checks no preference flag, so every call alerts.
     */
    private void showPluggedInNotice(Context context) {
        if (Build.VERSION.SDK_INT > 28) {
            if (!isDoNotDisturbOn()) {
                final int notificationID = (int) (System.currentTimeMillis() % 10000);

                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingI;
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Channel b-channel-plugin is shared with the PluginNotiActivity alert in
                // handlePowerConnected.
                String channelId = "b-channel-plugin";
                NotificationChannel mChannel = new NotificationChannel(channelId, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                NotificationCompat.Builder bld = new NotificationCompat.Builder(context, channelId)
                        .setContentText(context.getResources().getString(R.string.info_contents_txt_3))
                        .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setSmallIcon(R.drawable.push_icon)
                        .setFullScreenIntent(pendingI, true);

                Notification noti = bld.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)

                // The notification is posted one second later from a java.util.Timer, on the
                // timer's own thread; the id and the notification are captured as effectively
                // final locals.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notificationManager.notify(notificationID, noti);
                    }
                }, 1000);
            }
        } else {
            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        }
    }

    /**
     * Becomes true after the first registration, so later calls unregister before registering
     * again. Unregistering a receiver that was never registered would throw
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Listens for battery changes, plug and unplug, and headset plug. ACTION_BATTERY_OKAY is
     * handled in the receiver but is not in this filter. A registration from an earlier call is
     * dropped first, so the receiver is held once and the sticky battery state arrives afresh.
     */
    private void registerBatteryReceiver() {
        if (receiverRegistered) unregisterReceiver(batteryReceiver);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        registerReceiver(batteryReceiver, iFilter);
        receiverRegistered = true;
    }

    /**
     * Clears one preference flag by writing 0 through PrefsActivity.saveSettingAsync; the pref
     * argument is not read.
     */
    private void clearPreferenceFlag(Context context, SharedPreferences pref, String flag){
        PrefsActivity.saveSettingAsync(context, flag,"0");
        return;
    }

    /**
     * Sent when the trickle countdown ends. The explicit component sends the broadcast straight to
     * CounterDownReceiver in this package, and ratio carries batteryRatio as cached at the moment
     * the timer ends, which can differ from the ratio when it started.
     */
    private void sendCountdownFinished(){
        Intent iTrickleEnd = new Intent("galtetia.mypowermanagement.ACTION_COUNTDOWN_FINISH");
        iTrickleEnd.putExtra("ratio", batteryRatio);
        ComponentName name = new ComponentName("galtetia.mypowermanagement","galtetia.mypowermanagement.common.CounterDownReceiver");
        iTrickleEnd.setComponent(name);

        sendBroadcast(iTrickleEnd);
        return;
    }

    /**
     * Writes nIsAlarm = 1. This stops onBatteryChanged and handlePowerConnected from raising
     * another charge notice until an unplug, or a ratio change while charging, clears it.
     */
    private void markAlarmSet(final Context context, final SharedPreferences sharedPref){
        PrefsActivity.saveSettingAsync(context, "nIsAlarm", "1");
    }

    //Trickle & Full Counter Down
    CountDownTimer trickleTimer=null;
    /**
     * Starts the countdown that ends a timed trickle charge. It runs for nTrickleTimes minutes,
     * default 10, so 10 * 60000 = 600000 ms, logs the remaining seconds once a second, and calls
     * sendCountdownFinished at the end. The new timer replaces the reference in trickleTimer. If
     * creating or starting it throws, the reference is dropped and the finish broadcast is sent at
     * once.
     */
    private void startTrickleTimer(SharedPreferences sharedPref){
        try {
            int timerMinute = sharedPref.getInt("nTrickleTimes", 10);	
            long timerMillis = timerMinute * 60000;
            trickleTimer = new CountDownTimer(timerMillis, 1000) {
                @Override
                public void onFinish() {
                    sendCountdownFinished() ;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i("TRICKLE", "Trickle charge remaining timer(second) : "+ millisUntilFinished / 1000);
                }
            };
            trickleTimer.start();

        }catch(Exception e){
            trickleTimer = null;
            sendCountdownFinished();
        }
    }
    /**
     * Stops the timer last stored in trickleTimer, if there is one, so it sends no finish
     * broadcast. The reference itself is kept.
     */
    private void cancelTrickleTimer(){
        if(trickleTimer!=null ){
            trickleTimer.cancel();
        }
    }

    /**
     * Schedules a single wake-up broadcast to ServiceAlarmReceiver. Request code 1234 with
     * FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so each new call replaces
     * the pending alarm instead of adding another.
     */
    private void scheduleAlarm(Context context, String caller) {
        try {

            final Calendar TIME = Calendar.getInstance();
            TIME.setTimeInMillis(System.currentTimeMillis());
            // The base time is three seconds from now.
            TIME.add(Calendar.SECOND, 3);

            final Intent i = new Intent(context, ServiceAlarmReceiver.class);
            PendingIntent pi;

            if (Build.VERSION.SDK_INT >= 31) {
                pi = PendingIntent.getBroadcast(context, 1234, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(context, 1234, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            final AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and later, with exact-alarm permission the alarm fires at the base
                // time plus 30 minutes (60000 * 30 = 1800000 ms). Without permission it fires
                // somewhere in a one-hour window that starts at the base time.
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis() + (60000 * 30), pi); // Millisec * Second * Minute
                } else {
                    am.setWindow(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pi);
                }
            } else if (Build.VERSION.SDK_INT >= 23) {
                // API 23 to 30 fire exactly at the base time, even in idle mode; older versions
                // use setExact.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis(), pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis(), pi);
            }
        } catch (Exception e) {
        }

    }

    private int echoValue(int value){
        return value;
    }

    /**
     * Decides what plugging in shows: a fully-charged notice, the generic plugged-in notice or
     * PluginNotiActivity. The choice depends on cableOn, autoExecMode and nrelCharging, and is
     * made only while nIsAlarm is unset. It first passes the intent to processBatteryIntent, which
     * changes nothing if the intent lacks EXTRA_PRESENT. Any exception ends the method silently.
     */
    private void handlePowerConnected(final Context context, final Intent intent){
        try {
            processBatteryIntent(context, intent);

            final SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
            boolean isAlarmCheck = sharedPref.getBoolean("nIsAlarm", false);

            boolean cableOption = sharedPref.getBoolean("cableOn", false);
            boolean autoExec = sharedPref.getBoolean("autoExecMode", false);
            int oldBatteryLevel = sharedPref.getInt("nBatteryLevel", 100);

            if (!isAlarmCheck) {
                if (cableOption) {//구성 설정에서 충전기 연결 시 Toast 발생 설정인가.
                    if (autoExec) { //자동 실행 모드로 작동 중인가.
                        boolean getNormalChargeFlag = sharedPref.getBoolean("nrelCharging", false);

                        // The battery counts as already full when the ratio is above 99 with
                        // nrelCharging off, or when the ratio equals nBatteryLevel. Ratio 100 with
                        // nrelCharging off gives the full notice; ratio 57 against the default 100
                        // gives the plugged-in notice.
                        if ((!getNormalChargeFlag && batteryRatio > 99) || batteryRatio == oldBatteryLevel) {//배콧이 Full이거나 일반충전으로 100%완충

                            markAlarmSet(context, sharedPref);
                            showFullyChargedNotice(context, intent);
                        } else {
                            //자동 실행 모드 일때
                            showPluggedInNotice(context);

                        }

                    } else {
                        // With cableOn but no autoExecMode, the same full test applies; otherwise
                        // PluginNotiActivity is shown with action start and the ratio.
                        boolean getNormalChargeFlag = sharedPref.getBoolean("nrelCharging", false);

                        if ((!getNormalChargeFlag && batteryRatio > 99) || batteryRatio == oldBatteryLevel) {//배콧이 Full이거나 일반충전으로 100%완충

                            markAlarmSet(context, sharedPref);
                            showFullyChargedNotice(context, intent);
                        } else {

                            // Below API 29 the activity is started directly. From 29 it goes
                            // through a full-screen notification posted one second later, which is
                            // skipped under Do Not Disturb.
                            if (Build.VERSION.SDK_INT <= 28) {
                                Intent chktoastintent = new Intent(context, PluginNotiActivity.class);
                                chktoastintent.putExtra("action", "start");
                                chktoastintent.putExtra("ratio", batteryRatio);
                                chktoastintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                chktoastintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(chktoastintent);
                            } else {
                                if (!isDoNotDisturbOn()) {
                                    final int notificationID = (int) (System.currentTimeMillis() % 10000);

                                    Intent notificationIntent = new Intent(context, PluginNotiActivity.class);
                                    notificationIntent.putExtra("action", "start");
                                    notificationIntent.putExtra("ratio", batteryRatio);
                                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    PendingIntent pendingI;
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    } else {
                                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    String channelId = "b-channel-plugin";
                                    NotificationChannel mChannel = new NotificationChannel(channelId, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, channelId)
                                            .setContentText(context.getResources().getString(R.string.info_contents_txt_3))
                                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                                            .setCategory(Notification.CATEGORY_REMINDER)
                                            .setSmallIcon(R.drawable.push_icon)
                                            .setFullScreenIntent(pendingI, true);

                                    Notification noti = bld.build();
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)

                                    // Posting is delayed one second on a Timer thread, as in
                                    // showPluggedInNotice.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            notificationManager.notify(notificationID, noti);
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    }
                } else {
                    //충전기 연결시 토스트 사용안함.
                    if (autoExec) {//충전기 연결 시 자동 실행 모드일때.
                        // With cableOn off, only autoExecMode produces anything, choosing between
                        // the full notice and the plugged-in notice in the same way; with both
                        // off, nothing is shown.
                        boolean getNormalChargeFlag = sharedPref.getBoolean("nrelCharging", false);

                        if ((!getNormalChargeFlag && batteryRatio > 99) || batteryRatio == oldBatteryLevel) {//배콧이 Full이거나 일반충전으로 100%완충

                            markAlarmSet(context, sharedPref);
                            showFullyChargedNotice(context, intent);

                        } else {
                            showPluggedInNotice(context);
                        }
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * Raises an alert for a battery health of overheat, over-voltage or cold. The message and a
     * two-letter tag (OH, OV or CO) are logged through BatteryLogTask as CAUTION. Then
     * MainActivity is opened with action dangerAlert and the health code: directly below API 29,
     * or from API 29 through a full-screen notification three seconds later unless Do Not Disturb
     * is on. For any other code the message and tag stay empty.
     */
    private void showDangerAlert(Context context, int batHealth){
        String divisionTag = "";
        String content ="";
        try{
            if (batHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {//3
                content = context.getResources().getString(R.string.content_txt_64);
                divisionTag = "OH";
            } else if (batHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {//5. 배터리 전압이 높음
                content = context.getResources().getString(R.string.content_txt_65);
                divisionTag = "OV";
            } else if (batHealth == BatteryManager.BATTERY_HEALTH_COLD) {//7. 배터리가 차가운 상태
                content = context.getResources().getString(R.string.content_txt_66);
                divisionTag = "CO";
            }
            // Logging happens before the Do Not Disturb check, so the event is recorded even when
            // its notification is suppressed.
            BatteryLogTask logTaks = new BatteryLogTask(context, "CAUTION");
            logTaks.execute(content, "CAUTION", divisionTag);
            if (Build.VERSION.SDK_INT > 28) {
                if (!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);

                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("action","dangerAlert");
                    notificationIntent.putExtra("batteryhs",batHealth);
                    notificationIntent.putExtra("NOTIFICATION_ID",notificationID);

                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingI ;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context,notificationID,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context,notificationID,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String id = "b-channel-danger-alert";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    // The text joins a fixed caution string and the health message with " | ".
                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context,id).setContentText(context.getResources().getString(R.string.content_txt_67)+" | "+content)
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI,true);
                    Notification noti = bld.build();

                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);

                    // Posting is delayed three seconds on a Timer thread.
                    Timer timer =new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            notificationManager.notify(notificationID,noti);
                        }
                    }, 3000);
                }
            } else {
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.putExtra("action", "dangerAlert");
                mainActivity.putExtra("batteryhs", batHealth);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }catch(Exception e){
        }
    }

    /**
     * Raises the temperature caution. It first sets nIsTa for MIN or nIsTh for MAX;
     * processBatteryIntent then raises no further temperature alert until that flag is cleared.
     * The flag is set even when Do Not Disturb later suppresses the notification, and any other
     * limit value sets no flag. temper is the reading already formatted by the caller and is
     * forwarded as the Temperature extra.
     */
    private void showTemperatureAlert(Context context,  String temper, String limit){
        if(limit.equals("MIN")) {
            PrefsActivity.saveSettingAsync(context, "nIsTa","1");
        } else if(limit.equals("MAX")){
            PrefsActivity.saveSettingAsync(context, "nIsTh", "1");
        }

        if (Build.VERSION.SDK_INT > 28) {
            if (!isDoNotDisturbOn()) {
                final int notificationID = (int) (System.currentTimeMillis() % 10000);

                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("action","CautionTemperature");
                notificationIntent.putExtra("Temperature",temper);
                notificationIntent.putExtra("NOTIFICATION_ID",notificationID);

                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingI ;
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingI = PendingIntent.getActivity(context,notificationID,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingI = PendingIntent.getActivity(context,notificationID,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Uses the same channel id as showDangerAlert, so both alerts share one set of
                // channel settings.
                String id = "b-channel-danger-alert";
                NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                NotificationCompat.Builder bld = new NotificationCompat.Builder(context,id).setContentText(context.getResources().getString(R.string.content_txt_67)+" | "+context.getResources().getString(R.string.cont_61))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI,true);
                Notification noti = bld.build();

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);

                Timer timer =new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notificationManager.notify(notificationID,noti);
                    }
                }, 3000);
            }
        } else {
            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.putExtra("action", "CautionTemperature");
            mainActivity.putExtra("Temperature", temper);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        }
    }

    /**
     * Tells the user charging is complete by opening MainActivity with action fulled and the
     * cached ratio. It does nothing while isc is set, and isc is written to 0 on every unplug.
     * From API 29 the notification is posted at once, unlike the plug-in and danger alerts, and is
     * skipped under Do Not Disturb.
     */
    private void showFullyChargedNotice(final Context context, final Intent intent){
        try{
            final SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
            boolean isFlag = sharedPref.getBoolean("isc", false);
            if(isFlag){
                return;
            }
            if (Build.VERSION.SDK_INT > 28) {
                if(!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);

                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("ratio", batteryRatio);
                    notificationIntent.putExtra("action", "fulled");
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingI;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String id = "b-channel-complete";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI, true);

                    Notification noti = bld.build();
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)

                    notificationManager.notify(notificationID, noti);

                }
            } else {
                Intent mainActivity = new Intent(context,MainActivity.class);
                mainActivity.putExtra("ratio",batteryRatio);
                mainActivity.putExtra("action", "fulled");
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }catch(Exception e){}
    }

    /**
     * Same gating and delivery as showFullyChargedNotice, but with action TRICKLE_FULL. From API
     * 29 the div argument is forwarded as the type extra; the direct start below API 29 does not
     * include it. onBatteryChanged calls this with an empty div when a bfcm charge stalls below
     * 100%.
     */
    private void showTrickleFullNotice(Context context, String div) {
        try{
            final SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
            boolean isFlag = sharedPref.getBoolean("isc", false);
            if(isFlag){
                return;
            }

            if (Build.VERSION.SDK_INT > 28) {
                if (!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);


                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("ratio", batteryRatio);
                    notificationIntent.putExtra("action", "TRICKLE_FULL");
                    notificationIntent.putExtra("type", div);
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingI;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String id = "b-channel-complete";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI, true);

                    Notification noti = bld.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)

                    notificationManager.notify(notificationID, noti);
                }
            } else {
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.putExtra("ratio", batteryRatio);
                mainActivity.putExtra("action", "TRICKLE_FULL" );
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }catch(Exception e){}
    }

    /**
     * Raised by onBatteryChanged when charging stops at 80% or more while plugged in. It carries
     * action Battery_Protect, the ratio and isFastCharging, which holds the bfcm setting at that
     * moment; isc suppresses it just as it does the other charge notices.
     */
    private void showBatteryProtectNotice(final Context context, final Intent intent, boolean isFastCharging) {
        try{
            final SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
            boolean isFlag = sharedPref.getBoolean("isc", false);
            if(isFlag){
                return;
            }

            if (Build.VERSION.SDK_INT > 28) {
                if (!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);


                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("ratio", batteryRatio);
                    notificationIntent.putExtra("action", "Battery_Protect");
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);
                    notificationIntent.putExtra("isFastCharging", isFastCharging);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent pendingI;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String id = "b-channel-complete";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                            .setContentText(context.getResources().getString(R.string.cont_29))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI, true);

                    Notification noti = bld.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)
                    notificationManager.notify(notificationID, noti);
                }
            } else {
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.putExtra("ratio", batteryRatio);
                mainActivity.putExtra("action", "Battery_Protect");
                mainActivity.putExtra("isFastCharging", isFastCharging);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }catch(Exception e){}
    }

    /**
     * Raises a spoken low-battery prompt at most once per threshold. type names the band and level
     * is the exact percentage. Each of the eight thresholds has its own flag, which is written as
     * 1 when it fires and cleared by checkLowBatteryAlert when the level climbs back above. Each
     * band also has its own enable switch. Nothing is raised if the band is off, the flag is
     * already set, or the level is not one of the band's two thresholds.
     */
    private void speakLowBattery(final Context context, String type, int level){
        boolean isSpeak= false;
        // sType is overwritten whenever isSpeak becomes true, so this starting value is never
        // sent.
        String sType ="FIRST_LOW";//0.3,0.25
        SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
        boolean  isFirstLowAlert = sharedPref.getBoolean("nTTSModeFirstBattery", false);
        boolean  isLowAlert = sharedPref.getBoolean("nTTSModeLowBattery", false);
        boolean  isVeryLowAlert = sharedPref.getBoolean("nTTSModeVeryLowBattery", false);
        boolean  isVeryVeryLowAlert = sharedPref.getBoolean("nTTSModeVeryVeryLowBattery", false);

        // Example: type LOW at level 20, with nTTSModeLowBattery on and nTtsModeInt4 still 0, sets
        // isSpeak and sType LOW and writes nTtsModeInt4 = 1, so a second event at 20% stays
        // silent.
        if("FIRST_LOW".equals(type)){
            if(level == 30 ){
                //-------------------------------First Low
                if(isFirstLowAlert && (sharedPref.getInt("nTtsModeInt8", 0) == 0) ){
                    isSpeak = true;
                    sType = "FIRST_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt8", "1");
                }
            }else if(level == 25){
                //-------------------------------First Low
                if(isFirstLowAlert && (sharedPref.getInt("nTtsModeInt7", 0) == 0) ){
                    isSpeak = true;
                    sType = "FIRST_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt7", "1");
                }
            }
        }else if("LOW".equals(type)){
            if(level == 20 ){
                //-------------------------------Low 발음 20 - 20%
                if(isLowAlert && (sharedPref.getInt("nTtsModeInt4", 0) == 0)){
                    isSpeak = true;
                    sType = "LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt4","1");
                }
            }else if(level == 15 ){
                //-------------------------------Low 발음 15 - 15%
                if(isLowAlert && (sharedPref.getInt("nTtsModeInt3", 0) == 0)){
                    isSpeak = true;
                    sType = "LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt3","1");
                }
            }
        }else if("VERY_LOW".equals(type)){
            if(level == 10 ){
                //-------------------------------Very Low 발음 10 - 10%
                if(isVeryLowAlert && (sharedPref.getInt("nTtsModeInt2", 0) == 0)){
                    isSpeak = true;
                    sType = "VERY_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt2","1");
                }
            }else if(level ==  7 ){
                //-------------------------------Very Low 발음 7 - 7%
                if(isVeryLowAlert && (sharedPref.getInt("nTtsModeInt1", 0) == 0)){
                    isSpeak = true;
                    sType = "VERY_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt1","1");
                }
            }
        }else if("VERY_VERY_LOW".equals(type)){
            if(level == 5){
                //-------------------------------Very Very Low 발음 5 - 5%
                if(isVeryVeryLowAlert && (sharedPref.getInt("nTtsModeInt5", 0) == 0)){
                    isSpeak = true;
                    sType = "VERY_VERY_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt5","1");
                }
            }else if(level == 2){
                //-------------------------------Very Very Low 발음 2 - 2%
                if(isVeryVeryLowAlert && (sharedPref.getInt("nTtsModeInt6", 0) == 0)){
                    isSpeak = true;
                    sType = "VERY_VERY_LOW";
                    PrefsActivity.saveSettingAsync(context, "nTtsModeInt6","1");
                }
            }
        }

        // From API 29 a full-screen notification opens MainActivity with action tts, the level and
        // sType, unless Do Not Disturb is on. The flag was already written above, so a prompt that
        // Do Not Disturb blocks is not retried at that threshold.
        if(isSpeak) {
            if (Build.VERSION.SDK_INT > 28) {
                if (!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);

                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("ratio", level);
                    notificationIntent.putExtra("action", "tts");
                    notificationIntent.putExtra("sType", sType);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);

                    PendingIntent pendingI;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    // Channel b-channel-low is shared with speakCustomLevel.
                    String id = "b-channel-low";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                            .setContentText(context.getResources().getString(R.string.content_txt_25))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI, true);

                    Notification noti = bld.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)
                    notificationManager.notify(notificationID, noti);
                }
            } else {
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.putExtra("ratio", level);
                mainActivity.putExtra("action", "tts");
                mainActivity.putExtra("sType", sType);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }//end of isSpeak
    }

    /**
     * Spoken prompt for the custom level, used when lowsel is on. It fires only while nTCust is 0
     * and forwards type as sType. checkLowBatteryAlert clears nTCust once the level rises above
     * nClvl.
     */
    private void speakCustomLevel(final Context context, String type, int level, SharedPreferences pref){
        //within the level, set once Toast.
        if(pref.getInt("nTCust", 0)==0) {
            if (Build.VERSION.SDK_INT > 28) {
                if (!isDoNotDisturbOn()) {
                    final int notificationID = (int) (System.currentTimeMillis() % 10000);

                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.putExtra("ratio", level);
                    notificationIntent.putExtra("action", "tts");
                    notificationIntent.putExtra("sType", type);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra("NOTIFICATION_ID", notificationID);

                    PendingIntent pendingI;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingI = PendingIntent.getActivity(context, notificationID, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String id = "b-channel-low";
                    NotificationChannel mChannel = new NotificationChannel(id, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    NotificationCompat.Builder bld = new NotificationCompat.Builder(context, id)
                            .setContentText(context.getResources().getString(R.string.content_txt_25))
                            .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingI, true);

                    Notification noti = bld.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);//On Version 8 Added)
                    notificationManager.notify(notificationID, noti);
                }
            } else {
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.putExtra("ratio", level);
                mainActivity.putExtra("action", "tts");
                mainActivity.putExtra("sType", type);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
            // Written even when Do Not Disturb blocked the notification, so the prompt waits for
            // the level to rise above nClvl and come back.
            PrefsActivity.saveSettingAsync(context, "nTCust","1");
        }
    }

    /**
     * Builds the status-notification views from the cached readings, chosen by bsd. A value of 0
     * or less gives the detailed layout with temperature, voltage and level, plus an expanded view
     * with current on API 31 and later. A value of 1 gives the compact gauge layout. Values of 2
     * and above build nothing, so the views from an earlier call stay in place.
     */
    private void buildStatusViews(final SharedPreferences pref, Context context){
        int nBarStyleDiv = pref.getInt("bsd", 0);
        if(nBarStyleDiv < 1) {
            notificationView = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);
            if (Build.VERSION.SDK_INT >= 31) {
                notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_for_battery_31);
                expandedNotificationView = new RemoteViews(this.getPackageName(), R.layout.notification_battery_expand);
            } else {
                notificationView = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);
            }
            notificationView.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
            notificationView.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));//TEMPERATURE
            notificationView.setTextViewText(R.id.textView3, context.getString(R.string.content_txt_2));//VOLTAGE
            try {
                // sbi selects one of 19 background drawables for the indicator; values outside 1
                // to 19 leave the layout's own background.
                int background = pref.getInt("sbi", 1);
                switch (background) {
                    case 1:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_1);
                        break;
                    case 2:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_2);
                        break;
                    case 3:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_3);
                        break;
                    case 4:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_4);
                        break;
                    case 5:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_5);
                        break;
                    case 6:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_6);
                        break;
                    case 7:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_7);
                        break;
                    case 8:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_8);
                        break;
                    case 9:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_9);
                        break;
                    case 10:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_10);
                        break;
                    case 11:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_11);
                        break;
                    case 12:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_12);
                        break;
                    case 13:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_13);
                        break;
                    case 14:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_14);
                        break;
                    case 15:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_15);
                        break;
                    case 16:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_16);
                        break;
                    case 17:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_17);
                        break;
                    case 18:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_18);
                        break;
                    case 19:
                        notificationView.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_19);
                        break;
                    default:
                        break; //default action to execute.
                }
            } catch (Exception e){}

            // Tenths of a degree become whole degrees (368 becomes 36). The field keeps the raw
            // value, so a redraw without a fresh intent shows the same reading.
            int celsius = batteryTemperature/10;
            // Fahrenheit is computed from the truncated Celsius value. 10 * fah / 10 equals fah,
            // so Math.round gives whole degrees: 36 becomes 96.8, shown as 97.
            double fah = celsius * (1.8) + 32;
            notificationView.setTextViewText(R.id.topAreatemTxt, String.valueOf(celsius)+"℃" + "  "+String.valueOf(Math.round(10 * fah / 10))+"℉");

            try {
                // Level colour: green at 70 and above, yellow from 21 to 69, red at 20 and below.
                // This uses batteryLevel, the raw level, while the compact layout uses
                // batteryRatio.
                if(batteryLevel>=70){
                    notificationView.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
                }
                if(20< batteryLevel && batteryLevel <70) {
                    notificationView.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
                }
                if(batteryLevel<=20){
                    notificationView.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
                }
            }catch(Exception e){}

            notificationView.setTextViewText(R.id.batterylevel, String.valueOf(batteryLevel)+"%");
            // Volts are rounded to one decimal: 4.123 becomes Math.round(41.23) / 10.0 = 4.1. A
            // missing reading stays -1 and shows as -1.0V.
            notificationView.setTextViewText(R.id.txt_volt, String.valueOf(Math.round( batteryVoltage*10)/10.0) + "V");

            if (Build.VERSION.SDK_INT >= 31) {
                // The expanded view repeats temperature, level and voltage in the same formats as
                // the collapsed one.
                expandedNotificationView.setTextViewText(R.id.topAreatemTxt, String.valueOf(celsius)+"℃" + "  "+String.valueOf(Math.round(10 * fah / 10))+"℉");
                expandedNotificationView.setTextViewText(R.id.batterylevel, String.valueOf(batteryLevel)+"%");
                expandedNotificationView.setTextViewText(R.id.txt_volt, String.valueOf(Math.round(batteryVoltage*10.0)/10.0)+"V");

                // BATTERY_PROPERTY_CURRENT_NOW is reported in microamps, so dividing by 1000 gives
                // mA: -1250000 becomes -1250.0 mA. Results of exactly 0, 1 or -1 mA are shown as
                // "-- mA".
                BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
                double crtAmp = (double)bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000 ;// mA
                if(crtAmp == 1.0 || crtAmp == -1.0 || crtAmp == 0.0){
                    expandedNotificationView.setTextViewText(R.id.ampereTxt, "-- mA");
                }else {
                    expandedNotificationView.setTextViewText(R.id.ampereTxt, crtAmp + " mA");
                }
            }
        } else if(nBarStyleDiv < 2) {
            // Compact style: ratio text, plug icons and the same ten-bar gauge the widgets use.
            notificationView = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery2);

            try{
                int background = pref.getInt("sbi",1);
                switch(background) {
                    case 1:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_1);
                        break;
                    case 2:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_2);
                        break;
                    case 3:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_3);
                        break;
                    case 4:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_4);
                        break;
                    case 5:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_5);
                        break;
                    case 6:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_6);
                        break;
                    case 7:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_7);
                        break;
                    case 8:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_8);
                        break;
                    case 9:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_9);
                        break;
                    case 10:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_10);
                        break;
                    case 11:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_11);
                        break;
                    case 12:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_12);
                        break;
                    case 13:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_13);
                        break;
                    case 14:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_14);
                        break;
                    case 15:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_15);
                        break;
                    case 16:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_16);
                        break;
                    case 17:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_17);
                        break;
                    case 18:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_18);
                        break;
                    case 19:
                        notificationView.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_19);
                        break;
                    default: break; //default action to execute.
                }
            }catch(Exception e){}

            notificationView.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryRatio)+"%");
            // The plug icons show for AC, USB or wireless, or whenever the status says charging; a
            // dock plug with any other status leaves them hidden.
            if(plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS || chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING){
                notificationView.setViewVisibility(R.id.pluginImage, View.VISIBLE);
                notificationView.setViewVisibility(R.id.pluginImage2, View.VISIBLE);
                notificationView.setViewVisibility(R.id.pluginImage3, View.VISIBLE);
            }else{
                notificationView.setViewVisibility(R.id.pluginImage, View.INVISIBLE);
                notificationView.setViewVisibility(R.id.pluginImage2, View.INVISIBLE);
                notificationView.setViewVisibility(R.id.pluginImage3, View.INVISIBLE);
            }

            // The gauge is drawn from batteryRatio with the same rules as the widgets.
            updateBarImages(notificationView, batteryRatio);
        }
    }

    /**
     * Draws a ten-segment gauge into widet_bar1 to widet_bar10. A colour helper fills the lower
     * bars, then the bars above the level get the empty image. Below 90, the number of lit bars is
     * the tens digit: 45 lights bars 1 to 4 in yellow and 85 lights 1 to 8 in green, while 90 and
     * above light all ten. Lit bars are red below 40, yellow from 40 to 69 and green from 70.
     */
    private void updateBarImages(RemoteViews views, int rate){
        try {
            // Below 10, including negative values, no bar is lit and bar 1 gets the red empty
            // image.
            if (rate < 10) {
                setBarsRed(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_empty_red_xml);//empty Red
            } else if (rate < 20) {
                setBarsRed(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 30) {
                setBarsRed(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 40) {//30~39
                setBarsRed(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 50) {//40~49
                setBarsYellow(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 60) {
                setBarsYellow(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 70) {
                setBarsYellow(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 80) {
                setBarsGreen(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 90) {
                setBarsGreen(views);
                views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
                views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);

            } else if (rate < 95) {
                setBarsGreen(views);

            } else if (rate >= 95){ //Full
                setBarsGreen(views);
            }
        }catch(Exception e){
                e.printStackTrace();
            }
        }

    /**
     * Fills all ten bars green; callers then empty the bars above the level.
     */
    private void setBarsGreen(RemoteViews views) {
        views.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_green_xml);
        views.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_green_xml);
    }

    /**
     * Fills bars 1 to 4 red. The caller then empties bar 4 and above as the level needs, leaving
     * three lit at 30 to 39.
     */
    private void setBarsRed(RemoteViews views){
        views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_red_xml);
        views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_red_xml);
        views.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_red_xml);
        views.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_red_xml);
    }

    /**
     * Fills bars 1 to 7 yellow, enough for 60 to 69, which lights six after the caller empties bar
     * 7.
     */
    private void setBarsYellow(RemoteViews views){
        views.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_yellow_xml);
        views.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_yellow_xml);
    }

    /**
     * Picks the spoken prompt from the raw EXTRA_LEVEL of the intent. With lowsel on, only a level
     * exactly equal to nClvl (default 5) calls speakCustomLevel. Otherwise the eight fixed levels
     * go to speakLowBattery by band. Because the match must be exact, a jump across a threshold,
     * say from 31 to 29, speaks nothing for 30.
     */
    void speakBatteryStatus(final Context context, final Intent intent) {
        try {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Only the discharging and not-charging statuses pass; charging, full and unknown are
            // skipped.
            if (status != BatteryManager.BATTERY_STATUS_CHARGING && (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {//충전중 X //한번만
                SharedPreferences pref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
                if (pref.getInt("lowsel", 0) > 0) {// 배터리 저전력 모드 on이면  뉴 알림음 실행.
                    int clvl = pref.getInt("nClvl", 5);
                    if (clvl == level) {
                        this.speakCustomLevel(context, "LOW", level, pref);
                    }
                } else {// 원래방송으로.
                    //level percent pronunciation
                    if (level == 5 || level == 2) {
                        this.speakLowBattery(context, "VERY_VERY_LOW", level);
                    } else if (level == 10 || level == 7) {//VERY LOW
                        this.speakLowBattery(context, "VERY_LOW", level);
                    } else if (level == 20 || level == 15) {//LOW
                        this.speakLowBattery(context, "LOW", level);
                    } else if (level == 30 || level == 25) { ///FIRST
                        this.speakLowBattery(context, "FIRST_LOW", level);
                    }
                }
            }
        }catch(Exception e){}
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws UnsupportedOperationException, so clients can only start this
        // service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later the service enters the foreground at once with a placeholder, level
        // 0 and temperature 0, before any reading exists. getStatusIcon then returns the 0
        // drawable of the chosen style until a battery change replaces the notification.
        if (Build.VERSION.SDK_INT >= 26) {//API 26 이상.
            showForegroundNotification(getApplicationContext(),0,0.0,0.0);
        }
    }
    @Override
    public void onDestroy() {
        // Any exception here is caught so that super.onDestroy and the alarm still run. Examples
        // are a receiver that was never registered, or a context field still null because no
        // broadcast arrived. In either case the cancel of notificationId is skipped.
        try {
            unregisterReceiver(batteryReceiver);
            notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
            if(notificationManager!=null){
                notificationManager.cancel(notificationId);
            }
        }catch(Exception e){
        }
        super.onDestroy();
        // Where canScheduleExactAlarms allows it, a broadcast to ServiceAlarmReceiver is scheduled
        // after the service is gone.
        if (canScheduleExactAlarms(this)) {
            scheduleAlarm(this, "onDestroy");
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reposts the placeholder foreground notification before re-registering
        // the receiver.
        if (Build.VERSION.SDK_INT >= 26) {//API 26 이상.
            showForegroundNotification(getApplicationContext(),0,0.0,0.0);
        }
        // Every start command registers the receiver anew, replacing the earlier registration.
        registerBatteryReceiver();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, the receiver is registered anew and a restart alarm
        // is set.
        registerBatteryReceiver();
        super.onTaskRemoved(rootIntent);
        if (canScheduleExactAlarms(this)) {
            scheduleAlarm(this, "onTaskRemoved");
        }
    }

    /**
     * Decides whether onDestroy and onTaskRemoved schedule the alarm. API 31 and below always
     * answer true, later versions ask AlarmManager.canScheduleExactAlarms, and an exception
     * answers false. On API 31 and later scheduleAlarm checks again to choose between an exact
     * alarm and a window.
     */
    private boolean canScheduleExactAlarms(Context context) {
        boolean ret = false;
        try {
            if (Build.VERSION.SDK_INT <= 31) {
                return true;
            } else {
                AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
                ret = am.canScheduleExactAlarms();
            }
        }catch(Exception e){}
        return ret;
    }

    /**
     * Copies the readings of a battery intent into the fields and runs the checks for each
     * reading. It first re-arms the low-battery flags, then checks either the temperature limits
     * (when nIsTm is on) or the health alerts (when it is off). Nothing changes if EXTRA_PRESENT
     * is false or missing, so callers may pass intents without battery extras. It must run before
     * anything that reads the cached fields for the same event.
     */
    private void processBatteryIntent(Context context, Intent intent){

        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        if(present) {
            plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            chargeStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryTemperature = intent.getIntExtra("temperature",-1);
            batteryHealth = intent.getIntExtra("health", -1);

            batteryVoltage = intent.getIntExtra("voltage",-1);

            batteryRatio = batteryLevel * 100 / batteryScale;
            // Voltage arrives in millivolts, so 4123 becomes 4.123 V. The -1 used for a missing
            // value is left unchanged.
            if(batteryVoltage > 0.0) {batteryVoltage = batteryVoltage / 1000.0;}

            // Runs for every present battery intent, before the temperature and health checks.
            checkLowBatteryAlert(context, batteryLevel);
            final SharedPreferences sharedPref = context.getSharedPreferences("PM_PREF",MODE_PRIVATE);
            // A value of 2 or more for nBatteryStatusCautionAlert turns the health alerts off.
            int notiAlertFlag = sharedPref.getInt("nBatteryStatusCautionAlert", 0);

            boolean isTmOption = sharedPref.getBoolean("nIsTm",false);
            if(isTmOption) {
                // The integer division happens before widening to double, so 368 gives 36.0; all
                // comparisons below use whole degrees.
                double temp = batteryTemperature/10;
                // When either alert flag is set, no new alert is raised;
                // this only clears whichever flag's condition has passed. Default thresholds are
                // 19 °C for low and 35 °C for high.
                if (sharedPref.getBoolean("nIsTa", false) || sharedPref.getBoolean("nIsTh", false)) {
                    // Example with the defaults: after a low alert, 20 degrees (above 19) clears
                    // nIsTa; after a high alert, 34 (below 35) clears nIsTh. At most one flag is
                    // cleared per event.
                    if ((int) temp > sharedPref.getInt("ntl", 19) && sharedPref.getBoolean("nIsTa", false)) {
                        if (sharedPref.getBoolean("nIsTa", false)) {//min
                            PrefsActivity.saveSettingAsync(context, "nIsTa", "0");
                        }
                    } else if ((int) temp < sharedPref.getInt("ntm", 35) && sharedPref.getBoolean("nIsTh", false)) {
                        if (sharedPref.getBoolean("nIsTh", false)) {//max
                            PrefsActivity.saveSettingAsync(context, "nIsTh", "0");
                        }
                    }
                } else {
                    // Display text: 36.0 gives "36℃", and 32 + 1.8 * 36 = 96.8 is rounded to
                    // "(97℉)".
                    String temper = String.valueOf(Math.round(temp))+"℃";
                    temper += "("+String.valueOf(Math.round(10 * (32 + 1.8*(temp)) / 10))+"℉)";
                    
                    // With no flag set, a reading at or below ntl (default 19) raises the MIN
                    // alert; otherwise a reading at or above ntm (default 35) raises the MAX
                    // alert. For 36 with the defaults, the MAX alert fires and sets nIsTh.
                    if((int) temp <= sharedPref.getInt("ntl", 19) && !sharedPref.getBoolean("nIsTa", false)) {
                        showTemperatureAlert(context, temper, "MIN");
                    }else if ((int) temp >= sharedPref.getInt("ntm", 35) && !sharedPref.getBoolean("nIsTh", false)){
                        showTemperatureAlert(context, temper, "MAX");
                    }
                }
            }else {
                // Only overheat, over-voltage and cold raise an alert; any other health code,
                // including the -1 default, raises nothing.
                if (notiAlertFlag < 2) {//light Flag
                    if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        showDangerAlert(context, BatteryManager.BATTERY_HEALTH_OVERHEAT);//3
                    } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {//5. 배터리 전압이 높음
                        showDangerAlert(context, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE);
                    } else if (batteryHealth == BatteryManager.BATTERY_HEALTH_COLD) {//7. 배터리가 차가운 상태
                        showDangerAlert(context, BatteryManager.BATTERY_HEALTH_COLD);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the status views and then reposts the persistent notification. The level
     * parameter is the level used for the icon. Any failure is swallowed so the receiver keeps
     * running.
     */
    public void showForegroundNotification(final Context context, int level, double temperature, double voltage) {
        try {
            final SharedPreferences pref = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
            notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

            //--------------------------------
            buildStatusViews(pref, context);

            //--------------------------------
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent ;
            if (Build.VERSION.SDK_INT >= 31) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent to MainActivity
                // for every repost.
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            // From API 31 the custom views sit inside the system decoration. The expanded view is
            // whatever buildStatusViews last built for style 0, or null if it has built none.
            if (Build.VERSION.SDK_INT >= 31) {//API 31, Android 12 이상.

                String id = "b_channel_bar";
                String name = context.getResources().getString(R.string.content_txt_43);
                // IMPORTANCE_LOW keeps this channel silent, and no badge is shown. The API 31 and
                // later branch and the API 26 to 30 branch use the same channel id.
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

                mChannel.setDescription(context.getResources().getString(R.string.cont_44));
                mChannel.setShowBadge(false);

                final NotificationManager notificationManager = (NotificationManager)this.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);// On Version 8 Added)

                NotificationCompat.Builder bld = new NotificationCompat.Builder(this, id)
                        .setAutoCancel(false)
                        .setSmallIcon(getStatusIcon(level, temperature))
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(notificationView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomBigContentView(expandedNotificationView);

                Notification noti = bld.build();
                noti.flags |= Notification.FLAG_NO_CLEAR;
                // startForeground with the fixed foregroundId keeps the service in the foreground
                // and replaces the previous status notification.
                startForeground(foregroundId, noti);

            }else if(Build.VERSION.SDK_INT >= 26) {//API 26 ~ 30
                String id = "b_channel_bar";
                String name = context.getResources().getString(R.string.content_txt_43);
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

                mChannel.setDescription(context.getResources().getString(R.string.cont_44));
                mChannel.setShowBadge(false);

                final NotificationManager notificationManager = (NotificationManager)this.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);// On Version 8 Added)

                // API 26 to 30 use a plain custom content view with content_txt_45 as the title
                // and no timestamp.
                NotificationCompat.Builder bld = new NotificationCompat.Builder(this, id)
                        .setContentTitle(context.getResources().getString(R.string.content_txt_45))
                        .setAutoCancel(false)
                        .setShowWhen(false)
                        .setSmallIcon(getStatusIcon(level, temperature))
                        .setContentIntent(pendingIntent)
                        .setContent(notificationView);

                Notification noti = bld.build();
                noti.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(foregroundId, noti);
            }else{
                // Below API 26 there is no startForeground call here; the notification is posted
                // with notificationId, which onDestroy cancels.
                Notification noti;
                Notification.Builder bld = new Notification.Builder(context).setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(getStatusIcon(level, temperature))
                        .setContentIntent(pendingIntent)
                        .setContent(notificationView);
                noti = bld.build();
                noti.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(notificationId, noti);
            }
        }catch(Exception e){
        }
    }

    /**
     * Maps a percentage to battery drawable b_1 to b_100; any other value, including 0 and
     * negatives, gives b_0. From API 33 the number drawables from getNumberIconApi33 are returned
     * instead.
     */
    public int getBatteryIcon(int rate){
        if(Build.VERSION.SDK_INT>=33){
            return getNumberIconApi33(rate);
        }
        switch(rate){
            case 1: return R.drawable.b_1;
            case 2: return R.drawable.b_2;
            case 3: return R.drawable.b_3;
            case 4: return R.drawable.b_4;
            case 5: return R.drawable.b_5;
            case 6: return R.drawable.b_6;
            case 7: return R.drawable.b_7;
            case 8: return R.drawable.b_8;
            case 9: return R.drawable.b_9;
            case 10: return R.drawable.b_10;
            case 11: return R.drawable.b_11;
            case 12: return R.drawable.b_12;
            case 13: return R.drawable.b_13;
            case 14: return R.drawable.b_14;
            case 15: return R.drawable.b_15;
            case 16: return R.drawable.b_16;
            case 17: return R.drawable.b_17;
            case 18: return R.drawable.b_18;
            case 19: return R.drawable.b_19;
            case 20: return R.drawable.b_20;
            case 21: return R.drawable.b_21;
            case 22: return R.drawable.b_22;
            case 23: return R.drawable.b_23;
            case 24: return R.drawable.b_24;
            case 25: return R.drawable.b_25;
            case 26: return R.drawable.b_26;
            case 27: return R.drawable.b_27;
            case 28: return R.drawable.b_28;
            case 29: return R.drawable.b_29;
            case 30: return R.drawable.b_30;
            case 31: return R.drawable.b_31;
            case 32: return R.drawable.b_32;
            case 33: return R.drawable.b_33;
            case 34: return R.drawable.b_34;
            case 35: return R.drawable.b_35;
            case 36: return R.drawable.b_36;
            case 37: return R.drawable.b_37;
            case 38: return R.drawable.b_38;
            case 39: return R.drawable.b_39;
            case 40: return R.drawable.b_40;
            case 41: return R.drawable.b_41;
            case 42: return R.drawable.b_42;
            case 43: return R.drawable.b_43;
            case 44: return R.drawable.b_44;
            case 45: return R.drawable.b_45;
            case 46: return R.drawable.b_46;
            case 47: return R.drawable.b_47;
            case 48: return R.drawable.b_48;
            case 49: return R.drawable.b_49;
            case 50: return R.drawable.b_50;
            case 51: return R.drawable.b_51;
            case 52: return R.drawable.b_52;
            case 53: return R.drawable.b_53;
            case 54: return R.drawable.b_54;
            case 55: return R.drawable.b_55;
            case 56: return R.drawable.b_56;
            case 57: return R.drawable.b_57;
            case 58: return R.drawable.b_58;
            case 59: return R.drawable.b_59;
            case 60: return R.drawable.b_60;
            case 61: return R.drawable.b_61;
            case 62: return R.drawable.b_62;
            case 63: return R.drawable.b_63;
            case 64: return R.drawable.b_64;
            case 65: return R.drawable.b_65;
            case 66: return R.drawable.b_66;
            case 67: return R.drawable.b_67;
            case 68: return R.drawable.b_68;
            case 69: return R.drawable.b_69;
            case 70: return R.drawable.b_70;
            case 71: return R.drawable.b_71;
            case 72: return R.drawable.b_72;
            case 73: return R.drawable.b_73;
            case 74: return R.drawable.b_74;
            case 75: return R.drawable.b_75;
            case 76: return R.drawable.b_76;
            case 77: return R.drawable.b_77;
            case 78: return R.drawable.b_78;
            case 79: return R.drawable.b_79;
            case 80: return R.drawable.b_80;
            case 81: return R.drawable.b_81;
            case 82: return R.drawable.b_82;
            case 83: return R.drawable.b_83;
            case 84: return R.drawable.b_84;
            case 85: return R.drawable.b_85;
            case 86: return R.drawable.b_86;
            case 87: return R.drawable.b_87;
            case 88: return R.drawable.b_88;
            case 89: return R.drawable.b_89;
            case 90: return R.drawable.b_90;
            case 91: return R.drawable.b_91;
            case 92: return R.drawable.b_92;
            case 93: return R.drawable.b_93;
            case 94: return R.drawable.b_94;
            case 95: return R.drawable.b_95;
            case 96: return R.drawable.b_96;
            case 97: return R.drawable.b_97;
            case 98: return R.drawable.b_98;
            case 99: return R.drawable.b_99;
            case 100: return R.drawable.b_100;
            default:return R.drawable.b_0;
        }
    }

    /**
     * Circle drawables c_1 to c_100 for 1 to 100; any other value gives c_0.
     */
    public int getCircleIcon(int rate) {//circle
        switch (rate) {
            case 1:
                return R.drawable.c_1;
            case 2:
                return R.drawable.c_2;
            case 3:
                return R.drawable.c_3;
            case 4:
                return R.drawable.c_4;
            case 5:
                return R.drawable.c_5;
            case 6:
                return R.drawable.c_6;
            case 7:
                return R.drawable.c_7;
            case 8:
                return R.drawable.c_8;
            case 9:
                return R.drawable.c_9;
            case 10:
                return R.drawable.c_10;
            case 11:
                return R.drawable.c_11;
            case 12:
                return R.drawable.c_12;
            case 13:
                return R.drawable.c_13;
            case 14:
                return R.drawable.c_14;
            case 15:
                return R.drawable.c_15;
            case 16:
                return R.drawable.c_16;
            case 17:
                return R.drawable.c_17;
            case 18:
                return R.drawable.c_18;
            case 19:
                return R.drawable.c_19;
            case 20:
                return R.drawable.c_20;
            case 21:
                return R.drawable.c_21;
            case 22:
                return R.drawable.c_22;
            case 23:
                return R.drawable.c_23;
            case 24:
                return R.drawable.c_24;
            case 25:
                return R.drawable.c_25;
            case 26:
                return R.drawable.c_26;
            case 27:
                return R.drawable.c_27;
            case 28:
                return R.drawable.c_28;
            case 29:
                return R.drawable.c_29;
            case 30:
                return R.drawable.c_30;
            case 31:
                return R.drawable.c_31;
            case 32:
                return R.drawable.c_32;
            case 33:
                return R.drawable.c_33;
            case 34:
                return R.drawable.c_34;
            case 35:
                return R.drawable.c_35;
            case 36:
                return R.drawable.c_36;
            case 37:
                return R.drawable.c_37;
            case 38:
                return R.drawable.c_38;
            case 39:
                return R.drawable.c_39;
            case 40:
                return R.drawable.c_40;
            case 41:
                return R.drawable.c_41;
            case 42:
                return R.drawable.c_42;
            case 43:
                return R.drawable.c_43;
            case 44:
                return R.drawable.c_44;
            case 45:
                return R.drawable.c_45;
            case 46:
                return R.drawable.c_46;
            case 47:
                return R.drawable.c_47;
            case 48:
                return R.drawable.c_48;
            case 49:
                return R.drawable.c_49;
            case 50:
                return R.drawable.c_50;
            case 51:
                return R.drawable.c_51;
            case 52:
                return R.drawable.c_52;
            case 53:
                return R.drawable.c_53;
            case 54:
                return R.drawable.c_54;
            case 55:
                return R.drawable.c_55;
            case 56:
                return R.drawable.c_56;
            case 57:
                return R.drawable.c_57;
            case 58:
                return R.drawable.c_58;
            case 59:
                return R.drawable.c_59;
            case 60:
                return R.drawable.c_60;
            case 61:
                return R.drawable.c_61;
            case 62:
                return R.drawable.c_62;
            case 63:
                return R.drawable.c_63;
            case 64:
                return R.drawable.c_64;
            case 65:
                return R.drawable.c_65;
            case 66:
                return R.drawable.c_66;
            case 67:
                return R.drawable.c_67;
            case 68:
                return R.drawable.c_68;
            case 69:
                return R.drawable.c_69;
            case 70:
                return R.drawable.c_70;
            case 71:
                return R.drawable.c_71;
            case 72:
                return R.drawable.c_72;
            case 73:
                return R.drawable.c_73;
            case 74:
                return R.drawable.c_74;
            case 75:
                return R.drawable.c_75;
            case 76:
                return R.drawable.c_76;
            case 77:
                return R.drawable.c_77;
            case 78:
                return R.drawable.c_78;
            case 79:
                return R.drawable.c_79;
            case 80:
                return R.drawable.c_80;
            case 81:
                return R.drawable.c_81;
            case 82:
                return R.drawable.c_82;
            case 83:
                return R.drawable.c_83;
            case 84:
                return R.drawable.c_84;
            case 85:
                return R.drawable.c_85;
            case 86:
                return R.drawable.c_86;
            case 87:
                return R.drawable.c_87;
            case 88:
                return R.drawable.c_88;
            case 89:
                return R.drawable.c_89;
            case 90:
                return R.drawable.c_90;
            case 91:
                return R.drawable.c_91;
            case 92:
                return R.drawable.c_92;
            case 93:
                return R.drawable.c_93;
            case 94:
                return R.drawable.c_94;
            case 95:
                return R.drawable.c_95;
            case 96:
                return R.drawable.c_96;
            case 97:
                return R.drawable.c_97;
            case 98:
                return R.drawable.c_98;
            case 99:
                return R.drawable.c_99;
            case 100:
                return R.drawable.c_100;
            default:
                return R.drawable.c_0;
        }
    }//Circle
    /**
     * Number drawables nu_1 to nu_100, which getBatteryIcon returns from API 33; any other value
     * gives nu_0.
     */
    public int getNumberIconApi33(int rate) {
        switch (rate) {
            case 1:
                return R.drawable.nu_1;
            case 2:
                return R.drawable.nu_2;
            case 3:
                return R.drawable.nu_3;
            case 4:
                return R.drawable.nu_4;
            case 5:
                return R.drawable.nu_5;
            case 6:
                return R.drawable.nu_6;
            case 7:
                return R.drawable.nu_7;
            case 8:
                return R.drawable.nu_8;
            case 9:
                return R.drawable.nu_9;
            case 10:
                return R.drawable.nu_10;
            case 11:
                return R.drawable.nu_11;
            case 12:
                return R.drawable.nu_12;
            case 13:
                return R.drawable.nu_13;
            case 14:
                return R.drawable.nu_14;
            case 15:
                return R.drawable.nu_15;
            case 16:
                return R.drawable.nu_16;
            case 17:
                return R.drawable.nu_17;
            case 18:
                return R.drawable.nu_18;
            case 19:
                return R.drawable.nu_19;
            case 20:
                return R.drawable.nu_20;
            case 21:
                return R.drawable.nu_21;
            case 22:
                return R.drawable.nu_22;
            case 23:
                return R.drawable.nu_23;
            case 24:
                return R.drawable.nu_24;
            case 25:
                return R.drawable.nu_25;
            case 26:
                return R.drawable.nu_26;
            case 27:
                return R.drawable.nu_27;
            case 28:
                return R.drawable.nu_28;
            case 29:
                return R.drawable.nu_29;
            case 30:
                return R.drawable.nu_30;
            case 31:
                return R.drawable.nu_31;
            case 32:
                return R.drawable.nu_32;
            case 33:
                return R.drawable.nu_33;
            case 34:
                return R.drawable.nu_34;
            case 35:
                return R.drawable.nu_35;
            case 36:
                return R.drawable.nu_36;
            case 37:
                return R.drawable.nu_37;
            case 38:
                return R.drawable.nu_38;
            case 39:
                return R.drawable.nu_39;
            case 40:
                return R.drawable.nu_40;
            case 41:
                return R.drawable.nu_41;
            case 42:
                return R.drawable.nu_42;
            case 43:
                return R.drawable.nu_43;
            case 44:
                return R.drawable.nu_44;
            case 45:
                return R.drawable.nu_45;
            case 46:
                return R.drawable.nu_46;
            case 47:
                return R.drawable.nu_47;
            case 48:
                return R.drawable.nu_48;
            case 49:
                return R.drawable.nu_49;
            case 50:
                return R.drawable.nu_50;
            case 51:
                return R.drawable.nu_51;
            case 52:
                return R.drawable.nu_52;
            case 53:
                return R.drawable.nu_53;
            case 54:
                return R.drawable.nu_54;
            case 55:
                return R.drawable.nu_55;
            case 56:
                return R.drawable.nu_56;
            case 57:
                return R.drawable.nu_57;
            case 58:
                return R.drawable.nu_58;
            case 59:
                return R.drawable.nu_59;
            case 60:
                return R.drawable.nu_60;
            case 61:
                return R.drawable.nu_61;
            case 62:
                return R.drawable.nu_62;
            case 63:
                return R.drawable.nu_63;
            case 64:
                return R.drawable.nu_64;
            case 65:
                return R.drawable.nu_65;
            case 66:
                return R.drawable.nu_66;
            case 67:
                return R.drawable.nu_67;
            case 68:
                return R.drawable.nu_68;
            case 69:
                return R.drawable.nu_69;
            case 70:
                return R.drawable.nu_70;
            case 71:
                return R.drawable.nu_71;
            case 72:
                return R.drawable.nu_72;
            case 73:
                return R.drawable.nu_73;
            case 74:
                return R.drawable.nu_74;
            case 75:
                return R.drawable.nu_75;
            case 76:
                return R.drawable.nu_76;
            case 77:
                return R.drawable.nu_77;
            case 78:
                return R.drawable.nu_78;
            case 79:
                return R.drawable.nu_79;
            case 80:
                return R.drawable.nu_80;
            case 81:
                return R.drawable.nu_81;
            case 82:
                return R.drawable.nu_82;
            case 83:
                return R.drawable.nu_83;
            case 84:
                return R.drawable.nu_84;
            case 85:
                return R.drawable.nu_85;
            case 86:
                return R.drawable.nu_86;
            case 87:
                return R.drawable.nu_87;
            case 88:
                return R.drawable.nu_88;
            case 89:
                return R.drawable.nu_89;
            case 90:
                return R.drawable.nu_90;
            case 91:
                return R.drawable.nu_91;
            case 92:
                return R.drawable.nu_92;
            case 93:
                return R.drawable.nu_93;
            case 94:
                return R.drawable.nu_94;
            case 95:
                return R.drawable.nu_95;
            case 96:
                return R.drawable.nu_96;
            case 97:
                return R.drawable.nu_97;
            case 98:
                return R.drawable.nu_98;
            case 99:
                return R.drawable.nu_99;
            case 100:
                return R.drawable.nu_100;
            default:
                return R.drawable.nu_0;
        }
    }//Number 33
    /**
     * Number drawables n_1 to n_100 for style 1, used on every API level; any other value gives
     * n_0.
     */
    public int getNumberIcon(int rate){
        switch(rate){
            case 1: return R.drawable.n_1;
            case 2: return R.drawable.n_2;
            case 3: return R.drawable.n_3;
            case 4: return R.drawable.n_4;
            case 5: return R.drawable.n_5;
            case 6: return R.drawable.n_6;
            case 7: return R.drawable.n_7;
            case 8: return R.drawable.n_8;
            case 9: return R.drawable.n_9;
            case 10: return R.drawable.n_10;
            case 11: return R.drawable.n_11;
            case 12: return R.drawable.n_12;
            case 13: return R.drawable.n_13;
            case 14: return R.drawable.n_14;
            case 15: return R.drawable.n_15;
            case 16: return R.drawable.n_16;
            case 17: return R.drawable.n_17;
            case 18: return R.drawable.n_18;
            case 19: return R.drawable.n_19;
            case 20: return R.drawable.n_20;
            case 21: return R.drawable.n_21;
            case 22: return R.drawable.n_22;
            case 23: return R.drawable.n_23;
            case 24: return R.drawable.n_24;
            case 25: return R.drawable.n_25;
            case 26: return R.drawable.n_26;
            case 27: return R.drawable.n_27;
            case 28: return R.drawable.n_28;
            case 29: return R.drawable.n_29;
            case 30: return R.drawable.n_30;
            case 31: return R.drawable.n_31;
            case 32: return R.drawable.n_32;
            case 33: return R.drawable.n_33;
            case 34: return R.drawable.n_34;
            case 35: return R.drawable.n_35;
            case 36: return R.drawable.n_36;
            case 37: return R.drawable.n_37;
            case 38: return R.drawable.n_38;
            case 39: return R.drawable.n_39;
            case 40: return R.drawable.n_40;
            case 41: return R.drawable.n_41;
            case 42: return R.drawable.n_42;
            case 43: return R.drawable.n_43;
            case 44: return R.drawable.n_44;
            case 45: return R.drawable.n_45;
            case 46: return R.drawable.n_46;
            case 47: return R.drawable.n_47;
            case 48: return R.drawable.n_48;
            case 49: return R.drawable.n_49;
            case 50: return R.drawable.n_50;
            case 51: return R.drawable.n_51;
            case 52: return R.drawable.n_52;
            case 53: return R.drawable.n_53;
            case 54: return R.drawable.n_54;
            case 55: return R.drawable.n_55;
            case 56: return R.drawable.n_56;
            case 57: return R.drawable.n_57;
            case 58: return R.drawable.n_58;
            case 59: return R.drawable.n_59;
            case 60: return R.drawable.n_60;
            case 61: return R.drawable.n_61;
            case 62: return R.drawable.n_62;
            case 63: return R.drawable.n_63;
            case 64: return R.drawable.n_64;
            case 65: return R.drawable.n_65;
            case 66: return R.drawable.n_66;
            case 67: return R.drawable.n_67;
            case 68: return R.drawable.n_68;
            case 69: return R.drawable.n_69;
            case 70: return R.drawable.n_70;
            case 71: return R.drawable.n_71;
            case 72: return R.drawable.n_72;
            case 73: return R.drawable.n_73;
            case 74: return R.drawable.n_74;
            case 75: return R.drawable.n_75;
            case 76: return R.drawable.n_76;
            case 77: return R.drawable.n_77;
            case 78: return R.drawable.n_78;
            case 79: return R.drawable.n_79;
            case 80: return R.drawable.n_80;
            case 81: return R.drawable.n_81;
            case 82: return R.drawable.n_82;
            case 83: return R.drawable.n_83;
            case 84: return R.drawable.n_84;
            case 85: return R.drawable.n_85;
            case 86: return R.drawable.n_86;
            case 87: return R.drawable.n_87;
            case 88: return R.drawable.n_88;
            case 89: return R.drawable.n_89;
            case 90: return R.drawable.n_90;
            case 91: return R.drawable.n_91;
            case 92: return R.drawable.n_92;
            case 93: return R.drawable.n_93;
            case 94: return R.drawable.n_94;
            case 95: return R.drawable.n_95;
            case 96: return R.drawable.n_96;
            case 97: return R.drawable.n_97;
            case 98: return R.drawable.n_98;
            case 99: return R.drawable.n_99;
            case 100: return R.drawable.n_100;
            default:return R.drawable.n_0;
        }
    }//Number
    /**
     * Wave drawables w_1 to w_100 for style 3; any other value gives w_0.
     */
    public int getWaveIcon(int rate){//wave
        switch(rate){
            case 1: return R.drawable.w_1;
            case 2: return R.drawable.w_2;
            case 3: return R.drawable.w_3;
            case 4: return R.drawable.w_4;
            case 5: return R.drawable.w_5;
            case 6: return R.drawable.w_6;
            case 7: return R.drawable.w_7;
            case 8: return R.drawable.w_8;
            case 9: return R.drawable.w_9;
            case 10: return R.drawable.w_10;
            case 11: return R.drawable.w_11;
            case 12: return R.drawable.w_12;
            case 13: return R.drawable.w_13;
            case 14: return R.drawable.w_14;
            case 15: return R.drawable.w_15;
            case 16: return R.drawable.w_16;
            case 17: return R.drawable.w_17;
            case 18: return R.drawable.w_18;
            case 19: return R.drawable.w_19;
            case 20: return R.drawable.w_20;
            case 21: return R.drawable.w_21;
            case 22: return R.drawable.w_22;
            case 23: return R.drawable.w_23;
            case 24: return R.drawable.w_24;
            case 25: return R.drawable.w_25;
            case 26: return R.drawable.w_26;
            case 27: return R.drawable.w_27;
            case 28: return R.drawable.w_28;
            case 29: return R.drawable.w_29;
            case 30: return R.drawable.w_30;
            case 31: return R.drawable.w_31;
            case 32: return R.drawable.w_32;
            case 33: return R.drawable.w_33;
            case 34: return R.drawable.w_34;
            case 35: return R.drawable.w_35;
            case 36: return R.drawable.w_36;
            case 37: return R.drawable.w_37;
            case 38: return R.drawable.w_38;
            case 39: return R.drawable.w_39;
            case 40: return R.drawable.w_40;
            case 41: return R.drawable.w_41;
            case 42: return R.drawable.w_42;
            case 43: return R.drawable.w_43;
            case 44: return R.drawable.w_44;
            case 45: return R.drawable.w_45;
            case 46: return R.drawable.w_46;
            case 47: return R.drawable.w_47;
            case 48: return R.drawable.w_48;
            case 49: return R.drawable.w_49;
            case 50: return R.drawable.w_50;
            case 51: return R.drawable.w_51;
            case 52: return R.drawable.w_52;
            case 53: return R.drawable.w_53;
            case 54: return R.drawable.w_54;
            case 55: return R.drawable.w_55;
            case 56: return R.drawable.w_56;
            case 57: return R.drawable.w_57;
            case 58: return R.drawable.w_58;
            case 59: return R.drawable.w_59;
            case 60: return R.drawable.w_60;
            case 61: return R.drawable.w_61;
            case 62: return R.drawable.w_62;
            case 63: return R.drawable.w_63;
            case 64: return R.drawable.w_64;
            case 65: return R.drawable.w_65;
            case 66: return R.drawable.w_66;
            case 67: return R.drawable.w_67;
            case 68: return R.drawable.w_68;
            case 69: return R.drawable.w_69;
            case 70: return R.drawable.w_70;
            case 71: return R.drawable.w_71;
            case 72: return R.drawable.w_72;
            case 73: return R.drawable.w_73;
            case 74: return R.drawable.w_74;
            case 75: return R.drawable.w_75;
            case 76: return R.drawable.w_76;
            case 77: return R.drawable.w_77;
            case 78: return R.drawable.w_78;
            case 79: return R.drawable.w_79;
            case 80: return R.drawable.w_80;
            case 81: return R.drawable.w_81;
            case 82: return R.drawable.w_82;
            case 83: return R.drawable.w_83;
            case 84: return R.drawable.w_84;
            case 85: return R.drawable.w_85;
            case 86: return R.drawable.w_86;
            case 87: return R.drawable.w_87;
            case 88: return R.drawable.w_88;
            case 89: return R.drawable.w_89;
            case 90: return R.drawable.w_90;
            case 91: return R.drawable.w_91;
            case 92: return R.drawable.w_92;
            case 93: return R.drawable.w_93;
            case 94: return R.drawable.w_94;
            case 95: return R.drawable.w_95;
            case 96: return R.drawable.w_96;
            case 97: return R.drawable.w_97;
            case 98: return R.drawable.w_98;
            case 99: return R.drawable.w_99;
            case 100: return R.drawable.w_100;
            default:return R.drawable.w_0;
        }
    }//wave
    /**
     * Temperature drawables t_1 to t_55, keyed by whole degrees Celsius. Zero, negatives and
     * anything above 55 give t_0, so 56 degrees shows the same icon as 0.
     */
    public int getTextIcon(int temp){//TEXT
        switch(temp){
            case 1: return R.drawable.t_1;
            case 2: return R.drawable.t_2;
            case 3: return R.drawable.t_3;
            case 4: return R.drawable.t_4;
            case 5: return R.drawable.t_5;
            case 6: return R.drawable.t_6;
            case 7: return R.drawable.t_7;
            case 8: return R.drawable.t_8;
            case 9: return R.drawable.t_9;
            case 10: return R.drawable.t_10;
            case 11: return R.drawable.t_11;
            case 12: return R.drawable.t_12;
            case 13: return R.drawable.t_13;
            case 14: return R.drawable.t_14;
            case 15: return R.drawable.t_15;
            case 16: return R.drawable.t_16;
            case 17: return R.drawable.t_17;
            case 18: return R.drawable.t_18;
            case 19: return R.drawable.t_19;
            case 20: return R.drawable.t_20;
            case 21: return R.drawable.t_21;
            case 22: return R.drawable.t_22;
            case 23: return R.drawable.t_23;
            case 24: return R.drawable.t_24;
            case 25: return R.drawable.t_25;
            case 26: return R.drawable.t_26;
            case 27: return R.drawable.t_27;
            case 28: return R.drawable.t_28;
            case 29: return R.drawable.t_29;
            case 30: return R.drawable.t_30;
            case 31: return R.drawable.t_31;
            case 32: return R.drawable.t_32;
            case 33: return R.drawable.t_33;
            case 34: return R.drawable.t_34;
            case 35: return R.drawable.t_35;
            case 36: return R.drawable.t_36;
            case 37: return R.drawable.t_37;
            case 38: return R.drawable.t_38;
            case 39: return R.drawable.t_39;
            case 40: return R.drawable.t_40;
            case 41: return R.drawable.t_41;
            case 42: return R.drawable.t_42;
            case 43: return R.drawable.t_43;
            case 44: return R.drawable.t_44;
            case 45: return R.drawable.t_45;
            case 46: return R.drawable.t_46;
            case 47: return R.drawable.t_47;
            case 48: return R.drawable.t_48;
            case 49: return R.drawable.t_49;
            case 50: return R.drawable.t_50;
            case 51: return R.drawable.t_51;
            case 52: return R.drawable.t_52;
            case 53: return R.drawable.t_53;
            case 54: return R.drawable.t_54;
            case 55: return R.drawable.t_55;
            default:return R.drawable.t_0;
        }
    }//TEXT

    /**
     * Chooses the small icon from sBatteryStatus: 4 shows the temperature, 3 the wave, 2 the
     * circle, 1 the number, and 0 or any other value the battery icon. level is the percentage;
     * the placeholder posted by onCreate and onStartCommand passes 0 for both level and
     * temperature.
     */
    public int getStatusIcon(int level,double temperatire){
        try{
            int statusIcon = 0;
            final SharedPreferences pref = getSharedPreferences("PM_PREF",MODE_PRIVATE);
            int selStyle = pref.getInt("sBatteryStatus", 0);
            if(selStyle==4){
                try{
                    // The temperature passed in is in tenths, as the battery broadcast gives it.
                    // So 368 becomes Math.round(36.8) = 37, and getTextIcon returns t_37.
                    statusIcon = Integer.parseInt(String.valueOf(Math.round(temperatire/10)));
                }catch(Exception e){}
                // If parsing failed, statusIcon is still 0 and the result is t_0.
                try{
                    return getTextIcon(statusIcon);
                }catch(NullPointerException ex){
                    return getBatteryIcon(level);
                }
            }
            else if(selStyle==3){return getWaveIcon(level);}
            else if(selStyle==2){return getCircleIcon(level);}
            else if(selStyle==1){return getNumberIcon(level);}
            else if(selStyle==0){return getBatteryIcon(level);}
            else{return getBatteryIcon(level);}
        }catch(NullPointerException e){
        return getBatteryIcon(level);
        }
    }
}
