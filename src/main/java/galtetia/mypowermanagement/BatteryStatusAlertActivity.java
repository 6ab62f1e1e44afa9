/*
 * Shows a full-screen battery-health warning whose text depends on the health code in the
 * "sHealth" extra: overheat, over-voltage or cold. Below Android 13 it weighs quiet hours and the
 * caution setting from PM_PREF. It then either plays a siren or vibrates, with a Timer closing the
 * screen after a fixed delay, or posts a notification and closes at once. From Android 13 it
 * produces no sound or vibration; stopAlertMusic instead clears the alert keys and broadcasts
 * STOP_MUSIC, at the end of onCreate and again in onDestroy. Any volume changed by checkSilentMode
 * is put back when the alert stops.
 */
package galtetia.mypowermanagement;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alerts.NotificationHelper;
import app.alerts.PrefsActivity;

import app.media.VibrationPatterns;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryStatusAlertActivity extends PrefsActivity {
    ImageView blueImageView;
    ImageView redImageView;
    TextView contextTextView;
    LinearLayout batteryLayout;
    Vibrator vibrator;

    protected MediaPlayer alarmPlayer = null;
    /**
     * Static, so it is shared by every instance and survives between launches; checkSilentMode
     * sets it before it is read, since both run only below Android 13.
     */
    private static boolean silentModeOn = false;  // 무음모드 여부
    /**
     * Stays null unless checkSilentMode changed the music volume; restoreVolume relies on that
     * null to skip restoring. savedVolume holds the level before the change.
     */
    private AudioManager audioManager = null;
    private int savedVolume = 0;
    private void stopAlertMusic(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            clearAlertPrefs();
            Intent stopIntent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
            // setPackage limits delivery to receivers inside this app.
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
        // commit() writes synchronously, so the keys are already cleared when stopAlertMusic sends
        // STOP_MUSIC.
        editor.commit();
    }
    @Override
    public void onBackPressed() {
        // Back goes through the same cleanup as the timer: volume restored, vibration cancelled,
        // player released.
        stopAlertAndFinish();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_status_alert);
        contextTextView = findViewById(R.id.contextTxt);
        blueImageView = findViewById(R.id.blueImage);
        redImageView = findViewById(R.id.redImage);
        batteryLayout = findViewById(R.id.batteryRelayout);
        // Fades are staggered: blue image now, red image after 500 ms, battery bar after 800 ms.
        fadeImage(blueImageView);
        scheduleImageFade(500);
        scheduleBarFade(800);
        vibrator = (Vibrator)getSystemService(BatteryStatusAlertActivity.this.VIBRATOR_SERVICE);

        Intent tmpIntent = getIntent();



        // Above Android 9 (P) the notification named by NOTIFICATION_ID, default 0, is cancelled,
        // then every notification from the app is cleared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notiID = tmpIntent.getIntExtra("NOTIFICATION_ID",0);
            mNotificationManager.cancel(notiID);
            mNotificationManager.cancelAll();
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkSilentMode();
        }
        String sHealth = "";
        // A missing extra gives 0, which matches none of the three health codes, so the text view
        // keeps its layout text.
        int healthCode = tmpIntent.getIntExtra("sHealth",0);
        if(healthCode == BatteryManager.BATTERY_HEALTH_OVERHEAT){
            sHealth = getResources().getString(R.string.content_txt_64);
            contextTextView.setText(sHealth);
        }else if(healthCode == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
            sHealth = getResources().getString(R.string.content_txt_65);
            contextTextView.setText(sHealth);
        }else if(healthCode == BatteryManager.BATTERY_HEALTH_COLD){
            sHealth = getResources().getString(R.string.content_txt_66);
            contextTextView.setText(sHealth);
        }
        SharedPreferences cautionPrefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        // The radio position saved by CautionActivity; 0 sends the alert down the notification
        // path below.
        int nOn = cautionPrefs.getInt("nBatteryStatusCautionAlert",0);


        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // 무음 시간대가 아니고 배터리 상태 알람이 켜져 있을 때만 경고
            if ((!silentModeOn) && nOn > 0) {
                int alertMode = cautionPrefs.getInt("nAlertMode", 0);
                // Mode 0 plays the siren once and closes after 9 s. Any other mode vibrates with
                // repeat index 0, so the pattern loops until cancelVibration, and closes after 7
                // s.
                if (alertMode == 0)
                {
                    // If creating or starting the siren throws, it is skipped silently and the 9 s
                    // timer still closes the screen.
                    try {
                        alarmPlayer = MediaPlayer.create(this, R.raw.koreanpolicesiren);
                        alarmPlayer.setLooping(false);
                        alarmPlayer.start();
                    } catch (Exception e) {

                    }
                    scheduleFinish(9000);
                } else {
                    vibrator.vibrate(VibrationPatterns.alertPattern(), 0);

                    scheduleFinish(7000);
                }
            } else {
                // In quiet hours or with the caution alert off, the health code goes to a
                // notification and the screen closes at once.
                NotificationHelper.showAlarmNotification(this.getApplicationContext(), healthCode);
                finish();
            }
        }
        // Called on every SDK but acts only from Android 13, where none of the sound or vibration
        // above ran.
        stopAlertMusic();
    }

    /**
     * The Timer fires once after millis on its own background thread, not the UI thread.
     */
    private void scheduleFinish(int millis){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                stopAlertAndFinish();
            }
        },millis);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void cancelVibration(){
        vibrator.cancel();
    }

    private void fadeImage(ImageView imageview)
    {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.bar_fade);
        imageview.setAnimation(myFadeInAnimation);
    }
    /**
     * The timer thread hands the fade to the UI thread, which owns the views.
     */
    private void scheduleImageFade(int millis){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeImage(redImageView);
                    }
                });
            }
        }, millis);
    }
    private void scheduleBarFade(int millis){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(BatteryStatusAlertActivity.this, R.anim.bar_fade);
                        batteryLayout.setAnimation(myFadeInAnimation);
                    }
                });
            }
        },millis);
    }
    /**
     * The null check and reset of alarmPlayer make a second call, for example from the timer after
     * back, skip the release.
     */
    private void stopAlertAndFinish(){
        restoreVolume();
        cancelVibration();
        if(alarmPlayer!=null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        finish();
    }
    @Override
    public void onDestroy() {
        // onDestroy also covers closings that bypass back and the timer, so it repeats the player
        // release, volume restore and vibration stop.
        stopAlertMusic();
        if (alarmPlayer != null){
            alarmPlayer.release();
            alarmPlayer = null;
        }
        restoreVolume();
        cancelVibration();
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
    // 현재 시각이 무음 시간대 안이면 무음모드, 아니면 알람 볼륨 적용
    private void checkSilentMode(){
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        boolean chkMode = prefs.getBoolean("nSilentMode", false);
        if(chkMode){
            Calendar currentCal = Calendar.getInstance();
            int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
            int currentMinute = currentCal.get(Calendar.MINUTE);
            // Times become minutes since midnight: 23:00 is 1380, 08:00 is 480.
            int currentTotalMin = (60 * currentHour) + currentMinute;

            String sStartTime = prefs.getString("nStartTime","23:00");
            String sEndTime = prefs.getString("nEndTime","08:00");

            String[] sStartTimeList = sStartTime.split(":");
            String[] sEndTimeList = sEndTime.split(":");

            // A stored time must be two numbers split by ':'; anything else throws out of
            // onCreate, as nothing here catches it.
            int startHour = Integer.parseInt(sStartTimeList[0]);
            int startMinute = Integer.parseInt(sStartTimeList[1]);
            int startTotalMin = (60 * startHour) + startMinute;

            int endHour = Integer.parseInt(sEndTimeList[0]);
            int endMinute = Integer.parseInt(sEndTimeList[1]);
            int endTotalMin = (60 * endHour) + endMinute;

            // A start later than the end means the window crosses midnight: with 23:00 to 08:00,
            // 23:30 (1410) and 07:00 (420) match while 12:00 (720) does not. A same-day window
            // matches with both ends included. Equal start and end match neither case, so quiet
            // hours never apply.
            if( (startTotalMin > endTotalMin && ((startTotalMin <= currentTotalMin && currentTotalMin <= (24 * 60)) || currentTotalMin <= endTotalMin))
                    || (startTotalMin < endTotalMin && (startTotalMin <= currentTotalMin && currentTotalMin <= endTotalMin))){
                silentModeOn = true;
            }else{
                silentModeOn = false;
                // Outside quiet hours the current music volume is saved and nVolume, default 9, is
                // applied for the siren; restoreVolume later puts the saved level back.
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int alrmVolume = prefs.getInt("nVolume",9);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alrmVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }else{
            // With quiet hours off, the alarm volume is applied the same way every time.
            silentModeOn = false;
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int alrmVolume = prefs.getInt("nVolume",9);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alrmVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }



}
