/*
 * Builds and posts the app's notifications, each of which opens MainActivity, along three paths
 * chosen by platform level: API 33 and up, API 26 to 32, and older releases without channels. The
 * alarm path turns a level code into one of three messages. The custom path shows caller text. The
 * completion path shows a fixed message on its own channel. Alarm and custom notifications share
 * id 1006 and one high-importance channel, so each post replaces whichever of the two is showing.
 * No state is kept between calls, and every method rebuilds its intent, channel and builder.
 */
package app.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import galtetia.mypowermanagement.MainActivity;
import galtetia.mypowermanagement.R;

/**
 * Has only static members, so callers never need an instance; the Context passed in is used only
 * for resources, system services and intents.
 */
public abstract class NotificationHelper {


    /**
     * Only levels 3, 5 and 7 pick a message. On API 26 and up, any other level leaves the text as
     * the headline plus a trailing newline. On older releases it leaves no content text or ticker,
     * so only the title shows.
     */
    public static void showAlarmNotification(Context context, int level) {
        String msgCont = "";
        if(Build.VERSION.SDK_INT >= 33) {

            // Time modulo 10000 gives 0 to 9999; for example, a clock ending in 1234567 ms yields
            // 4567. The value travels only as the NOTIFICATION_ID extra, while the posted id stays
            // 1006.
            int NOTICODE = (int) (System.currentTimeMillis() % 10000L);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("NOTIFICATION_ID", NOTICODE);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top of
            // its task instead of stacking a new copy; NEW_TASK lets the launch start from a
            // non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier PendingIntent for
            // MainActivity is reused with this intent's extras. An explicit mutability flag is
            // required on API 31 and up, which this branch always is.
            PendingIntent penIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String CHANNEL_ID = "b-channel-danger-alert";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.cont_44),
                    NotificationManager.IMPORTANCE_HIGH);
            // PRIVATE lets the lock screen show that an alert exists while hiding its text until
            // the device is unlocked.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (level == 3) {
                msgCont = context.getResources().getString(R.string.content_txt_64);
            } else if (level == 5) {
                msgCont = context.getResources().getString(R.string.content_txt_65);
            } else if (level == 7) {
                msgCont = context.getResources().getString(R.string.content_txt_66);
            }

            // Tapping opens MainActivity through the content intent, and auto-cancel then removes
            // the notification; on these releases the channel's high importance, not the builder
            // priority, is what the system applies.
            Notification builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentText(context.getResources().getString(R.string.content_txt_67) + "\n" + msgCont)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("reminder")
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(penIntent)
                    .build();
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 26 and up the channel must exist before notify or the post is not shown; the
            // platform accepts re-creating the same id, so this runs on every call.
            mNotificationManager.createNotificationChannel(channel);
            // Fixed id 1006 is shared with showCustomNotification, so a new alarm replaces any
            // alarm or custom notification still showing.
            mNotificationManager.notify(1006, builder);
        } else if(Build.VERSION.SDK_INT >= 26) {

            int NOTICODE = (int) (System.currentTimeMillis() % 10000L);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("NOTIFICATION_ID", NOTICODE);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent penIntent = null;
            // API 31 and up require an explicit mutability flag, so only those releases add
            // FLAG_IMMUTABLE.
            if (Build.VERSION.SDK_INT >= 31) penIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else penIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String CHANNEL_ID = "b-channel-danger-alert";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.cont_44),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (level == 3) {
                msgCont = context.getResources().getString(R.string.content_txt_64);
            } else if (level == 5) {
                msgCont = context.getResources().getString(R.string.content_txt_65);
            } else if (level == 7) {
                msgCont = context.getResources().getString(R.string.content_txt_66);
            }

            // Unlike the API 33 branch, the PendingIntent is attached as a full-screen intent, so
            // the system may launch MainActivity at once, for example over the lock screen,
            // instead of waiting for a tap; no content intent is set.
            Notification builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentText(context.getResources().getString(R.string.content_txt_67) + "\n" + msgCont)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("reminder")
                    .setSmallIcon(getSmallIcon())
                    .setFullScreenIntent(penIntent, true)
                    .build();
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.notify(1006, builder);
        } else {
            // Below API 26 there are no channels, so sound comes from setDefaults and the alert
            // shows through the ticker and title.
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, MainActivity.class);

            // This intent carries no NOTIFICATION_ID extra or launch flags, unlike the API 26 and
            // up branches.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getSmallIcon());

            // The ticker and the content text both carry the level message, and the shared
            // headline goes in the title instead of being prefixed to the text.
            if (level == 3) {
                builder.setTicker(context.getResources().getString(R.string.content_txt_64));
                builder.setContentText(context.getResources().getString(R.string.content_txt_64));
            } else if (level == 5) {
                builder.setTicker(context.getResources().getString(R.string.content_txt_65));
                builder.setContentText(context.getResources().getString(R.string.content_txt_65));
            } else if (level == 7) {
                builder.setTicker(context.getResources().getString(R.string.content_txt_66));
                builder.setContentText(context.getResources().getString(R.string.content_txt_66));
            }

            builder.setWhen(System.currentTimeMillis());
            // A number of 0 adds no count to the notification.
            builder.setNumber(0);
            builder.setContentTitle(context.getResources().getString(R.string.content_txt_67));
            // DEFAULT_SOUND plays the system notification sound and is the only sound setting on
            // this pre-channel path.
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Notification n = builder.build();

            mNotificationManager.notify(1006, n);
        }
    }

    /**
     * Posts caller text under the shared headline, on the same channel and id 1006 as the alarm,
     * so the two replace each other. On API 26 and up a null msgTxt is shown as the text null
     * after the newline.
     */
    public static void showCustomNotification(Context context, String msgTxt) {
        if(Build.VERSION.SDK_INT >= 26) {
            // Unlike the other methods, the extra here is the posted id 1006 rather than a
            // time-derived value.
            int NOTICODE = 1006;
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("NOTIFICATION_ID", NOTICODE);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent penIntent = null;
            if (Build.VERSION.SDK_INT >= 31) penIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else penIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String CHANNEL_ID = "b-channel-danger-alert";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.cont_44),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


            // Uses the same settings as the API 33 alarm: a content intent, auto-cancel, high
            // priority and the reminder category.
            Notification builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentText(context.getResources().getString(R.string.content_txt_67) + "\n" + msgTxt)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("reminder")
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(penIntent)
                    .build();
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.notify(1006, builder);
        } else {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = null;
            if (Build.VERSION.SDK_INT >= 31) contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Below API 26 the message fills both ticker and content text, while the headline
            // becomes the title.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getSmallIcon());

            builder.setTicker(msgTxt);
            builder.setContentText(msgTxt);

            builder.setWhen(System.currentTimeMillis());
            builder.setNumber(0);
            builder.setContentTitle(context.getResources().getString(R.string.content_txt_67));
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Notification n = builder.build();

            mNotificationManager.notify(1006, n);
        }
    }


    /**
     * Posts the completion message on its own channel, b-channel-complete, which the user can
     * adjust apart from the alert channel. On API 26 and up each post gets a time-derived id, so
     * it usually stacks rather than replacing; older releases reuse fixed id 1004.
     */
    public static void showCompleteNotification(Context context) {
        if(Build.VERSION.SDK_INT >= 26) {
            // Time modulo 10000 yields 0 to 9999, so two posts whose clock values differ by a
            // multiple of 10000 ms get the same id, and the later one replaces the earlier.
            int NOTICODE = (int) (System.currentTimeMillis() % 10000L);
            PendingIntent penIntent = null;
            if (Build.VERSION.SDK_INT >= 31) penIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else penIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The channel name is the same string resource as the alert channel's, so both
            // channels show the same name in system settings.
            String CHANNEL_ID = "b-channel-complete";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.cont_44),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


            // No category is set, and the content intent only opens MainActivity without any id
            // extra.
            Notification builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentText(context.getResources().getString(R.string.content_txt_39))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(penIntent)
                    .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.notify(NOTICODE, builder);
        } else {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = null;
            if (Build.VERSION.SDK_INT >= 31) contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getSmallIcon());

            builder.setTicker(context.getResources().getString(R.string.info_contents_txt_5));
            builder.setWhen(System.currentTimeMillis());
            builder.setNumber(0);

            // On this older path the title and text come from the info_contents strings, not from
            // content_txt_39 as on API 26 and up.
            builder.setContentTitle(context.getResources().getString(R.string.info_contents_txt_5));
            builder.setContentText(context.getResources().getString(R.string.info_contents_txt_4));
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Notification n = builder.build();

            // Fixed id 1004 differs from 1006, so on this path a completion notice never replaces
            // an alarm.
            mNotificationManager.notify(1004, n);
        }
    }

    /**
     * Every notification in this class uses this one drawable as its status-bar icon.
     */
    private static int getSmallIcon() {
        return R.drawable.push_icon;
    }
}
