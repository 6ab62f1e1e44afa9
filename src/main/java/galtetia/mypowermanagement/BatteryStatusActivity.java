/*
 * Shows a battery alert screen with a five-bar gauge and either a full-charge alarm (sound,
 * vibration or both) or a low-battery spoken or played warning. processIntent is the entry point,
 * run from onCreate and again from onNewIntent; on API 33 and above outside preview it reads the
 * action and level from the "PM_PREF" preferences and only shows the music panel. The static
 * players, the static silentMode flag and the audioManager and savedVolume pair are shared by
 * every start and stop path. Playback ends through completion listeners, power disconnect, the
 * gyroscope pickup listener, back or close, or onDestroy.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.NotificationHelper;
import app.alerts.PrefsActivity;
import app.alerts.SpeechSpeaker;
import app.alerts.StringUtil;
import app.alerts.UriChecker;

import app.media.VibrationPatterns;

import sounds.SoundListLoader;

import model.SoundItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * setIntPref is not declared here, so it is inherited from PrefsActivity. Every preference read or
 * written in this class lives in the private "PM_PREF" file.
 */
public class BatteryStatusActivity extends PrefsActivity {

    /**
     * Static, so it outlives a single activity instance. Every stop path releases it and then sets
     * it to null, so null means there is nothing left to stop.
     */
    private static MediaPlayer alarmPlayer;
    /**
     * Charge percentage taken from the intent extra or the "ratio" preference. It drives the
     * gauge, and completion listeners compare it with 100 to decide whether to finish.
     */
    int batteryLevel = 0;
    RelativeLayout mainLayout, batteryLayout;
    ImageView batteryBody, batteryTerminal;
    /**
     * Set true only on the full-charge path. onDestroy checks it because unregistering a receiver
     * that was never registered throws IllegalArgumentException.
     */
    boolean receiverRegistered = false;
    /**
     * Bars run from bar1 (lowest) to bar5 (highest): a level of 80 or more maps to bar5, and a
     * level below 20 maps to bar1.
     */
    Button gaugeBar1, gaugeBar2, gaugeBar3, gaugeBar4, gaugeBar5;
    TextView ratioText, musicText;
    Vibrator vibrator;
    /**
     * Written only by checkSilentHours. Because it is static, it keeps its last value on runs that
     * skip that check, which happens on API 33 and above outside preview.
     */
    private static boolean silentMode;
    /**
     * Stays null until adjustVolumeForAlert raises a volume. A non-null value therefore means
     * savedVolume holds the volume from before the alert, and restoreVolume does nothing while it
     * is null.
     */
    private AudioManager audioManager = null;
    /**
     * Pre-alert volume of the music or ring stream, whichever "isRingTone" selects. It is captured
     * once per raise and written back by restoreVolume.
     */
    private int savedVolume = 0;
    private SensorManager sensorManager = null;
    /**
     * Replaced with a new GyroscopeListener each time pickup detection starts, so the angle totals
     * begin at zero again.
     */
    private SensorEventListener tiltListener;
    SharedPreferences prefs;
    Uri customUri = null;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Static ringtone player. It may hold a data source without ever being prepared when the ring
     * volume is zero, which is why stopRingtone resets it instead of stopping it.
     */
    private static MediaPlayer ringtonePlayer;
    private Ringtone ringtone;
    private RingtoneManager ringtoneManager;
    TextView playStateText;
    private ImageView motionImage;
    /**
     * True when the intent carries "preview". A preview then uses the intent extras and local
     * playback even on API 33 and above.
     */
    boolean isPreview = false;

