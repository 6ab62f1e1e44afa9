/*
 * Runs as a sticky Android service that watches battery, plug, headset and a private stop action,
 * keeps an ongoing battery notification current, and raises charge-complete, battery-protect,
 * low-battery, power-off, temperature and health alerts with sound, vibration, speech and
 * notifications. Every broadcast reaches one receiver. For battery broadcasts, readBatteryStatus
 * first copies the extras into instance fields, and the handlers then read those fields rather
 * than taking them as arguments. The handlers share state through the "PM_PREF" preferences,
 * chiefly the "nIsAlarm" flag and the "action" string, which decide whether a new alert may fire
 * and which layout the ongoing notification shows. Most sounding and notifying paths run only from
 * API 33 on, while lower levels mostly set or clear flags. onDestroy and onTaskRemoved schedule a
 * broadcast to ServiceAlarmReceiver.
 */
package galtetia.mypowermanagement;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import galtetia.mypowermanagement.common.ServiceAlarmReceiver;

import app.alerts.BitmapLoader;
import app.alerts.DateUtil;
import app.alerts.PrefsActivity;
import app.alerts.SpeechSpeaker;
import app.alerts.StringUtil;
import app.alerts.UriChecker;

import app.media.BatteryLogTask;
import app.media.VibrationPatterns;

import sounds.SoundListLoader;

import model.SoundItem;

import java.util.Calendar;
import java.util.List;

/**
 * Battery readings live in plain fields that each battery broadcast overwrites, so every alert and
 * notification helper sees the values from the most recent reading, or from an earlier one when
 * the current intent carries no battery extras.
 */
public class AndroidQBatteryManageService extends Service {
	/**
	 * Assigned in onCreate and again in playAlertVibration; speakLowBatteryAlert,
	 * playPowerOffSound and playAlertSound read this field directly instead of fetching their own
	 * preferences.
	 */
	SharedPreferences prefs;
	/**
	 * Set to the receiver's context on every broadcast; onDestroy reads it to cancel the battery
	 * notification, and if no broadcast has arrived yet it is still null, so the surrounding catch
	 * skips that cancel.
	 */
	Context appContext;
	/**
	 * Assigned when speakLowBatteryAlert or playAlertSound resolves a ringtone URI; the sound
	 * itself is played through sirenPlayer, not through this object.
	 */
	private Ringtone ringtone;
	private RingtoneManager ringtoneManager;
	/**
	 * Refreshed by onDestroy and by updateForegroundNotification; below API O the latter posts the
	 * battery notification through this field instead of calling startForeground.
	 */
	public NotificationManager notificationManager;
	/**
	 * Both views are rebuilt by buildNotificationViews before each update. expandedViews is
	 * created only by the API 31+ detailed status layout and set to null by the alert layout; the
	 * compact layout leaves it as the previous build set it.
	 */
	RemoteViews collapsedViews;
	RemoteViews expandedViews;
	/**
	 * Values from the last battery broadcast that carried a true "present" extra. batteryPercent
	 * is level*100/scale, so level 45 of scale 50 gives 90. temperature stays in tenths of a
	 * degree Celsius as reported, e.g. 312 for 31.2 °C.
	 */
	int chargeStatus, batteryScale, batteryLevel, batteryPercent, batteryHealth, plugType, temperature;
	/**
	 * Holds volts after readBatteryStatus divides the millivolt extra by 1000, e.g. 4237 gives
	 * 4.237; when the extra is missing it keeps the raw -1.
	 */
	double voltage;
	/**
	 * End code for the charge log, "FU" when the battery was above 99 at unplug and "NO"
	 * otherwise; it is unrelated to the local action string in the receiver and to the "action"
	 * preference.
	 */
	String action = "";
	Vibrator vibrator;
	/**
	 * Built by playAlertSound from "asp" and read again by its completion listener; it stays null
	 * until a non-empty "asp" value has been seen and otherwise keeps its last value.
	 */
	Uri ringtoneUri = null;
	/**
	 * Id for the plain notification posted below API O, and the id onDestroy cancels; being
	 * static, every instance of the service uses the same one.
	 */
	private static int batteryNotificationId = 3080;
	/**
	 * Passed to every startForeground call, so each update replaces the one ongoing notification
	 * instead of adding another.
	 */
	int foregroundNotificationId = 3020;

