/*
 * Shows a full-screen battery alert over the lock screen, drawing the percentage from the
 * launching intent as text and as a five-bar gauge. onCreate binds the views, clears notifications
 * on API levels above 28, sets the text and gauge colours, and, only for the action "start",
 * animates the gauge, vibrates and calls playAlertSound, which schedules the activity to finish
 * after five seconds. The home, exit and back controls finish it at once, and home also opens
 * MainActivity. onDestroy restores a saved volume when an AudioManager is held and cancels
 * vibration.
 */
package galtetia.mypowermanagement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.PrefsActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PluginNotiActivity extends PrefsActivity {

    /**
     * Read only by restoreVolume, which does nothing while audioManager is null.
     */
    private AudioManager audioManager = null;
    private int savedVolume = 0;

    Button batteryBar1, batteryBar2, batteryBar3, batteryBar4, batteryBar5;
    TextView ratioText;
    ImageView imageView2, imageView9;
    RelativeLayout relLayout1;
    RelativeLayout batteryRelayout;
    SharedPreferences prefs;

    Vibrator vibrator;

    /**
     * From API 23 on, either opens the notification policy access settings screen when access is
     * missing or sets the ringer to silent when it is granted. Below API 23 it does nothing.
     * Exceptions are printed and ignored.
     */
    private void muteRingerIfAllowed() {
        NotificationManager nMgr = null;
        try {
            nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nMgr != null && !nMgr.isNotificationPolicyAccessGranted()) {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nMgr != null && nMgr.isNotificationPolicyAccessGranted()) {
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results carrying request code 2019 retry the mute; all other results are ignored.
        if (requestCode == 2019) {
            muteRingerIfAllowed();
        }
    }

    @Override
    public void onBackPressed() {
        closeNotification();
    }

    public void onCloseBtnClicked(View view) {
        closeNotification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_noti_plugin);

        // The mask equals the flags, so only these three window bits are changed: show over the
        // lock screen, dismiss the keyguard and turn the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        this.relLayout1 = (RelativeLayout) this.findViewById(R.id.relLayout1);
        this.batteryRelayout = (RelativeLayout) this.findViewById(R.id.batteryRelayout);

        this.imageView2 = (ImageView) this.findViewById(R.id.imageView2);
        this.imageView9 = (ImageView) this.findViewById(R.id.imageView9);
        this.batteryBar1 = (Button) this.findViewById(R.id.bar1);
        this.batteryBar2 = (Button) this.findViewById(R.id.bar2);
        this.batteryBar3 = (Button) this.findViewById(R.id.bar3);
        this.batteryBar4 = (Button) this.findViewById(R.id.bar4);
        this.batteryBar5 = (Button) this.findViewById(R.id.bar5);
        this.ratioText = (TextView) this.findViewById(R.id.ratioTxt);

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        findViewById(R.id.home_wrap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting MainActivity removes the alert from the back stack.
                finish();
                Intent i = new Intent(PluginNotiActivity.this, MainActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.exit_wrap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification();
            }
        });

        // The prefs field is read later by playAlertSound for the "nSndCnn" sound switch.
        this.prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);

        try {

            Intent intent = getIntent();

            int deviceAPI = Build.VERSION.SDK_INT;

            // On API levels above 28, the notification whose id arrives in "NOTIFICATION_ID" (0 if
            // absent) is cancelled, and then every notification of the app is cancelled as well.
            if(deviceAPI > 28) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
                notificationManager.cancel(notificationId);

                notificationManager.cancelAll();
            }

            if(intent != null) {

                String action = intent.getStringExtra("action");
                // A missing "ratio" extra defaults to 0, so the alert then shows "0%" with the
                // lowest colour set.
                int ratio = intent.getIntExtra("ratio", 0);

                ratioText.setText(String .valueOf(ratio) + "%");
                updateBarColors(ratio);

                // Only the action "start" leads to playAlertSound, so only then is the automatic
                // five-second finish scheduled; any other action leaves a static gauge until the
                // user closes it.
                if(action != null && action.equals("start")) {
                    animateBars(ratio);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(100);
                    }
                    playAlertSound();

                    if(deviceAPI > 28) {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancelAll();
                    }

                }

            } else {
                this.finish();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each call starts a new Timer thread, and finish is called from that background thread after
     * the delay.
     */
    private void scheduleFinish(int delayMillis) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, delayMillis);
    }

    /**
     * setAnimation attaches the animation without starting it explicitly; it runs when the bar is
     * next drawn.
     */
    private void fadeBar(Button bar) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.bar_fade);
        bar.setAnimation(animation);
    }

    /**
     * Fades in the whole layout, then chooses the bar at the top of the current level to blink and
     * clears the backgrounds of all bars above it. Example: ratio 45 takes the >= 40 branch,
     * clears bars 5 and 4, blinks bar 3, and bars 1 and 2 keep the colour set by updateBarColors.
     * At exactly 100 nothing blinks and all five bars stay filled, while 99 blinks bar 5.
     */
    private void animateBars(int ratio) {
        try {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            this.relLayout1.setAnimation(animation);
        } catch (Exception ex) {

        }

        if (ratio == 100) {
            return;
        } else if (ratio >= 80) {
            fadeBar(batteryBar5);
        } else if (ratio >= 60) {
            batteryBar5.setBackground(null);
            fadeBar(batteryBar4);
        } else if (ratio >= 40) {
            batteryBar5.setBackground(null);
            batteryBar4.setBackground(null);
            fadeBar(batteryBar3);
        } else if (ratio >= 20) {
            batteryBar5.setBackground(null);
            batteryBar4.setBackground(null);
            batteryBar3.setBackground(null);
            fadeBar(batteryBar2);
        } else if (ratio < 20) {
            batteryBar5.setBackground(null);
            batteryBar4.setBackground(null);
            batteryBar3.setBackground(null);
            batteryBar2.setBackground(null);
            fadeBar(batteryBar1);
        }
    }

    /**
     * The default notification sound plays unless "nSndCnn" is true (it defaults to false). If no
     * default notification Uri exists, no sound plays; if that Uri yields no Ringtone, the default
     * ringtone Uri is tried instead. Any exception is replaced by a 110 ms vibration. The
     * five-second finish is scheduled in every case, including when sound is switched off.
     */
    private void playAlertSound() {
        if (!this.prefs.getBoolean("nSndCnn", false)) {

            try{

                Uri defaultRingtoneUri;
                defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if(defaultRingtoneUri != null) {
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
                    if(r == null) {
                        r = RingtoneManager.getRingtone(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
                    }

                    r.play();
                }

            } catch(Exception ex) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(110);
                }
            }
        }
        scheduleFinish(5000);

    }

    /**
     * Wraps finish so that any exception it throws is printed instead of propagating.
     */
    private void closeNotification() {
        try {
            this.finish();
        } catch(SecurityException se){
            se.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Volume and vibration are reset before super.onDestroy, while the activity's fields are still
     * in use.
     */
    @Override
    public void onDestroy() {
        restoreVolume();
        stopVibration();
        super.onDestroy();
    }

    /**
     * The "isRingTone" preference selects the stream: STREAM_RING when true, STREAM_MUSIC
     * otherwise. savedVolume is written back with FLAG_PLAY_SOUND. If that throws, the method
     * tries to silence the ringer instead.
     */
    private void restoreVolume() {

        try{

            if (audioManager != null) {
                SharedPreferences prefs = this.getSharedPreferences("PM_PREF", MODE_PRIVATE);
                boolean isRingTone = prefs.getBoolean("isRingTone", false);

                if (isRingTone) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);

                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);

                }
            }

        } catch(Exception ex){
            muteRingerIfAllowed();
        }

    }

    public void stopVibration() {
        try {
            // The exception handler also covers a null vibrator when the service lookup returned
            // none.
            if(this.vibrator.hasVibrator()){
                this.vibrator.cancel();
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Picks one of three drawable sets by level: 20 or less, 21 to 79, and 80 or more. Example: 20
     * uses the first set, 21 the yellow set and 80 the green set. These limits differ from
     * animateBars, where 20 already blinks bar 2 rather than bar 1.
     */
    private void updateBarColors(int ratio) {
        if (ratio <= 20) {
            imageView9.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
            imageView2.setBackgroundResource(R.drawable.battery_line_sero_xml);
            batteryBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            batteryBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            batteryBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            batteryBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            batteryBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (ratio > 20 && ratio < 80) {
            imageView9.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_yellow);
            imageView2.setBackgroundResource(R.drawable.battery_line_sero_xml_yellow);
            batteryBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            batteryBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            batteryBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            batteryBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            batteryBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
        } else {
            imageView9.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_green);
            imageView2.setBackgroundResource(R.drawable.battery_line_sero_xml_green);
            batteryBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            batteryBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            batteryBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            batteryBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            batteryBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
        }
    }

}