    /**
     * Registered only on the full-charge path. On unplug it clears the gauge bars and sends the
     * stop broadcast (API 33 and above); below 33 it stops playback itself.
     */
    private BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {
        Intent lastIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming intent is kept in a field, and the null check is made on that copy.
            lastIntent = intent;
            if (lastIntent != null) {
                String action = intent.getAction();

                if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Uses the level shown when the alert opened. For example, 85 clears only bar5
                    // and 45 clears bars 5, 4 and 3.
                    clearLevelBars(batteryLevel);
                    broadcastStopMusic();
                    // Below API 33 this activity owns the players, so it must release them here.
                    // On newer versions broadcastStopMusic above has already asked for playback to
                    // stop.
                    if (Build.VERSION.SDK_INT < 33) {
                        if (alarmPlayer != null) {

                            alarmPlayer.stop();
                            alarmPlayer.release();
                            alarmPlayer = null;
                        }
                        if (ringtonePlayer != null) {
                            // Uses reset for the same reason as stopRingtone: the player may never
                            // have been prepared.
                            ringtonePlayer.reset();
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                        }

                        // Puts the music or ring volume back to the level saved before the alert
                        // was raised.
                        restoreVolume();
                        cancelVibration();
                        stopMotionAnimation();
                    }

                }
            }
        }
    };

    /**
     * Set Ringer Silent
     */
    private void setRingerSilent() {
        // On API 23 and above, changing the ringer mode needs notification policy (Do Not Disturb)
        // access. Without that access this opens the settings page so the user can grant it, and
        // the ringer is left as it was.
        NotificationManager mNManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= 23 && mNManager != null && !mNManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            } else {
                // Silences only once access is granted and audioManager has been set by
                // adjustVolumeForAlert. Below API 23 neither branch does anything.
                if (Build.VERSION.SDK_INT >= 23 && mNManager != null && mNManager.isNotificationPolicyAccessGranted()) {
                    if (audioManager != null) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so callers such as restoreVolume carry on normally.
            e.printStackTrace();
        }
    }

    /**
     * Broadcast Stop Music
     */
	private void broadcastStopMusic() {
		// Does nothing below API 33. On newer versions it stops the animation and clears the
		// stored alert flags before broadcasting, so a reopened activity finds no pending action.
		if (Build.VERSION.SDK_INT >= 33) {
			stopMotionAnimation();
			resetPreferenceFlags();

			Intent intent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
			// setPackage limits delivery to receivers inside this app's own package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);

		}
	}

    /**
     * Open Google Play Store
     */
    private void openStoreListing() {

        // Tries the store app's market URI first. If no activity can handle it,
        // ActivityNotFoundException falls back to the web listing URL.
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store page off the back stack, and MULTIPLE_TASK together with the
        // new-task behaviour opens it apart from this alert.
        googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(googlePlayIntent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Review Dialog
     */
    private void showReviewDialog() {
        // A dialog shown on a finishing activity can fail with a window token error, so it returns
        // early here and checks again before show.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tx_5));
        builder.setMessage(getResources().getString(R.string.tx_1));
        builder.setCancelable(true);

        builder.setPositiveButton(getResources().getString(R.string.btn_review_text), (dialog, which) -> {
            dialog.dismiss();
            openStoreListing();
        });

        builder.setNegativeButton(getResources().getString(R.string.btn_close_text), (dialog, which) -> dialog.dismiss());

        Dialog dialog = builder.create();
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

	/**
	 * animateLevelBars
	 */
	private void animateLevelBars(int level) {
		try {
			// The fade-in is attached to the whole layout. Any failure is ignored so the bar
			// updates below still run.
			mainLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		} catch (Exception e) {
			// ignore
		}

        // At 100 every bar stays lit and none of them animates.
        if (level == 100) return;

        // Bars above the current level lose their background, and the bar for the current level
        // fades. For example, 65 clears bar5 and animates bar4, leaving bars 1 to 3 as
        // updateGaugeColor set them.
        if (level >= 80) {
            animateBar(gaugeBar5);
        } else if (level >= 60) {
            gaugeBar5.setBackground(null);
            animateBar(gaugeBar4);
        } else if (level >= 40) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            animateBar(gaugeBar3);
        } else if (level >= 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            animateBar(gaugeBar2);
        } else if (level < 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            gaugeBar2.setBackground(null);
            animateBar(gaugeBar1);
        }
    }

	/**
	 * clearLevelBars
	 */
	private void clearLevelBars(int level) {
		try {
			// Same fade-in as animateLevelBars. Errors are ignored.
			mainLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		} catch (Exception e) {
			// ignore
		}

        // A full battery keeps all five bars.
        if (level == 100) return;

        // Clears every bar from the top down to and including the current level's bar, so the bar
        // that animateLevelBars was animating is removed as well. For example, 45 clears bars 5, 4
        // and 3 and leaves bars 1 and 2.
        if (level >= 80) {
            gaugeBar5.setBackground(null);
        } else if (level >= 60) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
        } else if (level >= 40) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
        } else if (level >= 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            gaugeBar2.setBackground(null);
        } else if (level < 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            gaugeBar2.setBackground(null);
            gaugeBar1.setBackground(null);
        }

    }

    /**
     * computeAdSize
     */
    private AdSize computeAdSize(FrameLayout adFrame) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // This holds the display density; the division below turns pixels into
        // dp. For example, 1080 px / 2.75 gives 392 dp.
        float density = outMetrics.density;

        // The frame width is 0 until it has been laid out. setupAdBanner posts loadBannerAd so
        // that a real width is usually available by then.
        float adWidthPixels = adFrame.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // The cast to int truncates the dp width, which is the unit the adaptive size call
        // expects.
        int adWidth = (int) (adWidthPixels / density);

        // The SDK picks the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    /**
     * Alert message when alert sound (Music file or Ring Tone or TTS)
     */
    private String getAlertMessage() {
        // The default text pairs two resource strings. It is replaced only when an embedded sound
        // or an accessible custom file is configured.
        SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
		String message = getResources().getString(R.string.content_txt_49) + "\n"
				+ getResources().getString(R.string.content_txt_50);

        // Check Use Embedded Music File
        if (pref.getBoolean("isem", false)) {
            // When "isem" is set, "ser" must be a valid index into the loaded sound list, because
            // get is called without a range check.
            List<SoundItem> soundList = new SoundListLoader(this).load();
            int musicSerial = pref.getInt("ser", 0);
            SoundItem item = soundList.get(musicSerial);
            message = getResources().getString(R.string.content_txt_49) + "\n" + item.getTitle();
        } else if (!StringUtil.isEmpty(pref.getString("asp", ""))) {
            try {
                String savedPath = "content://media" + pref.getString("asp", "");
                Uri audioUri = Uri.parse(savedPath);

                // The "asn" name is shown only if the URI can still be opened. Otherwise, or on
                // any exception, the default message is kept.
                if (UriChecker.isAccessible(getApplicationContext(), audioUri)) {
                    message = getResources().getString(R.string.content_txt_49) + "\n" + pref.getString("asn", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Clears the keys that processIntent reads on API 33 and above ("action", "ratio" and related
     * flags). commit writes them synchronously, so a later read sees the cleared values.
     */
    private void resetPreferenceFlags() {
        SharedPreferences preferences = getSharedPreferences("PM_PREF", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("nIsAlarm", false);
        editor.putString("action", "");
        editor.putString("sType", "");
        editor.putInt("ratio", 0);
        editor.putBoolean("isFastCharging", false);
        editor.putString("Temperature", "");
        editor.putString("TemperatureMsg", "");
        editor.commit();
    }

	/**
	 * Start Pickup Detection
	 */
	private void startPickupDetection() {
		try {
			// If there is no sensor service, registerListener below throws a NullPointerException
			// that the catch prints, and pickup detection simply stays off.
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor gyro = null;
			if (sensorManager != null) {
				gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			}
			// Drops any earlier listener first, so a repeated full-charge intent does not leave
			// two listeners stopping playback.
			unregisterTiltListener();
			tiltListener = new GyroscopeListener();
			// SENSOR_DELAY_NORMAL is enough here because the listener integrates rotation over the
			// real time between events.
			sensorManager.registerListener(tiltListener, gyro, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * processIntent
	 */
	private void processIntent(Intent intent) {
		// Stores the preferences in a field because startAlertSound reads that field.
		// processIntent must therefore run before it.
		prefs = getSharedPreferences("PM_PREF", 0);

		try {
			if (intent == null) {
				finish();
				return;
			}

			String action = null;

			// Above API 28 it dismisses the notification that launched the alert, using id 0 when
			// the extra is missing, and then all others.
			if (Build.VERSION.SDK_INT > 28) {
				NotificationManager nManagerCompat = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
				nManagerCompat.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
				nManagerCompat.cancelAll();
			}

			// On API 33 and above the launcher stores the action and level in preferences rather
			// than in extras. When they are missing, the defaults give an empty action and a level
			// of 0.
			if (Build.VERSION.SDK_INT >= 33) {
				action = prefs.getString("action", "");
				batteryLevel = prefs.getInt("ratio", 0);
			} else {
				action = intent.getStringExtra("action");
				batteryLevel = intent.getIntExtra("ratio", 0);
			}

			isPreview = intent.getBooleanExtra("preview", false);

			// A preview always takes its values from the intent, whatever the API level.
			if (isPreview) {
				action = intent.getStringExtra("action");
				batteryLevel = intent.getIntExtra("ratio", 0);
			}

			// The gauge colour is set before the action is checked. animateLevelBars and
			// clearLevelBars rely on these backgrounds being in place before they clear the upper
			// bars.
			ratioText.setText(String.valueOf(batteryLevel) + "%");
			updateGaugeColor(batteryLevel);

			// Only a null action finishes here. An empty action from preferences reaches the final
			// else and finishes there.
			if (action == null) {
				finish();
				return;
			}

            // Full-charge alert. "fulled" and "TRICKLE_FULL" take the same path.
            if (action.equals("fulled") || action.equals("TRICKLE_FULL")) {
				animateLevelBars(batteryLevel);
                // checkSilentHours also raises the volume when the current time is outside the
                // silent window.
                if (Build.VERSION.SDK_INT < 33 || isPreview ) {
                    checkSilentHours();
                }
				if (Build.VERSION.SDK_INT < 33 && prefs.getBoolean("nNotificationMode", false) && !isFinishing()) {
					NotificationHelper.showCompleteNotification(getApplicationContext());
				}

                // alertMode 0 plays sound only, 1 vibrates only, and any other value does both.
                // "nPickupMode" adds gyroscope detection to the modes that play sound.
                int alertMode = prefs.getInt("nAlertMode", 0);
                boolean pickupMode = prefs.getBoolean("nPickupMode", false);

                if (alertMode == 0) {
                    if (pickupMode) {
                        startPickupDetection();
                    }
                    // On API 33 and above outside preview, this only shows the panel and starts no
                    // playback.
                    if (Build.VERSION.SDK_INT >= 33 && !isPreview) {
                        showMusicPanel();
                    } else {
                        startAlertSound();
                    }
                } else if (alertMode == 1) {
                    // No vibration during silent hours, or on API 33 and above outside preview. A
                    // repeat index of 0 loops the pattern until cancelVibration; case 3 uses the
                    // single-argument call, which runs once. A value outside 0 to 4 gives no
                    // vibration.
                    if (!silentMode && (Build.VERSION.SDK_INT < 33 || isPreview)) {
                        int vibrateValue = prefs.getInt("nVibrateVal", 0);
                        switch (vibrateValue) {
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
                } else {
                    if (pickupMode) {
                        startPickupDetection();
                    }
                    if (Build.VERSION.SDK_INT >= 33 && !isPreview) {
                        showMusicPanel();
                    } else {
                        startAlertSound();
                    }
                    // Same vibration choice as mode 1, run after the sound has started.
                    if (!silentMode && (Build.VERSION.SDK_INT < 33 || isPreview)) {
                        int vibrateValue = prefs.getInt("nVibrateVal", 0);
                        switch (vibrateValue) {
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
				// Registered on this path only, so power disconnect can stop the full-charge
				// alarm.
				registerReceiver(powerDisconnectReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
				receiverRegistered = true;

			} else if (action.equals("tts")) {
				// Low-battery path. The warning text view is shown, while the play-state text is
				// hidden below API 33.
				playStateText.setText(getResources().getString(R.string.content_txt_25));
				int ttsMode = prefs.getInt("lowbMode", 0);

				TextView ttsTextView = findViewById(R.id.ttsTextView);
				ttsTextView.setVisibility(View.VISIBLE);

				if (Build.VERSION.SDK_INT < 33) {
					playStateText.setVisibility(View.INVISIBLE);
				}

				int setValue = 0;
				// A missing "sType" extra makes the equals calls below throw. The surrounding
				// catch handles that: it asks for TTS data in mode 0 and only prints the error
				// otherwise.
				String sType = intent.getStringExtra("sType");

				// Replaces the colour gauge with the default-coloured style, showing one to three
				// bars.
				updateTtsGauge(batteryLevel);

				if (Build.VERSION.SDK_INT >= 33) {
					// TTS mode is not supported on Android 13 or later devices.
					return;
				}
				// A "lowsel" value above 0 means a custom threshold. The alert then acts only when
				// the level equals "nClvl", which defaults to 5.
				setValue = prefs.getInt("lowsel", 0);

				// "lowbMode" 0 speaks the warning. Any other value shows the same text and plays a
				// sound instead.
				if (ttsMode == 0) {
					SpeechSpeaker ss = new SpeechSpeaker(this);
					try {
						// >0 Custom Level
						if (setValue > 0) {
							int customLevel = prefs.getInt("nClvl", 5);
							if (customLevel == batteryLevel) {
								setIntPref("nTCust", batteryLevel);
								ss.speak(getResources().getString(R.string.content_txt_25));
								ttsTextView.setText(getResources().getString(R.string.content_txt_25));
							}
						} else if (sType.equals("VERY_VERY_LOW")) {
							if (batteryLevel == 2) {
								setIntPref("nTtsModeInt6", batteryLevel);
							} else if (batteryLevel == 5) {
								setIntPref("nTtsModeInt5", batteryLevel);
							}
							ss.speak(getResources().getString(R.string.content_txt_26));
							ttsTextView.setText(getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("VERY_LOW")) {
							if (batteryLevel == 7) {
								setIntPref("nTtsModeInt1", batteryLevel);
							} else if (batteryLevel == 10) {
								setIntPref("nTtsModeInt2", batteryLevel);
							}
							ss.speak(getResources().getString(R.string.content_txt_26));
							ttsTextView.setText(getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("LOW")) {
							if (batteryLevel == 15) {
								setIntPref("nTtsModeInt3", batteryLevel);
							} else if (batteryLevel == 20) {
								setIntPref("nTtsModeInt4", batteryLevel);
							}
							ss.speak(getResources().getString(R.string.content_txt_25));
							ttsTextView.setText(getResources().getString(R.string.content_txt_25));
						} else if (sType.equals("FIRST_LOW")) {
							if (batteryLevel == 25) {
								setIntPref("nTtsModeInt7", batteryLevel);
							} else if (batteryLevel == 30) {
								setIntPref("nTtsModeInt8", batteryLevel);
							}
							ss.speak(getResources().getString(R.string.content_txt_25));
							ttsTextView.setText(getResources().getString(R.string.content_txt_25));
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while speaking is handled by offering to install TTS data.
						SpeechSpeaker.installTtsData((getApplicationContext()));
					}
				} else {
					try {
						if (setValue > 0) {
							int customLevel = prefs.getInt("nClvl", 5);
							if (customLevel == batteryLevel) {
								setIntPref("nTCust", batteryLevel);
								ttsTextView.setText(getResources().getString(R.string.content_txt_25));
							}
						} else if (sType.equals("VERY_VERY_LOW")) {
							if (batteryLevel == 2) {
								setIntPref("nTtsModeInt6", batteryLevel);
							} else if (batteryLevel == 5) {
								setIntPref("nTtsModeInt5", batteryLevel);
							}
							ttsTextView.setText(getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("VERY_LOW")) {
							if (batteryLevel == 7) {
								setIntPref("nTtsModeInt1", batteryLevel);
							} else if (batteryLevel == 10) {
								setIntPref("nTtsModeInt2", batteryLevel);
							}
							ttsTextView.setText(getResources().getString(R.string.content_txt_26));
						} else if (sType.equals("LOW")) {
							if (batteryLevel == 15) {
								setIntPref("nTtsModeInt3", batteryLevel);
							} else if (batteryLevel == 20) {
								setIntPref("nTtsModeInt4", batteryLevel);
							}
							ttsTextView.setText(getResources().getString(R.string.content_txt_25));
						} else if (sType.equals("FIRST_LOW")) {
							if (batteryLevel == 25) {
								setIntPref("nTtsModeInt7", batteryLevel);
							} else if (batteryLevel == 30) {
								setIntPref("nTtsModeInt8", batteryLevel);
							}
							ttsTextView.setText(getResources().getString(R.string.content_txt_25));
						}
						// The motion image must use an animation-list drawable, because its
						// background is cast to AnimationDrawable.
						motionImage.setBackgroundResource(R.drawable.music_motion_list);
						((AnimationDrawable) motionImage.getBackground()).start();

						// "lbru" holds a ringtone URI. When it is empty, the bundled raw sound
						// plays instead.
						if (!StringUtil.isEmpty(prefs.getString("lbru", ""))) {
							stopRingtone();
							Uri uri = Uri.parse(prefs.getString("lbru", ""));
							// ringtone is used only to read the display title. The MediaPlayer
							// below does the actual playing.
							ringtoneManager = new RingtoneManager(this);
							ringtone = RingtoneManager.getRingtone(this, uri);

							ringtonePlayer = new MediaPlayer();
							ringtonePlayer.setDataSource(this, uri);

							// Check the sound volume
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// Nothing is prepared or started when the ring stream is at zero. The
							// title is still shown, and the completion listener never fires.
							if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
								ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
								ringtonePlayer.setLooping(false);
								ringtonePlayer.prepare();
								ringtonePlayer.start();
							}

							String ringtoneName = ringtone.getTitle(this);
							LinearLayout layout = findViewById(R.id.musicLayout);
							layout.setVisibility(View.VISIBLE);
							musicText.setText(ringtoneName);

							// After a single play it releases the player, stops the animation and
							// clears "isc", but leaves the activity open.
							ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mPlayer) {
									unregisterTiltListener();
									stopRingtone();
									stopMotionAnimation();
									cleanupAfterPlayback();
								}
							});

						} else {
							stopAlarmSound();
							// MediaPlayer.create returns an already prepared player, or null if
							// the resource cannot be loaded, which is why the null checks follow.
							alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);

							if (alarmPlayer != null && !alarmPlayer.isPlaying()) {
								alarmPlayer.start();
							}

							if (alarmPlayer != null) {
								alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mPlayer) {
										alarmPlayer.stop();
										alarmPlayer.release();
										alarmPlayer = null;
										stopMotionAnimation();
										cleanupAfterPlayback();
									}
								});

								alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
										// Returning false makes MediaPlayer call the completion
										// listener next, which releases the player.
										return false;
									}
								});
							}
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}

			} else {
				// Any other action closes the screen.
				finish();
			}
		} catch (RuntimeException ex) {
			// Unchecked failures, such as a malformed silent-hours time or a null view, stop
			// playback and close the screen.
			stopAndFinish();
		} catch (Exception iex) {
			// Any other exception shows a toast and leaves the activity open.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.content_txt_100), Toast.LENGTH_SHORT).show();
		}
	}

    private void stopAlarmSound() {
        // The null check makes this a no-op on repeated calls, and onDestroy relies on that.
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    private void stopRingtone() {
        if (ringtonePlayer != null) {
            // reset, unlike stop, is allowed on a player that was never prepared (ring stream muted).
            ringtonePlayer.reset();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Load Banner Ad
     */
    private void loadBannerAd() {
        try {

            // The application context is used so the ad view does not hold a reference to this
            // activity. removeAllViews keeps repeated loads from stacking banners.
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.removeAllViews();
            adContainer.addView(adView);

            // The size is computed after the view is added, once the container has been laid out
            // by the post in setupAdBanner.
            AdSize adSize = computeAdSize(adContainer);
            adView.setAdSize(adSize);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } catch (Exception ignored) {
            // noop
        }
    }

    /**
     * Animate Bar
     */
    private void animateBar(Button bar) {
        // setAnimation attaches the fade, which runs when the bar is next drawn.
        bar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bar_fade));
    }

    /**
     * Stop And Finish
     */
    private void stopAndFinish() {
        try {
            // If releasing a player throws, it returns before clearing "isc" or finishing, so the
            // screen stays open.
            stopAlarmSound();
            stopRingtone();
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return;
        }

        try {
            SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
            SharedPreferences.Editor editor = pref.edit();
            // Clears "isc" synchronously. If that fails, the asynchronous helper stores "0" under
            // the same key instead.
            editor.putBoolean("isc", false);
            editor.commit();
        } catch (Exception ex) {
            PrefsActivity.saveSettingAsync(this,"isc", "0");
        }

        try {
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Restore Volume
     */
    private void restoreVolume() {

        try {
            // Runs only after adjustVolumeForAlert has set audioManager. Otherwise there is no
            // saved level to restore.
            if (audioManager != null) {
                SharedPreferences prefs = getSharedPreferences("PM_PREF", 0);
                boolean isRingTone = prefs.getBoolean("isRingTone", false);

                // The stream must match the one adjustVolumeForAlert changed, so both read the
                // same "isRingTone" flag.
                if (!isRingTone) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                }
            }

        } catch (Exception e) {
            // If the volume cannot be set, it tries silencing the ringer instead.
            setRingerSilent();
        }
    }

    /**
     * Update Gauge Bar Color
     * @param level Int. level
     */
    private void updateGaugeColor(int level) {
        // Every bar is painted first, and callers then clear the upper bars. For example, 20 gets
        // the plain drawables, 21 to 79 get yellow, and 80 or more (including 100) get green.
        if (level <= 20) {
            batteryTerminal.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
            batteryBody.setBackgroundResource(R.drawable.battery_line_sero_xml);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);

        } else if (level > 20 && level < 80) {
            // yellow level
            batteryTerminal.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_yellow);
            batteryBody.setBackgroundResource(R.drawable.battery_line_sero_xml_yellow);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            gaugeBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            gaugeBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            gaugeBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            gaugeBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);

        } else {
            // green level
            batteryTerminal.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_green);
            batteryBody.setBackgroundResource(R.drawable.battery_line_sero_xml_green);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            gaugeBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            gaugeBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            gaugeBar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            gaugeBar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);

        }

    }

    /**
     * Show Music Panel
     */
    private void showMusicPanel() {
        // The panel text always comes from getAlertMessage, replacing any title set earlier.
        LinearLayout layout = findViewById(R.id.musicLayout);
        layout.setVisibility(View.VISIBLE);

        String msg = getAlertMessage();
        musicText.setText(msg);

        motionImage.setBackgroundResource(R.drawable.music_motion_list);

        ((AnimationDrawable) motionImage.getBackground()).start();

    }

    /**
     * Stop Music Motion
     */
    private void stopMotionAnimation() {
        try {
            // Swaps in the stopped animation list. Failures are only printed, so every stop path
            // can call this even when nothing is animating.
            motionImage.setBackgroundResource(R.drawable.music_motion_stop_list);
            ((AnimationDrawable) motionImage.getBackground()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check Silent Hours
     */
    private void checkSilentHours() {
        SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
        // When silent hours are off, silentMode is false and the volume is raised.
        boolean isSilentMode = pref.getBoolean("nSilentMode", false);

        if (isSilentMode) {
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);

            // Times are compared as minutes since midnight. The stored strings must be in "H:M"
            // form, or parseInt throws and processIntent's RuntimeException handler closes the
            // screen.
            int currTime = currentHour * 60 + currentMinute;
            String startTime = pref.getString("nStartTime", "23:00");
            String endTime = pref.getString("nEndTime", "08:00");

            String[] sTime = startTime.split(":");
            String[] eTime = endTime.split(":");

            int startTimeMinutes = Integer.parseInt(sTime[0]) * 60 + Integer.parseInt(sTime[1]);
            int endTimeMinutes = Integer.parseInt(eTime[0]) * 60 + Integer.parseInt(eTime[1]);
            int start_hour = Integer.parseInt(sTime[0]);
            int end_hour = Integer.parseInt(eTime[0]);

			/* If start time is later than end time, consider it as spanning midnight */
            if ((startTimeMinutes > endTimeMinutes && (startTimeMinutes <= currTime &&
                    currTime <= 1440 || currTime <= endTimeMinutes))
                    || (startTimeMinutes < endTimeMinutes && startTimeMinutes <= currTime &&
                    currTime <= endTimeMinutes)) {
                silentMode = true;
            } else {
                silentMode = false;
            }
        } else {
            silentMode = false;
        }

        // The volume is raised only outside silent hours.
        if (!silentMode) {
            adjustVolumeForAlert();
        }
    }

    /**
     * Adjust Volume For Alert
     */
    private void adjustVolumeForAlert() {
        try {
            // Once raised (audioManager set), a new intent keeps the user's volume saved.
            boolean raised = audioManager != null;
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
            // The target volume comes from "nVolume", which defaults to 9. For example, music at 4
            // becomes 9 with savedVolume 4, and a second intent keeps savedVolume at 4.
            int volume = pref.getInt("nVolume", 9);
            boolean isRingTone = pref.getBoolean("isRingTone", false);

            if (!isRingTone) {
                if (!raised) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                if (!raised) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception e) {
            // If the volume cannot be changed, it tries silencing the ringer instead.
            setRingerSilent();
        }
    }

    /**
     * Releases both players and clears "isc" like stopAndFinish, but does not finish the activity.
     */
    private void cleanupAfterPlayback() {
        try {
            stopAlarmSound();
            stopRingtone();

            SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isc", false);
            editor.commit();

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update TTS Gauge
     * @param level Int level
     */
    private void updateTtsGauge(int level) {
        // The low-battery gauge always uses the plain body and terminal drawables, whatever the
        // level.
        batteryTerminal.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
        batteryBody.setBackgroundResource(R.drawable.battery_line_sero_xml);

        // 30 or more lights three bars, 20 to 29 lights two, and below 20 lights one. For example,
        // 25 shows bars 1 and 2.
        if (level >= 30) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (level >= 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            gaugeBar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (level < 20) {
            gaugeBar5.setBackground(null);
            gaugeBar4.setBackground(null);
            gaugeBar3.setBackground(null);
            gaugeBar2.setBackground(null);
            gaugeBar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        }
    }

    /**
     * Unregister Tilt Handler
     */
    private void unregisterTiltListener() {
        // sensorManager is null until startPickupDetection runs, so this does nothing before
        // pickup detection has started.
        if (sensorManager != null) {
            sensorManager.unregisterListener(tiltListener);
        }
    }

    /**
     * Start Alert Sound
     */
    private void startAlertSound() {
        try {
            // Releases any alarm from an earlier intent so only one player is active.
            stopAlarmSound();

            String savedPath = prefs.getString("asp", "");
            // A final copy so the completion listener can test whether a custom path was
            // configured.
            final String bySavedPath = savedPath;

            if (!StringUtil.isEmpty(savedPath)) {
                customUri = Uri.parse("content://media" + savedPath);
            }

            // During silent hours nothing plays. The panel only shows what would have played, with
            // the animation stopped.
            if (silentMode) {
                boolean isRingTone = prefs.getBoolean("isRingTone", false);

                if (!isRingTone) {
                    showMusicPanel();
                    stopMotionAnimation();

                } else {
                    stopMotionAnimation();

                    LinearLayout layout = findViewById(R.id.musicLayout);
                    layout.setVisibility(View.VISIBLE);

                    Uri uri = Uri.parse(prefs.getString("ringToneUri", ""));
                    ringtoneManager = new RingtoneManager(this);
                    ringtone = RingtoneManager.getRingtone(this, uri);

                    // The title comes from the ringtone chosen by "ringToneUri".
                    String ringtoneName = ringtone.getTitle(this);
                    musicText.setText(ringtoneName);
                }

            } else {

                boolean isRingTone = prefs.getBoolean("isRingTone", false);

                if (!isRingTone) {
                    // A configured and reachable custom file plays. Otherwise the embedded sound
                    // at index "ser" plays.
                    if (!StringUtil.isEmpty(savedPath) && UriChecker.isAccessible(getApplicationContext(), customUri)) {
                        alarmPlayer = new MediaPlayer();
                        alarmPlayer.setDataSource(this, customUri);
                        // Synchronous prepare; an IOException jumps to the outer catch, which
                        // plays the bundled sound instead.
                        alarmPlayer.prepare();
                    } else {

                        List<SoundItem> soundList = new SoundListLoader(this).load();
                        int musicSerial = prefs.getInt("ser", 0);
                        SoundItem item = soundList.get(musicSerial);
                        // showMusicPanel below replaces this title with getAlertMessage's text.
                        musicText.setText(item.getTitle());

                        alarmPlayer = new MediaPlayer();
                        alarmPlayer.setDataSource(this, item.getUri());
                        alarmPlayer.prepare();
                    }

                    if (alarmPlayer != null && !alarmPlayer.isPlaying()) {
                        alarmPlayer.start();
                    }

                    alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mPlayer) {
                            // For a custom file, the player is released without restarting unless
                            // "nIsRepeat" or "isem" is set; otherwise it replays.
                            if (!StringUtil.isEmpty(bySavedPath) && UriChecker.isAccessible(getApplicationContext(), customUri)) {
								boolean isRepeat = prefs.getBoolean("nIsRepeat", false);
								boolean isEmbedded = prefs.getBoolean("isem", false);

                                if (!isRepeat && !isEmbedded) {
                                    unregisterTiltListener();
                                    alarmPlayer.stop();
                                    alarmPlayer.release();
                                    alarmPlayer = null;
                                    stopMotionAnimation();
                                    // This local shadows the field, so the field is read through
                                    // BatteryStatusActivity.this. The screen closes only when both
                                    // the stored level (default 100) and the shown level are below
                                    // 100. For example, 90 and 90 finish, but a shown 100 keeps it
                                    // open.
                                    int batteryLevel = prefs.getInt("nBatteryLevel", 100);

                                    if (batteryLevel < 100 && BatteryStatusActivity.this.batteryLevel < 100) {
                                        stopAndFinish();
                                        return;
                                    }

                                } else if (mPlayer != null) {
                                    mPlayer.start();
                                }
                            } else {

                                // For an embedded or unreachable file, the screen finishes under
                                // the same below-100 rule; otherwise the sound replays with no
                                // end.
                                int batteryLevel = prefs.getInt("nBatteryLevel", 100);

                                if (batteryLevel < 100 && BatteryStatusActivity.this.batteryLevel < 100) {
                                    stopAndFinish();
                                    return;
                                }

                                if (mPlayer != null) {
                                    mPlayer.start();
                                }
                            }
                        }
                    });

                    alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mPlayer, int what, int extra) {
                            // After release, the player is dropped so the stop helpers skip it.
                            // Returning true keeps MediaPlayer from calling the completion listener.
                            alarmPlayer.release();
                            alarmPlayer = null;
                            return true;
                        }
                    });

                    showMusicPanel();

                } else {
                    try {
                        // The ringtone path has its own catch, which only prints errors, so the
                        // raw-sound fallback below does not apply to it.
                        stopRingtone();

                        Uri uri = Uri.parse(prefs.getString("ringToneUri", ""));
                        ringtoneManager = new RingtoneManager(this);
                        ringtone = RingtoneManager.getRingtone(this, uri);

                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setDataSource(this, uri);

                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // As in the low-battery path, nothing plays when the ring stream is at
                        // zero, so no completion event arrives.
                        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            ringtonePlayer.setLooping(false);
                            ringtonePlayer.prepare();
                            ringtonePlayer.start();
                        }

                        String ringtoneName = ringtone.getTitle(this);
                        LinearLayout layout = findViewById(R.id.musicLayout);
                        layout.setVisibility(View.VISIBLE);
                        musicText.setText(ringtoneName);

                        motionImage.setBackgroundResource(R.drawable.music_motion_list);
                        ((AnimationDrawable) motionImage.getBackground()).start();

                        ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mPlayer) {

                                // Without "nIsRepeat" it releases and stops after one play,
                                // finishing only under the same below-100 rule. With it the
                                // ringtone replays.
                                boolean isRepeat = prefs.getBoolean("nIsRepeat", false);

                                if (!isRepeat) {
                                    unregisterTiltListener();
                                    stopRingtone();
                                    stopMotionAnimation();
                                    int batteryLevel = prefs.getInt("nBatteryLevel", 100);

                                    if (batteryLevel < 100 && BatteryStatusActivity.this.batteryLevel < 100) {
                                        stopAndFinish();
                                    }
                                } else {
                                    if (mPlayer != null) {
                                        mPlayer.start();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            // Fallback for any failure while setting up the alarm: the half-built player is
            // released and the bundled raw sound is played instead.
            if (alarmPlayer != null) alarmPlayer.release();
            alarmPlayer = MediaPlayer.create(this, R.raw.frog_hongnanpa);

            if (alarmPlayer != null && !alarmPlayer.isPlaying()) {
                alarmPlayer.start();
            }

            // Restarts on every completion, so the fallback sound loops until a stop path releases
            // it.
            alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    if (mPlayer != null) {
                        mPlayer.start();
                    }
                }
            });

            alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mPlayer, int what, int extra) {
                    // Returning false sends errors on to the completion listener.
                    return false;
                }
            });

            showMusicPanel();
        }
    }

    /**
     * Initialize Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_status);

        // The views must be bound before processIntent, which writes to them directly.
        mainLayout = findViewById(R.id.relLayout1);
        batteryLayout = findViewById(R.id.batteryRelayout);
        batteryBody = findViewById(R.id.imageView2);
        batteryTerminal = findViewById(R.id.imageView9);
        gaugeBar1 = findViewById(R.id.bar1);
        gaugeBar2 = findViewById(R.id.bar2);
        gaugeBar3 = findViewById(R.id.bar3);
        gaugeBar4 = findViewById(R.id.bar4);
        gaugeBar5 = findViewById(R.id.bar5);
        ratioText = findViewById(R.id.ratioTxt);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        playStateText = findViewById(R.id.tv_playState);
        motionImage = findViewById(R.id.imgViewMotion);
        musicText = findViewById(R.id.musicTxt);

        findViewById(R.id.btn_review).setOnClickListener(v -> showReviewDialog());

        setupAdBanner();
        processIntent(getIntent());
        // Runs after processIntent, because on API 33 and above it clears the "action" and "ratio"
        // preferences that processIntent has just read.
        broadcastStopMusic();
    }

    /**
     * Setup Ad banner
     */
    public void setupAdBanner() {
        try {

            adContainer = findViewById(R.id.ad_view_container);
            // Posting delays the ad load until after the first layout pass, so the container has a
            // measured width.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            });
        } catch (Exception ignored) {
            // noop
        }
    }

    /**
     * cancelVibration
     */
    public void cancelVibration() {

        try {
            // Without a vibrator there is nothing to cancel. Failures are ignored.
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
            // noop
        }
    }

    /**
     * Handle Activity Result
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 2019 it tries to silence the ringer again, which succeeds once policy
        // access has been granted.
        if (requestCode == 2019) {
            setRingerSilent();
        }
    }

    /**
     * Handle back press
     */
    @Override
    public void onBackPressed() {

        // Replaces the default back action so the sound stops and "isc" is cleared before the
        // screen closes.
        stopAndFinish();
    }

    /**
     * Click close button
     */
    public void onCloseBtnClicked(View v) {
        stopAndFinish();
    }

    /**
     * Activity onDestroy
     */
    @Override
    public void onDestroy() {
        // Stops the broadcast-driven playback first on API 33 and above.
        broadcastStopMusic();

        if (adView != null) {
            adView.destroy();
        }

        // The stop helpers check for null, so calling them again further down has no further
        // effect.
        stopAlarmSound();
        stopRingtone();

        SharedPreferences pref = getSharedPreferences("PM_PREF", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isc", false);
        // Synchronous commit, so the cleared flag is written before the activity goes away.
        editor.commit();

        stopAlarmSound();
        stopRingtone();
        restoreVolume();

        // Unregisters only if the full-charge path registered the receiver.
        if (receiverRegistered) unregisterReceiver(powerDisconnectReceiver);

        unregisterTiltListener();
        cancelVibration();
        stopAlarmSound();
        stopRingtone();

        super.onDestroy();
    }

    /**
     * On New Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new alert is processed in the same instance; getIntent would still return the first
        // intent, so the new one is passed in directly.
        processIntent(intent);
    }

    /**
     * Activity onPause
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Activity onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Class GyroscopeListener implements SensorEventListener
     */
    private class GyroscopeListener implements SensorEventListener {
        /**
         * Converts sensor timestamps, which are in nanoseconds, into seconds.
         */
        private static final double NS2S = 1.0f / 1000000000.0f;
        private final double radiansToDegrees = 180.0f / Math.PI;
        /**
         * Accumulated angles in radians. They keep growing across events and are never reset
         * within this listener.
         */
        private double angleX, angleY, angleZ;
        /**
         * Zero until the first event. That is how the first event is recognised and skipped.
         */
        private double lastTimestamp = 0;
        private double deltaTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {

            double ax = event.values[0];
            double ay = event.values[1];
            double az = event.values[2];

            // Time since the previous event, in seconds.
            deltaTime = NS2S * (event.timestamp - lastTimestamp);

            double elapsedSec = (event.timestamp - lastTimestamp) * NS2S;
            lastTimestamp = event.timestamp;
            double nowSec = lastTimestamp * NS2S;

            // The difference elapsedSec - nowSec works out to minus the previous timestamp in
            // seconds. It is zero only while lastTimestamp is still 0, so the very first event is
            // skipped: it has no earlier timestamp and would give a huge deltaTime.
            if ((elapsedSec - nowSec) != 0) {

                // Angular velocity in rad/s multiplied by seconds gives radians turned. For
                // example, 0.5 rad/s over 0.2 s adds 0.1 rad, about 5.7 degrees.
                angleX += ax * deltaTime;
                angleY += ay * deltaTime;
                angleZ += az * deltaTime;

                double angleXDegrees = angleX * radiansToDegrees;
                double angleXRounded = 0.0f;
                try {

                    // Locale.US forces a dot as the decimal separator so that parseDouble can read
                    // the result. If parsing fails, the value stays 0.0 and nothing is stopped.
                    angleXRounded = Double.parseDouble(String.format(Locale.US, "%.1f", angleXDegrees));

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // More than 3.0 degrees around X counts as a pickup. The listener unregisters
                // first, so later events cannot repeat the stop.
                if (angleXRounded > 3.0f) {
                    unregisterTiltListener();
                    broadcastStopMusic();
                    if (Build.VERSION.SDK_INT < 33) {
                        if (alarmPlayer != null) {
                            alarmPlayer.stop();
                            alarmPlayer.release();
                            alarmPlayer = null;
                            // Volume is restored only when a player was actually released here.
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

        /**
         * Accuracy changes do not affect the angle tracking.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
