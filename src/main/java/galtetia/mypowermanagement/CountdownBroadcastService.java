/*
 * Runs a one-shot countdown when the service is created and sends the "countdown_br" broadcast
 * when it runs out. The length is the "nTrickleTimes" minutes stored in the PM_PREF preferences,
 * 10 if unset. If setting up the timer throws, the broadcast is sent at once instead. Destroying
 * the service cancels a pending timer, so no broadcast follows.
 */
package galtetia.mypowermanagement;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class CountdownBroadcastService extends Service {

    Intent broadcastIntent = new Intent("galtetia.mypowermanagement.countdown_br");
    CountDownTimer timer = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Log.i("CBS", "Starting timer...");

            int trickleMinutes = this.getSharedPreferences("PM_PREF", MODE_PRIVATE).getInt("nTrickleTimes", 10);
            // The stored minutes become milliseconds: the default 10 gives 10 * 60 * 1000 = 600000
            // ms, with a tick every 1000 ms that does nothing.
            int trickleMillis = trickleMinutes * 60 * 1000;
            timer = new CountDownTimer(trickleMillis, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    sendBroadcast(broadcastIntent);
                }
            };
            timer.start();
        }
        catch (Exception e){
            timer = null;
            sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
