/*
 * Shows a full-screen alert when the battery reaches the level carried in the launching intent. It
 * draws that level as a colored five-bar gauge and, for the "Battery_Protect" action, plays a
 * sound or ringtone, vibrates, or does both, according to values in the "PM_PREF" preferences.
 * handleIntent drives everything from onCreate and onNewIntent: it may raise a stream volume
 * (saving the old level for restoreVolume), register a gyroscope listener that stops the alert
 * when the phone is tilted, and register a receiver that stops it when power is disconnected. On
 * API 33 and above, no sound or vibration starts here; the screen shows an animation, and
 * sendStopMusicBroadcast resets preferences and broadcasts a stop action inside the package.
 * onDestroy releases both players, clears "isc", restores the volume and unregisters the receiver
 * and sensor listener.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import app.alerts.StringUtil;
import app.alerts.UriChecker;

import app.media.VibrationPatterns;

import model.SoundItem;
import sounds.SoundListLoader;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The players and isSilent are static, so they are shared by every instance of this activity, and
 * the stop calls of any instance release whatever player is currently held.
 */
public class BatteryLimitsActivity extends PrefsActivity {

    /**
     * Plays the chosen or built-in alarm sound on the music stream, or the bundled fallback. Every
     * release path sets it back to null, so null means there is nothing to stop.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Plays the system ringtone on the ring stream when "isRingTone" is set. It can be created
     * with a data source but never prepared or started when the ring volume is zero.
     */
    private static MediaPlayer ringtonePlayer;
    /**
     * Set only by applySilentMode; while true, the sound and vibration branches fall back to
     * showing the stopped animation or do nothing.
     */
    private static boolean isSilent;

    RelativeLayout relLayout1;
    RelativeLayout batteryRelayout;

    ImageView batterylineImg;
    ImageView batterylineImgTop;

    Button bar1, bar2, bar3, bar4, bar5;
    TextView ratioTxt;
    TextView musicTxt;
    TextView tv_playState;
    TextView guideText;
    Vibrator vibrator;

    private ImageView imgViewMotion;

    /**
     * Battery percentage from the intent's "ratio" extra, defaulting to 0. The power receiver
     * reuses it for clearBars, and the completion listeners use it to decide whether to finish.
     */
    int ratio = 0;
    SharedPreferences pm_pref;

    private RingtoneManager ringtoneManager;
    private Ringtone ringtone;
    private SensorEventListener gyroscopeListener;

    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * Guards unregisterReceiver in onDestroy, which throws IllegalArgumentException for a receiver
     * that was never registered, as happens when the action is not "Battery_Protect".
     */
    boolean isRecvRegister = false;

    /**
     * Stays null until setAlarmVolume runs. restoreVolume does nothing while it is null, and
     * setAlarmVolume treats a non-null value as "volume already raised".
     */
    private AudioManager audioManager = null;
    /**
     * Level of the music or ring stream read before the first raise; restoreVolume writes it back
     * to the same stream.
     */
    private int currentAlarmVolume = 0;

    /**
     * Null until registerGyroscope runs, which makes unregisterGyroscope a no-op before then.
     */
    private SensorManager mSensorManager = null;

    /**
     * Content URI built from "asp" in playAlarmSound. It is updated only when "asp" is non-empty,
     * and the completion listener checks it again to tell a user sound from a built-in one.
     */
    Uri uri = null;

    /**
     * Fallback when a volume change throws. On API 23 and up, without Do Not Disturb policy access
     * it opens that settings screen and returns; with access, it switches the ringer to silent if
     * audioManager is set. Below API 23 it does nothing.
     */
    private void SetRing() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent(
                            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                    return;
                }

                if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                    if (audioManager != null) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCloseBtnClicked(View view) {
        stopAndFinish();
    }

