/*
 * Shows a battery-temperature warning over the lock screen, displaying the text from the
 * "Temperature" extra beside a fading caution icon and an animated music motion. Below Android 13,
 * outside quiet hours a siren plays once and a Timer closes the screen after 60 seconds; inside
 * them the text becomes a notification and the screen closes. From Android 13 nothing plays here.
 * Instead, stopAlertMusic shows the stopped motion, clears the alert keys in PM_PREF and
 * broadcasts STOP_MUSIC, at the end of onCreate and again in onDestroy. Back, the exit button and
 * the timer all close through stopAlertAndFinish.
 */
package galtetia.mypowermanagement;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.NotificationHelper;
import app.alerts.PrefsActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryTemperatureActivity extends PrefsActivity {
    ImageView cautionImage;
    ImageView motionImage;
    TextView temperatureText;

    protected MediaPlayer alarmPlayer = null;

    /**
     * Static and shared between instances, like its twin in the status alert; checkSilentMode sets
     * it before the only read, both under Android 13.
     */
    private static boolean silentModeOn = false;  // 무음모드 여부
    /**
     * Null unless checkSilentMode replaced the music volume, which restoreVolume checks before
     * putting savedVolume back.
     */
    private AudioManager audioManager = null;
    private int savedVolume = 0;
    private void stopAlertMusic(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Unlike the status alert, the motion switches to its stopped frames here before the
            // keys are cleared and the broadcast sent.
            showStoppedMotion();
            clearAlertPrefs();
            Intent stopIntent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
            stopIntent.setPackage(getPackageName());
            sendBroadcast(stopIntent);
        }
    }
    private void clearAlertPrefs(){
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nIsAlarm", false);
        editor.putString("action", "");
        editor.putString("sType", "");
        editor.putInt("ratio", 0);
        editor.putBoolean("isFastCharging", false);
        editor.putString("Temperature","");
        editor.putString("TemperatureMsg","");
        // commit() finishes writing before STOP_MUSIC goes out.
        editor.commit();
    }
    @Override
    public void onBackPressed() {
        stopAlertAndFinish();
    }
    /**
     * Ends the alert exactly as back does.
     */
    public void onBtnExitClicked(View view) {
        stopAlertAndFinish();
    }
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_temperature_status);

        // The mask equals the flags, so these four are switched on and no others change: the
        // screen wakes, and the activity shows full screen over the keyguard and dismisses it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        temperatureText = findViewById(R.id.b_temp_text);

        cautionImage = (ImageView)findViewById(R.id.noti_caution);
        fadeImage(cautionImage);

        motionImage = (ImageView)findViewById(R.id.imgViewMotion);
        // The background must be an animation list; start() runs its frames, and the cast throws
        // if the drawable is of another type.
        motionImage.setBackgroundResource(R.drawable.music_motion_list);
        AnimationDrawable musicAni = (AnimationDrawable)motionImage.getBackground();
        musicAni.start();
        // 배터리 고온 정보 표시.
        Intent tmpIntent = getIntent();
        // Above Android 9 (P) the launching notification, id from NOTIFICATION_ID with default 0,
        // is cancelled and then all of the app's notifications.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notiID = tmpIntent.getIntExtra("NOTIFICATION_ID",0);
            mNotificationManager.cancel(notiID);
            mNotificationManager.cancelAll();
        }
        String msg = "";
        // A missing extra makes msg null, which setText shows as empty text.
        if(tmpIntent!=null) {
            msg = tmpIntent.getStringExtra("Temperature");
            temperatureText.setText(msg);
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkSilentMode();
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // silentModeOn comes from the checkSilentMode call just above, since both blocks test
            // the same SDK bound.
            if (!silentModeOn) {
                alarmPlayer = MediaPlayer.create(this, R.raw.koreanpolicesiren);
                alarmPlayer.setLooping(false);
                alarmPlayer.start();
                // After the single playthrough the player stops and releases itself and the
                // stopped motion appears; nulling the field makes stopAlertAndFinish and onDestroy
                // skip a second release.
                alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        alarmPlayer.stop();
                        alarmPlayer.release();
                        alarmPlayer = null;
                        showStoppedMotion();
                    }
                });
                // The 60 s timer closes the screen even if the siren has already ended.
                scheduleFinish(60000);
            }else{
                // Inside quiet hours the temperature text goes to a notification and the screen
                // closes without sound.
                NotificationHelper.showCustomNotification(this.getApplicationContext(), msg);
                finish();
            }
        }
        stopAlertMusic();
    }

    private void scheduleFinish(int millis){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                stopAlertAndFinish();
            }
        }, millis);
    }
    private void fadeImage(ImageView imageview)
    {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.bar_fade);
        imageview.setAnimation(myFadeInAnimation);
    }

    /**
     * Unlike onDestroy, this restores the volume saved by checkSilentMode before releasing any
     * player still held.
     */
    private void stopAlertAndFinish(){
        restoreVolume();
        if(alarmPlayer!=null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        stopAlertMusic();
        if (alarmPlayer != null){
            alarmPlayer.release();
            alarmPlayer = null;
        }
        if(alarmPlayer!=null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        super.onDestroy();
    }
    private void restoreVolume(){
        if(audioManager!=null){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }
    /**
     * Any failure, such as a non-animation drawable, is printed and ignored so it cannot break the
     * closing steps that call this.
     */
    private void showStoppedMotion(){
        try {
            motionImage.setBackgroundResource(R.drawable.music_motion_stop_list);
            AnimationDrawable musicAni = (AnimationDrawable) motionImage.getBackground();
            musicAni.start();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // 현재 시각이 무음 시간대 안이면 무음모드, 아니면 알람 볼륨 적용
    private void checkSilentMode(){
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        boolean chkMode = prefs.getBoolean("nSilentMode", false);
        if(chkMode){
            Calendar currentCal = Calendar.getInstance();
            int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
            int currentMinute = currentCal.get(Calendar.MINUTE);
            int currentTotalMin = (60 * currentHour) + currentMinute;

            // Defaults 23:00 and 08:00 apply when no times are stored; each must split into two
            // numbers at ':' or parsing throws.
            String sStartTime = prefs.getString("nStartTime","23:00");
            String sEndTime = prefs.getString("nEndTime","08:00");

            String[] sStartTimeList = sStartTime.split(":");
            String[] sEndTimeList = sEndTime.split(":");

            int startHour = Integer.parseInt(sStartTimeList[0]);
            int startMinute = Integer.parseInt(sStartTimeList[1]);
            int startTotalMin = (60 * startHour) + startMinute;

            int endHour = Integer.parseInt(sEndTimeList[0]);
            int endMinute = Integer.parseInt(sEndTimeList[1]);
            int endTotalMin = (60 * endHour) + endMinute;

            // Minutes since midnight, as in the status alert: 23:00 to 08:00 wraps past midnight,
            // so 23:30 (1410) and 07:00 (420) are quiet and 12:00 (720) is not; equal start and
            // end never match.
            if( (startTotalMin > endTotalMin && ((startTotalMin <= currentTotalMin && currentTotalMin <= (24 * 60)) || currentTotalMin <= endTotalMin))
                    || (startTotalMin < endTotalMin && (startTotalMin <= currentTotalMin && currentTotalMin <= endTotalMin))){
                silentModeOn = true;
            }else{
                silentModeOn = false;
                // Saves the current music level and applies nVolume, default 9, so the siren plays
                // at the chosen volume.
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int alrmVolume = prefs.getInt("nVolume",9);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alrmVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }else{
            // With quiet hours off the alarm volume is always applied.
            silentModeOn = false;
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int alrmVolume = prefs.getInt("nVolume",9);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alrmVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }
}
