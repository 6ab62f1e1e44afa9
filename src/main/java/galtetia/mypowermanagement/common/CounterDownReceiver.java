/*
 * Handles the countdown broadcast that reports a full charge. It clears the fullStartDt setting
 * and, below API 33, records nIsAlarm as "1". It then reads the ratio extra and shows or stores
 * the trickle-full state. All state goes to the PM_PREF preferences or through PrefsActivity. If
 * any step throws, the catch block repeats the alarm flag and the notification step once.
 */
package galtetia.mypowermanagement.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import galtetia.mypowermanagement.MainActivity;
import galtetia.mypowermanagement.R;

import app.alerts.PrefsActivity;

public class CounterDownReceiver extends BroadcastReceiver {

    /**
     * Does nothing while the PM_PREF flag "isc" is true; a missing key counts as false. Otherwise
     * the API level picks the path. API 33 and above only stores state. API 29 to 32 posts a
     * full-screen notification. API 28 and below opens MainActivity directly.
     */
    private void showTrickleNotification(Context context, int ratio) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("isc", false) == false) {
            String TAG_ACTION = "TRICKLE_FULL";
            String TAG_SPECIALTYPE = "";
            String TAG_TEMPERATURE = "";
            String TAG_TEMPERATUREMSG = "";
            if (Build.VERSION.SDK_INT >= 33) {
                TAG_ACTION = "TRICKLE_FULL_FROM_RECEIVER";
                TAG_SPECIALTYPE = "";
                TAG_TEMPERATURE = "";
                TAG_TEMPERATUREMSG = "";
                // No notification is shown on this path. The action TRICKLE_FULL_FROM_RECEIVER,
                // the ratio and empty type and temperature fields are written to PM_PREF, with
                // isFastCharging fixed to true.
                saveTrickleState(context, TAG_ACTION, ratio, TAG_SPECIALTYPE, TAG_TEMPERATURE, TAG_TEMPERATUREMSG, true);
            } else {
                // Inside this else branch, SDK_INT > 28 means API 29 to 32.
                if (Build.VERSION.SDK_INT > 28) {
                    // The current millis modulo 10000 gives an id from 0 to 9999. For example, a
                    // clock of 123456789 ms gives 6789. The id serves as the notification id and
                    // the PendingIntent request code, so two calls only share an id when the clock
                    // values end in the same four digits.
                    int id = (int) (System.currentTimeMillis() % 10000);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("ratio", ratio);
                    intent.putExtra("action", TAG_ACTION);
                    intent.putExtra("NOTIFICATION_ID", id);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its
                    // task instead of stacking a new one. NEW_TASK is required when starting an
                    // activity from a receiver's context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    // Creating a channel whose id already exists leaves that channel in place, so
                    // it is safe for this to run on every notification.
                    NotificationChannel channel = new NotificationChannel("b-channel-complete",
                            context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

                    // The full-screen intent, together with high priority, lets the system either
                    // open MainActivity through pendingIntent or show a heads-up notification, as
                    // it decides. setAutoCancel removes the notification once it is tapped.
                    Notification notification = new NotificationCompat.Builder(context, "b-channel-complete")
                            .setContentText(context.getResources().getString(R.string.info_contents_txt_5))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("reminder")
                            .setSmallIcon(R.drawable.push_icon)
                            .setFullScreenIntent(pendingIntent, true)
                            .build();

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(channel);
                    manager.notify(id, notification);
                } else {
                    // API 28 and below start MainActivity straight from the receiver with the
                    // fixed action TRICKLE_FULL and no notification id.
                    Intent myIntent = new Intent(context, MainActivity.class);
                    myIntent.putExtra("ratio", ratio);
                    myIntent.putExtra("action", "TRICKLE_FULL");
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(myIntent);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the values are stored before onReceive returns. Each call
     * overwrites all six keys.
     */
    private void saveTrickleState(Context context, String action, int ratio, String strSpecialType, String strTemperature, String strTemperatureMsg, boolean isFastCharging) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("action", action);
        editor.putInt("ratio", ratio);
        editor.putBoolean("isFastCharging", isFastCharging);
        editor.putString("sType", strSpecialType);
        editor.putString("Temperature", strTemperature);
        editor.putString("TemperatureMsg", strTemperatureMsg);
        editor.commit();
    }

    private void markAlarmSet(Context context, SharedPreferences sharedPreferences) {
        PrefsActivity.saveSettingAsync(context, "nIsAlarm", "1");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        try {

            String strDate = "";
            // This is the first step. If a later step throws, the catch block repeats those later
            // steps but not this clear.
            PrefsActivity.saveSettingAsync(context, "fullStartDt", strDate);

            if (Build.VERSION.SDK_INT < 33) {
                markAlarmSet(context, sharedPreferences);
            }

            // The ratio defaults to 100 when the broadcast carries no ratio extra.
            int ratio = intent.getIntExtra("ratio", 100);

            showTrickleNotification(context, ratio);

        } catch (Exception e) {
            // A second exception thrown in this block is not caught and leaves onReceive.
            if (Build.VERSION.SDK_INT < 33) {
                markAlarmSet(context, sharedPreferences);
            }

            int ratio = intent.getIntExtra("ratio", 100);

            showTrickleNotification(context, ratio);
        }
    }
}