    /**
     * Back takes the same stop-and-finish path as the close button, so the players are released
     * and "isc" is cleared before the activity goes away.
     */
    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    /**
     * Shows a two-button dialog whose positive button opens the store listing. The isFinishing
     * checks keep a dialog from being attached to a window that is already closing.
     */
    private void showReviewDialog() {
        if (isFinishing()) return;

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.tx_5));
        adb.setMessage(getResources().getString(R.string.tx_1));
        adb.setCancelable(true);
        adb.setPositiveButton(getResources().getString(R.string.btn_review_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openStoreListing();
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.btn_close_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = adb.create();

        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Tries the market scheme first and falls back to the web listing when no app handles it.
     * NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens
     * it in a task of its own. The fallback startActivity is not wrapped in a try.
     */
    private void openStoreListing() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        );
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    /**
     * Binds the views before handleIntent because it writes to ratioTxt, guideText, the bars and
     * musicTxt right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_limits);

        relLayout1 = findViewById(R.id.relLayout1);
        batteryRelayout = findViewById(R.id.batteryRelayout);

        batterylineImg = findViewById(R.id.imageView2);
        batterylineImgTop = findViewById(R.id.imageView9);

        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);
        bar4 = findViewById(R.id.bar4);
        bar5 = findViewById(R.id.bar5);

        ratioTxt = findViewById(R.id.ratioTxt);
        guideText = findViewById(R.id.guide_text);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        tv_playState = findViewById(R.id.tv_playState);
        imgViewMotion = findViewById(R.id.imgViewMotion);
        musicTxt = findViewById(R.id.musicTxt);

        // Review button
        View btnReview = findViewById(R.id.btn_review);
        btnReview.setOnClickListener(v -> showReviewDialog());

        // AdMob initialization
        initAds();

        handleIntent(getIntent());
        // Runs after handleIntent, so on API 33 and up it replaces the music animation just
        // started with the stopped one and resets the alarm preferences that were just used.
        sendStopMusicBroadcast();

    }

    /**
     * Re-runs handleIntent on the same instance. Because audioManager is already set,
     * setAlarmVolume keeps the volume saved the first time instead of saving the raised one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Stops everything this activity started. The repeated stop calls do no harm, because each
     * release sets its field to null and later calls then skip it.
     */
    @Override
    public void onDestroy() {
        sendStopMusicBroadcast();

        if (adView != null) {
            adView.destroy();
        }

        stopAlarmPlayer();
        stopRingtonePlayer();

        // commit writes synchronously, so "isc" is false on disk before the activity is torn down.
        SharedPreferences.Editor prefsEditor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
        prefsEditor.putBoolean("isc", false);
        prefsEditor.commit();

        stopAlarmPlayer();
        stopRingtonePlayer();
        restoreVolume();

        if (isRecvRegister) {
            unregisterReceiver(powerDisconnectReceiver);
        }

        unregisterGyroscope();

        cancelVibration();

        stopAlarmPlayer();
        stopRingtonePlayer();
        super.onDestroy();
    }

    /**
     * Acts only on API 33 and up; below that the method does nothing. It shows the stopped
     * animation, clears the alarm keys, and sends the stop action limited to this package.
     */
    private void sendStopMusicBroadcast() {
        if (Build.VERSION.SDK_INT >= 33) {
            showStoppedMotion();

            resetAlarmPrefs();

            Intent stopIntent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
            stopIntent.setPackage(getPackageName()); // Setting the package explicitly for implicit broadcasts
            sendBroadcast(stopIntent);
        }
    }

    /**
     * Resets each listed key to false, an empty string or 0, and commits synchronously so readers
     * see the cleared values at once.
     */
    private void resetAlarmPrefs() {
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

    /**
     * Pauses and resumes the banner with the activity so it does not refresh while the screen is
     * in the background.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Reads "action" and "ratio" from the intent, draws the gauge, and then for "Battery_Protect"
     * starts the alert selected by "nAlertMode" and registers the power-disconnect receiver. Any
     * other action, a null action or a null intent finishes the activity. A RuntimeException
     * anywhere inside sends the user to MainActivity; other exceptions only show a toast.
     */
    private void handleIntent(Intent intent) {

        int notificationId = 0;

        pm_pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        String action;
        try {
            if (intent != null) {

                // API 29 and up: cancels the notification named by "NOTIFICATION_ID" (default 0),
                // then every notification of this app.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
                    notificationManager.cancel(notificationId);
                    notificationManager.cancelAll();
                }

                action = intent.getStringExtra("action");
                ratio = intent.getIntExtra("ratio", 0);

                // The text and bar colors are set before the action is checked, so they are drawn
                // even for intents that finish. For example, ratio 85 shows "85%" and fills the
                // R.string.c_17 format with "85%".
                ratioTxt.setText(String.valueOf(ratio) + "%");

                guideText.setText(String.format(getResources().getString(R.string.c_17), String.valueOf(ratio) + "%"));

                setBarColor(ratio);

                if (action == null) {
                    finish();
                    return;
                }

                if (action.equals("Battery_Protect")) {

                    highlightBars(ratio);

                    // Below API 33, applySilentMode sets isSilent and raises the stream volume
                    // unless the current time falls in the silent window.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        applySilentMode();
                    }

                    // The completion notification is posted only below API 33 and only when
                    // "nNotificationMode" is true.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && pm_pref.getBoolean("nNotificationMode", false)) {
                        if (!isFinishing()) {
                            NotificationHelper.showCompleteNotification(getApplicationContext());
                        }
                    }

                    // Mode 0 plays sound only, mode 1 vibrates only, and any other value does
                    // both. Pickup detection through the gyroscope is registered only in the two
                    // modes that play sound.
                    int nAlertMode = pm_pref.getInt("nAlertMode", 0);
                    boolean nPickupMode = pm_pref.getBoolean("nPickupMode", false);

                    if (nAlertMode == 0) {
                        if (nPickupMode) registerGyroscope();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) playAlarmSound();
                        else showMusicMotion();

                    } else if (nAlertMode == 1) { // vibration only

                        if (!isSilent && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            int nVibrateVal = pm_pref.getInt("nVibrateVal", 0);
                            // "nVibrateVal" 0 to 4 picks a pattern, and any other value gives no
                            // vibration. Repeat index 0 loops the pattern from its start until
                            // cancelVibration runs; case 3 uses the one-argument overload, which
                            // takes no repeat index.
                            switch (nVibrateVal) {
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
                                default:
                                    break;
                            }
                        }

                    } else {   // sound plus vibration

                        if (nPickupMode) registerGyroscope();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            playAlarmSound();
                        } else {
                            showMusicMotion();
                        }

                        if (!isSilent && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            int nVibrateVal = pm_pref.getInt("nVibrateVal", 0);
                            // Same pattern choice as the vibration-only mode, started after the
                            // sound so both run together.
                            switch (nVibrateVal) {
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
                                default:
                                    break;
                            }
                        }
                    }

                    // Registered only once an alert has started, so unplugging the charger can
                    // stop it; isRecvRegister records this for onDestroy.
                    registerReceiver(powerDisconnectReceiver, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
                    isRecvRegister = true;
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (RuntimeException e) {
            stopAndFinish();
            Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(homeIntent);

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.content_txt_100), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stop, then release, then null. The null check makes repeated calls no-ops.
     */
    private void stopAlarmPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopRingtonePlayer() {
        if (ringtonePlayer != null) {
            // reset, unlike stop, is allowed on a player that was never prepared (ring stream muted).
            ringtonePlayer.reset();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Releases both players, clears "isc" synchronously, and finishes. Exceptions are only logged,
     * so one thrown before finish() leaves the activity open.
     */
    private void stopAndFinish() {
        try {
            stopAlarmPlayer();
            stopRingtonePlayer();

            SharedPreferences.Editor prefsEditor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
            prefsEditor.putBoolean("isc", false);
            prefsEditor.commit();

            finish();
        } catch (SecurityException s) {
            s.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes currentAlarmVolume back to the stream that "isRingTone" selects, the same test
     * setAlarmVolume uses, so the stream that was raised is the one restored. If setStreamVolume
     * throws, it goes to SetRing.
     */
    private void restoreVolume() {
        try {
            if (audioManager != null) {
                SharedPreferences pm_pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
                boolean isRingtone = pm_pref.getBoolean("isRingTone", false);

                if (!isRingtone) {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            currentAlarmVolume,
                            AudioManager.FLAG_PLAY_SOUND
                    );
                } else {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_RING,
                            currentAlarmVolume,
                            AudioManager.FLAG_PLAY_SOUND
                    );
                }
            }
        } catch (Exception e) {
            SetRing();
        }
    }

    /**
     * Three color bands: 20 or below uses the base drawables, 21 to 79 the yellow ones, and 80 or
     * above the green ones. For example, 20 is base, 50 is yellow and 80 is green.
     */
    private void setBarColor(int batteryRatio) {

        if (batteryRatio <= 20) {
            batterylineImgTop.setBackgroundResource(R.drawable.battery_line_sero_plus_xml);
            batterylineImg.setBackgroundResource(R.drawable.battery_line_sero_xml);
            bar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            bar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            bar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            bar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
            bar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml);
        } else if (batteryRatio > 20 && batteryRatio < 80) {
            batterylineImgTop.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_yellow);
            batterylineImg.setBackgroundResource(R.drawable.battery_line_sero_xml_yellow);
            bar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            bar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            bar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            bar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
            bar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_yellow);
        } else {
            batterylineImgTop.setBackgroundResource(R.drawable.battery_line_sero_plus_xml_green);
            batterylineImg.setBackgroundResource(R.drawable.battery_line_sero_xml_green);
            bar1.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            bar2.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            bar3.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            bar4.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
            bar5.setBackgroundResource(R.drawable.battery_line_sero_gauge_xml_green);
        }
    }

    /**
     * Fades in the gauge layout, then marks the bar for the current level with the bar_fade
     * animation and clears the backgrounds of all bars above it. For example, 65 clears bar5 and
     * animates bar4. At exactly 100, only the layout fade runs and all five bars keep their color.
     */
    private void highlightBars(int batteryRatio) {

        try {
            relLayout1.setAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.fade_in));
        } catch (Exception e) {
            // ignored
        }

        if (batteryRatio != 100) {
            if (batteryRatio >= 80) {
                setBarHighlight(bar5);
            } else if (batteryRatio >= 60) {
                bar5.setBackground(null);
                setBarHighlight(bar4);
            } else if (batteryRatio >= 40) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                setBarHighlight(bar3);
            } else if (batteryRatio >= 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                setBarHighlight(bar2);
            } else if (batteryRatio < 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                bar2.setBackground(null);
                setBarHighlight(bar1);
            }
        }
    }

    private void setBarHighlight(Button bar) {
        bar.setAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.bar_fade));
    }

    /**
     * Uses the same bands as highlightBars but also clears the highlighted bar, leaving only the
     * bars below it. For example, 65 clears bar5 and bar4, leaving bar1 to bar3. At 100, no bar is
     * cleared.
     */
    private void clearBars(int batteryRatio) {

        try {
            relLayout1.setAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.fade_in));
        } catch (Exception e) {
            // ignored
        }

        if (batteryRatio != 100) {
            if (batteryRatio >= 80) {
                bar5.setBackground(null);
            } else if (batteryRatio >= 60) {
                bar5.setBackground(null);
                bar4.setBackground(null);
            } else if (batteryRatio >= 40) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
            } else if (batteryRatio >= 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                bar2.setBackground(null);
            } else if (batteryRatio < 20) {
                bar5.setBackground(null);
                bar4.setBackground(null);
                bar3.setBackground(null);
                bar2.setBackground(null);
                bar1.setBackground(null);
            }
        }
    }

    /**
     * On ACTION_POWER_DISCONNECTED, trims the gauge and stops the alert. On API 33 and up, the
     * stop comes from sendStopMusicBroadcast; below that, the method releases the players,
     * restores the volume, cancels vibration and shows the stopped animation itself.
     */
    private BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {
        Intent lastIntent;

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            lastIntent = arg1;

            if (arg1 != null) {
                String action = arg1.getAction();

                if (action != null) {
                    if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                        clearBars(ratio);
                        sendStopMusicBroadcast();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            stopAlarmPlayer();
                            stopRingtonePlayer();

                            restoreVolume();
                            cancelVibration();
                            showStoppedMotion();
                        }
                    }
                }
            }
        }
    };

    /**
     * Converts the container width from pixels to dp, because the adaptive banner size takes a
     * width in dp, and returns an anchored adaptive size for the current orientation.
     */
    private AdSize getAdSize(FrameLayout adContainer) {

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // the container is not measured yet, fall back to the screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // The cast truncates: a 1080-pixel width at density 2.75 gives 392.7, so the banner is
        // asked for 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Starts with the two default lines joined by a newline. If "isem" is true, the second line
     * becomes the title of the built-in sound at index "ser". Otherwise, if "asp" is non-empty and
     * the resulting content URI is accessible, the second line becomes "asn".
     */
    private String getNotificationText() {
        SharedPreferences pm_pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        String musicString = getResources().getString(R.string.content_txt_49) + "\n" + getResources().getString(R.string.content_txt_50);

        if (pm_pref.getBoolean("isem", false)) {
            SoundListLoader soundListLoader = new SoundListLoader(this);
            List<SoundItem> soundItems = soundListLoader.load();
            int sndResource = pm_pref.getInt("ser", 0);
            SoundItem selectedSound = soundItems.get(sndResource);
            musicString = getResources().getString(R.string.content_txt_49) + "\n" + selectedSound.getTitle();
        } else if (!(StringUtil.isEmpty(pm_pref.getString("asp", "")))) {

            try {
                String alarmSoundUri = "content://media" + pm_pref.getString("asp", "");
                Uri myAlarmSoundUri = Uri.parse(alarmSoundUri);
                Context context = getApplicationContext();

                if (UriChecker.isAccessible(context, myAlarmSoundUri)) {
                    musicString = getResources().getString(R.string.content_txt_49) + "\n" + pm_pref.getString("asn", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return musicString;
    }

    /**
     * Shows the music row with its text and starts the frame animation. The cast needs
     * music_motion_list to be an animation-list drawable.
     */
    private void showMusicMotion() {
        LinearLayout layout = findViewById(R.id.musicLayout);
        layout.setVisibility(View.VISIBLE);

        musicTxt.setText(getNotificationText());

        imgViewMotion.setBackgroundResource(R.drawable.music_motion_list);
        AnimationDrawable frameAnimation = (AnimationDrawable) imgViewMotion.getBackground();
        frameAnimation.start();
    }

    /**
     * Swaps in the stop animation. Exceptions are logged, so receivers and listeners can call it
     * without their own try.
     */
    private void showStoppedMotion() {
        try {
            imgViewMotion.setBackgroundResource(R.drawable.music_motion_stop_list);

            AnimationDrawable frameAnimation = (AnimationDrawable) imgViewMotion.getBackground();
            frameAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares minutes since midnight with the "nStartTime" and "nEndTime" values, which are
     * "HH:mm" strings defaulting to 23:00 and 08:00. With the defaults the window is 1380 to 480:
     * 23:30 (1410) and 07:00 (420) are silent, while 12:00 (720) is not, so the volume is raised.
     * If start equals end, neither test passes and isSilent is false.
     */
    private void applySilentMode() {
        SharedPreferences pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);

        // silent mode off: only raise the alarm volume
        if (!pref.getBoolean("nSilentMode", false)) {
            isSilent = false;
            setAlarmVolume();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        String nSilentStartTime = pref.getString("nStartTime", "23:00");
        // A value without ":" throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException. Both are RuntimeExceptions, so handleIntent then finishes and
        // opens MainActivity.
        String[] timeParts = nSilentStartTime.split(":");
        String startHourStr = timeParts[0];
        String startMinStr = timeParts[1];

        String nSilentEndTime = pref.getString("nEndTime", "08:00");
        String[] endTimeParts = nSilentEndTime.split(":");
        String endHourStr = endTimeParts[0];
        String endMinStr = endTimeParts[1];

        int startTime = Integer.parseInt(startHourStr) * 60 + Integer.parseInt(startMinStr);
        int endTime = Integer.parseInt(endHourStr) * 60 + Integer.parseInt(endMinStr);

        int startHour = Integer.parseInt(startHourStr);
        int endHour = Integer.parseInt(endHourStr);

        // the silent period may wrap past midnight
        if ((startTime > endTime && ((startTime <= currentTime && currentTime <= 24 * 60) || currentTime <= endTime)) ||
                (startTime < endTime && startTime <= currentTime && currentTime <= endTime)) {
            isSilent = true;
        } else {
            isSilent = false;
        }

        if (!isSilent) {
            setAlarmVolume();
        }
    }

    /**
     * Saves the current level of the chosen stream before setting nVolume, so that restoreVolume
     * can put it back. A failure, such as a DND-related
     * SecurityException, goes to SetRing.
     */
    private void setAlarmVolume() {
        try {
            // Once raised (audioManager set), a new intent keeps the user's volume saved.
            boolean raised = audioManager != null;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            SharedPreferences pm_pref = getSharedPreferences("PM_PREF", MODE_PRIVATE);
            // "nVolume" (default 9) is passed directly as an absolute stream index. The stream is
            // the music or ring stream, chosen by "isRingTone" to match the player that
            // playAlarmSound will use.
            int volume = pm_pref.getInt("nVolume", 9);

            boolean isRingtone = pm_pref.getBoolean("isRingTone", false);

            if (!isRingtone) {
                if (!raised) currentAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                if (!raised) currentAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception e) {
            SetRing();
        }
    }

    /**
     * Removes the listener from every sensor it was registered on; it does nothing before
     * registerGyroscope has run.
     */
    private void unregisterGyroscope() {

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(gyroscopeListener);
        }

    }

    /**
     * Removes any previous listener before creating a new one, so a second "Battery_Protect"
     * intent does not leave an old listener attached. Exceptions are only logged.
     */
    private void registerGyroscope() {

        try {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            Sensor gyroscopeSensor = null;
            if (mSensorManager != null) {
                gyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }

            unregisterGyroscope();
            gyroscopeListener = new GyroscopeListener();
            mSensorManager.registerListener(gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the alert sound, honoring isSilent. With "isRingTone" false, it plays the user file
     * from "asp" when that is accessible, or else the built-in sound at index "ser". With
     * "isRingTone" true, it plays "ringToneUri" on the ring stream. When silent, it only shows the
     * title and the stopped animation. Any exception falls back to the bundled raw sound, looping.
     */
    private void playAlarmSound() {

        try {
            // Releases any player left from an earlier intent before creating a new one.
            stopAlarmPlayer();

            String nAlarmSelectPath = pm_pref.getString("asp", "");
            String uriString = "";

            // When "asp" is empty, uri keeps its earlier value, which is why each check below
            // tests nAlarmSelectPath first.
            if (!(StringUtil.isEmpty(nAlarmSelectPath))) {
                uriString = "content://media" + pm_pref.getString("asp", "");
                uri = Uri.parse(uriString);
            }

            if (!isSilent) {
                boolean isRingtone = pm_pref.getBoolean("isRingTone", false);

                if (!isRingtone) {
                    if (!(StringUtil.isEmpty(nAlarmSelectPath)) && UriChecker.isAccessible(getApplicationContext(), uri)) {
                        // user-selected sound
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(BatteryLimitsActivity.this, uri);
                        mediaPlayer.prepare();

                    } else {
                        // built-in sound
                        SoundListLoader soundListLoader = new SoundListLoader(this);
                        List<SoundItem> soundItems = soundListLoader.load();
                        int sndResource = pm_pref.getInt("ser", 0);
                        SoundItem selectedSound = soundItems.get(sndResource);

                        musicTxt.setText(selectedSound.getTitle());

                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(BatteryLimitsActivity.this, selectedSound.getUri());
                        mediaPlayer.prepare();
                    }

                    // prepare() is synchronous, so the player can start right away; a freshly
                    // prepared player is never already playing.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }

                    // Repeats the source test used above to tell a user file from a built-in
                    // sound. A user file repeats when "nIsRepeat" or "isem" is set; otherwise it
                    // ends the alert. A built-in sound always loops unless the finish condition
                    // holds.
                    mediaPlayer.setOnCompletionListener(mp -> {

                        if (!StringUtil.isEmpty(nAlarmSelectPath) && UriChecker.isAccessible(getApplicationContext(), uri)) {

                            if (pm_pref.getBoolean("nIsRepeat", false) || pm_pref.getBoolean("isem", false)) {
                                if (mp != null) {
                                    mp.start();
                                }
                            } else {
                                unregisterGyroscope();

                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;

                                showStoppedMotion();

                                // Finishes only when both the configured "nBatteryLevel" and the
                                // received ratio are below 100. For example, 80 and 80 finish
                                // after one play, while a ratio of 100 keeps the screen open with
                                // the stopped animation.
                                if (pm_pref.getInt("nBatteryLevel", 100) < 100 &&
                                        ratio < 100) {
                                    stopAndFinish();
                                }
                            }
                        } else {
                            // The built-in sound ignores "nIsRepeat": it finishes under the same
                            // below-100 rule, or else restarts.
                            if (pm_pref.getInt("nBatteryLevel", 100) < 100 &&
                                    ratio < 100) {
                                stopAndFinish();
                                return;
                            }

                            if (mp != null) {
                                mp.start();
                            }
                        }

                    });

                    // Returning true keeps the completion listener from running on the released,
                    // nulled player.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        return true;
                    });

                    showMusicMotion();
                } else { // System Ringtone playing.
                    // The Ringtone object is used only for its title; playback goes through
                    // ringtonePlayer so it can play on the ring stream and report completion.
                    try {
                        stopRingtonePlayer();

                        String ringToneUri = pm_pref.getString("ringToneUri", "");
                        Uri ringtoneU = Uri.parse(ringToneUri);

                        ringtoneManager = new RingtoneManager(BatteryLimitsActivity.this);
                        ringtone = RingtoneManager.getRingtone(BatteryLimitsActivity.this, ringtoneU);

                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setDataSource(BatteryLimitsActivity.this, ringtoneU);

                        // play only when the ring stream is audible
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (am != null && am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            // Looping is off so the completion listener can decide about repeating
                            // from "nIsRepeat".
                            ringtonePlayer.setLooping(false);

                            ringtonePlayer.prepare();
                            ringtonePlayer.start();
                        }

                        // The title and animation are shown even when the ring volume is zero and
                        // nothing is playing.
                        String svRingtoneName = ringtone.getTitle(BatteryLimitsActivity.this);

                        LinearLayout layout = findViewById(R.id.musicLayout);
                        layout.setVisibility(View.VISIBLE);
                        musicTxt.setText(svRingtoneName);

                        imgViewMotion.setBackgroundResource(R.drawable.music_motion_list);
                        AnimationDrawable frameAnimation = (AnimationDrawable) imgViewMotion.getBackground();
                        frameAnimation.start();

                        // Only "nIsRepeat" repeats the ringtone; "isem" is not consulted here.
                        // Otherwise it stops the pickup listener, releases the player and finishes
                        // under the same below-100 rule.
                        ringtonePlayer.setOnCompletionListener(mp -> {

                            if (pm_pref.getBoolean("nIsRepeat", false)) {
                                if (mp != null) {
                                    mp.start();
                                }
                            } else {

                                unregisterGyroscope();
                                stopRingtonePlayer();

                                showStoppedMotion();

                                if (pm_pref.getInt("nBatteryLevel", 100) < 100 &&
                                        ratio < 100) {
                                    stopAndFinish();
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // the outer catch plays the bundled sound instead
                        stopRingtonePlayer();
                        // Rethrowing hands control to the outer catch, which plays the bundled
                        // sound.
                        throw e;
                    }
                }
            } else { // Silent mode

                boolean isRingtone = pm_pref.getBoolean("isRingTone", false);

                if (!isRingtone) {
                    showMusicMotion();
                    showStoppedMotion();

                } else { // System Ringtone
                    showStoppedMotion();

                    LinearLayout layout = findViewById(R.id.musicLayout);
                    layout.setVisibility(View.VISIBLE);

                    String ringToneUri = pm_pref.getString("ringToneUri", "");
                    Uri ringtoneU = Uri.parse(ringToneUri);

                    ringtoneManager = new RingtoneManager(BatteryLimitsActivity.this);
                    ringtone = RingtoneManager.getRingtone(BatteryLimitsActivity.this, ringtoneU);

                    String svRingtoneName = ringtone.getTitle(BatteryLimitsActivity.this);

                    musicTxt.setText(svRingtoneName);
                }
            }
        } catch (Exception e) {

            // fall back to the bundled sound, looping
            if (mediaPlayer != null) mediaPlayer.release();
            // MediaPlayer.create prepares the player, so start can follow without a prepare call.
            mediaPlayer = MediaPlayer.create(BatteryLimitsActivity.this, R.raw.frog_hongnanpa);

            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

            mediaPlayer.setOnCompletionListener(mp -> {
                if (mp != null) {
                    mp.start();
                }
            });

            // Returning false means the completion listener is called after an error, and that
            // listener restarts playback.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> false);

            showMusicMotion();
        }
    }

    /**
     * Exceptions are ignored, so teardown paths can call it whatever state the vibrator is in.
     */
    public void cancelVibration() {
        try {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Integrates the angular velocity around each axis (radians per second) over the time between
     * events into accumulated angles. Once the X angle passes 3 degrees, it treats the phone as
     * picked up and stops the alert.
     */
    private class GyroscopeListener implements SensorEventListener {

        private double lastTimestamp;
        private double deltaSeconds;

        private double angleX, angleY, angleZ;
        private double radiansToDegrees = 57.295779513082321600;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            // Sensor timestamps are in nanoseconds; multiplying by 1e-9 gives the interval in
            // seconds.
            deltaSeconds = (sensorEvent.timestamp - lastTimestamp) * 0.000000001f;
            lastTimestamp = sensorEvent.timestamp;

            String angleXstr = "";

            // On the first event lastTimestamp was 0, so this expression is exactly zero and that
            // event, whose interval would span the whole time since boot, is skipped. Events after
            // that, with a non-zero previous timestamp, are integrated.
            if ((deltaSeconds - lastTimestamp * 0.000000001f) != 0) {
                angleY += y * deltaSeconds;
                angleX += x * deltaSeconds;
                angleZ += z * deltaSeconds;
                // Locale.US forces "." as the decimal separator so parseDouble can read the string
                // back. For example, 0.06 rad times 57.2958 is 3.44, formatted as "3.4".
                angleXstr = String.format(Locale.US, "%.1f", angleX * radiansToDegrees);

                double angleXDegrees = 0.0;
                try {
                    angleXDegrees = Double.parseDouble(angleXstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // the phone was picked up: stop the alarm
                if (angleXDegrees > 3) {
                    unregisterGyroscope();
                    sendStopMusicBroadcast();

                    // Below API 33 the players are released here directly, and the volume is
                    // restored for each player that was actually running.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;

                            restoreVolume();
                        }

                        if (ringtonePlayer != null) {
                            ringtonePlayer.reset();
                            ringtonePlayer.release();
                            ringtonePlayer = null;

                            restoreVolume();
                        }

                        showStoppedMotion();
                        cancelVibration();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }

    /**
     * post runs loadBannerAd later on the UI thread, after the container has usually been laid
     * out, so getAdSize can use its measured width.
     */
    public void initAds() {
        try {
            adContainerView = findViewById(R.id.ad_view_container);

            adContainerView.post(() -> loadBannerAd());
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Creates the AdView with the application context, replaces the container's children with it,
     * sizes it, and loads a default request. Exceptions are ignored, so an ad failure does not
     * affect the alert.
     */
    private void loadBannerAd() {
        try {
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainerView.removeAllViews();
            adContainerView.addView(adView);

            AdSize adSize = getAdSize(adContainerView);
            adView.setAdSize(adSize);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } catch (Exception ex) {
            // ignored
        }
    }
}
