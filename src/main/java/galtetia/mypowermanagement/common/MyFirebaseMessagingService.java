/*
 * Turns each incoming Firebase Cloud Messaging message into a single local notification whose tap
 * target depends on the data field "action". onMessageReceived logs the payload and passes the
 * message to handleMessage, which chooses the title and body and then routes it. "FCM_UPDATE"
 * opens the app's store page, "FCM_CUSTOM_LINK_AD" opens the "link" URL, "FCM_NOT_UPDATE" opens
 * the store page only when "inputTxt" differs from the installed versionName, and anything else
 * opens MainActivity. showNotification builds and posts the notification, creating its channel on
 * API 26 and above. Each notification is posted with ID 0, so a new one replaces the one shown
 * before.
 */
package galtetia.mypowermanagement.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import galtetia.mypowermanagement.MainActivity;
import galtetia.mypowermanagement.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private int getNotificationIcon() {
        // Lollipop and later get the push_icon drawable; earlier versions get the my_192 mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.push_icon : R.mipmap.my_192;
    }

    private void showNotification( Intent intent, String title, String messageBody){
        PendingIntent pendingIntent = null;
        // API 31 and above require a PendingIntent to declare its mutability, so FLAG_IMMUTABLE is
        // added only there; FLAG_ONE_SHOT lets the intent fire just once.
        if (Build.VERSION.SDK_INT >= 31) pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String CHANNEL_ID = "b-channel-push";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel that already exists leaves its user
        // settings in place, so doing this on every message is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.e_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void handleMessage( RemoteMessage message  ) {
        // Message from CONSOLE
        try {
            // Null when the data has no "message" key.
            String messageBody = message.getData().get("message");
            Log.d(TAG, "messageBody :" + messageBody);

            String title = null;
            // A message without a notification part (data only) takes the app name as its title.
            if (message.getNotification() == null || message.getNotification().getTitle() == null) {
                title = getResources().getString(R.string.app_name);
            }
            else
            {
                title = message.getNotification().getTitle();
            }
            // The body from the data "message" field is replaced by the notification body, if any.
            if (message.getNotification() != null) messageBody = message.getNotification().getBody();
            Log.d(TAG, "title : " + title);
            Log.d(TAG, "message : " + messageBody);

            // Other requests from CONSOLE
            String action = message.getData().get("action");
            Log.d( TAG,"onMessageReceived Method :: action : " + action);
            // Each recognized action posts its notification and returns, so a message never
            // produces more than one notification.
            if ( action != null && action.equals("FCM_UPDATE") ) {
                Intent intent1 = StoreIntents.createStoreIntent( this.getPackageName());
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // show a notification
                showNotification( intent1, title, messageBody);
                return;
            }

            // If action is custom link ad request
            if ( action != null && action.equals("FCM_CUSTOM_LINK_AD") ) {
                // Extract the LINK ADDRESS
                String linkAddress = message.getData().get("link");

                // 브라우저로 보낸다.
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A message without "link" reaches the NullPointerException catch below, and no
                // notification is shown.
                intent1.setData( Uri.parse(linkAddress));

                // show a notification
                showNotification( intent1, title, messageBody);
                return;
            }

            // If action is not update request
            if ( action != null && action.equals("FCM_NOT_UPDATE") ) {
                try {
                    String appLatestVersionString = message.getData().get("inputTxt");
                    PackageInfo packageInfo = null;
                    PackageManager packageManager = this.getPackageManager();
                    packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);

                    Log.d(TAG, "onMessageReceived Method :: inputTxt : " + appLatestVersionString);
                    Log.d(TAG, "onMessageReceived Method :: packageInfo.versionName : " + packageInfo.versionName);
                    // This is a plain text comparison: "1.2" against an installed "1.2.0" counts
                    // as different and prompts an update. A missing "inputTxt" shows nothing.
                    if (appLatestVersionString != null && !appLatestVersionString.equals(packageInfo.versionName)) {
                        Intent intent1 = StoreIntents.createStoreIntent( this.getPackageName());
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // show a notification
                        showNotification( intent1, title, messageBody);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // If the package's own info can't be found, no notification is shown; the
                    // return below still ends handling.
                    e.printStackTrace();
                }
                return;
            }

            // If starting app request
            {
                // Fallback for a missing or unrecognized action, including data-only messages that
                // carry no action.
                Intent intent1 = new Intent(this, MainActivity.class);

                // show a notification
                showNotification( intent1, title, messageBody);
            }

        }catch ( NullPointerException npe ) {
            // A null from any lookup above ends handling quietly, with no notification.
            ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final String TAG = "FirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // The payload is logged here only; all routing happens in handleMessage.
        if (remoteMessage != null) {
            // Check if message contains a data payload.
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            Log.d(TAG, "remoteMessage.getData().size() :" + remoteMessage.getData().size());
            if (remoteMessage.getData().size() > 0)
            {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // SHOW A MESSAGE from CONSOLE
            handleMessage(remoteMessage);
        }

    }
}
