/*
 * Full-screen alert that appears over the lock screen for a power-off event. Below API 33,
 * refreshContent checks the stored quiet hours when they are enabled, raises the alarm volume,
 * then plays either a tone URI from the "pfrt" preference on the ring stream or a bundled raw
 * sound, and starts a frame animation. From API 33 it instead clears the stored alert state,
 * broadcasts STOP_MUSIC within its own package and closes itself three seconds later. onNewIntent
 * runs refreshContent again. A back press and onDestroy stop both players and write back the
 * volume saved before the raise.
 */
package galtetia.mypowermanagement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alerts.LocaleUtil;
import app.alerts.StringUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class ShowPowerOffActivity extends AppCompatActivity {
    /**
     * Set only by checkSilentMode and read by startSound, which returns without playing when it is
     * true. Being static, the value is shared by every instance in the process and outlives the
     * activity.
     */
    private static boolean silentMode = false;
/**
 * Assigned on each refreshContent call. getSoundTitle, startSound, applyAlarmVolume and
 * restoreVolume all read it, so they depend on refreshContent having run first.
 */
SharedPreferences prefs;

	protected MediaPlayer defaultPlayer = null;
    protected MediaPlayer ringtonePlayer = null;
    private ImageView imgMotion;
    /**
     * Stays null until applyAlarmVolume first raises a volume. While it is null, restoreVolume
     * does nothing, and applyAlarmVolume treats a non-null value as the sign that savedVolume is
     * already set.
     */
    private AudioManager audioManager = null;
    /**
     * Stream volume read just before the first raise. restoreVolume writes it back to the stream
     * chosen by the same "pfrt" test.
     */
    private int savedVolume = 0;


	                                        //===================================================
	                                        // 소리 재생
	                                        //===================================================
	private void startSound() {
		// Stopping any earlier built-in player first keeps a repeated refresh, such as from
		// onNewIntent, from layering a second copy of the sound.
		stopDefaultPlayer();
		
		// 무음?
		if(silentMode){
			return;
		}
		startMotionAnimation();
		// An empty "pfrt" value selects the bundled sound, and any other value is treated as a
		// tone URI. applyAlarmVolume and restoreVolume branch on the same test, so the volume
		// change goes to the music stream for the bundled sound and to the ring stream, set on the
		// player below, for the tone.
		if( StringUtil.isEmpty( prefs.getString("pfrt", ""))){
			playDefaultSound();
			return;
		}
			
		
		try {
			
			// Releases a player left from an earlier call before a new one replaces the field.
			stopRingtonePlayer();
			 Uri tone = Uri.parse( prefs.getString("pfrt", "") ) ;
			 ringtonePlayer = new MediaPlayer();
			 ringtonePlayer.setDataSource( this , tone);
			 
			 // With ring volume at zero the player gets its source but is never prepared or
			 // started, so its completion listener never fires; it is released later by
			 // stopRingtonePlayer.
			 AudioManager audioMg = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			 // 벨소리 볼륨이 0 이면 재생하지 않음
			 if( audioMg != null && audioMg.getStreamVolume(AudioManager.STREAM_RING ) != 0 ){
			     ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING );
			     ringtonePlayer.setLooping(false);
				 ringtonePlayer.prepare();
				 
				 if( !ringtonePlayer.isPlaying()){
					 ringtonePlayer.start();
				 }
			 }
			 
			 // 재생 완료 시 정지
			 ringtonePlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					// The tone is not looped, so it plays once; on completion the player is
					// released and the stop animation is swapped in.
					stopRingtonePlayer();
					stopMotionAnimation();
				}					
			 });
	  
		} catch (Exception e) {
			// Any failure, such as an unreadable URI or a prepare error, releases the half-built
			// player and falls back to the bundled sound.
			stopRingtonePlayer();
			playDefaultSound();
		}		
	}

    //===================================================
    // 방송 보내기 (액티비티 자동 종료, 음악 서비스 정지)
    //===================================================

    private void sendStopBroadcast() {
        // Only API 33 and above take this path. On older versions no broadcast is sent and the
        // alert stays open until the user closes it.
        if (Build.VERSION.SDK_INT >= 33) {
            stopMotionAnimation();
            // Clearing the stored alert state first means it is already reset when STOP_MUSIC goes
            // out.
            resetPowerOffPrefs();
            Intent intent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
            // Limiting the intent to this package keeps it from reaching receivers in other apps.
            intent.setPackage(getPackageName());
            this.sendBroadcast(intent);

            // Three seconds later the Timer thread finishes the activity, which leads to onDestroy
            // and a second pass through this method.
            scheduleFinish(3000);
        }
    }

    //===================================================
    // 무음 모드
    //===================================================
    private void muteRingerIfAllowed() {
        // Called only when raising or restoring a volume throws. On API 23 and above, without Do
        // Not Disturb access, it opens the settings screen for granting that access and returns;
        // with access, it puts the ringer in silent mode. Below API 23 it does nothing.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                    return;
                }

                // Set mode SILENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && nm != null
                        && nm.isNotificationPolicyAccessGranted()) {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }

                }
            }
		
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
        /**
         * MediaPlayer.create returns an already prepared player, or null if the resource cannot be
         * loaded, in which case nothing plays and no listeners are set.
         */
        private void playDefaultSound() {
            defaultPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
        if( defaultPlayer != null && !defaultPlayer.isPlaying()){
            defaultPlayer.start();
        }

        if (defaultPlayer != null) {
            defaultPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // On completion the player is stopped and released, and the view switches to
                    // the stop animation.
                    defaultPlayer.stop();
                    defaultPlayer.release();
                    defaultPlayer = null;
						stopMotionAnimation();
                }
            });

            // Returning false from onError makes MediaPlayer call the completion listener, so an
            // error also ends in the release above.
            defaultPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        }
	}

	/**
	 * Builds the text shown under the motion image: a label string plus either the bundled sound's
	 * name or the chosen tone's title. Any exception while resolving the tone title yields an
	 * empty string.
	 */
	private String getSoundTitle(){
		try{
			String contetText = "";
			
			if( StringUtil.isEmpty( prefs.getString("pfrt", ""))){
				contetText = getResources().getString(R.string.content_txt_49)+"\nDefault music(frog)";
			}else{
				 Uri alarmUri = Uri.parse( prefs.getString("pfrt", "") ) ;
				 RingtoneManager ringtoneMng = new RingtoneManager(this);
				 Ringtone alarmSound = RingtoneManager.getRingtone( this, alarmUri );
				 String sTitle = alarmSound.getTitle( this );
				 contetText = getResources().getString(R.string.content_txt_49)+"\n"+ sTitle;
			}
			return contetText;
		}catch( Exception e ){
			return "";
		}
		
	}
	
	 TextView contentText;
	 //===================================================
     //  알림 상태 초기화
     //===================================================
   
     private void resetPowerOffPrefs() {
        // Clears the alert-state keys in PM_PREF: the flag false, the strings empty and ratio
        // zero. commit writes synchronously, so the values are stored before sendStopBroadcast
        // goes on to the broadcast.
        SharedPreferences.Editor editor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
        editor.putBoolean("nIsAlarm", false);
        editor.putString("action", "");
        editor.putString("sType", "");
        editor.putInt("ratio", 0);
        editor.putBoolean("isFastCharging", false);
        editor.putString("Temperature", "");
        editor.putString("TemperatureMsg", "");
        editor.commit();
    }

            @Override
            protected void attachBaseContext(Context newBase) {
                // From API 33 the base context goes through LocaleUtil.wrapContext and the stored
                // locale is applied. Older versions use the context unchanged.
                if (Build.VERSION.SDK_INT >= 33) {
                    super.attachBaseContext(LocaleUtil.wrapContext(newBase));
                    LocaleUtil.applyStoredLocale(newBase);
                } else {
                    super.attachBaseContext(newBase);
                }
            }

            //===================================================
            // 백키 : 알림 종료
            //===================================================

            @Override
            public void onBackPressed() {
                // Back stops the sound and writes back the saved volume before closing. The close
                // button leaves the same cleanup to onDestroy.
                stopAllPlayback();
                finish();
            }

            //===================================================
            // 버튼
            //===================================================
            public void onCloseBtnClicked(View v) {
                finish();
            }


            //===================================================
            //생성
            //===================================================

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_power_off);

                // These flags let the alert appear over the lock screen, turn the display on and
                // dismiss a non-secure keyguard.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                imgMotion = findViewById(R.id.imgMotionPo);
                contentText = findViewById(R.id.txtContentPo);

                Button btnClose = findViewById(R.id.btnClosePo);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btnClosePo) {
                            finish();
                        }
                    }
                });

                // refreshContent sets prefs and the text and starts sound or motion. On API 33+,
                // sendStopBroadcast then switches to the stop animation and schedules the close.
                refreshContent();

                sendStopBroadcast();
            }

            @Override
            public void setRequestedOrientation(int requestedOrientation) {
                // Requests on API 26 are dropped here; every other version passes them to the
                // framework.
                if (Build.VERSION.SDK_INT != 26) {
                    super.setRequestedOrientation(requestedOrientation);
                }
            }
            //===================================================
            //  새로운 Intent Receive
            //===================================================

            @Override
            protected void onNewIntent(Intent intent) {
                super.onNewIntent(intent);

                // A new alert intent reaching the running activity re-reads preferences and
                // restarts the sound, without sending the stop broadcast.
                refreshContent();
            }
            //===================================================
            // 소멸
            //===================================================
            @Override
            protected void onDestroy() {
                // The stop broadcast goes out first (API 33+ only). Both players are then stopped
                // and the saved volume written back before the framework teardown.
                sendStopBroadcast();
                stopAllPlayback();
                super.onDestroy();
            }

            //===================================================
            // 내용 Update
            //===================================================
            private void refreshContent() {
                int nVersion = Build.VERSION.SDK_INT;
                // Above API 28, every notification this app has posted is cleared when the alert
                // screen refreshes.
                if(nVersion > 28){
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }

                prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
                contentText.setText(getSoundTitle());

                // checkSilentMode must come before startSound: it sets silentMode, which
                // startSound reads, and it raises the volume before playback begins.
                if (nVersion < 33) {
                    checkSilentMode();
                    startSound();
                } else {
                    startMotionAnimation();
                }
            }

            //===================================================
            //  플레이어 정지
            //===================================================

            private void stopDefaultPlayer() {
                if (defaultPlayer != null) {
                    defaultPlayer.stop();
                    defaultPlayer.release();
                    defaultPlayer = null;
                }
            }

            private void stopRingtonePlayer() {
                if (ringtonePlayer != null) {
                    // reset, unlike stop, is allowed on a player that was never prepared.
                    ringtonePlayer.reset();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
            }

            /**
             * Stops both players, then writes back the saved volume. Exceptions are printed so
             * teardown goes on.
             */
            private void stopAllPlayback() {
                try {
                    stopDefaultPlayer();
                    stopRingtonePlayer();
                    restoreVolume();
                    stopDefaultPlayer();
                    stopRingtonePlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * TimerTask runs on a background thread; finish() is called from there without posting
             * to the main thread, and the timer is then cancelled so its thread ends.
             */
            private void scheduleFinish(int delayMs) {
                Timer finishTimer = new Timer();
                finishTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ShowPowerOffActivity.this.finish();
                        finishTimer.cancel();
                    }
                }, delayMs);
            }

            //===================================================
            //  Volume 복원
            //===================================================
            private void restoreVolume() {
                try {
                    // Without an earlier raise, audioManager is null and the volume is left as it
                    // is. An exception here falls back to muteRingerIfAllowed.
                    if (audioManager != null) {
                        if (StringUtil.isEmpty(prefs.getString("pfrt", ""))) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        } else {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                } catch (Exception e) {
                    muteRingerIfAllowed();
                }
            }

            //===================================================
            //  모션 애니메이션
            //===================================================
            private void startMotionAnimation() {
                // The view's background must be an animation-list drawable for this cast to
                // succeed.
                imgMotion.setBackgroundResource(R.drawable.music_motion_list);
                AnimationDrawable animationMotion = (AnimationDrawable) imgMotion.getBackground();
                animationMotion.start();
            }

            private void stopMotionAnimation() {
                try {
                    // Stopping means swapping to the stop drawable and starting it, not halting
                    // the running animation.
                    imgMotion.setBackgroundResource(R.drawable.music_motion_stop_list);
                    AnimationDrawable animationMotion = (AnimationDrawable) imgMotion.getBackground();
                    animationMotion.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //===================================================
            // 무음 모드
            //===================================================
            private void checkSilentMode() {
                // Only when quiet hours are enabled are the stored start and end "HH:MM" times
                // compared with the current minute of the day. Otherwise playback is allowed and
                // the volume raised.
                if (this.prefs.getBoolean("nSilentMode", false)) {
                    Calendar calendar = Calendar.getInstance();
                    // Minutes since midnight, 0 to 1439; 07:30 gives 450.
                    int nMin = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);

                    String[] sTimes = this.prefs.getString("nStartTime", "23:00").split(":");
                    String[] eTimes = this.prefs.getString("nEndTime", "08:00").split(":");

                    int nBmin = (Integer.parseInt(sTimes[0]) * 60) + Integer.parseInt(sTimes[1]);
                    int nEmin = (Integer.parseInt(eTimes[0]) * 60) + Integer.parseInt(eTimes[1]);
                    Integer.parseInt(sTimes[0]);
                    Integer.parseInt(eTimes[0]);

                    // When start is later than end, the window wraps past midnight. With the
                    // defaults 23:00 (1380) and 08:00 (480), 07:30 (450) is inside because 450 <=
                    // 480, while 12:00 (720) is outside. When start is earlier, both ends are
                    // inclusive. Equal start and end match neither case, so silent mode never
                    // applies.
                    if (!((nBmin > nEmin && ((nBmin <= nMin && nMin <= 1440) || nMin <= nEmin)) || (nBmin < nEmin && nBmin <= nMin && nMin <= nEmin))) {
                        silentMode = false;
                        // Outside the window the alert plays, so its stream volume is raised
                        // first.
                        applyAlarmVolume();
                    } else {
                        silentMode = true;
                    }
                } else {
                    silentMode = false;
                    applyAlarmVolume();
                }
            }

            //===================================================
            // 경보 볼륨 적용
            //===================================================

            private void applyAlarmVolume() {
                try {
                    // Once raised (audioManager set), a new intent keeps the user's volume saved.
                    boolean raised = this.audioManager != null;
                    this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                    // nVolume defaults to 9 when it was never stored and is passed unchanged to
                    // setStreamVolume.
                    int nVol = this.prefs.getInt("nVolume", 9);

                    if (StringUtil.isEmpty(prefs.getString("pfrt", ""))) {
                        if (!raised) this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVol, AudioManager.FLAG_PLAY_SOUND);
                    } else {
                        if (!raised) this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        this.audioManager.setStreamVolume(AudioManager.STREAM_RING, nVol, AudioManager.FLAG_PLAY_SOUND);
                    }
                } catch (Exception e) {
                    // Any exception while reading or setting the volume falls back to
                    // muteRingerIfAllowed.
                    muteRingerIfAllowed();
                }
            }

        }
