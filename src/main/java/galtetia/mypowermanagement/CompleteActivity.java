/*
 * Shows a full-charge alert screen. An intent carries a charge action and a percentage, and
 * settings in the "PM_PREF" preferences decide whether the screen plays a sound, vibrates or does
 * both. handleIntent is the entry point from onCreate and onNewIntent. It may raise a stream
 * volume, keeping the old level in savedVolume for restoreVolume. It may also start a MediaPlayer
 * on the music or ring stream, and register a gyroscope listener and a power-disconnected receiver
 * that stop the alert. The two static players and the silentMode flag are shared by every instance
 * of the activity. onDestroy tears down the players, receiver, sensor, volume and vibration.
 */
package galtetia.mypowermanagement;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.BitmapLoader;
import app.alerts.NotificationHelper;
import app.alerts.PrefsActivity;
import app.alerts.SdkSetup;
import app.alerts.StringUtil;
import app.alerts.UriChecker;

import app.media.VibrationPatterns;

import sounds.SoundListLoader;

import model.SoundItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CompleteActivity extends PrefsActivity 
{
	TextView ratioText;
	/**
	 * Battery percentage from the intent's "ratio" extra; the completion listeners compare it with
	 * 100 to decide whether to close the screen.
	 */
	int ratio = 0;
	Vibrator vibrator;
	boolean receiverRegistered = false;
	private AudioManager audioManager = null;
	/**
	 * Stream volume read before the alert raised it; restoreVolume writes it back.
	 */
	private int savedVolume = 0;
	Uri musicUri = null;
	/**
	 * True when the intent asks for a preview; on API 33 and later it makes this screen play sound
	 * and vibrate as it does on older versions.
	 */
	boolean preview = false;
	TextView musicText;
	SharedPreferences prefs;
	private SensorManager sensorManager = null;
	private SensorEventListener sensorListener;
	private ImageView motionImageView;
	ImageView albumImage;
	private RingtoneManager ringtoneManager;
	private Ringtone ringtone;
	private AdView adView;
	private FrameLayout adContainer;

	/**
	 * Static, so a player started by one instance can be stopped by another instance or by the
	 * gyroscope listener; every stop path sets it to null after release.
	 */
	private static MediaPlayer musicPlayer;
	private static MediaPlayer ringtonePlayer;
	/**
	 * Set by checkSilentMode; when true, playMusic only shows the muted icon and vibration is
	 * skipped.
	 */
	private static boolean silentMode;

	/**
	 * Below API 23 it does nothing. Without notification policy access it opens the settings
	 * screen to request that access and returns without touching the ringer. With access it
	 * switches the ringer to silent. Errors are only logged.
	 */
	private void requestDndAccessOrSilence() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					notificationManager != null &&
					!notificationManager.isNotificationPolicyAccessGranted()) {

				Intent intent =
						new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				startActivity(intent);
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& notificationManager != null
					&& notificationManager.isNotificationPolicyAccessGranted()
					&& audioManager != null) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openPlayStore() {
		// A store app handles the market scheme; if none is installed, the
		// ActivityNotFoundException path opens the web page for the same package id.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	private void showReviewDialog() {
		// Showing a dialog on an activity that is closing can fail, so both building and showing
		// the dialog are guarded by isFinishing.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.tx_5));
			builder.setMessage(getResources().getString(R.string.tx_1));

			builder.setCancelable(true);
			builder.setPositiveButton(
					getResources().getString(R.string.btn_review_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openPlayStore();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.btn_close_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			Dialog dialog = builder.create();
			if (!isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	/**
	 * Picks an anchored adaptive banner size for the current orientation from the container width
	 * in dp.
	 */
	private AdSize getAdSize(FrameLayout adContainerView) {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// The width is divided by the density, so the result is in dp.
		// Example: a 1080 px wide container at density 2.75 gives 392 dp.
		float density = outMetrics.density;
		float adWidthPixels = adContainerView.getWidth();

		// Before layout the container width is 0, so the full screen width is used instead.
		if (adWidthPixels == 0) {
			adWidthPixels = outMetrics.widthPixels;
		}

		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private String getMusicText(){
		SharedPreferences pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		String result = getResources().getString(R.string.content_txt_49) + "\n" + getResources().getString(R.string.content_txt_50);
		if (pref.getBoolean("isem", false))
		{
			SoundItem si = new SoundListLoader(this).load().get(pref.getInt("ser", 0));
			result = getResources().getString(R.string.content_txt_49) + "\n" + si.getTitle();
		}else{
			if (!StringUtil.isEmpty(pref.getString("asp", ""))){
				try{
					String mPath = "content://media" + pref.getString("asp", "");
					Uri musicUri = Uri.parse(mPath);
					if (UriChecker.isAccessible(getApplicationContext(), musicUri)){
						result = getResources().getString(R.string.content_txt_49) + "\n" + pref.getString("asn", "");;
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}
		return result;
	}

	/**
	 * Clears the keys that describe the current charge event; commit writes synchronously, so a
	 * read right after sees the reset values.
	 */
	private void resetPrefs(){
		SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("nIsAlarm", false);
		edt.putString("action", "");
		edt.putString("sType", "");
		edt.putInt("ratio", 0);
		edt.putBoolean("isFastCharging", false);
		edt.putString("Temperature", "");
		edt.putString("TemperatureMsg", "");
		edt.commit();
	}

	private void registerMotionSensor() {
		try{
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = null;
			if (sensorManager != null)
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// Removing the old listener first keeps repeated calls from stacking listeners; each
			// new GyroListener starts with zero angles.
			unregisterMotionSensor();
			sensorListener = new GyroListener();
			sensorManager.registerListener(sensorListener,
					sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void handleIntent(Intent intent) {
		// Kept in the field because playMusic and loadAlbumImage read prefs later.
		prefs = this.getSharedPreferences("PM_PREF", MODE_PRIVATE);
		try {
			if (intent != null) {
				preview = intent.getBooleanExtra("preview", false);
				// From API 29 the posted notifications are cleared when the screen opens.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
					nm.cancelAll();
				}
				String action = intent.getStringExtra("action");
				ratio = intent.getIntExtra("ratio", 0);
				String ratioTxtStr = String.valueOf(ratio) + "%";
				ratioText.setText(ratioTxtStr);
				// Only these two actions start an alert; any other action, or a null intent,
				// closes the screen.
				if (action != null &&
						(action.equals("fulled") || action.equals("TRICKLE_FULL"))) {

					// silentMode and the raised volume are set only when this activity will play
					// the sound itself.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || preview) {
						checkSilentMode();
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
							&& prefs.getBoolean("nNotificationMode", false)
							&& !isFinishing()) {
						NotificationHelper.showCompleteNotification(this.getApplicationContext());
					}

					// nAlertMode 0 plays sound, 1 vibrates, and any other value does both;
					// nPickupMode adds the gyroscope listener that stops the sound when the phone
					// is lifted.
					int iAlertMode = prefs.getInt("nAlertMode", 0);
					boolean pickupMode = prefs.getBoolean("nPickupMode", false);
					if (iAlertMode == 0) {
						if (pickupMode) {
							registerMotionSensor();
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !preview) {
							showMusicLayout();
						}else{
							playMusic();
						}
					} else if (iAlertMode == 1) {
						if (!silentMode && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || preview)) {
							int iVibrateVal = prefs.getInt("nVibrateVal", 0);
							// Cases that pass 0 as the second argument repeat the pattern from its
							// start until cancelVibration runs; a value outside 0 to 4 vibrates
							// nothing.
							switch (iVibrateVal) {
								case 0:
									vibrator.vibrate(VibrationPatterns.PATTERN_SHORT, 0);
									break;
								case 1:
									vibrator.vibrate(VibrationPatterns.PATTERN_MEDIUM, 0);
									break;
								case 2:
									vibrator.vibrate(VibrationPatterns.doublePulse(), 0);
									break;
								case 3:
									vibrator.vibrate(VibrationPatterns.PATTERN_LONG);
									break;
								case 4:
									vibrator.vibrate(VibrationPatterns.triplePulse(), 0);
									break;
							}
						}
					}else{
						if (pickupMode) {
							registerMotionSensor();
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !preview) {
							showMusicLayout();
						}else{
							playMusic();
						}
						if (!silentMode && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || preview)) {
							int iVibrateVal = prefs.getInt("nVibrateVal", 0);
							switch (iVibrateVal) {
								case 0:
									vibrator.vibrate(VibrationPatterns.PATTERN_SHORT, 0);
									break;
								case 1:
									vibrator.vibrate(VibrationPatterns.PATTERN_MEDIUM, 0);
									break;
								case 2:
									vibrator.vibrate(VibrationPatterns.doublePulse(), 0);
									break;
								case 3:
									vibrator.vibrate(VibrationPatterns.PATTERN_LONG);
									break;
								case 4:
									vibrator.vibrate(VibrationPatterns.triplePulse(), 0);
									break;
							}
						}
					}
					// Pulling the charger stops the alert; receiverRegistered lets onDestroy
					// unregister only a receiver that was registered.
					registerReceiver(powerReceiver,
							new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
					receiverRegistered = true;
				} else {
					finish();
				}
			} else {
				finish();
			}
		} catch (RuntimeException e) {
			this.stopAndFinish();
			Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent2);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.content_txt_100), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Null-guarded, so calling it again after the player is gone does nothing.
	 */
	private void stopMusicPlayer(){
		if(musicPlayer != null) { musicPlayer.stop(); musicPlayer.release(); musicPlayer = null;}
	}

	// reset, unlike stop, is allowed on a player that was never prepared (ring stream muted).
	private void stopRingtonePlayer(){
		if(ringtonePlayer != null) { ringtonePlayer.reset(); ringtonePlayer.release(); ringtonePlayer = null;}
	}

	/**
	 * Runs after the container has been laid out (see setupAdContainer), so getAdSize can read its
	 * real width; any earlier banner view is removed first.
	 */
	private void loadBannerAd() {
		adView = new AdView(getApplicationContext());
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adContainer.removeAllViews();
		adContainer.addView(adView);
		AdSize adSize = getAdSize(adContainer);
		adView.setAdSize(adSize);
		AdRequest adRequest =
				new AdRequest.Builder()
						.build();
		adView.loadAd(adRequest);
	}
	/**
	 * Stops both players, clears "isc" and closes the screen; the close button, the back key and
	 * the completion listeners all use it.
	 */
	private void stopAndFinish() {
		try{
			stopMusicPlayer();
			stopRingtonePlayer();
			SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
			SharedPreferences.Editor edt = prefs.edit();
			edt.putBoolean("isc", false);
			edt.commit();
			finish();
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Restores savedVolume on the same stream applyAlarmVolume raised, chosen by the same
	 * "isRingTone" flag. If audioManager is still null the volume was never raised and nothing is
	 * done. A failure, for example a SecurityException from a volume change that Do Not Disturb
	 * rules refuse, falls back to requestDndAccessOrSilence.
	 */
	private void restoreVolume(){
		try{
			if (audioManager != null) {
				SharedPreferences pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
				if (!pref.getBoolean("isRingTone", false))
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
				else
					audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
			}
		}catch(Exception e){
			requestDndAccessOrSilence();
		}
	}

	/**
	 * Marks "isc" false the same way stopAndFinish does, but keeps the screen open.
	 */
	private void clearCompletePref(){
		SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("isc", false);
		edt.commit();
	}

	/**
	 * The background must be an AnimationDrawable list for the cast to work; starting it shows the
	 * playing animation.
	 */
	private void showMusicLayout(){
		LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.musicLayout);
		musicLayout.setVisibility(View.VISIBLE);
		musicText.setText(getMusicText());
		motionImageView.setBackgroundResource(R.drawable.music_motion_list);
		AnimationDrawable frameAnimation = (AnimationDrawable)motionImageView.getBackground();
		frameAnimation.start();
	}

	/**
	 * Swaps to the stop animation list; failures are only logged.
	 */
	private void stopMotionAnimation(){
		try{
			motionImageView.setBackgroundResource(R.drawable.music_motion_stop_list);
			AnimationDrawable frameAnimation = (AnimationDrawable)motionImageView.getBackground();
			frameAnimation.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Decides silentMode from the "nSilentMode" window, stored as "HH:mm" start and end times, by
	 * comparing minutes since midnight.
	 */
	private void checkSilentMode(){
		SharedPreferences pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		if (pref.getBoolean("nSilentMode", false)){
			Calendar cal = Calendar.getInstance();
			int curMin = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
			String sTime = pref.getString("nStartTime", "23:00");
			String eTime = pref.getString("nEndTime", "08:00");
			String[] startParts = sTime.split(":");
			String[] endParts = eTime.split(":");
			int startTime = (Integer.parseInt(startParts[0]) * 60) + Integer.parseInt(startParts[1]);
			int endTime = (Integer.parseInt(endParts[0]) * 60) + Integer.parseInt(endParts[1]);
			int startHour = Integer.parseInt(startParts[0]);
			int endHour = Integer.parseInt(endParts[0]);
			// A start later than the end wraps past midnight. With 23:00 (1380) to 08:00 (480),
			// 02:30 gives 150 <= 480 and is silent, while 12:00 gives 720 and is not. A start
			// earlier than the end is a plain range, and equal times never silence.
			if ((startTime > endTime && (startTime <= curMin &&  curMin <= 1440 ||  curMin <= endTime)) ||
				(startTime < endTime && startTime <=  curMin && curMin <=  endTime)){
				silentMode = true;
			}else{
				silentMode = false;
			}
		}else{
			silentMode = false;
		}
		// The volume is raised to the stored level only when the alert is not silenced.
		// applyAlarmVolume sets audioManager and savedVolume, which restoreVolume later depends on.
		if (!silentMode) applyAlarmVolume();
	}

	private void applyAlarmVolume()
	{
		try {
			// Once raised (audioManager set), a new intent keeps the user's volume saved.
			boolean raised = audioManager != null;
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			SharedPreferences pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
			// Example: with the default 9 and the user at 4, savedVolume becomes 4 and the stream
			// is set to 9; a later call keeps 4 saved.
			int volume = pref.getInt("nVolume", 9);
			if (!pref.getBoolean("isRingTone", false)) {
				if (!raised) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
			} else {
				if (!raised) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
			}
		} catch(Exception e){
			this.requestDndAccessOrSilence();
		}
	}

	/**
	 * Shows the image at "aiu" only when a bitmap loads; otherwise, and on any exception, the view
	 * keeps its current state.
	 */
	private void loadAlbumImage(){
		try{
			String aiuri = prefs.getString("aiu", "");
			if (!StringUtil.isEmpty(aiuri)){
				Bitmap bitmap = BitmapLoader.loadMediaBitmap(this, aiuri);
				if(bitmap != null){
					albumImage.setVisibility(View.VISIBLE);
					albumImage.setImageBitmap(bitmap) ;
				}
			}
		}catch(Exception e){}

	}

	private void unregisterMotionSensor(){
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Integrates the gyroscope's angular speeds (radians per second) over time into angles, and
	 * treats a turn of more than 3 degrees around the X axis as the phone being picked up.
	 */
	private class GyroListener implements SensorEventListener {

		private final double NS2S = 1.0f / 1000000000.0f; // 나노세컨드를 초로 변환

		private double lastTimestamp;
		private double angleX, angleY, angleZ;
		private double deltaSeconds;

		private double radToDeg = 180 / Math.PI; // 라디안을 각도로 변환

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		public void onSensorChanged(SensorEvent event) {
			double accX = event.values[0];
			double accY = event.values[1];
			double accZ = event.values[2];

			deltaSeconds = (event.timestamp - lastTimestamp) * NS2S; // 각도를 구하기 위해 나노세컨드를 초단위로 변환
			lastTimestamp = event.timestamp;

			if (deltaSeconds - lastTimestamp * NS2S != 0) {

				// Each speed times the elapsed seconds adds one step of rotation; for example, 0.5
				// rad/s over 0.2 s adds 0.1 rad, about 5.7 degrees, which is already past the
				// threshold.
				angleY += accY * deltaSeconds;
				angleX += accX * deltaSeconds;
				angleZ += accZ * deltaSeconds;

				double result = 0.0;
				try{
					// Rounds to one decimal in the root locale, so the decimal point is always '.'
					// and parseDouble accepts the text.
					result = Double.parseDouble(String.format(Locale.ROOT, "%.1f", angleX * radToDeg));
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				if (result > 3.0){
					// picked up
					unregisterMotionSensor();
					broadcastStopMusic();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
						if (musicPlayer != null) {
							musicPlayer.stop();
							musicPlayer.release();
							musicPlayer = null;
							restoreVolume();
						}
						if (ringtonePlayer != null) {
							ringtonePlayer.reset();
							ringtonePlayer.release();
							ringtonePlayer = null;
							restoreVolume();
						}

						stopMotionAnimation();
						cancelVibration();
					}
				}

			}
		}
	}

	private void playMusic(){
		try{
			// Any player left from an earlier call is released before a new one is made.
			stopMusicPlayer();
			String path = prefs.getString("asp", "");
			if (!StringUtil.isEmpty(path))
				musicUri = Uri.parse("content://media" + path);

			// When not silenced, "isRingTone" picks the ring-stream branch. Otherwise a custom
			// "asp" media URI plays if it is accessible, and the built-in sound at index "ser"
			// plays if it is not.
			if (!silentMode){
				if (!prefs.getBoolean("isRingTone", false)){
					if (StringUtil.isEmpty(path) || !UriChecker.isAccessible(getApplicationContext(), musicUri)){
						SoundItem si = new SoundListLoader(this).load().get(prefs.getInt("ser", 0));
						musicText.setText(si.getTitle());
						musicPlayer = new MediaPlayer();
						musicPlayer.setDataSource(this, si.getUri());
						musicPlayer.prepare();
					}else{
						loadAlbumImage();
						musicPlayer = new MediaPlayer();
						musicPlayer.setDataSource(this, musicUri);
						musicPlayer.prepare();
					}

					if(musicPlayer != null && !musicPlayer.isPlaying()) musicPlayer.start();

					// The built-in sound restarts on completion unless both the stored level and
					// ratio are below 100, in which case the screen closes. A custom file stops
					// after one play unless "nIsRepeat" or "isem" is set, and then closes the
					// screen under the same level check.
					musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (StringUtil.isEmpty(path) || !UriChecker.isAccessible(getApplicationContext(), musicUri)) {
								if (prefs.getInt("nBatteryLevel", 100) < 100 && ratio < 100) {
									stopAndFinish();
									return;
								}
								if (mp != null)
									mp.start();
							} else {
								if (!prefs.getBoolean("nIsRepeat", false) && !prefs.getBoolean("isem", false)) {
									unregisterMotionSensor();
									musicPlayer.stop();
									musicPlayer.release();
									musicPlayer = null;
									stopMotionAnimation();
									clearCompletePref();
									if ((prefs.getInt("nBatteryLevel", 100) < 100 && ratio < 100))
										stopAndFinish();
									return;
								}
								if (mp != null)
									mp.start();
							}
						}
					});
					// Returning false from onError makes MediaPlayer call the completion listener,
					// so an error follows the same stop-or-repeat rules.
					musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							return false;
						}
					});
					showMusicLayout();
				}else{
					try{
						stopRingtonePlayer();
						Uri uri = Uri.parse(prefs.getString("ringToneUri", ""));
						ringtoneManager = new RingtoneManager(this);
						ringtone = RingtoneManager.getRingtone(this, uri);
						ringtonePlayer = new MediaPlayer();
						ringtonePlayer.setDataSource(this, uri);
						AudioManager audioManager =
								(AudioManager) getSystemService(
										Context.AUDIO_SERVICE);
						// The ring player is prepared and started only when the ring stream is not
						// muted; with ring volume 0 it stays unprepared and only the title and
						// animation are shown.
						if (audioManager != null &&
								audioManager.getStreamVolume(
										AudioManager.STREAM_RING) != 0){
							ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
							ringtonePlayer.setLooping(false);
							ringtonePlayer.prepare();
							ringtonePlayer.start();
						}
						String title = ringtone.getTitle(this);
						musicText.setText(title);
						motionImageView.setBackgroundResource(R.drawable.music_motion_list);
						AnimationDrawable frameAnimation = (AnimationDrawable)motionImageView.getBackground();
						frameAnimation.start();
						ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (prefs.getBoolean("nIsRepeat", false)) {
									if (mp != null)
										mp.start();
								}else{
									unregisterMotionSensor();
									stopRingtonePlayer();
									stopMotionAnimation();
									clearCompletePref();
									if ((prefs.getInt("nBatteryLevel", 100) < 100 && ratio < 100))
										stopAndFinish();
								}
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else{
				if (!prefs.getBoolean("isRingTone", false)) {
					loadAlbumImage();
					motionImageView.setBackgroundResource(R.drawable.ic_notifications_off_white_24dp);
				}else{
					motionImageView.setBackgroundResource(R.drawable.ic_notifications_off_white_24dp);
					Uri uri = Uri.parse(prefs.getString("ringToneUri", ""));
					ringtoneManager = new RingtoneManager(this);
					ringtone = RingtoneManager.getRingtone(this, uri);
					String title = ringtone.getTitle(this);
					musicText.setText(title);
				}
				clearCompletePref();
			}
		}catch(Exception e){
			if (musicPlayer != null) musicPlayer.release();
			musicPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
			if(musicPlayer != null && !musicPlayer.isPlaying()) musicPlayer.start();

			musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp != null)
						mp.start();
				}
			});
			musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
			showMusicLayout();
		}

	}

	/**
	 * Opens the music picker, telling it the caller is the complete screen, and closes this
	 * screen.
	 */
	private void openMusicActivity(){
		Intent intent = new Intent(CompleteActivity.this, MusicActivity.class);
		intent.putExtra("parentview", "COMPLETE_VIEW");
		startActivity(intent);
		finish();
	}
	/**
	 * Acts only on API 33 and later: it stops the animation, resets the charge keys and sends
	 * STOP_MUSIC, limited to this package with setPackage. Older versions stop their local players
	 * instead.
	 */
	private void broadcastStopMusic(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			stopMotionAnimation();
			resetPrefs();
			Intent stopIntent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
			stopIntent.setPackage(getPackageName());
			sendBroadcast(stopIntent);
		}
	}
	public void setupAdContainer() {
		adContainer = findViewById(R.id.ad_view_container);

		// Posting waits until the container is laid out, so its width is known when the banner is
		// sized.
		adContainer.post(
				new Runnable() {
					@Override
					public void run() {
						loadBannerAd();
					}
				});
	}
	/**
	 * Errors are swallowed so the teardown paths that call this go on.
	 */
	public void cancelVibration() {
		try {
			if (vibrator.hasVibrator())
				vibrator.cancel();
		} catch (Exception e) { }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2019 retries requestDndAccessOrSilence; all other results are ignored.
		if (requestCode == 2019){
			requestDndAccessOrSilence();
		}
	}
	@Override public void onBackPressed() {
		stopAndFinish();
	}
	public void onCloseBtnClicked(View v) {
		stopAndFinish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before handleIntent at the end, since it writes ratioText and
		// musicText and animates motionImageView.
		setContentView(R.layout.activity_complete);


		ratioText = findViewById(R.id.ratioTxt);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		ImageButton closeBtn = findViewById(R.id.button_close);
		albumImage  =  findViewById(R.id.album_image);
		musicText = (TextView) this.findViewById(R.id.musicTxt);
		motionImageView = (ImageView) this.findViewById(R.id.motion_img_view);
		musicText = (TextView)this.findViewById(R.id.musicTxt);

		View reviewBtn = findViewById(R.id.button_guide_review);
		reviewBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showReviewDialog();
					}
				});

		ImageButton musicSelBtn = this.findViewById(R.id.button_music_sel);
		musicSelBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					openMusicActivity();
				}else{
					try {
						// From API 23, missing either storage permission opens this app's settings
						// page instead of the picker; if no settings screen exists, the picker
						// opens anyway.
						if (!(ContextCompat.checkSelfPermission(CompleteActivity.this,
								Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
								|| !(ContextCompat.checkSelfPermission(
								CompleteActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								== PackageManager.PERMISSION_GRANTED)) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:" + getPackageName()));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}else{
							openMusicActivity();
						}
					}catch(ActivityNotFoundException e){
						openMusicActivity();
					}

				}
			}
		});

		TextView completeTime = (TextView)findViewById(R.id.complete_time);
		try{
			// 12-hour time with an AM/PM marker, such as 03:07 PM, in the default locale; on
			// failure the label is left blank.
			completeTime.setText(new SimpleDateFormat("hh:mm a").format(new Date()));
		}catch(Exception e){
			completeTime.setText("");
		}


		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				stopAndFinish();
			}
		});
		setupAdContainer();
		handleIntent(getIntent());
		// On API 33 and later this resets the charge keys and sends the stop broadcast once the
		// screen is set up; on older versions it does nothing.
		broadcastStopMusic();
	}
	@Override
	public void onDestroy() {
		// Each stop helper is null-guarded, so the repeated calls below are harmless.
		broadcastStopMusic();
		if (adView != null) {
			adView.destroy();
		}
		stopMusicPlayer();
		stopRingtonePlayer();
		SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("isc", false);
		edt.commit();
		stopMusicPlayer();
		stopRingtonePlayer();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the flag guards it.
		if (receiverRegistered)
			unregisterReceiver(powerReceiver);
		unregisterMotionSensor();
		// Puts back the volume saved before the alert raised it.
		restoreVolume();
		cancelVibration();
		stopMusicPlayer();
		stopRingtonePlayer();
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent to the running screen goes through the same handling, updating the ratio
		// and starting the alert again.
		handleIntent(intent);
	}

	private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
		Intent lastIntent;
		@Override
		public void onReceive(Context context, Intent intent) {
			lastIntent = intent;
			if (lastIntent == null)
				return;
			String action = lastIntent.getAction();
			if (action == null)
				return;
			switch (action) {
				// On API 33 and later the stop broadcast handles the sound. Below that, the local
				// players, volume, vibration and animation are reset here. The screen stays open
				// either way.
				case Intent.ACTION_POWER_DISCONNECTED:
					broadcastStopMusic();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
						if(musicPlayer != null) { musicPlayer.stop(); musicPlayer.release(); musicPlayer = null;}
						if(ringtonePlayer != null) { ringtonePlayer.reset(); ringtonePlayer.release(); ringtonePlayer = null;}
						restoreVolume();
						cancelVibration();
						stopMotionAnimation();
					}
					break;
			}
		}
	};

	@Override
	public void onPause(){
		SdkSetup.log("sora", "====== CompleteActivity : onPause ");
		// The ad view is paused and resumed together with the activity.
		if (adView != null){
			adView.pause();
		}
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		if (adView != null)
			adView.resume();
	}
}