	@Override
	public IBinder onBind(Intent intent) {
		// Any bindService call fails with this exception, so the service is only ever used in its
		// started form.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// From O on, updateForegroundNotification calls startForeground, so the service enters the
		// foreground here with zero readings before any battery broadcast has arrived.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			updateForegroundNotification(getApplicationContext(), 0, 0, 0);
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver was never registered; that jumps to the
			// catch and skips the timer, player and notification cleanup that follow.
			unregisterReceiver(batteryReceiver);
			cancelTrickleTimer();
			stopMediaPlayer();
			stopRingtonePlayer();

			// appContext is only set by the receiver, so this lookup needs at least one broadcast
			// to have arrived.
			notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null) { notificationManager.cancel(batteryNotificationId); }

		} catch (Exception e) {
		}

		super.onDestroy();

		// The restart broadcast is scheduled after the framework teardown, and only when
		// canScheduleAlarms allows it.
		if (canScheduleAlarms(this)) {
			scheduleRestartAlarm(this, "onDestroy");
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start re-posts the foreground notification before registering, keeping the
		// foreground requirement met on each start command.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			updateForegroundNotification(getApplicationContext(), 0, 0, 0);
		}

		// registerBatteryReceiver does not read its argument, so the null intent a START_STICKY
		// restart can deliver makes no difference here.
		registerBatteryReceiver(intent);

		// START_STICKY asks the system to recreate the service after it is killed, which leads
		// back through onCreate and onStartCommand.
		return START_STICKY;
	}

	/**
	 * One receiver handles every action that registerBatteryReceiver lists. The battery, plug and
	 * unplug branches come first; the stop, headset and pre-33 low-battery steps then run for any
	 * action, unless the unplug branch returns early and skips them.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Kept so onDestroy can reach a context later; it is overwritten on every broadcast.
			appContext = context;

			// This local shadows the field of the same name; the unplug branch reaches the field
			// explicitly through AndroidQBatteryManageService.this.
			final String action = intent.getAction();
			Log.d("Battery","------->action : " + action);
			if(action!=null) { if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				Log.d("Battery","BatteryManageService : BatteryChanged");
				handleBatteryChanged(context, intent);
			}else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
				Log.d("Battery","BatteryManageService : PowerPlugin");
				handlePowerConnected(context, intent);
				// handlePowerConnected only refreshes the readings when the intent carries a true
				// "present" extra; otherwise the percent logged here as the session start is the
				// one left by the last battery broadcast.
				PrefsActivity.saveSettingAsync(context,"logStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
				PrefsActivity.saveSettingAsync(context,"logStartRate", String.valueOf(batteryPercent));
				SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
				// With power-off alerts on, plugging in clears "poff", so the next unplug may
				// sound and notify again; the unplug branch sets it to "1" after it notifies.
				if (prefs.getBoolean("powOff", false)){
					PrefsActivity.saveSettingAsync(context, "poff", "0");
				}
			}else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
				Log.d("Battery","BatteryManageService : PowerDisconnected");
				// Below API 33 an unplug clears the "nIsAlarm" and "isc" flags at once; from 33 on
				// this branch leaves them set.
				if (Build.VERSION.SDK_INT<33) {
					PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
					PrefsActivity.saveSettingAsync(context, "isc", "0");
				}
				// Charge log end state: full or normal
				if (batteryPercent>99){
					AndroidQBatteryManageService.this.action="FU";
				}else {
					AndroidQBatteryManageService.this.action="NO";
				}
				// Writes a log row with the last known percent, the "CHARGE" kind and the FU or NO
				// end code, constructed with the "NONPLUG" argument.
				new BatteryLogTask(appContext,"NONPLUG").execute(String.valueOf(batteryPercent),"CHARGE",AndroidQBatteryManageService.this.action);
				SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
				// The "bfcm" flag selects between the two branches below, which differ by whether
				// the device counts as unlocked.
				boolean isBFCM = prefs.getBoolean("bfcm", false);

				KeyguardManager km;
				km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

				// Device is unlocked while full-charge monitoring is on
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && (!km.isDeviceLocked() || !km.isKeyguardLocked()) && isBFCM) {
					// Below API 33 the stored full-charge start and "bfcm" are cleared here; from
					// 33 on they stay set on this branch and only the timer is cancelled.
					if (Build.VERSION.SDK_INT < 33) {
						PrefsActivity.saveSettingAsync(context, "fullStartDt", "");
						PrefsActivity.saveSettingAsync(context, "bfcm", "0");
					}
					cancelTrickleTimer();
				}else if (isBFCM) {
					PrefsActivity.saveSettingAsync(context, "fullStartDt", "");
					PrefsActivity.saveSettingAsync(context, "bfcm", "0");
					if (Build.VERSION.SDK_INT < 33) {
						// Only API 29 to 32 post this notice; NotificationChannel needs O or
						// later, which that range satisfies.
						if (Build.VERSION.SDK_INT > 28) {
							// The notification id and PendingIntent request code are the clock in
							// milliseconds modulo 10000, so they range 0 to 9999; e.g.
							// 1700000012345 gives 2345. Two notices exactly a multiple of 10
							// seconds apart get the same id, and the later replaces the earlier.
							int ID = (int) (System.currentTimeMillis() % 10000);
							Intent tmp = new Intent(context, MainActivity.class);
							tmp.putExtra("action", "fastMode");
							tmp.putExtra("NOTIFICATION_ID", ID);
							tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							PendingIntent pendingIntent=null;
							// From API 31 a PendingIntent must state its mutability, so
							// FLAG_IMMUTABLE is added there and left off below.
							if (Build.VERSION.SDK_INT >= 31) {
								pendingIntent = PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							} else {
								pendingIntent = PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT);
							}
							String NOTIFICATION_CHANNEL_ID = "b-channel-complete";

							NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

							Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
									.setContentText(context.getResources().getString(R.string.cont_29))
									.setAutoCancel(false)
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.setCategory(Notification.CATEGORY_REMINDER)
									.setSmallIcon(R.drawable.push_icon)
									.setContentIntent(pendingIntent).build();
							// FLAG_NO_CLEAR keeps the notice through clear-all, and with
							// setAutoCancel(false) it also survives a tap, so it stays until
							// cancelled by id.
							notification.flags |= Notification.FLAG_NO_CLEAR;

							NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Creating a channel whose id already exists is allowed, so each
							// notice can call this before notify without checking first.
							nm.createNotificationChannel(channel);
							nm.notify(ID, notification);
						}
						cancelTrickleTimer();
					}else {
						// From 33 on the timer is stopped only when "fstop" is set, and that flag
						// is cleared in the same step.
						if (prefs.getBoolean("fstop",false)) {
							PrefsActivity.saveSettingAsync(context, "fstop", "0");
							cancelTrickleTimer();
						}
					}
				}

				// Power-off alerting. While another alarm is flagged the method returns at once,
				// which also skips the stop, headset and low-battery steps further down in
				// onReceive.
				if (prefs.getBoolean("powOff",false)){
					if (prefs.getBoolean("nIsAlarm",false)){
						return;
					}
					// Only from API 33: the alert state is stored, which also sets "nIsAlarm", and
					// the sound plays only if "poff" shows no power-off alert since the last
					// plug-in.
					if (Build.VERSION.SDK_INT >= 33) {
						saveAlertState("poweroff", batteryPercent, "", "", "", false);
						if (!prefs.getBoolean("poff",false)){
							playPowerOffSound();
						}
					}

					// silentMode is not refreshed on this path; it still holds the result of the
					// last applySilentMode call made by another alert.
					if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("poff",false) && !silentMode) {
						int ID = (int) (System.currentTimeMillis() % 10000);
						Intent tmp = new Intent(context, MainActivity.class);
						tmp.putExtra("action", "poweroff");
						tmp.putExtra("NOTIFICATION_ID", ID);
						tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pi = PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						String NOTIFICATION_CHANNEL_ID = "b-channel-poweroff";

						NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

						Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
								.setContentText(context.getResources().getString(R.string.cont_29))
								.setAutoCancel(true)
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setCategory(Notification.CATEGORY_REMINDER)
								.setSmallIcon(R.drawable.push_icon)
								.setContentIntent(pi).build();

						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.createNotificationChannel(channel);
						nm.notify(ID, notification);
						// Marking "poff" keeps later unplugs from sounding or notifying again
						// until a plug-in clears it.
						PrefsActivity.saveSettingAsync(context, "poff", "1");
					}
				}
			}
			}


			if(action!=null) {
				// The stop action is one of the filter's actions, so a broadcast with it silences
				// players and vibration, restores the volume and redraws the notification.
				if ("galtetia.mypowermanagement.STOP_MUSIC".equals(action)) {
					stopAllAlerts();
				}
			}

			if(action != null) {
				if (action.equals(Intent.ACTION_HEADSET_PLUG))
				{
					// A state of 0 or 1 is stored as "0" or "1" under "nHeadSetPlug"; -1, the
					// default when the extra is missing, and any other value leave the stored
					// value unchanged.
					int state = intent.getIntExtra("state", -1);
					switch(state)
					{
						case 0:
							PrefsActivity.saveSettingAsync(context,"nHeadSetPlug", "0");
							break;

						case 1:
							PrefsActivity.saveSettingAsync(context,"nHeadSetPlug", "1");
							break;

						default:
					}

				}
			}


			try
			{
				// Below API 33 the low-battery check runs for every action; intents without a
				// status extra default to UNKNOWN and return at its status test. From 33 on
				// handleBatteryChanged calls it instead.
				if (Build.VERSION.SDK_INT < 33) {
					handleLowBatteryIntent(context, intent);
				}
			}
			catch (Exception e)
			{

			}
		}


	};

	/**
	 * Plays the bundled frog clip and restarts it from the completion listener, so it loops until
	 * stopMediaPlayer releases it. Callers stop the previous player first, because this assignment
	 * drops the old reference without releasing it.
	 */
	private void playDefaultSound() {
		// MediaPlayer.create returns null when the resource cannot be prepared, which is why both
		// blocks below test for null.
		mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
		if(mediaPlayer!=null) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		}

		if(mediaPlayer!=null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (mp != null) {
						mp.start();
					}
				}
			});
			// Returning true marks the error as handled, which stops MediaPlayer from also calling
			// the completion listener and restarting the clip.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return true;
				}
			});

		}
	}

	/**
	 * Picks the title shown on the alert layout: a fixed string by default, item "ser" of
	 * SoundListLoader's list when "isem" is on, or the stored "asn" name when "asp" is set and its
	 * content URI is still accessible.
	 */
	private String getPlayingTitle() {
		SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		String title = this.getResources().getString(R.string.content_txt_50);
		if (prefs.getBoolean("isem", false)) {
			List<SoundItem> list = new SoundListLoader(getApplicationContext()).load();
			// list.get throws if "ser" is past the end of the list; the caller in
			// buildNotificationViews catches that and leaves the title view unset.
			title = list.get(prefs.getInt("ser", 0)).getTitle();
		} else {
			if(!StringUtil.isEmpty(prefs.getString("asp", ""))) {
				try {
					String uri = "content://media" + prefs.getString("asp", "");
					if(UriChecker.isAccessible(getApplicationContext(),Uri.parse(uri))) {
						title = prefs.getString("asn", "");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return title;
	}

	/**
	 * When the app's task is removed, the receiver is registered again, the API 33+ warning notice
	 * is posted, and a restart broadcast is scheduled if canScheduleAlarms allows it.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		registerBatteryReceiver(rootIntent);
		showNotificationsOffWarning(this);
		super.onTaskRemoved(rootIntent);

		if (canScheduleAlarms(this)) {
			scheduleRestartAlarm(this, "onTaskRemoved");
		}
	}

	/**
	 * Below API 33 this returns at once. From 33 it posts a high-importance notice on
	 * "channel-noti" whose tap opens MainActivity with the notification id as an extra.
	 */
	private void showNotificationsOffWarning(Context context) {
		if (Build.VERSION.SDK_INT < 33) {
			return;
		}
		// Same clock-modulo-10000 id scheme as the other one-off notices, shared by the request
		// code and the notification id.
		int ID = (int) (System.currentTimeMillis() % 10000);
		if (Build.VERSION.SDK_INT > 28) {
			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("NOTIFICATION_ID", ID);
			PendingIntent pi = null;
			if (Build.VERSION.SDK_INT >= 31) {
				pi = PendingIntent.getActivity(context, ID, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pi = PendingIntent.getActivity(context, ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			String NOTIFICATION_CHANNEL_ID = "channel-noti";
			String channelName = "If you turn off notifications, the app will not work.";

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

			Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setContentText(context.getResources().getString(R.string.noti_important))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_REMINDER)
					.setSmallIcon(R.drawable.push_icon)
					.setContentIntent(pi).build();

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			nm.notify(ID, notification);
		} else {

			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}

	}

	/**
	 * Clears the keys saveAlertState writes and sets "nIsAlarm" false. commit writes
	 * synchronously, so a notification rebuild right after this already sees the empty "action"
	 * and draws the status layout.
	 */
	private void resetPlaybackPrefs() {


		SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putString("action", "");
		ed.putBoolean("nIsAlarm", false);
		ed.putString("sType", "");
		ed.putInt("ratio",  0);
		ed.putBoolean("isFastCharging", false);
		ed.putString("Temperature", "");
		ed.putString("TemperatureMsg", "");


		ed.commit();


	}


	/**
	 * Redraws every placed BatteryWidget with the percent text and the ten-bar gauge;
	 * handleBatteryChanged calls it when "ibw" is on and "bwt" is "L". Any failure is dropped so
	 * battery handling goes on.
	 */
	private void updateBatteryWidget(Context context) {
		try {
			RemoteViews widgetLayout = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
			widgetLayout.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryPercent) + "%");

			setBatteryGaugeBars(widgetLayout, batteryPercent);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			ComponentName thisWidget = new ComponentName(context, BatteryWidget.class);
			// Updating by ComponentName applies the same views to every instance of the widget at
			// once, so no widget ids are needed.
			manager.updateAppWidget(thisWidget, widgetLayout);
		} catch (Exception e) {
		}
	}
	/**
	 * Same as updateBatteryWidget for BatterySmallWidget when "bwt" is "S"; both layouts need
	 * widget_ratioTxt and the widet_bar1 to widet_bar10 ids that setBatteryGaugeBars sets.
	 */
	private void updateSmallBatteryWidget(Context context) {
		try {
			RemoteViews widgetLayout = new RemoteViews(context.getPackageName(), R.layout.small_battery_widget);
			widgetLayout.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryPercent) + "%");

			setBatteryGaugeBars(widgetLayout, batteryPercent);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			ComponentName thisWidget = new ComponentName(context, BatterySmallWidget.class);
			manager.updateAppWidget(thisWidget, widgetLayout);
		} catch (Exception e) {
		}
	}




	/**
	 * Writes "0" to the key only while no alert "action" is stored, so an announcement flag is not
	 * re-armed while saveAlertState's alert is still recorded.
	 */
	private void resetFlagIfNoAction(Context context, SharedPreferences prefs, String key) {
		if (prefs.getString("action", "").equals("")) {
			PrefsActivity.saveSettingAsync(context, key, "0");
		}
	}

	/**
	 * Re-arms low-battery announcements once the level rises back above their threshold. Its
	 * caller passes the raw level extra, which equals the percent only on a scale of 100.
	 */
	private void checkLowBatteryTts(Context context, int battPercent) {
		SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
		if (!PrefsActivity.isLowBatteryModeOn(prefs)) return;

		if (prefs.getInt("lowsel", 0) > 0) {
			// 사용자 설정 모드
			int clvl = prefs.getInt("nClvl", 5);
			// In custom mode the single "nTCust" flag is re-armed only above "nClvl" (default 5):
			// with 5, a level of 6 resets it while 5 keeps it set.
			if (battPercent <= clvl || prefs.getInt("nTCust", 0) <= 0) return;
			resetFlagIfNoAction(context, prefs, "nTCust");
		} else {
			// Each flag pairs with one threshold as handleTtsBatteryLevel sets them: 8 with 30, 7
			// with 25, 4 with 20, 3 with 15, 2 with 10, 1 with 7, 5 with 5 and 6 with 2.
			int flag8  = prefs.getInt("nTtsModeInt8", 0);
			int flag3  = prefs.getInt("nTtsModeInt3", 0);
			int flag2  = prefs.getInt("nTtsModeInt2", 0);
			int flag1  = prefs.getInt("nTtsModeInt1", 0);
			int flag5  = prefs.getInt("nTtsModeInt5", 0);
			int flag6  = prefs.getInt("nTtsModeInt6", 0);
			int flag7 = prefs.getInt("nTtsModeInt7", 0);
			int flag4  = prefs.getInt("nTtsModeInt4", 0);

			// The checks run from the highest threshold down and stop at the first set flag below
			// the level. At 22 with flags 4 and 3 set, this call resets only nTtsModeInt4;
			// nTtsModeInt3 is reset by a later broadcast.
			if (battPercent > 30 && flag8 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt8"); return; }
			if (battPercent > 25 && flag7 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt7"); return; }
			if (battPercent > 20 && flag4 > 0) {  resetFlagIfNoAction(context, prefs, "nTtsModeInt4"); return; }
			if (battPercent > 15 && flag3 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt3"); return; }
			if (battPercent > 10 && flag2 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt2"); return; }
			if (battPercent > 7  && flag1 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt1"); return; }
			if (battPercent > 5  && flag5 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt5"); return; }
			if (battPercent > 2  && flag6 > 0) { resetFlagIfNoAction(context, prefs, "nTtsModeInt6"); }
		}
	}

	/**
	 * Sounds and vibrates for the fulled, TRICKLE_FULL and Battery_Protect actions carried in the
	 * intent's "action" extra; other actions and a null intent do nothing. "nAlertMode" 0 means
	 * sound only, 1 vibration only, and any other value both.
	 */
	private void playAlertVibration(Intent intent) {

		// Reassigns the shared field, which playAlertSound then reads.
		prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		try {
			if (intent != null) {
				String action = intent.getStringExtra("action");
				if (action != null) {
					if (action.equals("fulled") || action.equals("TRICKLE_FULL") || action.equals("Battery_Protect")) {
						// Refreshes silentMode for the current time and raises the volume when not
						// silent; the show methods read the refreshed silentMode right after this
						// call returns.
						applySilentMode();
						int alertMode = prefs.getInt("nAlertMode", 0);
						if (alertMode == 0) {
							playAlertSound(getApplicationContext());
						} else if (alertMode == 1) {
							if (!silentMode) {
								// Values 0, 1, 2 and 4 pass repeat index 0, which loops the
								// pattern until cancelVibration; 3 uses the one-argument vibrate
								// and does not loop; any other value gives no vibration.
								int vibrateVal = prefs.getInt("nVibrateVal", 0);
								if (vibrateVal == 0) {
									vibrator.vibrate(VibrationPatterns.PATTERN_SHORT, 0);
								} else if (vibrateVal == 1) {
									vibrator.vibrate(VibrationPatterns.PATTERN_MEDIUM, 0);
								} else if (vibrateVal == 2) {
									vibrator.vibrate(VibrationPatterns.doublePulse(), 0);
								} else if (vibrateVal == 3) {
									vibrator.vibrate(VibrationPatterns.PATTERN_LONG);
								} else if (vibrateVal == 4) {
									vibrator.vibrate(VibrationPatterns.triplePulse(), 0);
								}
							}
						} else {
							// Mode 2 and above plays the sound first and then starts the same
							// vibration choice as mode 1.
							playAlertSound(getApplicationContext());
							if (!silentMode) {
								int vibrateVal = prefs.getInt("nVibrateVal", 0);
								if (vibrateVal == 0) {
									vibrator.vibrate(VibrationPatterns.PATTERN_SHORT, 0);
								} else if (vibrateVal == 1) {
									vibrator.vibrate(VibrationPatterns.PATTERN_MEDIUM, 0);
								} else if (vibrateVal == 2) {
									vibrator.vibrate(VibrationPatterns.doublePulse(), 0);
								} else if (vibrateVal == 3) {
									vibrator.vibrate(VibrationPatterns.PATTERN_LONG);
								} else if (vibrateVal == 4) {
									vibrator.vibrate(VibrationPatterns.triplePulse(), 0);
								}
							}
						}

					}
				}
			}
		} catch (RuntimeException re) {
			// A runtime failure part-way stops whatever sound and vibration had already started
			// and restores the volume; other exceptions are dropped without cleanup.
			stopAllAlerts();
		} catch (Exception e) {
		}
	}

	/**
	 * Nulling the field after release makes a second call do nothing and forces the next playback
	 * to build a new player.
	 */
	private void stopMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void stopRingtonePlayer() {
		// sirenPlayer is static, so this also stops a player started by an earlier instance of the
		// service.
		if (sirenPlayer != null) {
			sirenPlayer.stop();
			sirenPlayer.release();
			sirenPlayer = null;
		}
	}

	/**
	 * Posts the plug-in notice on "b-channel-plugin" from API 29 on, unless silentMode is set; it
	 * shares channel and text with the PluginNotiActivity notice in handlePowerConnected but opens
	 * MainActivity.
	 */
	private void showPluggedNotification(Context context) {
		if (Build.VERSION.SDK_INT > 28 && !silentMode) {
			int ID = (int) (System.currentTimeMillis() % 10000);
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("NOTIFICATION_ID", ID);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = null;
			if (Build.VERSION.SDK_INT >= 31) {
				pi = PendingIntent.getActivity(context, ID, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pi = PendingIntent.getActivity(context, ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			String NOTIFICATION_CHANNEL_ID = "b-channel-plugin";

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

			Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setContentText(context.getResources().getString(R.string.info_contents_txt_3))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_REMINDER)
					.setSmallIcon(R.drawable.push_icon)
					.setContentIntent(pi).build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			nm.notify(ID, notification);
		}
	}

	/**
	 * Runs readBatteryStatus, refreshes the chosen widget, decides on charge alerts, runs the API
	 * 33+ low-battery check and finally redraws the ongoing notification. Charge alerts are
	 * considered only on a known power source or while CHARGING, and a new one only while
	 * "nIsAlarm" is off; each alert sets that flag first so later broadcasts at the same level do
	 * not repeat it.
	 */
	private void handleBatteryChanged(Context context, Intent intent) {
		readBatteryStatus(context, intent);
		SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);

		if (prefs.getBoolean("ibw", false)) {
			// Only one widget kind is refreshed, picked by "bwt"; any value other than "L" or "S"
			// updates neither.
			if (prefs.getString("bwt", "").equals("L")) { updateBatteryWidget(context); }
			if (prefs.getString("bwt", "").equals("S")) {updateSmallBatteryWidget(context);};
		}
		// With the default of 100 the exact-target checks below never match, since they need a
		// target below 100, so only the branches for a percent of 100 can raise a full alert then.
		int targetLevel = prefs.getInt("nBatteryLevel", 100);
		boolean isAlarmOn = prefs.getBoolean("nIsAlarm", false);
		// Any of the four plug types, or a CHARGING status with none reported, enters charge
		// handling; everything else falls to the unplugged case further down.
		if (plugType == BatteryManager.BATTERY_PLUGGED_AC ||
				plugType == BatteryManager.BATTERY_PLUGGED_USB ||
				plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS ||
				plugType == BatteryManager.BATTERY_PLUGGED_DOCK ||
				chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
			normalizeLevel(batteryScale - batteryLevel);
			if (!isAlarmOn) {
				boolean isBFCM = prefs.getBoolean("bfcm", false);
				// NOT_CHARGING while still on a power source at 80 or more raises the
				// battery-protect alert whatever "bfcm" holds. The return skips the low-battery
				// check and the notification redraw for this broadcast.
				if (chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING && batteryPercent >= 80) {
					Log.d("Battery", "--------> plug : " + plugType);
					Log.d("Battery", "--------> Charging has stopped ");
					setAlarmFlag(context, prefs);
					if (isBFCM) cancelTrickleTimer();
					showBatteryProtectNotification(context, intent, isBFCM);
					return;
				} else if (isBFCM) {
					// With a target of 85, CHARGING at 85 alerts, 86 does nothing here, and 100 or
					// a FULL status takes the timer branch.
					if (chargeStatus != BatteryManager.BATTERY_STATUS_FULL && batteryPercent <= 99) {
						if ((plugType == BatteryManager.BATTERY_PLUGGED_AC ||
								plugType == BatteryManager.BATTERY_PLUGGED_USB ||
								plugType == BatteryManager.BATTERY_PLUGGED_DOCK ||
								plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) &&
								chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING &&
								batteryPercent == targetLevel && targetLevel < 100) {
							setAlarmFlag(context, prefs);
							showTrickleFullNotification(context, "");
						}
					} else {
						try {
							// An empty "fullStartDt" marks the first full reading, so the time is
							// stored and the timer started only once; later full broadcasts leave
							// the running timer alone unless "ist" asks for a restart.
							if ("".equals(prefs.getString("fullStartDt", ""))) {
								PrefsActivity.saveSettingAsync(context, "fullStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
								startTrickleTimer(prefs);
							} else if (prefs.getBoolean("ist", false)) {
								PrefsActivity.saveSettingAsync(context, "ist", "0");
								PrefsActivity.saveSettingAsync(context, "fullStartDt", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
								startTrickleTimer(prefs);
							}
						} catch (Exception e) {
							// If storing the start time or starting the timer throws, the
							// full-charge alert is shown at once and any timer is cancelled
							// instead.
							setAlarmFlag(context, prefs);
							showFullChargeNotification(context, intent);
							cancelTrickleTimer();
						}

					}
				} else {
					// With "bfcm" off the percent decides: at or below 99 only an exact CHARGING
					// hit of the target alerts, while 100 or more alerts whatever the status. With
					// a target of 80, CHARGING at 80 alerts, 79 or 81 writes "nIsAlarm" as "0",
					// and 100 alerts.
					if (batteryPercent <= 99 || (chargeStatus == BatteryManager.BATTERY_STATUS_FULL && batteryPercent <= 99)) {
						if (plugType == BatteryManager.BATTERY_PLUGGED_AC ||
								plugType == BatteryManager.BATTERY_PLUGGED_USB ||
								plugType == BatteryManager.BATTERY_PLUGGED_DOCK ||
								plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
							if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING &&
									batteryPercent == targetLevel && targetLevel < 100) {
								setAlarmFlag(context, prefs);
								showFullChargeNotification(context, intent);
							} else if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING &&
									(batteryPercent > targetLevel || batteryPercent < targetLevel) && batteryPercent < 100) {
								// A stored "tts" action means a low-battery announcement is
								// active, so its flag is left set.
								if (!prefs.getString("action", "").equals("tts")) {
									PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
								}
							}
						}
					} else {
						setAlarmFlag(context, prefs);
						showFullChargeNotification(context, intent);
					}
				}
			} else {
				// While an alarm is flagged, charging at any level other than the target and below
				// 100 writes "nIsAlarm" as "0" unless "tts" is stored, so a later match of the
				// target, or 100, can alert again.
				if ((plugType == BatteryManager.BATTERY_PLUGGED_AC ||
						plugType == BatteryManager.BATTERY_PLUGGED_USB ||
						plugType == BatteryManager.BATTERY_PLUGGED_DOCK ||
						plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) &&
						chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING &&
						(batteryPercent > targetLevel || batteryPercent < targetLevel) && batteryPercent < 100) {
					if (!prefs.getString("action", "").equals("tts")) {
						PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
					}
				}
			}
		} else if (Build.VERSION.SDK_INT < 33 &&
				(chargeStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) &&
				isAlarmOn) {
			PrefsActivity.saveSettingAsync(context, "nIsAlarm", "0");
		}

		if (Build.VERSION.SDK_INT >= 33) {
			handleLowBatteryIntent(context, intent);
		}

		// From O on the notification is redrawn on every battery broadcast because it backs the
		// foreground state; below O only when "enableNoti" is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (batteryPercent >= 0) {
				updateForegroundNotification(context, batteryPercent, temperature, voltage);
			}
		} else {
			if (batteryPercent >= 0 && prefs.getBoolean("enableNoti", false)) {
				updateForegroundNotification(context, batteryPercent, temperature, voltage);
			}
		}
	}

	/**
	 * Copies the battery extras into the shared fields, then runs the low-battery re-arm check and
	 * either the temperature alerts or the health alerts. Nothing at all happens unless the
	 * "present" extra is true, which is why intents without battery extras leave the previous
	 * values in place.
	 */
	private void readBatteryStatus(Context context, Intent intent) {
		if (intent.getBooleanExtra("present", false)) {
			plugType = intent.getIntExtra("plugged", 0);
			chargeStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			batteryScale = intent.getIntExtra("scale", 100);
			batteryLevel = intent.getIntExtra("level", 0);
			temperature = intent.getIntExtra("temperature", -1);
			batteryHealth = intent.getIntExtra("health", -1);
			double rawVoltage = intent.getIntExtra("voltage", -1);
			voltage = rawVoltage;
			// Integer division truncates: level 45 of scale 50 gives 90, and 199 of 200 gives 99.
			batteryPercent = batteryLevel * 100 / batteryScale;
			// reported in millivolts
			if (rawVoltage > 0) {
				voltage = rawVoltage / 1000.0;
			}
			checkLowBatteryTts(context, batteryLevel);
			SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			int cautionAlert = prefs.getInt("nBatteryStatusCautionAlert", 0);
			// With "nIsTm" on, temperature limits are checked and the health checks below are
			// skipped; only one of the two kinds runs per broadcast.
			if (prefs.getBoolean("nIsTm", false)) {
				// The division is between ints before the widening to double, so 312 tenths gives
				// 31.0 and the fraction is dropped.
				double celsius = temperature / 10;
				if (prefs.getBoolean("nIsTa", false) || prefs.getBoolean("nIsTh", false)) {
					// An alert was already given: clear its flag once the temperature is back in range
					int degrees = (int) celsius;
					// With "ntl" 19 and "nIsTa" set, a reading of 20 clears the flag while 19
					// keeps it; once cleared, the next reading at or below the limit can alert
					// again.
					if (degrees > prefs.getInt("ntl", 19) && prefs.getBoolean("nIsTa", false)) {
						PrefsActivity.saveSettingAsync(context, "nIsTa", "0");
						return;
					}
					if (degrees < prefs.getInt("ntm", 35) && prefs.getBoolean("nIsTh", false)) {
						PrefsActivity.saveSettingAsync(context, "nIsTh", "0");
						return;
					}
				} else {
					// Builds a label such as 31℃(88℉): Fahrenheit is 1.8×31+32 = 87.8, rounded to
					// 88, and the *10/10 pair leaves the value unchanged.
					String celsiusText = String.valueOf(Math.round(celsius)) + "\u2103";
					String temperatureText = celsiusText + "(" + String.valueOf(Math.round((1.8 * celsius + 32) * 10 / 10)) + "\u2109)";
					int degrees = (int) celsius;
					// The low limit is tested first; with the defaults 19 and 35, a reading of 19
					// or less raises a MIN alert and 35 or more a MAX alert, each once until its
					// flag is cleared above.
					if (degrees <= prefs.getInt("ntl", 19) && !prefs.getBoolean("nIsTa", false)) {
						handleTemperatureAlert(context, temperatureText, "MIN");
						return;
					}
					if (degrees >= prefs.getInt("ntm", 35) && !prefs.getBoolean("nIsTh", false)) {
						handleTemperatureAlert(context, temperatureText, "MAX");
						return;
					}
				}
			} else if (cautionAlert < 2) {
				if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
					showDangerNotification(context, BatteryManager.BATTERY_HEALTH_OVERHEAT);
				} else if (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
					showDangerNotification(context, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE);
				} else if (batteryHealth == BatteryManager.BATTERY_HEALTH_COLD) {
					showDangerNotification(context, BatteryManager.BATTERY_HEALTH_COLD);
				}
			}
		}
	}

	/**
	 * Announces a low battery unless silentMode is set: stores a "tts" alert state, redraws the
	 * notification so it shows the alert layout, then speaks a fixed phrase when "lowbMode" is 0
	 * or plays the "lbru" ringtone, falling back to the bundled clip when "lbru" is empty.
	 */
	private void speakLowBatteryAlert(Context context, String sType) {
		if (!silentMode) {

			// The stored ratio is batteryLevel, the raw extra, not the computed percent.
			saveAlertState("tts", batteryLevel, sType, "", "", false);

			updateForegroundNotification(getApplicationContext(), batteryPercent, temperature, voltage);

			int lowbMode = prefs.getInt("lowbMode", 0);
			int lowsel = prefs.getInt("lowsel", 0);
			if (lowbMode == 0) {
				SpeechSpeaker speaker = new SpeechSpeaker(getApplicationContext());
				try {
					// In custom mode ("lowsel" above 0) the phrase is spoken only when the percent
					// equals "nClvl" exactly. With the fixed levels, VERY_VERY_LOW and VERY_LOW
					// share one phrase and LOW and FIRST_LOW share another; an unknown sType
					// speaks nothing.
					if (lowsel > 0 ) {
						if (prefs.getInt("nClvl", 5) == batteryPercent) {
							speaker.speak(this.getResources().getString(R.string.content_txt_25));
						}
					} else {
						if (sType.equals("VERY_VERY_LOW")) {
							speaker.speak(this.getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("VERY_LOW")) {
							speaker.speak(this.getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("LOW")) {
							speaker.speak(this.getResources().getString(R.string.content_txt_25));
						} else if (sType.equals("FIRST_LOW")) {
							speaker.speak(this.getResources().getString(R.string.content_txt_25));
						}
					}
				} catch (Exception e) {
					// A speech failure clears the stored alert state so the notification returns
					// to the status layout.
					resetPlaybackPrefs();
				}

			} else {
				try {
					// The ringtone plays on the ring stream only when that stream's volume is
					// above zero. At zero the player is created but never prepared or started, so
					// no completion arrives and this path does not reset the stored alert state.
					if(!StringUtil.isEmpty(prefs.getString("lbru", ""))) {
						stopRingtonePlayer();
						Uri notification = Uri.parse(prefs.getString("lbru", ""));

						ringtoneManager = new RingtoneManager(getApplicationContext());
						ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

						sirenPlayer = new MediaPlayer();
						sirenPlayer.setDataSource(this, notification);

						AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
						if(audio!=null && audio.getStreamVolume(AudioManager.STREAM_RING) != 0){
							sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							sirenPlayer.setLooping(false);
							sirenPlayer.prepare();
							sirenPlayer.start();
						}

						// After one play the stored alert is cleared and stopAllAlerts silences
						// everything and redraws the notification.
						sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								resetPlaybackPrefs();
								stopAllAlerts();
							}
						});
					}else {
						// With no "lbru", the bundled clip plays once, or loops while "nIsRepeat"
						// is on; otherwise its completion listener stops and releases it and nulls
						// the field.
						stopMediaPlayer();
						mediaPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);
						if(mediaPlayer!=null) {
							if (!mediaPlayer.isPlaying()) {
								mediaPlayer.start();
							}
						}

						if(mediaPlayer!=null) {

							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									if (prefs.getBoolean("nIsRepeat", false)) {
										if(mp!=null) { mp.start(); }
										return;
									}
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
							});
							// An error clears the alert state and stops everything; returning true
							// keeps the completion listener from running as well.
							mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									resetPlaybackPrefs();
									stopAllAlerts();
									return true;
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Plays the power-off sound: the bundled looping clip when "pfrt" is empty or fails to load,
	 * otherwise "pfrt" once on the ring stream, clearing the alert state when it ends. It reads
	 * silentMode as last computed and does not call applySilentMode.
	 */
	private void playPowerOffSound() {
		stopMediaPlayer();
		if(!silentMode){
			if(StringUtil.isEmpty((prefs.getString("pfrt","")))){
				stopMediaPlayer();
				stopRingtonePlayer();
				playDefaultSound();
				return;
			}else{
				try {
					stopMediaPlayer();
					stopRingtonePlayer();
					Uri notification = Uri.parse(prefs.getString("pfrt",""));
					sirenPlayer = new MediaPlayer();
					sirenPlayer.setDataSource(this, notification);

					AudioManager audio = (AudioManager) this.getSystemService(AUDIO_SERVICE);
					// At zero ring volume the player is set up but not started, so nothing sounds
					// and the completion listener never fires.
					if(audio!=null && audio.getStreamVolume(AudioManager.STREAM_RING) != 0){
						sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						sirenPlayer.setLooping(false);
						sirenPlayer.prepare();
						if (!sirenPlayer.isPlaying()) {
							sirenPlayer.start();
						}
					}
					sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							resetPlaybackPrefs();
							stopAllAlerts();
						}
					});
				}catch (Exception e) {
					// Any failure loading "pfrt", such as a URI that no longer resolves, falls
					// back to the bundled clip.
					stopRingtonePlayer();
					playDefaultSound();
					return;
				}
			}
		}
	}

	/**
	 * Registers the single receiver for five actions. ACTION_BATTERY_CHANGED is a sticky
	 * broadcast, so registering also delivers the current battery state at once. The intent
	 * argument is not read.
	 */
	private void registerBatteryReceiver(Intent intent) {
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		theFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		theFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		theFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		theFilter.addAction("galtetia.mypowermanagement.STOP_MUSIC");

		// From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
		// still lets system broadcasts such as battery changes through.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(batteryReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(batteryReceiver, theFilter);
		}
	}

	/**
	 * Puts back the level raiseVolume saved, on the stream the current "isRingTone" value selects,
	 * then marks nothing saved. audioManager is only set once raiseVolume has run, so before that
	 * this does nothing.
	 */
	private void restoreVolume() {
		try {
			if (audioManager != null && savedVolume >= 0) {
				SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
				boolean isRingTone = prefs.getBoolean("isRingTone", false);
				if (!isRingTone) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_RING,	savedVolume, AudioManager.FLAG_PLAY_SOUND);
				}
				savedVolume = -1;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the BatteryManager health code under "batteryhs" with a synchronous commit, so it is
	 * written before showDangerNotification redraws the notification.
	 */
	private void saveHealthStatus(int health) {
		final SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("batteryhs", health);
		ed.commit();
	}

	/**
	 * Plays the full-charge sound. With "isRingTone" off it uses the "asp" media file when set and
	 * accessible, otherwise item "ser" of SoundListLoader's list; with it on, "ringToneUri" plays
	 * on the ring stream. In silentMode only the ringtone lookup runs, and any setup exception
	 * falls through to the bundled clip, looping.
	 */
	private void playAlertSound(final Context context) {
		try {
			stopMediaPlayer();
			final String alertPath = prefs.getString("asp", "");
			if(!StringUtil.isEmpty(alertPath)){
				// When "asp" is empty the field keeps its previous value, but the empty test below
				// still routes playback to the sound list.
				ringtoneUri = Uri.parse("content://media" + alertPath);
			}
			if (!silentMode) {
				if(!prefs.getBoolean("isRingTone", false)) {
					if(StringUtil.isEmpty(alertPath) || !UriChecker.isAccessible(getApplicationContext(),ringtoneUri)) {
						List<SoundItem> list = new SoundListLoader(context).load();
						// get throws if "ser" is past the end of the list; the outer catch then
						// plays the bundled clip.
						SoundItem soundItem = list.get(prefs.getInt("ser", 0));
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(context, soundItem.getUri());
						mediaPlayer.prepare();
					}else{
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(context, ringtoneUri);
						mediaPlayer.prepare();
					}

					if(mediaPlayer!=null) {
						if (!mediaPlayer.isPlaying()) { mediaPlayer.start(); }
					}

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// The test runs again at completion time. For an accessible "asp" file
							// the sound repeats while "nIsRepeat" or "isem" is on and is otherwise
							// released; a list sound always restarts and plays until stopped.
							if (!StringUtil.isEmpty(alertPath) && UriChecker.isAccessible(getApplicationContext(),ringtoneUri)) {
								if (prefs.getBoolean("nIsRepeat", false) || prefs.getBoolean("isem", false)) {
									if(mp != null) { mp.start();}
								}else {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;

									// After a single play, "isc" is cleared only when the target
									// is below 100 and the battery is below 100.
									if(prefs.getInt("nBatteryLevel", 100) < 100 && batteryPercent < 100) {
										AndroidQBatteryManageService.this.stopMediaPlayer();
										PrefsActivity.saveSettingAsync(context, "isc", "0");
									}
								}
							}else {
								if(mp != null) { mp.start(); }
							}
						}
					});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// On error the player is released and the field nulled; returning true
							// keeps the completion listener from also running.
							mediaPlayer.release();
							mediaPlayer = null;
							return true;
						}
					});
				}else{
					try {
						stopRingtonePlayer();
						Uri notification = Uri.parse(prefs.getString("ringToneUri",""));

						ringtoneManager = new RingtoneManager(context);
						ringtone = RingtoneManager.getRingtone(context, notification);

						sirenPlayer = new MediaPlayer();
						sirenPlayer.setDataSource(this, notification);

						AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
						// As elsewhere, the ringtone starts only when the ring stream volume is
						// above zero.
						if(audio!=null && audio.getStreamVolume(AudioManager.STREAM_RING) != 0){
							sirenPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							sirenPlayer.setLooping(false);
							sirenPlayer.prepare();
							sirenPlayer.start();
						}

						sirenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// With "nIsRepeat" on the ringtone restarts after each play;
								// otherwise the player is stopped and released after one play.
								if(prefs.getBoolean("nIsRepeat", false)){
									if(mp!=null){ mp.start(); }
								}else{

									stopRingtonePlayer();

									if(prefs.getBoolean("nIsRepeat", false)) {
										if (mp != null) {
											mp.start();
										}
									}
								}

							}
						});
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

			}else{
				// In silentMode the ringtone is only looked up and nothing is played.
				Uri notification = Uri.parse(prefs.getString("ringToneUri",""));

				ringtoneManager = new RingtoneManager(context);
				ringtone = RingtoneManager.getRingtone(context, notification);

			}
		} catch (Exception e) {
			// Fallback for any setup failure: the bundled clip loops through its completion
			// listener until stopped.
			mediaPlayer = MediaPlayer.create(context, R.raw.frog_hongnanpa);
			if(mediaPlayer!=null) {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if(mp != null) {mp.start();}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return true;
				}
			});
		}
	}

	/**
	 * Records the active alert: "nIsAlarm" goes through saveSettingAsync, while the other keys are
	 * committed synchronously here. updateForegroundNotification and buildNotificationViews read
	 * "action" to choose the alert layout and the stop button; resetPlaybackPrefs clears the same
	 * keys. Tem goes to "Temperature" and TMsg to "TemperatureMsg".
	 */
	private void saveAlertState(String Action, int ratio, String sType, String Tem, String TMsg, boolean isFastCharging) {
		PrefsActivity.saveSettingAsync(getApplicationContext(), "nIsAlarm", "1");
		final SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();


		ed.putString("action", Action);
		ed.putInt("ratio",  ratio);
		ed.putBoolean("isFastCharging", isFastCharging);
		ed.putString("sType", sType);
		ed.putString("Temperature", Tem);
		ed.putString("TemperatureMsg", TMsg);


		ed.commit();
	}

	/**
	 * Sent when the trickle timer finishes or fails to start; the intent names CounterDownReceiver
	 * by component, so it is delivered only there, and carries the current percent as "ratio".
	 */
	private void sendCountdownFinishBroadcast() {
		Intent intent = new Intent("galtetia.mypowermanagement.ACTION_COUNTDOWN_FINISH");
		intent.putExtra("ratio", batteryPercent);
		intent.setComponent(new ComponentName("galtetia.mypowermanagement", "galtetia.mypowermanagement.common.CounterDownReceiver"));
		sendBroadcast(intent);
	}

	/**
	 * Only writes "nIsAlarm" as "1"; the prefs argument is not read.
	 */
	private void setAlarmFlag(Context context, SharedPreferences prefs) {
		PrefsActivity.saveSettingAsync(context, "nIsAlarm", "1");
	}

	/**
	 * Fills the views for the ongoing notification. The status layout is used below API 33, when
	 * no alarm is flagged, or when "action" is none of the alert actions; otherwise the alert
	 * layout shows a message and sound title. "bsd" below 1 picks the detailed status layout and 1
	 * the compact gauge; at 2 or more neither runs and the previous views are reused.
	 */
	private void buildNotificationViews(SharedPreferences prefs, Context context, double temperature, double voltage) {
		boolean isAlarmOn = prefs.getBoolean("nIsAlarm", false);
		if (Build.VERSION.SDK_INT < 33 || !isAlarmOn || !(
				prefs.getString("action", "").equals("fulled")
						|| prefs.getString("action", "").equals("TRICKLE_FULL")
						|| prefs.getString("action", "").equals("TRICKLE_FULL_FROM_RECEIVER")
						|| prefs.getString("action", "").equals("Battery_Protect")
						|| prefs.getString("action", "").equals("poweroff")
						|| prefs.getString("action", "").equals("CautionTemperature")
						|| prefs.getString("action", "").equals("dangerAlert")
						|| prefs.getString("action", "").equals("tts"))) {
			int bsd = prefs.getInt("bsd", 0);
			if (bsd < 1) {
				// This first assignment is always replaced just below, by the API 31+ layout with
				// an expanded view or by the same older layout again.
				collapsedViews = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);
				if (Build.VERSION.SDK_INT >= 31) {
					collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_for_battery_31);
					expandedViews = new RemoteViews(getPackageName(), R.layout.notification_battery_expand);
				} else {
					collapsedViews = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery);
				}
				collapsedViews.setTextViewText(R.id.textView1, context.getString(R.string.content_txt_45));
				collapsedViews.setTextViewText(R.id.textView2, context.getString(R.string.content_txt_1));
				collapsedViews.setTextViewText(R.id.textView3, context.getString(R.string.content_txt_2));

				try {
					// "sbi" 1 to 19 picks the indicator background; the default is 1, and any
					// other value leaves the layout's own background.
					int bgColor = prefs.getInt("sbi", 1);
					switch (bgColor) {
						case 1:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_1);
							break;
						case 2:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_2);
							break;
						case 3:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_3);
							break;
						case 4:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_4);
							break;
						case 5:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_5);
							break;
						case 6:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_6);
							break;
						case 7:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_7);
							break;
						case 8:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_8);
							break;
						case 9:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_9);
							break;
						case 10:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_10);
							break;
						case 11:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_11);
							break;
						case 12:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_12);
							break;
						case 13:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_13);
							break;
						case 14:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_14);
							break;
						case 15:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_15);
							break;
						case 16:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_16);
							break;
						case 17:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_17);
							break;
						case 18:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_18);
							break;
						case 19:
							collapsedViews.setInt(R.id.bindicator, "setBackgroundResource", R.drawable.color_xml_19);
							break;
					}
				} catch (Exception e) {
				}
				// The argument is in tenths of a degree, so 312 becomes 31.2 here and is shown as
				// 31℃ 88℉ after rounding, since 1.8×31.2+32 = 88.16.
				temperature = temperature / 10;
				double temperaturef = 1.8 * temperature + 32;
				String temperatureText = String.valueOf(Math.round(temperature)) + "\u2103  " + String.valueOf(Math.round((temperaturef * 10) / 10)) + "\u2109";
				collapsedViews.setTextViewText(R.id.topAreatemTxt, temperatureText);
				try {
					// Colour bands use batteryLevel, the raw extra: 70 and up, 21 to 69, and 20 or
					// below.
					if (batteryLevel >= 70) {
						collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.bg_screen2));
					}
					if(20<batteryLevel&& batteryLevel<70){
						collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
					}
					if(batteryLevel<=20){
						collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
					}
				} catch (Exception e) {
				}
				collapsedViews.setTextViewText(R.id.batterylevel, batteryLevel + "%");
				// Rounds to one decimal: 4.237 gives round(42.37) = 42, shown as 4.2V.
				double f_volt = Math.round(voltage * 10) / 10D;
				collapsedViews.setTextViewText(R.id.txt_volt, String.valueOf(f_volt) + "V");

				if (Build.VERSION.SDK_INT >= 31) {
					expandedViews.setTextViewText(R.id.topAreatemTxt, temperatureText);
					expandedViews.setTextViewText(R.id.batterylevel, batteryLevel + "%");
					expandedViews.setTextViewText(R.id.txt_volt, String.valueOf(f_volt) + "V");
					BatteryManager mBatteryManager = (BatteryManager)getSystemService(Context.BATTERY_SERVICE);

					// CURRENT_NOW is reported in microamperes, so dividing by 1000 gives mA; e.g.
					// -452300 shows as -452.3 mA. The values 0, 1 and -1 are shown as "-- mA".
					double batteryCurrent = (double) mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)/1000;
					if(batteryCurrent!=1&&batteryCurrent!=-1&&batteryCurrent!=0){
						expandedViews.setTextViewText(R.id.ampereTxt, batteryCurrent + " mA");
					}else{
						expandedViews.setTextViewText(R.id.ampereTxt, "-- mA");
					}
				}
			} else if (bsd < 2) {
				// Compact layout: percent text, the same ten-bar gauge as the widgets, and plug
				// icons shown on AC, USB or wireless or while CHARGING; a dock plug alone does not
				// show them.
				collapsedViews = new RemoteViews(context.getPackageName(), R.layout.activty_notification_for_battery2);
				try {
					int bgColor = prefs.getInt("sbi", 1);
					switch (bgColor) {
						case 1:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_1);
							break;
						case 2:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_2);
							break;
						case 3:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_3);
							break;
						case 4:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_4);
							break;
						case 5:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_5);
							break;
						case 6:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_6);
							break;
						case 7:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_7);
							break;
						case 8:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_8);
							break;
						case 9:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_9);
							break;
						case 10:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_10);
							break;
						case 11:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_11);
							break;
						case 12:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_12);
							break;
						case 13:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_13);
							break;
						case 14:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_14);
							break;
						case 15:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_15);
							break;
						case 16:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_16);
							break;
						case 17:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_17);
							break;
						case 18:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_18);
							break;
						case 19:
							collapsedViews.setInt(R.id.battery_widget_layout, "setBackgroundResource", R.drawable.color_xml_19);
							break;
					}
				} catch (Exception e) {
				}
				collapsedViews.setTextViewText(R.id.widget_ratioTxt, String.valueOf(batteryPercent) + "%");
				if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS || chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
					collapsedViews.setViewVisibility(R.id.pluginImage, View.VISIBLE);
					collapsedViews.setViewVisibility(R.id.pluginImage2, View.VISIBLE);
					collapsedViews.setViewVisibility(R.id.pluginImage3, View.VISIBLE);
				} else {
					collapsedViews.setViewVisibility(R.id.pluginImage, View.INVISIBLE);
					collapsedViews.setViewVisibility(R.id.pluginImage2, View.INVISIBLE);
					collapsedViews.setViewVisibility(R.id.pluginImage3, View.INVISIBLE);
				}
				setBatteryGaugeBars(collapsedViews, batteryPercent);
			}
		} else {
			// Alert layout: the same battery readings as the detailed status layout, plus a
			// message and a sound title chosen by the stored "action". No expanded view is used.
			collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_for_playing);
			expandedViews = null;
			temperature = temperature / 10;
			double temperaturef = 1.8 * temperature + 32;
			collapsedViews.setTextViewText(R.id.topAreatemTxt, String.valueOf(Math.round(temperature)) + "\u2103  " + String.valueOf(Math.round((temperaturef * 10) / 10)) + "\u2109");
			try {
				if (batteryLevel >= 70) {
					collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.bg_screen2));
				}
				if(20<batteryLevel&& batteryLevel<70){
					collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_yellow));
				}
				if(batteryLevel<=20){
					collapsedViews.setTextColor(R.id.batterylevel, getResources().getColor(R.color.battery_gauge_color_red));
				}
			} catch (Exception e) {
			}
			collapsedViews.setTextViewText(R.id.batterylevel, batteryLevel + "%");
			double f_volt = Math.round(voltage * 10) / 10D;
			collapsedViews.setTextViewText(R.id.txt_volt, String.valueOf(f_volt) + "V");
			BatteryManager mBatteryManager = (BatteryManager)getSystemService(Context.BATTERY_SERVICE);


			double batteryCurrent = (double) mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)/1000;
			if(batteryCurrent!=1&&batteryCurrent!=-1&&batteryCurrent!=0){
				collapsedViews.setTextViewText(R.id.ampereTxt, batteryCurrent + " mA");
			}else{
				collapsedViews.setTextViewText(R.id.ampereTxt, "-- mA");
			}


			// Temperature and health alerts show the stored "TemperatureMsg", falling back to
			// "CAUTION", with a fixed SIREN title.
			if (prefs.getString("action", "").equals("CautionTemperature") || prefs.getString("action", "").equals("dangerAlert")) {
				collapsedViews.setTextViewText(R.id.message_txt,  prefs.getString("TemperatureMsg", "CAUTION"));
				collapsedViews.setImageViewResource(R.id.album_img_view, R.drawable.no_album);
				collapsedViews.setTextViewText(R.id.musicTxt, "SIREN");
			} else if (prefs.getString("action", "").equals("poweroff")) {
				collapsedViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.cont_29));
				// An empty "pfrt" means the bundled clip plays, so its fixed label is shown
				// instead of a ringtone title.
				if(StringUtil.isEmpty(prefs.getString("pfrt",""))){
					collapsedViews.setTextViewText(R.id.musicTxt, "Default music(frog)");
				}else{
					Uri uri = Uri.parse(prefs.getString("pfrt",""));
					RingtoneManager ringtoneManager = new RingtoneManager(getApplicationContext());
					// The title needs the ringtone to resolve. If it returns null, the title is
					// left out and the rest of the notice is still built.
					Ringtone ringtone = ringtoneManager.getRingtone(getApplicationContext(), uri);
					if (ringtone != null) {
						String ringTitle = ringtone.getTitle(getApplicationContext());
						collapsedViews.setTextViewText(R.id.musicTxt, ringTitle);
					}
				}

				collapsedViews.setImageViewResource(R.id.album_img_view, R.drawable.no_album);
			} else if (prefs.getString("action", "").equals("tts")) {
				collapsedViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.content_txt_25));
				collapsedViews.setImageViewResource(R.id.album_img_view, R.drawable.no_album);
				// "lowbMode" 0 means the speech path, so no ringtone title is looked up.
				if (prefs.getInt("lowbMode", 0) == 0) {
					collapsedViews.setTextViewText(R.id.musicTxt, "Text to Speech");
				} else {
					if(StringUtil.isEmpty(prefs.getString("lbru",""))){
						collapsedViews.setTextViewText(R.id.musicTxt, "Default music(frog)");
					}else{
						Uri uri = Uri.parse(prefs.getString("lbru",""));
						RingtoneManager ringtoneManager = new RingtoneManager(getApplicationContext());
						Ringtone ringtone = ringtoneManager.getRingtone(getApplicationContext(), uri);
						if (ringtone != null) {
							String ringTitle = ringtone.getTitle(getApplicationContext());
							collapsedViews.setTextViewText(R.id.musicTxt, ringTitle);
						}
					}
				}
			} else {
				// Full-charge and protect alerts show the chosen sound's title. The ringtone
				// lookup here sits inside the catch, so a URI that resolves to no ringtone leaves
				// the title unset instead of failing the build.
				collapsedViews.setTextViewText(R.id.message_txt, getResources().getString(R.string.info_contents_txt_5));
				try {
					if (!prefs.getBoolean("isRingTone", false)) {
						collapsedViews.setTextViewText(R.id.musicTxt, getPlayingTitle());
					} else {
						Uri uri = Uri.parse(prefs.getString("ringToneUri",""));
						RingtoneManager ringtoneManager = new RingtoneManager(getApplicationContext());
						Ringtone ringtone = ringtoneManager.getRingtone(getApplicationContext(), uri);
						String ringTitle = ringtone.getTitle(getApplicationContext());
						collapsedViews.setTextViewText(R.id.musicTxt, ringTitle);
					}

				} catch (Exception e) {
				}
				collapsedViews.setImageViewResource(R.id.album_img_view, R.drawable.no_album);
				// Artwork from "aiu" is loaded only when an "asp" file is set; a null bitmap keeps
				// the no_album image set just above.
				if(!StringUtil.isEmpty(prefs.getString("asp",""))){
					String artwork = prefs.getString("aiu","");
					Bitmap bitmap = BitmapLoader.loadMediaBitmap(getApplicationContext(),artwork);
					if(bitmap!=null) collapsedViews.setImageViewBitmap(R.id.album_img_view, bitmap);
				}

			}
		}
	}

	/**
	 * Holds the result of the last applySilentMode call; several alert paths read it without
	 * refreshing, so its value depends on which alert ran last.
	 */
	private boolean silentMode = false;
	/**
	 * Sets silentMode when "nSilentMode" is on and the clock falls inside the "nStartTime" to
	 * "nEndTime" window (defaults 23:00 and 08:00), then raises the volume only when not silent. A
	 * time string without a colon throws out of this method to its caller.
	 */
	private void applySilentMode() {
		SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		boolean isSilentMode = prefs.getBoolean("nSilentMode", false);
		if(isSilentMode) {
			Calendar calendar = Calendar.getInstance();
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinutes = calendar.get(Calendar.MINUTE);

			// Minutes after midnight, e.g. 23:30 gives 1410.
			int hourMinutes = currentHour * 60 + currentMinutes;
			String startStr = prefs.getString("nStartTime", "23:00");
			String endStr = prefs.getString("nEndTime", "08:00");
			String[] splitedStart = startStr.split(":");
			String[] splitedEnd = endStr.split(":");
			int startMinutes = Integer.parseInt(splitedStart[0]) * 60 + Integer.parseInt(splitedStart[1]);
			int endMinutes = Integer.parseInt(splitedEnd[0]) * 60 + Integer.parseInt(splitedEnd[1]);
			int start = Integer.parseInt(splitedStart[0]);
			int end = Integer.parseInt(splitedEnd[0]);
			// A start later than the end wraps past midnight: 23:00 to 08:00 is 1380 to 480, so
			// 23:30 (1410) and 07:00 (420) are silent and 12:00 (720) is not. Equal start and end
			// is never silent.
			if (startMinutes > endMinutes) {
				if ((startMinutes <= hourMinutes && hourMinutes <= 24 * 60) || hourMinutes <= endMinutes) {
					silentMode = true;
				} else {
					silentMode = false;
				}
			} else if (startMinutes < endMinutes) {
				if (startMinutes <= hourMinutes && hourMinutes <= endMinutes) {
					silentMode = true;
				} else {
					silentMode = false;
				}
			} else {
				silentMode = false;
			}
		}else{
			silentMode = false;
		}
		if(!silentMode){ raiseVolume(); }
	}

	/**
	 * Set by raiseVolume; restoreVolume does nothing while this is null.
	 */
	AudioManager audioManager = null;
	/**
	 * The saved volume is static, so it is shared by every instance. -1 means nothing is saved: a
	 * second raiseVolume before restoreVolume keeps the original level.
	 */
	private static int savedVolume = -1;
	/**
	 * Sets the music stream, or the ring stream when "isRingTone" is on, to "nVolume" (default 9),
	 * saving the old level only if none is saved yet. FLAG_PLAY_SOUND plays the system
	 * volume-change sound.
	 */
	private void raiseVolume() {
		try {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
			int defVolume = prefs.getInt("nVolume", 9);
			boolean isRingTone = prefs.getBoolean("isRingTone", false);
			if (!isRingTone) {
				if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defVolume, AudioManager.FLAG_PLAY_SOUND);
			} else {
				if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, defVolume, AudioManager.FLAG_PLAY_SOUND);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws ten bars with bar1 lowest: a colour helper fills the lower bars, then the bars above
	 * the level are set to empty, so every branch sets all ten. Each step of 10 adds a bar; 45
	 * fills bars 1–7 yellow, then empties 5–10, leaving 1–4 yellow. Below 10 bar1 gets the
	 * empty-red image.
	 */
	private void setBatteryGaugeBars(RemoteViews remoteViews, int ratio) {
		try {
			if (ratio<10) {
				setGaugeRed(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_empty_red_xml);
				return;
			} else if (ratio<20) {
				setGaugeRed(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<30) {
				setGaugeRed(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<40) {
				setGaugeRed(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<50) {
				setGaugeYellow(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<60) {
			    setGaugeYellow(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<70) {
				setGaugeYellow(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<80) {
				setGaugeGreen(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<90) {
				setGaugeGreen(remoteViews);
				remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_empty_xml);
				remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_empty_xml);
				return;
			} else if (ratio<95) {
				setGaugeGreen(remoteViews);
				return;
			} else if (ratio>=95){
				setGaugeGreen(remoteViews);
				return;
			} 
		}catch (Exception e) { e.printStackTrace();}
	}

	/**
	 * Fills all ten bars; callers then empty the bars above the level.
	 */
	private void setGaugeGreen(RemoteViews remoteViews) {
		remoteViews.setImageViewResource(R.id.widet_bar10, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar9, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar8, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_green_xml);
		remoteViews.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_green_xml);
	}

	/**
	 * Covers bars 1–4 only, enough for the highest red level, 30 to 39, which shows three bars.
	 */
	private void setGaugeRed(RemoteViews remoteViews) {
		remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_red_xml);
		remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_red_xml);
		remoteViews.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_red_xml);
		remoteViews.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_red_xml);
	}

	/**
	 * Covers bars 1–7, enough for the highest yellow level, 60 to 69, which shows six bars.
	 */
	private void setGaugeYellow(RemoteViews remoteViews) {
		remoteViews.setImageViewResource(R.id.widet_bar7, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar6, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar5, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar4, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar3, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar2, R.drawable.battery_line_garo_gauge_yellow_xml);
		remoteViews.setImageViewResource(R.id.widet_bar1, R.drawable.battery_line_garo_gauge_yellow_xml);
	}

	/**
	 * Only one reference is kept; cancelTrickleTimer cancels whatever it points to and does not
	 * clear it.
	 */
	CountDownTimer trickleTimer = null;

	/**
	 * Counts down "nTrickleTimes" minutes (default 10, so 600000 ms) and then sends the finish
	 * broadcast; onTick only logs the seconds left. The product is an int, exact up to 35791
	 * minutes.
	 */
	private void startTrickleTimer(SharedPreferences prefs) {
		try {
			int trickleTimerValue = prefs.getInt("nTrickleTimes", 10) * 60 * 1000;									// ms
			trickleTimer = new CountDownTimer(trickleTimerValue, 1000) {
				public void onTick(long millisUntilFinished) {
					Log.i("TRICKLE", "Trickle charge remaining timer(second) : " + (millisUntilFinished / 1000));
				}

				public void onFinish() {
					sendCountdownFinishBroadcast();
				}
			}.start();
		} catch (Exception e) {
			// If the timer cannot be built or started, the finish broadcast is sent at once
			// instead of after the wait.
			trickleTimer = null;
			sendCountdownFinishBroadcast();
		}
	}

	/**
	 * Silences everything an alert started: both players, vibration and the raised volume; clears
	 * "isc", redraws the notification, stops the progress updater and resets playPosition. One
	 * catch covers all steps, so a failure in an early step skips the rest.
	 */
	private void stopAllAlerts() {
		try {
			stopMediaPlayer();
			stopRingtonePlayer();
			PrefsActivity.saveSettingAsync(getApplicationContext(), "isc", "0");
			restoreVolume();
			cancelVibration();
			updateForegroundNotification(getApplicationContext(), batteryPercent, temperature, voltage);
			handler.removeCallbacks(progressUpdater);
			playPosition = 0;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Schedules one broadcast to ServiceAlarmReceiver with the fixed request code 1234, so each
	 * call replaces the pending alarm through FLAG_UPDATE_CURRENT instead of adding another. The
	 * reason argument is not read.
	 */
	private void scheduleRestartAlarm(Context context, String reason) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 3);
			Intent alarmIntent = new Intent(context, ServiceAlarmReceiver.class);

			PendingIntent pi = null;
			if (Build.VERSION.SDK_INT >= 31) {
				pi = PendingIntent.getBroadcast(context, 1234, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pi = PendingIntent.getBroadcast(context, 1234, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= 31) {
				if(am.canScheduleExactAlarms()) {
					// With exact-alarm permission on API 31+ the alarm fires 1800000 ms, that is
					// 30 minutes, after the three-second mark, and it may fire in Doze.
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+1800000, pi);
				}else {
					// Without the permission the alarm may fire anywhere in a one-hour window
					// starting three seconds from now.
					am.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 60 * 1000, pi); // Millisec * Second * Minute
				}

			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// From API 23 to 30 the alarm fires three seconds out, allowed in Doze; below 23
				// setExact is used with the same time.
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			} else {
				am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A cancelled CountDownTimer never calls onFinish, so no finish broadcast follows a cancel.
	 */
	private void cancelTrickleTimer() {
		if (trickleTimer != null) {
			trickleTimer.cancel();
		}
	}

	private int normalizeLevel(int level) {
		return level;
	}

	/**
	 * Refreshes silentMode, which also raises the volume when not silent, then loops the bundled
	 * siren clip through its completion listener until stopAllAlerts releases it.
	 */
	private void playPoliceSiren() {
		applySilentMode();
		if(!silentMode){
			stopMediaPlayer();
			mediaPlayer = MediaPlayer.create(this, R.raw.koreanpolicesiren);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mp!=null) {
						mp.start();
					}
				}
			});
		}

	}

	/**
	 * Instance player for clips and list sounds; every start path stops or replaces it first.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Static, like savedVolume, so it is shared by every instance of the service.
	 */
	private static MediaPlayer sirenPlayer;

	/**
	 * Feed setProgress on the API 26 to 32 notifications; stopAllAlerts resets playPosition to 0,
	 * and progressMax is the bar's maximum.
	 */
	int playPosition = 0;
	int progressMax = 300;
	/**
	 * Created while the service is constructed, so it posts to the main thread's Looper.
	 */
	Handler handler = new Handler();

	// Tracks the playback position while the alert sound plays
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself once mediaPlayer is null; otherwise it samples the
			// position while playing and reposts every 100 ms.
			MediaPlayer player = mediaPlayer;
			if (player == null) {
				return;
			}
			if (player.isPlaying()) {
				playPosition = mediaPlayer.getCurrentPosition();
			}
			handler.postDelayed(this, 100);
		}
	};

	/**
	 * On plug-in with no alarm flagged: with "cableOn" and "autoExecMode" both off nothing
	 * happens. Otherwise the full-charge alert fires when the percent equals "nBatteryLevel", or
	 * is above 99 with "nrelCharging" off. If not, "autoExecMode" on gives the plain plug-in
	 * notice and "cableOn" alone gives the PluginNotiActivity notice.
	 */
	private void handlePowerConnected(Context context, Intent intent) {
		try {
			readBatteryStatus(context, intent);

			SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			boolean isAlarmOn = prefs.getBoolean("nIsAlarm", false);
			boolean isCableOn = prefs.getBoolean("cableOn", false);
			boolean autoStartCharge = prefs.getBoolean("autoExecMode", false);
			int targetLevel = prefs.getInt("nBatteryLevel", 100);
			if (isAlarmOn) {
				return;
			} else {
				if (isCableOn) {
					if (autoStartCharge) {
						// With the default target 100, plugging in at 100 matches the target, so
						// the alert fires even when "nrelCharging" is on.
						if ((!prefs.getBoolean("nrelCharging", false) && batteryPercent > 99) || (batteryPercent == targetLevel)) {
							setAlarmFlag(context, prefs);
							showFullChargeNotification(context, intent);
						} else {
							showPluggedNotification(context);
						}
					} else {
						if ((!prefs.getBoolean("nrelCharging", false) && batteryPercent > 99) || (batteryPercent == targetLevel)) {
							setAlarmFlag(context, prefs);
							showFullChargeNotification(context, intent);
						} else {
							// From API 29 and outside silentMode, the notice opens
							// PluginNotiActivity with action "start" and the current percent.
							if (Build.VERSION.SDK_INT > 28 && !silentMode) {
								int ID = (int) (System.currentTimeMillis() % 10000);
								Intent tmp = new Intent(context, PluginNotiActivity.class);
								tmp.putExtra("action", "start");
								tmp.putExtra("ratio", batteryPercent);
								tmp.putExtra("NOTIFICATION_ID", ID);
								tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								PendingIntent pi = null;
								if (Build.VERSION.SDK_INT >= 31) {
									pi = PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								} else {
									pi = PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT);
								}
								String NOTIFICATION_CHANNEL_ID = "b-channel-plugin";

								NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

								Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
										.setContentText(context.getResources().getString(R.string.info_contents_txt_3))
										.setAutoCancel(true)
										.setPriority(NotificationCompat.PRIORITY_HIGH)
										.setCategory(Notification.CATEGORY_REMINDER)
										.setSmallIcon(R.drawable.push_icon)
										.setContentIntent(pi).build();
								NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								nm.createNotificationChannel(channel);
								nm.notify(ID, notification);
							}
						}
					}
				} else {
					if (autoStartCharge) {
						if ((!prefs.getBoolean("nrelCharging", false) && batteryPercent > 99) || (batteryPercent == targetLevel)) {
							setAlarmFlag(context, prefs);
							showFullChargeNotification(context, intent);
						} else {
							showPluggedNotification(context);
						}
					}
				}
			}


		} catch (Exception e) {
		}
	}

	/**
	 * Handles an overheat, over-voltage or cold health code: each call logs it through
	 * BatteryLogTask with "OH", "OV" or "CO". From API 33 and outside silentMode it also stores a
	 * "dangerAlert" state, saves the code, redraws the notification, plays the siren and posts a
	 * high-priority notice.
	 */
	private void showDangerNotification(Context context, int health) {
		try {
			String strTemMsg = "";
			String statusMsg = "";
			if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
				strTemMsg = context.getResources().getString(R.string.content_txt_64);
				statusMsg = "OH";
			}else if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
				strTemMsg = context.getResources().getString(R.string.content_txt_65);
				statusMsg = "OV";
			}else if(health == BatteryManager.BATTERY_HEALTH_COLD) {
				strTemMsg = context.getResources().getString(R.string.content_txt_66);
				statusMsg = "CO";
			}
			// Another health code leaves both strings empty, and the empty message is still
			// logged.
			new BatteryLogTask(context, "CAUTION").execute(strTemMsg, "CAUTION", statusMsg);

			if (Build.VERSION.SDK_INT >= 33 && !silentMode) {
				saveAlertState("dangerAlert", batteryPercent, "", "", strTemMsg, false);
				saveHealthStatus(health);
				updateForegroundNotification(getApplicationContext(), batteryPercent, temperature, voltage);
				playPoliceSiren();
			}

			if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
				int ID = (int) (System.currentTimeMillis() % 10000);
				Intent tmp = new Intent(context, MainActivity.class);
				tmp.putExtra("action", "dangerAlert");
				tmp.putExtra("batteryhs", health);
				tmp.putExtra("NOTIFICATION_ID", ID);
				tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				String NOTIFICATION_CHANNEL_ID = "b-channel-danger-alert";

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

				Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
						.setContentText(context.getResources().getString(R.string.content_txt_67) + " | " + strTemMsg)
						.setAutoCancel(true)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(Notification.CATEGORY_REMINDER)
						.setSmallIcon(R.drawable.push_icon)
						.setContentIntent(pi).build();
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(channel);
				nm.notify(ID, notification);
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Sets "nIsTa" for MIN or "nIsTh" for MAX on every API level, so readBatteryStatus does not
	 * raise the same alert again until the temperature is back inside the limits. From 33 and
	 * outside silentMode it stores a "CautionTemperature" state with the label, plays the siren
	 * and posts a notice on the danger channel.
	 */
	private void handleTemperatureAlert(Context context, String Tem, String limit) {
		String strTemMsg = "";
		if(limit.equals("MIN")) {
			strTemMsg = getResources().getString(R.string.content_txt_66);
			PrefsActivity.saveSettingAsync(context, "nIsTa", "1");
		}else if(limit.equals("MAX")) {
			strTemMsg = getResources().getString(R.string.content_txt_64);
			PrefsActivity.saveSettingAsync(context, "nIsTh", "1");
		}
		if (Build.VERSION.SDK_INT >= 33 && !silentMode) {
			saveAlertState("CautionTemperature", batteryPercent, "", Tem, strTemMsg, false);
			updateForegroundNotification(getApplicationContext(), batteryPercent, temperature, voltage);
			playPoliceSiren();
		}

		if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
			int ID = (int) (System.currentTimeMillis() % 10000);
			Intent tmp = new Intent(context, MainActivity.class);
			tmp.putExtra("action", "CautionTemperature");
			tmp.putExtra("Temperature", Tem);
			tmp.putExtra("NOTIFICATION_ID", ID);
			tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			String NOTIFICATION_CHANNEL_ID = "b-channel-danger-alert";

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

			Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setContentText(context.getResources().getString(R.string.content_txt_67) + " | " + context.getResources().getString(R.string.cont_61))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_REMINDER)
					.setSmallIcon(R.drawable.push_icon)
					.setContentIntent(pi).build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			nm.notify(ID, notification);
		}

	}

	/**
	 * Runs only while "isc" is off. From API 33 it stores a "fulled" state and hands an intent
	 * carrying that action to playAlertVibration, which only reads the extra and never starts the
	 * activity. playAlertVibration refreshes silentMode first, so the notice check below uses the
	 * current quiet-hours result.
	 */
	private void showFullChargeNotification(Context context, Intent intent) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			if (!prefs.getBoolean("isc", false)) {
				if (Build.VERSION.SDK_INT >= 33) {
					saveAlertState("fulled", batteryPercent, "", "", "", false);
					Intent alertIntent = new Intent(context, MainActivity.class);
					alertIntent.putExtra("ratio", batteryPercent);
					alertIntent.putExtra("action", "fulled");
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					playAlertVibration(alertIntent);
				}

				if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
					int ID = (int) (System.currentTimeMillis() % 10000);
					Intent tmp = new Intent(context, MainActivity.class);
					tmp.putExtra("ratio", batteryPercent);
					tmp.putExtra("action", "fulled");
					tmp.putExtra("NOTIFICATION_ID", ID);
					tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					String NOTIFICATION_CHANNEL_ID = "b-channel-complete";

					NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

					Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
							.setContentText(context.getResources().getString(R.string.info_contents_txt_5))
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_REMINDER)
							.setSmallIcon(R.drawable.push_icon)
							.setContentIntent(pi).build();
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.createNotificationChannel(channel);
					nm.notify(ID, notification);
				}
			}
		}catch (Exception e){

		}
	}

	/**
	 * Same flow as showFullChargeNotification with the TRICKLE_FULL action, the fast-charge field
	 * stored as true, and sType passed to the notice as "type".
	 */
	private void showTrickleFullNotification(Context context, String sType) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			if (!prefs.getBoolean("isc", false)) {
				if (Build.VERSION.SDK_INT >= 33) {
					saveAlertState("TRICKLE_FULL", batteryPercent, "", "", "", true);
					Intent alertIntent = new Intent(context, MainActivity.class);
					alertIntent.putExtra("ratio", batteryPercent);
					alertIntent.putExtra("action", "TRICKLE_FULL");
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					playAlertVibration(alertIntent);
				}

				if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
					int ID = (int) (System.currentTimeMillis() % 10000);
					Intent tmp = new Intent(context, MainActivity.class);
					tmp.putExtra("ratio", batteryPercent);
					tmp.putExtra("action", "TRICKLE_FULL");
					tmp.putExtra("type", sType);
					tmp.putExtra("NOTIFICATION_ID", ID);
					tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					String NOTIFICATION_CHANNEL_ID = "b-channel-complete";

					NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

					Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
							.setContentText(context.getResources().getString(R.string.info_contents_txt_5))
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_REMINDER)
							.setSmallIcon(R.drawable.push_icon)
							.setContentIntent(pi).build();
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.createNotificationChannel(channel);
					nm.notify(ID, notification);
				}
			}
		}catch (Exception e){

		}
	}

	/**
	 * Same flow with the Battery_Protect action; isFast, the caller's "bfcm" value, is stored and
	 * passed on as "isFastCharging", and the notice uses the cont_29 text.
	 */
	private void showBatteryProtectNotification(Context context, Intent intent, boolean isFast) {
		try {
			final SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			if (!prefs.getBoolean("isc", false)) {
				if (Build.VERSION.SDK_INT >= 33) {
					saveAlertState("Battery_Protect", batteryPercent, "", "", "", isFast);
					Intent alertIntent = new Intent(context, MainActivity.class);
					alertIntent.putExtra("ratio", batteryPercent);
					alertIntent.putExtra("action", "Battery_Protect");
					alertIntent.putExtra("isFastCharging", isFast);
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					playAlertVibration(alertIntent);
				}

				if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
					int ID = (int) (System.currentTimeMillis() % 10000);
					Intent tmp = new Intent(context, MainActivity.class);
					tmp.putExtra("ratio", batteryPercent);
					tmp.putExtra("action", "Battery_Protect");
					tmp.putExtra("NOTIFICATION_ID", ID);
					tmp.putExtra("isFastCharging", isFast);
					tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					String NOTIFICATION_CHANNEL_ID = "b-channel-complete";

					NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

					Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
							.setContentText(context.getResources().getString(R.string.cont_29))
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_REMINDER)
							.setSmallIcon(R.drawable.push_icon)
							.setContentIntent(pi).build();
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.createNotificationChannel(channel);
					nm.notify(ID, notification);
				}
			}
		}catch (Exception e){
		}
	}

	/**
	 * Maps each announced level to its own once-only flag (30 to nTtsModeInt8, 25 to 7, 20 to 4,
	 * 15 to 3, 10 to 2, 7 to 1, 5 to 5, 2 to 6) and alerts only when that type is enabled and the
	 * flag was 0. Discharging to 20 with "nTTSModeLowBattery" on sets nTtsModeInt4 and alerts; the
	 * next broadcast at 20 finds it set and stays quiet.
	 */
	private void handleTtsBatteryLevel(Context context, String sType, int ratio) {
		boolean isSaved = false;
		final SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
		boolean isTModeFirstBattery = prefs.getBoolean("nTTSModeFirstBattery", false);
		boolean isTModeLowBattery = prefs.getBoolean("nTTSModeLowBattery", false);
		boolean isTModeVeryLowBattery = prefs.getBoolean("nTTSModeVeryLowBattery", false);
		boolean isTModeVeryVeryLowBattery = prefs.getBoolean("nTTSModeVeryVeryLowBattery", false);

		if(("FIRST_LOW".equals(sType) && ratio == 30) && isTModeFirstBattery){
			if (prefs.getInt("nTtsModeInt8",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt8", "1");
				isSaved = true;
			}
		}else if(("FIRST_LOW".equals(sType) && ratio == 25) && isTModeFirstBattery){
			if (prefs.getInt("nTtsModeInt7",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt7", "1");
				isSaved = true;
			}
		}else if(("LOW".equals(sType) && ratio == 20) && isTModeLowBattery){
			if (prefs.getInt("nTtsModeInt4",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt4", "1");
				isSaved = true;
			}
		}else if(("LOW".equals(sType) && ratio == 15) && isTModeLowBattery){
			if (prefs.getInt("nTtsModeInt3",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt3", "1");
				isSaved = true;
			}
		}else if(("VERY_LOW".equals(sType) && ratio == 10) && isTModeVeryLowBattery){
			if (prefs.getInt("nTtsModeInt2",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt2", "1");
				isSaved = true;
			}
		}else if(("VERY_LOW".equals(sType) && ratio == 7) && isTModeVeryLowBattery){
			if (prefs.getInt("nTtsModeInt1",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt1", "1");
				isSaved = true;
			}
		}else if(("VERY_VERY_LOW".equals(sType) && ratio == 5) && isTModeVeryVeryLowBattery){
			if (prefs.getInt("nTtsModeInt5",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt5", "1");
				isSaved = true;
			}
		}else if(("VERY_VERY_LOW".equals(sType) && ratio == 2) && isTModeVeryVeryLowBattery){
			if (prefs.getInt("nTtsModeInt6",0) == 0){
				PrefsActivity.saveSettingAsync(context, "nTtsModeInt6", "1");
				isSaved = true;
			}
		}

		// The flag is set on every API level, but speech and the notice only run from API 33 on.
		if(isSaved) {
			if (Build.VERSION.SDK_INT >= 33) {
				speakLowBatteryAlert(context, sType);
			}

			if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
				int ID = (int) (System.currentTimeMillis() % 10000);
				Intent tmp = new Intent(context, MainActivity.class);
				tmp.putExtra("ratio", ratio);
				tmp.putExtra("action", "tts");
				tmp.putExtra("sType", sType);
				tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				tmp.putExtra("NOTIFICATION_ID", ID);
				PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				String NOTIFICATION_CHANNEL_ID = "b-channel-low";

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

				Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
						.setContentText(context.getResources().getString(R.string.content_txt_25))
						.setAutoCancel(true)
						.setPriority(NotificationCompat.PRIORITY_LOW)
						.setCategory(Notification.CATEGORY_REMINDER)
						.setSmallIcon(R.drawable.push_icon)
						.setContentIntent(pi).build();
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(channel);
				nm.notify(ID, notification);
			}
		}
	}

	/**
	 * Counterpart for custom mode: an "nTCust" of 0 means not yet announced, so it alerts from API
	 * 33 and then sets the flag to "1" on every level; checkLowBatteryTts resets it once the level
	 * is above "nClvl", and any non-zero value suppresses the alert.
	 */
	private void handleCustomLowAlert(Context context, String sType, int ratio, SharedPreferences prefs) {
		final int tts = prefs.getInt("nTCust", 0);
		if (tts == 0) {
			if (Build.VERSION.SDK_INT >= 33) {
				speakLowBatteryAlert(context, sType);
			}

			if (Build.VERSION.SDK_INT >= 33  && !silentMode) {
				int ID = (int) (System.currentTimeMillis() % 10000);
				Intent tmp = new Intent(context, MainActivity.class);
				tmp.putExtra("ratio", ratio);
				tmp.putExtra("action", "tts");
				tmp.putExtra("sType", sType);
				tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				tmp.putExtra("NOTIFICATION_ID", ID);
				PendingIntent pi =PendingIntent.getActivity(context, ID, tmp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				String NOTIFICATION_CHANNEL_ID = "b-channel-low";

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.cont_44), NotificationManager.IMPORTANCE_HIGH);

				Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
						.setContentText(context.getResources().getString(R.string.content_txt_25))
						.setAutoCancel(true)
						.setPriority(NotificationCompat.PRIORITY_LOW)
						.setCategory(Notification.CATEGORY_REMINDER)
						.setSmallIcon(R.drawable.push_icon)
						.setContentIntent(pi).build();
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(channel);
				nm.notify(ID, notification);
			}
			PrefsActivity.saveSettingAsync(context, "nTCust", "1");
		}
	}

	/**
	 * Up to API 31 this always returns true; from 32 it asks canScheduleExactAlarms, and a failure
	 * counts as false. Since false means no alarm is scheduled at all, the setWindow fallback in
	 * scheduleRestartAlarm is only reached on API 31.
	 */
	private boolean canScheduleAlarms(Context context) {
		try {
			if (Build.VERSION.SDK_INT <= 31) return true;

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			return am.canScheduleExactAlarms();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rebuilds the ongoing battery notification and, from API O, re-enters the foreground with it
	 * under one fixed id. ratio and temperature pick the small icon, temperature and voltage feed
	 * the layout, and other readings come from the fields. Below O it posts a plain notification
	 * under batteryNotificationId instead.
	 */
	public void updateForegroundNotification(final Context context, int ratio, double temperature, double voltage) {
		try {
			final SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);
			notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			boolean isAlarmOn = prefs.getBoolean("nIsAlarm", false);
			if(!isAlarmOn) {
				String actionValue = prefs.getString("action", "");
				// With no alarm flagged, a stored TRICKLE_FULL_FROM_RECEIVER starts the trickle
				// alert here; rewriting it to TRICKLE_FULL and setting the flag keeps the next
				// update from starting it again.
				if(actionValue.equals("TRICKLE_FULL_FROM_RECEIVER")) {
					Intent alertIntent = new Intent(context, MainActivity.class);
					alertIntent.putExtra("ratio", batteryPercent);
					alertIntent.putExtra("action", "TRICKLE_FULL");
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PrefsActivity.saveSettingAsync(context, "action", "TRICKLE_FULL");
					setAlarmFlag(context, prefs);

					playAlertVibration(alertIntent);
				}
			}

			buildNotificationViews(prefs, context, temperature, voltage);

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent resultIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				resultIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}else {
				resultIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			if (Build.VERSION.SDK_INT >= 33) {
				// From API 33, a flagged alarm or an alert action wires the stop button to
				// MainActivity with the STOP_MUSIC action, under its own request code 0x1000,
				// apart from the plain tap intent.
				if (isAlarmOn ||
						prefs.getString("action", "").equals("fulled") ||
						prefs.getString("action", "").equals("TRICKLE_FULL") ||
						prefs.getString("action", "").equals("TRICKLE_FULL_FROM_RECEIVER") ||
						prefs.getString("action", "").equals("Battery_Protect") ||
						prefs.getString("action", "").equals("poweroff") ||
						prefs.getString("action", "").equals("CautionTemperature") ||
						prefs.getString("action", "").equals("dangerAlert") ||
						prefs.getString("action", "").equals("tts")
				) {
					Intent notificationIntent2 = new Intent(context, MainActivity.class);
					notificationIntent2.setAction("galtetia.mypowermanagement.STOP_MUSIC");
					notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent resultIntent2 = PendingIntent.getActivity(context, 0x1000, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					collapsedViews.setOnClickPendingIntent(R.id.stop_button, resultIntent2);
				}
			}

			if (Build.VERSION.SDK_INT >= 33) {
				String NOTIFICATION_CHANNEL_ID = "b_channel_bar";
				String channelName = context.getResources().getString(R.string.content_txt_43);
				// Low importance keeps the frequent updates silent; the channel is created again
				// on every update, which is allowed for an existing id.
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(context.getResources().getString(R.string.cont_44));
				channel.setShowBadge(false);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);

				Notification notification =
						new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
								.setAutoCancel(false)
								.setOngoing(true)
								.setSmallIcon(getNotificationIcon(ratio, temperature))
								.setContentIntent(resultIntent)
								.setCustomContentView(collapsedViews)
								.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
								.setCustomBigContentView(expandedViews)
								.build();

				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				// Calling startForeground with the same id on each update replaces the shown
				// notification instead of adding one.
				startForeground(foregroundNotificationId, notification);
			} else if(Build.VERSION.SDK_INT >= 31) {
				String NOTIFICATION_CHANNEL_ID = "b_channel_bar";
				String channelName = context.getResources().getString(R.string.content_txt_43);

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(context.getResources().getString(R.string.cont_44));
				channel.setShowBadge(false);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);

				// API 31 and 32 add the progress bar fed by playPosition and use FLAG_NO_CLEAR
				// instead of setOngoing.
				Notification notification =
						new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
								.setAutoCancel(false)
								.setSmallIcon(getNotificationIcon(ratio, temperature))
								.setContentIntent(resultIntent)
								.setCustomContentView(collapsedViews)
								.setProgress(progressMax, playPosition, false)
								.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
								.setCustomBigContentView(expandedViews)
								.build();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				startForeground(foregroundNotificationId, notification);
			}

			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					String NOTIFICATION_CHANNEL_ID = "b_channel_bar";
					String channelName = context.getResources().getString(R.string.content_txt_43);

					NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
					channel.setDescription(context.getResources().getString(R.string.cont_44));
					channel.setShowBadge(false);

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.createNotificationChannel(channel);

					Notification notification =
							new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
									.setContentTitle(context.getResources().getString(R.string.content_txt_45))
									.setAutoCancel(false)
									.setShowWhen(false)
									.setSmallIcon(getNotificationIcon(ratio, temperature))
									.setContentIntent(resultIntent)
									.setContent(collapsedViews)
									.setProgress(progressMax, playPosition, false)
									.build();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				startForeground(foregroundNotificationId, notification);

			} else {
				// Below O there is no channel and no startForeground; the notification is posted
				// through the field set at the top of this method.
				Notification notification = new Notification.Builder(context)
						.setAutoCancel(false)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(getNotificationIcon(ratio, temperature))
						.setContentIntent(resultIntent)
						.setContent(collapsedViews)
						.build();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notificationManager.notify(batteryNotificationId, notification);
			}
		}catch (Exception e) {
		}
	}

	/**
	 * 101 entries, so the index is the percent 0 to 100; the other level sets follow the same
	 * layout, and pickIcon maps anything outside 1 to 100 to entry 0.
	 */
	private static final int[] DEFAULT_LEVEL_ICONS = {
			R.drawable.b_0,
			R.drawable.b_1, R.drawable.b_2, R.drawable.b_3, R.drawable.b_4, R.drawable.b_5, R.drawable.b_6, R.drawable.b_7, R.drawable.b_8, R.drawable.b_9, R.drawable.b_10,
			R.drawable.b_11, R.drawable.b_12, R.drawable.b_13, R.drawable.b_14, R.drawable.b_15, R.drawable.b_16, R.drawable.b_17, R.drawable.b_18, R.drawable.b_19, R.drawable.b_20,
			R.drawable.b_21, R.drawable.b_22, R.drawable.b_23, R.drawable.b_24, R.drawable.b_25, R.drawable.b_26, R.drawable.b_27, R.drawable.b_28, R.drawable.b_29, R.drawable.b_30,
			R.drawable.b_31, R.drawable.b_32, R.drawable.b_33, R.drawable.b_34, R.drawable.b_35, R.drawable.b_36, R.drawable.b_37, R.drawable.b_38, R.drawable.b_39, R.drawable.b_40,
			R.drawable.b_41, R.drawable.b_42, R.drawable.b_43, R.drawable.b_44, R.drawable.b_45, R.drawable.b_46, R.drawable.b_47, R.drawable.b_48, R.drawable.b_49, R.drawable.b_50,
			R.drawable.b_51, R.drawable.b_52, R.drawable.b_53, R.drawable.b_54, R.drawable.b_55, R.drawable.b_56, R.drawable.b_57, R.drawable.b_58, R.drawable.b_59, R.drawable.b_60,
			R.drawable.b_61, R.drawable.b_62, R.drawable.b_63, R.drawable.b_64, R.drawable.b_65, R.drawable.b_66, R.drawable.b_67, R.drawable.b_68, R.drawable.b_69, R.drawable.b_70,
			R.drawable.b_71, R.drawable.b_72, R.drawable.b_73, R.drawable.b_74, R.drawable.b_75, R.drawable.b_76, R.drawable.b_77, R.drawable.b_78, R.drawable.b_79, R.drawable.b_80,
			R.drawable.b_81, R.drawable.b_82, R.drawable.b_83, R.drawable.b_84, R.drawable.b_85, R.drawable.b_86, R.drawable.b_87, R.drawable.b_88, R.drawable.b_89, R.drawable.b_90,
			R.drawable.b_91, R.drawable.b_92, R.drawable.b_93, R.drawable.b_94, R.drawable.b_95, R.drawable.b_96, R.drawable.b_97, R.drawable.b_98, R.drawable.b_99, R.drawable.b_100
	};

	private static final int[] STYLE2_LEVEL_ICONS = {
			R.drawable.c_0,
			R.drawable.c_1, R.drawable.c_2, R.drawable.c_3, R.drawable.c_4, R.drawable.c_5, R.drawable.c_6, R.drawable.c_7, R.drawable.c_8, R.drawable.c_9, R.drawable.c_10,
			R.drawable.c_11, R.drawable.c_12, R.drawable.c_13, R.drawable.c_14, R.drawable.c_15, R.drawable.c_16, R.drawable.c_17, R.drawable.c_18, R.drawable.c_19, R.drawable.c_20,
			R.drawable.c_21, R.drawable.c_22, R.drawable.c_23, R.drawable.c_24, R.drawable.c_25, R.drawable.c_26, R.drawable.c_27, R.drawable.c_28, R.drawable.c_29, R.drawable.c_30,
			R.drawable.c_31, R.drawable.c_32, R.drawable.c_33, R.drawable.c_34, R.drawable.c_35, R.drawable.c_36, R.drawable.c_37, R.drawable.c_38, R.drawable.c_39, R.drawable.c_40,
			R.drawable.c_41, R.drawable.c_42, R.drawable.c_43, R.drawable.c_44, R.drawable.c_45, R.drawable.c_46, R.drawable.c_47, R.drawable.c_48, R.drawable.c_49, R.drawable.c_50,
			R.drawable.c_51, R.drawable.c_52, R.drawable.c_53, R.drawable.c_54, R.drawable.c_55, R.drawable.c_56, R.drawable.c_57, R.drawable.c_58, R.drawable.c_59, R.drawable.c_60,
			R.drawable.c_61, R.drawable.c_62, R.drawable.c_63, R.drawable.c_64, R.drawable.c_65, R.drawable.c_66, R.drawable.c_67, R.drawable.c_68, R.drawable.c_69, R.drawable.c_70,
			R.drawable.c_71, R.drawable.c_72, R.drawable.c_73, R.drawable.c_74, R.drawable.c_75, R.drawable.c_76, R.drawable.c_77, R.drawable.c_78, R.drawable.c_79, R.drawable.c_80,
			R.drawable.c_81, R.drawable.c_82, R.drawable.c_83, R.drawable.c_84, R.drawable.c_85, R.drawable.c_86, R.drawable.c_87, R.drawable.c_88, R.drawable.c_89, R.drawable.c_90,
			R.drawable.c_91, R.drawable.c_92, R.drawable.c_93, R.drawable.c_94, R.drawable.c_95, R.drawable.c_96, R.drawable.c_97, R.drawable.c_98, R.drawable.c_99, R.drawable.c_100
	};

	private static final int[] API33_LEVEL_ICONS = {
			R.drawable.nu_0,
			R.drawable.nu_1, R.drawable.nu_2, R.drawable.nu_3, R.drawable.nu_4, R.drawable.nu_5, R.drawable.nu_6, R.drawable.nu_7, R.drawable.nu_8, R.drawable.nu_9, R.drawable.nu_10,
			R.drawable.nu_11, R.drawable.nu_12, R.drawable.nu_13, R.drawable.nu_14, R.drawable.nu_15, R.drawable.nu_16, R.drawable.nu_17, R.drawable.nu_18, R.drawable.nu_19, R.drawable.nu_20,
			R.drawable.nu_21, R.drawable.nu_22, R.drawable.nu_23, R.drawable.nu_24, R.drawable.nu_25, R.drawable.nu_26, R.drawable.nu_27, R.drawable.nu_28, R.drawable.nu_29, R.drawable.nu_30,
			R.drawable.nu_31, R.drawable.nu_32, R.drawable.nu_33, R.drawable.nu_34, R.drawable.nu_35, R.drawable.nu_36, R.drawable.nu_37, R.drawable.nu_38, R.drawable.nu_39, R.drawable.nu_40,
			R.drawable.nu_41, R.drawable.nu_42, R.drawable.nu_43, R.drawable.nu_44, R.drawable.nu_45, R.drawable.nu_46, R.drawable.nu_47, R.drawable.nu_48, R.drawable.nu_49, R.drawable.nu_50,
			R.drawable.nu_51, R.drawable.nu_52, R.drawable.nu_53, R.drawable.nu_54, R.drawable.nu_55, R.drawable.nu_56, R.drawable.nu_57, R.drawable.nu_58, R.drawable.nu_59, R.drawable.nu_60,
			R.drawable.nu_61, R.drawable.nu_62, R.drawable.nu_63, R.drawable.nu_64, R.drawable.nu_65, R.drawable.nu_66, R.drawable.nu_67, R.drawable.nu_68, R.drawable.nu_69, R.drawable.nu_70,
			R.drawable.nu_71, R.drawable.nu_72, R.drawable.nu_73, R.drawable.nu_74, R.drawable.nu_75, R.drawable.nu_76, R.drawable.nu_77, R.drawable.nu_78, R.drawable.nu_79, R.drawable.nu_80,
			R.drawable.nu_81, R.drawable.nu_82, R.drawable.nu_83, R.drawable.nu_84, R.drawable.nu_85, R.drawable.nu_86, R.drawable.nu_87, R.drawable.nu_88, R.drawable.nu_89, R.drawable.nu_90,
			R.drawable.nu_91, R.drawable.nu_92, R.drawable.nu_93, R.drawable.nu_94, R.drawable.nu_95, R.drawable.nu_96, R.drawable.nu_97, R.drawable.nu_98, R.drawable.nu_99, R.drawable.nu_100
	};

	private static final int[] STYLE1_LEVEL_ICONS = {
			R.drawable.n_0,
			R.drawable.n_1, R.drawable.n_2, R.drawable.n_3, R.drawable.n_4, R.drawable.n_5, R.drawable.n_6, R.drawable.n_7, R.drawable.n_8, R.drawable.n_9, R.drawable.n_10,
			R.drawable.n_11, R.drawable.n_12, R.drawable.n_13, R.drawable.n_14, R.drawable.n_15, R.drawable.n_16, R.drawable.n_17, R.drawable.n_18, R.drawable.n_19, R.drawable.n_20,
			R.drawable.n_21, R.drawable.n_22, R.drawable.n_23, R.drawable.n_24, R.drawable.n_25, R.drawable.n_26, R.drawable.n_27, R.drawable.n_28, R.drawable.n_29, R.drawable.n_30,
			R.drawable.n_31, R.drawable.n_32, R.drawable.n_33, R.drawable.n_34, R.drawable.n_35, R.drawable.n_36, R.drawable.n_37, R.drawable.n_38, R.drawable.n_39, R.drawable.n_40,
			R.drawable.n_41, R.drawable.n_42, R.drawable.n_43, R.drawable.n_44, R.drawable.n_45, R.drawable.n_46, R.drawable.n_47, R.drawable.n_48, R.drawable.n_49, R.drawable.n_50,
			R.drawable.n_51, R.drawable.n_52, R.drawable.n_53, R.drawable.n_54, R.drawable.n_55, R.drawable.n_56, R.drawable.n_57, R.drawable.n_58, R.drawable.n_59, R.drawable.n_60,
			R.drawable.n_61, R.drawable.n_62, R.drawable.n_63, R.drawable.n_64, R.drawable.n_65, R.drawable.n_66, R.drawable.n_67, R.drawable.n_68, R.drawable.n_69, R.drawable.n_70,
			R.drawable.n_71, R.drawable.n_72, R.drawable.n_73, R.drawable.n_74, R.drawable.n_75, R.drawable.n_76, R.drawable.n_77, R.drawable.n_78, R.drawable.n_79, R.drawable.n_80,
			R.drawable.n_81, R.drawable.n_82, R.drawable.n_83, R.drawable.n_84, R.drawable.n_85, R.drawable.n_86, R.drawable.n_87, R.drawable.n_88, R.drawable.n_89, R.drawable.n_90,
			R.drawable.n_91, R.drawable.n_92, R.drawable.n_93, R.drawable.n_94, R.drawable.n_95, R.drawable.n_96, R.drawable.n_97, R.drawable.n_98, R.drawable.n_99, R.drawable.n_100
	};

	private static final int[] STYLE3_LEVEL_ICONS = {
			R.drawable.w_0,
			R.drawable.w_1, R.drawable.w_2, R.drawable.w_3, R.drawable.w_4, R.drawable.w_5, R.drawable.w_6, R.drawable.w_7, R.drawable.w_8, R.drawable.w_9, R.drawable.w_10,
			R.drawable.w_11, R.drawable.w_12, R.drawable.w_13, R.drawable.w_14, R.drawable.w_15, R.drawable.w_16, R.drawable.w_17, R.drawable.w_18, R.drawable.w_19, R.drawable.w_20,
			R.drawable.w_21, R.drawable.w_22, R.drawable.w_23, R.drawable.w_24, R.drawable.w_25, R.drawable.w_26, R.drawable.w_27, R.drawable.w_28, R.drawable.w_29, R.drawable.w_30,
			R.drawable.w_31, R.drawable.w_32, R.drawable.w_33, R.drawable.w_34, R.drawable.w_35, R.drawable.w_36, R.drawable.w_37, R.drawable.w_38, R.drawable.w_39, R.drawable.w_40,
			R.drawable.w_41, R.drawable.w_42, R.drawable.w_43, R.drawable.w_44, R.drawable.w_45, R.drawable.w_46, R.drawable.w_47, R.drawable.w_48, R.drawable.w_49, R.drawable.w_50,
			R.drawable.w_51, R.drawable.w_52, R.drawable.w_53, R.drawable.w_54, R.drawable.w_55, R.drawable.w_56, R.drawable.w_57, R.drawable.w_58, R.drawable.w_59, R.drawable.w_60,
			R.drawable.w_61, R.drawable.w_62, R.drawable.w_63, R.drawable.w_64, R.drawable.w_65, R.drawable.w_66, R.drawable.w_67, R.drawable.w_68, R.drawable.w_69, R.drawable.w_70,
			R.drawable.w_71, R.drawable.w_72, R.drawable.w_73, R.drawable.w_74, R.drawable.w_75, R.drawable.w_76, R.drawable.w_77, R.drawable.w_78, R.drawable.w_79, R.drawable.w_80,
			R.drawable.w_81, R.drawable.w_82, R.drawable.w_83, R.drawable.w_84, R.drawable.w_85, R.drawable.w_86, R.drawable.w_87, R.drawable.w_88, R.drawable.w_89, R.drawable.w_90,
			R.drawable.w_91, R.drawable.w_92, R.drawable.w_93, R.drawable.w_94, R.drawable.w_95, R.drawable.w_96, R.drawable.w_97, R.drawable.w_98, R.drawable.w_99, R.drawable.w_100
	};

	/**
	 * 56 entries for 0 to 55 degrees Celsius; getNotificationIcon passes whole degrees, so 312
	 * tenths picks t_31, and anything above 55 or below 1 gets t_0.
	 */
	private static final int[] TEMPERATURE_ICONS = {
			R.drawable.t_0,
			R.drawable.t_1, R.drawable.t_2, R.drawable.t_3, R.drawable.t_4, R.drawable.t_5, R.drawable.t_6, R.drawable.t_7, R.drawable.t_8, R.drawable.t_9, R.drawable.t_10,
			R.drawable.t_11, R.drawable.t_12, R.drawable.t_13, R.drawable.t_14, R.drawable.t_15, R.drawable.t_16, R.drawable.t_17, R.drawable.t_18, R.drawable.t_19, R.drawable.t_20,
			R.drawable.t_21, R.drawable.t_22, R.drawable.t_23, R.drawable.t_24, R.drawable.t_25, R.drawable.t_26, R.drawable.t_27, R.drawable.t_28, R.drawable.t_29, R.drawable.t_30,
			R.drawable.t_31, R.drawable.t_32, R.drawable.t_33, R.drawable.t_34, R.drawable.t_35, R.drawable.t_36, R.drawable.t_37, R.drawable.t_38, R.drawable.t_39, R.drawable.t_40,
			R.drawable.t_41, R.drawable.t_42, R.drawable.t_43, R.drawable.t_44, R.drawable.t_45, R.drawable.t_46, R.drawable.t_47, R.drawable.t_48, R.drawable.t_49, R.drawable.t_50,
			R.drawable.t_51, R.drawable.t_52, R.drawable.t_53, R.drawable.t_54, R.drawable.t_55
	};

	// Values outside the table fall back to the first (zero) icon
	private static int pickIcon(int[] icons, int index) {
		if (index >= 1 && index < icons.length) {
			return icons[index];
		}
		return icons[0];
	}

	/**
	 * From API 33 the default style uses the API33 set instead of the older one.
	 */
	public int getDefaultLevelIcon(int ratio) {
		if (Build.VERSION.SDK_INT >= 33) {
			return getApi33LevelIcon(ratio);
		}
		return pickIcon(DEFAULT_LEVEL_ICONS, ratio);
	}

	public int getStyle2LevelIcon(int ratio) {
		return pickIcon(STYLE2_LEVEL_ICONS, ratio);
	}

	public int getApi33LevelIcon(int ratio) {
		return pickIcon(API33_LEVEL_ICONS, ratio);
	}

	public int getStyle1LevelIcon(int ratio) {
		return pickIcon(STYLE1_LEVEL_ICONS, ratio);
	}

	public int getStyle3LevelIcon(int ratio) {
		return pickIcon(STYLE3_LEVEL_ICONS, ratio);
	}

	/**
	 * Picks the status-bar icon in priority order: an alarm icon while "nIsAlarm" is set (the
	 * paused one in silentMode), a flash while CHARGING, then a level icon for "sBatteryStatus" 1
	 * to 3 or the default set. Style 4 alone switches to the temperature icon, and any other value
	 * gives the default set.
	 */
	public int getNotificationIcon(int ratio, double temperature) {
		int tempIndex = 0;
		try {
			SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
			if (prefs.getBoolean("nIsAlarm", false)) {
				if (silentMode) {
					return R.drawable.baseline_notifications_paused_24;
				}
				return R.drawable.baseline_notifications_active_24;
			}
			if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				return R.drawable.ic_flash_on_white_24dp;
			}
			int iconStyle = prefs.getInt("sBatteryStatus", 0);
			if (iconStyle != 4) {
				if (iconStyle == 3) {
					return getStyle3LevelIcon(ratio);
				}
				if (iconStyle == 2) {
					return getStyle2LevelIcon(ratio);
				}
				if (iconStyle == 1) {
					return getStyle1LevelIcon(ratio);
				}
				return getDefaultLevelIcon(ratio);
			}
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the first block falls back to the default level
			// icon.
			return getDefaultLevelIcon(ratio);
		}
		try {
			// Math.round returns a long, and parsing its text gives the int index; 312 tenths
			// gives 31.2, which rounds to 31.
			tempIndex = Integer.parseInt(String.valueOf(Math.round(temperature / 10.0)));
		} catch (Exception e) {
		}
		try {
			return getTemperatureIcon(tempIndex);
		} catch (NullPointerException e) {
		}
		return getDefaultLevelIcon(ratio);
	}

	public int getTemperatureIcon(int degrees) {
		return pickIcon(TEMPERATURE_ICONS, degrees);
	}

	/**
	 * Cancels any vibration, including the looping patterns from playAlertVibration; failures such
	 * as a missing vibrator service are dropped.
	 */
	public void cancelVibration() {
		try {
			if (vibrator.hasVibrator()) {
				vibrator.cancel();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Decides whether a battery broadcast triggers a low-battery announcement: never while an
	 * alarm is flagged, and only for DISCHARGING or NOT_CHARGING. It reads the raw "level" extra,
	 * so the thresholds assume a scale of 100. In custom mode only an exact match with "nClvl"
	 * counts.
	 */
	void handleLowBatteryIntent(Context context, Intent intent){
		try {
			final SharedPreferences prefs = context.getSharedPreferences("PM_PREF", MODE_PRIVATE);

			if (prefs.getBoolean("nIsAlarm", false)) { return; }

			int level = intent.getIntExtra("level", 0);
			int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

			if (status == BatteryManager.BATTERY_STATUS_CHARGING) return;
			if (!(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING)) return;

			if (prefs.getInt("lowsel", 0) > 0) {
				int clvl = prefs.getInt("nClvl", 5);
				if (clvl == level) {
					handleCustomLowAlert(context, "LOW", level, prefs);
				}
				return;
			}

			// Only exact levels count, paired into four types; a drop that skips a level, such as
			// 21 straight to 19, is not announced, and levels in between do nothing.
			if (level == 5 || level == 2) {
				handleTtsBatteryLevel(context, "VERY_VERY_LOW", level);
			} else if (level == 10 || level == 7) {
				handleTtsBatteryLevel(context, "VERY_LOW", level);
			} else if (level == 20 || level == 15) {
				handleTtsBatteryLevel(context, "LOW", level);
			} else if (level == 30 || level == 25) {
				handleTtsBatteryLevel(context, "FIRST_LOW", level);
			}

		}catch (Exception e) {
		}
	}

}
