/*
 * Foreground service that keeps a battery notification up to date. onStartCommand registers a
 * receiver for ACTION_BATTERY_CHANGED. Each broadcast's level, temperature and status go to
 * updateNotification. That method rebuilds a RemoteViews layout with the level, coloured by band,
 * and the temperature in Celsius and Fahrenheit, and takes the small icon from selectIcon, which
 * chooses between two per-percent icon tables. On Android O and later the notification is posted
 * with startForeground on channel "channel01"; earlier versions post it through
 * NotificationManager.notify under notificationId. onDestroy cancels the notification and
 * unregisters the receiver.
 */
package galtetia.mypowermanagement;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BatteryNotificationService extends Service {
    /**
     * Created again on every onStartCommand; being static, it is shared by all instances of the
     * service.
     */
    private static IntentFilter batteryFilter;
    /**
     * Assigned on each updateNotification call and read by onDestroy to cancel the notification
     * posted before O.
     */
    public NotificationManager notificationManager;
    /**
     * Id for the notification posted with notify before O; repeated notify calls with this id
     * replace the earlier notification rather than adding another.
     */
    private static int notificationId = 1005;
    /**
     * A fresh RemoteViews is built on every update, so no text or colour carries over from one
     * update to the next.
     */
    RemoteViews remoteViews;

    /**
     * Registered without a Handler, so onReceive runs on the main thread; each update therefore
     * has to be quick.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // "level", "temperature" and "status" are the extra keys the system's battery
                // broadcast uses; when an extra is missing these fall back to 0, -1 and
                // BATTERY_STATUS_UNKNOWN.
                int curLevel = intent.getIntExtra("level", 0);
                // Read as an int and widened to double; updateNotification divides it by 10,
                // treating the raw value as tenths of a degree Celsius.
                double temperature = intent.getIntExtra("temperature",-1);
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

                boolean isCharging;

                // A full battery counts as charging as well; every other status, unknown included,
                // counts as not charging.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                    isCharging = true;

                } else {
                    isCharging = false;
                }

                // Because of the 0 default, a missing level still updates the notification as 0%;
                // only a negative level skips the update.
                if(curLevel >= 0)
                    updateNotification(context, curLevel, temperature ,isCharging);

            } catch (Exception e) {
            }

        }
    };


    /**
     * Picks the icon table from the int "sBatteryStatus" in the private "PM_PREF" preferences. A
     * positive value selects chargingIconRes; zero, a negative value or a missing key selects
     * batteryIconRes. For example, a stored 1 with level 42 gives R.drawable.n_42.
     */
    public int selectIcon(int curLevel){
            try{
                SharedPreferences statusPreferences = getSharedPreferences("PM_PREF", MODE_PRIVATE);
                int batteryCharging = statusPreferences.getInt("sBatteryStatus", 0);

                if(batteryCharging > 0)
                    return chargingIconRes(curLevel);
                else
                    return batteryIconRes(curLevel);
            }
            catch (NullPointerException e){
                // A NullPointerException while reading the preferences falls back to the plain
                // battery table for the same level.
                return batteryIconRes(curLevel);
            }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later a foreground notification is posted right away at creation,
        // before any battery data arrives, on the channel that updateNotification uses; that
        // later posts under another id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("channel01", "Battery charge sound alert", NotificationManager.IMPORTANCE_LOW));
            this.startForeground(4, new NotificationCompat.Builder(this, "channel01").setSmallIcon(R.drawable.push_icon).build());
        }
    }

    @Override
    public void onDestroy() {

        // Remove battery notification and broadcast receiver
        try {
            // notificationManager stays null until the first update; then there is nothing to
            // cancel, and the receiver is still unregistered.
            if (notificationManager != null) notificationManager.cancel(notificationId);
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for instance when onStartCommand never ran; the catch prints it and
            // super.onDestroy still runs.
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Update superclass
        super.onDestroy();
    }

    /**
     * Each start command registers the receiver again. The value returned is Service's default,
     * which asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Register for battery changes
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering hands the receiver the
        // latest battery state at once and the notification is filled without waiting for the next
        // change.
        registerReceiver(batteryReceiver, batteryFilter);

        // Update superclass
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the whole notification from the arguments on every call. Any exception along the
     * way shows a long toast with a string resource instead, and the notification already shown
     * stays as it was.
     */
    public void updateNotification(Context context, int curLevel, double temperature, boolean isCharging) {
        //Notification 갱신
        try{
            // Taken from the passed context and kept in the field so onDestroy can cancel the
            // pre-O notification.
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);

            // Both labels come from string resources, so they follow the device locale.
            remoteViews.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
            remoteViews.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));

            // A raw 315 gives 31.5 ℃, and round((31.5 × 1.8 + 32) × 10) / 10 = round(887.0) / 10 =
            // 88.7 ℉. The -1 default gives -0.1 ℃ and round(318.2) / 10 = 31.8 ℉. The multiply,
            // round and divide by 10 keeps Fahrenheit to one decimal place.
            double temperature_oC = temperature/10;
            double temperature_oF = Math.round((temperature_oC * 1.8 + 32) * 10) / (double)10;
            // The text reads, for example, "31.5℃  88.7℉", with two spaces between the units.
            remoteViews.setTextViewText(R.id.topAreatemTxt, String.valueOf(temperature_oC) + "℃" + "  " + String.valueOf(temperature_oF) + "℉" );

            // Green at 70 or more, yellow from 21 to 69, red at 20 or less.
            if (curLevel >= 70)
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_green));
            if (curLevel > 20 && curLevel < 70)
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
            if (curLevel <= 20)
                remoteViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));

            // For example, level 57 shows "57%" in the yellow set just above.
            remoteViews.setTextViewText(R.id.batterylevel, curLevel + "%");

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top of its task
            // and hands it this intent, rather than creating a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse a single
            // PendingIntent. FLAG_IMMUTABLE stops whoever holds it from changing the intent, and
            // apps targeting Android 12 or later must state mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "channel01";
                int importance = NotificationManager.IMPORTANCE_LOW;

                // createNotificationChannel with an id that already exists keeps a single channel
                // and only updates its name, so running this on every update leaves one
                // "channel01", the same one made in onCreate.
                NotificationChannel channel = new NotificationChannel(id, "Battery charge sound alert", importance);
                // A local manager from the service's own context; this local, not the field set
                // above, creates the channel.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);

                // The small icon is chosen per level by selectIcon, and setContent makes the
                // custom RemoteViews the notification's content view.
                Notification n = new NotificationCompat.Builder(this, id)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(selectIcon(curLevel))
                        .setContentIntent(pendingIntent)
                        .setContent(remoteViews)
                        .build();

                // FLAG_NO_CLEAR stops a clear-all action from removing the notification.
                n.flags |= Notification.FLAG_NO_CLEAR;
                // Repeated calls with id 1212 update a single notification in place and keep the
                // service in the foreground.
                startForeground(1212,  n);
            }
            else {
                // Versions before O have no channels, so the framework Notification.Builder is
                // built from the passed context.
                Notification notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(selectIcon(curLevel))
                        .setContentIntent(pendingIntent)
                        .setContent(remoteViews)
                        .build();
            /* 알림 표시 */
                notification.flags |= Notification.FLAG_NO_CLEAR;
                // Reuses notificationId, so each update replaces the one notification that
                // onDestroy later cancels.
                notificationManager.notify(notificationId, notification);
            }

        }
        catch (Exception e){Toast.makeText(getApplicationContext(),R.string.content_txt_100,Toast.LENGTH_LONG).show();}
    }

    /**
     * Maps a percentage from 0 to 100 to the b_ drawable with the same number; for example, 42
     * gives R.drawable.b_42.
     */
    public int batteryIconRes(int curLevel){

        // One case per percentage turns the mapping into a direct table lookup; adding an icon
        // means adding both its case and its drawable.
        switch (curLevel){
            case 0:
                return R.drawable.b_0;
            case 1:
                return R.drawable.b_1;
            case 2:
                return R.drawable.b_2;
            case 3:
                return R.drawable.b_3;
            case 4:
                return R.drawable.b_4;
            case 5:
                return R.drawable.b_5;
            case 6:
                return R.drawable.b_6;
            case 7:
                return R.drawable.b_7;
            case 8:
                return R.drawable.b_8;
            case 9:
                return R.drawable.b_9;
            case 10:
                return R.drawable.b_10;
            case 11:
                return R.drawable.b_11;
            case 12:
                return R.drawable.b_12;
            case 13:
                return R.drawable.b_13;
            case 14:
                return R.drawable.b_14;
            case 15:
                return R.drawable.b_15;
            case 16:
                return R.drawable.b_16;
            case 17:
                return R.drawable.b_17;
            case 18:
                return R.drawable.b_18;
            case 19:
                return R.drawable.b_19;
            case 20:
                return R.drawable.b_20;
            case 21:
                return R.drawable.b_21;
            case 22:
                return R.drawable.b_22;
            case 23:
                return R.drawable.b_23;
            case 24:
                return R.drawable.b_24;
            case 25:
                return R.drawable.b_25;
            case 26:
                return R.drawable.b_26;
            case 27:
                return R.drawable.b_27;
            case 28:
                return R.drawable.b_28;
            case 29:
                return R.drawable.b_29;
            case 30:
                return R.drawable.b_30;
            case 31:
                return R.drawable.b_31;
            case 32:
                return R.drawable.b_32;
            case 33:
                return R.drawable.b_33;
            case 34:
                return R.drawable.b_34;
            case 35:
                return R.drawable.b_35;
            case 36:
                return R.drawable.b_36;
            case 37:
                return R.drawable.b_37;
            case 38:
                return R.drawable.b_38;
            case 39:
                return R.drawable.b_39;
            case 40:
                return R.drawable.b_40;
            case 41:
                return R.drawable.b_41;
            case 42:
                return R.drawable.b_42;
            case 43:
                return R.drawable.b_43;
            case 44:
                return R.drawable.b_44;
            case 45:
                return R.drawable.b_45;
            case 46:
                return R.drawable.b_46;
            case 47:
                return R.drawable.b_47;
            case 48:
                return R.drawable.b_48;
            case 49:
                return R.drawable.b_49;
            case 50:
                return R.drawable.b_50;
            case 51:
                return R.drawable.b_51;
            case 52:
                return R.drawable.b_52;
            case 53:
                return R.drawable.b_53;
            case 54:
                return R.drawable.b_54;
            case 55:
                return R.drawable.b_55;
            case 56:
                return R.drawable.b_56;
            case 57:
                return R.drawable.b_57;
            case 58:
                return R.drawable.b_58;
            case 59:
                return R.drawable.b_59;
            case 60:
                return R.drawable.b_60;
            case 61:
                return R.drawable.b_61;
            case 62:
                return R.drawable.b_62;
            case 63:
                return R.drawable.b_63;
            case 64:
                return R.drawable.b_64;
            case 65:
                return R.drawable.b_65;
            case 66:
                return R.drawable.b_66;
            case 67:
                return R.drawable.b_67;
            case 68:
                return R.drawable.b_68;
            case 69:
                return R.drawable.b_69;
            case 70:
                return R.drawable.b_70;
            case 71:
                return R.drawable.b_71;
            case 72:
                return R.drawable.b_72;
            case 73:
                return R.drawable.b_73;
            case 74:
                return R.drawable.b_74;
            case 75:
                return R.drawable.b_75;
            case 76:
                return R.drawable.b_76;
            case 77:
                return R.drawable.b_77;
            case 78:
                return R.drawable.b_78;
            case 79:
                return R.drawable.b_79;
            case 80:
                return R.drawable.b_80;
            case 81:
                return R.drawable.b_81;
            case 82:
                return R.drawable.b_82;
            case 83:
                return R.drawable.b_83;
            case 84:
                return R.drawable.b_84;
            case 85:
                return R.drawable.b_85;
            case 86:
                return R.drawable.b_86;
            case 87:
                return R.drawable.b_87;
            case 88:
                return R.drawable.b_88;
            case 89:
                return R.drawable.b_89;
            case 90:
                return R.drawable.b_90;
            case 91:
                return R.drawable.b_91;
            case 92:
                return R.drawable.b_92;
            case 93:
                return R.drawable.b_93;
            case 94:
                return R.drawable.b_94;
            case 95:
                return R.drawable.b_95;
            case 96:
                return R.drawable.b_96;
            case 97:
                return R.drawable.b_97;
            case 98:
                return R.drawable.b_98;
            case 99:
                return R.drawable.b_99;
            case 100:
                return R.drawable.b_100;
            // Any level outside 0–100, such as -1 or 101, falls back to b_0, the same resource as
            // level 0.
            default: return R.drawable.b_0;
        }
    }

    /**
     * Same shape as batteryIconRes but over the n_ drawables; selectIcon uses it when the stored
     * status is positive, so 42 gives R.drawable.n_42.
     */
    public int chargingIconRes(int curLevel){

        // selectIcon can pick either table for the same level, so every percentage from 0 to 100
        // needs both a b_ and an n_ drawable.
        switch (curLevel){
            case 0:
                return R.drawable.n_0;
            case 1:
                return R.drawable.n_1;
            case 2:
                return R.drawable.n_2;
            case 3:
                return R.drawable.n_3;
            case 4:
                return R.drawable.n_4;
            case 5:
                return R.drawable.n_5;
            case 6:
                return R.drawable.n_6;
            case 7:
                return R.drawable.n_7;
            case 8:
                return R.drawable.n_8;
            case 9:
                return R.drawable.n_9;
            case 10:
                return R.drawable.n_10;
            case 11:
                return R.drawable.n_11;
            case 12:
                return R.drawable.n_12;
            case 13:
                return R.drawable.n_13;
            case 14:
                return R.drawable.n_14;
            case 15:
                return R.drawable.n_15;
            case 16:
                return R.drawable.n_16;
            case 17:
                return R.drawable.n_17;
            case 18:
                return R.drawable.n_18;
            case 19:
                return R.drawable.n_19;
            case 20:
                return R.drawable.n_20;
            case 21:
                return R.drawable.n_21;
            case 22:
                return R.drawable.n_22;
            case 23:
                return R.drawable.n_23;
            case 24:
                return R.drawable.n_24;
            case 25:
                return R.drawable.n_25;
            case 26:
                return R.drawable.n_26;
            case 27:
                return R.drawable.n_27;
            case 28:
                return R.drawable.n_28;
            case 29:
                return R.drawable.n_29;
            case 30:
                return R.drawable.n_30;
            case 31:
                return R.drawable.n_31;
            case 32:
                return R.drawable.n_32;
            case 33:
                return R.drawable.n_33;
            case 34:
                return R.drawable.n_34;
            case 35:
                return R.drawable.n_35;
            case 36:
                return R.drawable.n_36;
            case 37:
                return R.drawable.n_37;
            case 38:
                return R.drawable.n_38;
            case 39:
                return R.drawable.n_39;
            case 40:
                return R.drawable.n_40;
            case 41:
                return R.drawable.n_41;
            case 42:
                return R.drawable.n_42;
            case 43:
                return R.drawable.n_43;
            case 44:
                return R.drawable.n_44;
            case 45:
                return R.drawable.n_45;
            case 46:
                return R.drawable.n_46;
            case 47:
                return R.drawable.n_47;
            case 48:
                return R.drawable.n_48;
            case 49:
                return R.drawable.n_49;
            case 50:
                return R.drawable.n_50;
            case 51:
                return R.drawable.n_51;
            case 52:
                return R.drawable.n_52;
            case 53:
                return R.drawable.n_53;
            case 54:
                return R.drawable.n_54;
            case 55:
                return R.drawable.n_55;
            case 56:
                return R.drawable.n_56;
            case 57:
                return R.drawable.n_57;
            case 58:
                return R.drawable.n_58;
            case 59:
                return R.drawable.n_59;
            case 60:
                return R.drawable.n_60;
            case 61:
                return R.drawable.n_61;
            case 62:
                return R.drawable.n_62;
            case 63:
                return R.drawable.n_63;
            case 64:
                return R.drawable.n_64;
            case 65:
                return R.drawable.n_65;
            case 66:
                return R.drawable.n_66;
            case 67:
                return R.drawable.n_67;
            case 68:
                return R.drawable.n_68;
            case 69:
                return R.drawable.n_69;
            case 70:
                return R.drawable.n_70;
            case 71:
                return R.drawable.n_71;
            case 72:
                return R.drawable.n_72;
            case 73:
                return R.drawable.n_73;
            case 74:
                return R.drawable.n_74;
            case 75:
                return R.drawable.n_75;
            case 76:
                return R.drawable.n_76;
            case 77:
                return R.drawable.n_77;
            case 78:
                return R.drawable.n_78;
            case 79:
                return R.drawable.n_79;
            case 80:
                return R.drawable.n_80;
            case 81:
                return R.drawable.n_81;
            case 82:
                return R.drawable.n_82;
            case 83:
                return R.drawable.n_83;
            case 84:
                return R.drawable.n_84;
            case 85:
                return R.drawable.n_85;
            case 86:
                return R.drawable.n_86;
            case 87:
                return R.drawable.n_87;
            case 88:
                return R.drawable.n_88;
            case 89:
                return R.drawable.n_89;
            case 90:
                return R.drawable.n_90;
            case 91:
                return R.drawable.n_91;
            case 92:
                return R.drawable.n_92;
            case 93:
                return R.drawable.n_93;
            case 94:
                return R.drawable.n_94;
            case 95:
                return R.drawable.n_95;
            case 96:
                return R.drawable.n_96;
            case 97:
                return R.drawable.n_97;
            case 98:
                return R.drawable.n_98;
            case 99:
                return R.drawable.n_99;
            case 100:
                return R.drawable.n_100;
            // As in batteryIconRes, any value outside 0–100 falls back to n_0, the same resource
            // as level 0.
            default: return R.drawable.n_0;
        }
    }
}
