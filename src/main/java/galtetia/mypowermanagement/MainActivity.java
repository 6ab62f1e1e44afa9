package galtetia.mypowermanagement;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import app.alerts.LocaleUtil;
import app.alerts.PrefsActivity;
import galtetia.mypowermanagement.common.StartupReceiver;

/**
 * The home screen. Widgets, notifications and services open it with an "action" extra, which is handed on to
 * the screen that shows it; the extras go along.
 */
public class MainActivity extends Activity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// Only from API 33 does the stored locale take part; below that the base context passes
		// through unchanged.
		if (Build.VERSION.SDK_INT >= 33) {
			super.attachBaseContext(LocaleUtil.wrapContext(newBase));
			LocaleUtil.applyStoredLocale(newBase);
		} else
			super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs the startup receiver's work in-process, with the launch intent, on every creation
		// and before any routing.
		new StartupReceiver().onReceive(this, getIntent());
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still see the first launch intent instead
		// of this alert.
		setIntent(intent);
		route(intent);
	}

	private void route(Intent intent) {
		// The stop button of the API 33 service's notice: clears the alert state and stops the music, as the
		// alert screens do.
		if ("galtetia.mypowermanagement.STOP_MUSIC".equals(intent.getAction())) {
			stopAlertMusic();
			return;
		}
		// A launch without an "action" extra, such as from the launcher, stays on this screen.
		String action = intent.getStringExtra("action");
		if (action == null) {
			return;
		}
		switch (action) {
			case "fulled":
			case "TRICKLE_FULL":
				openScreen(CompleteActivity.class, intent);
				break;
			case "tts":
				openScreen(BatteryStatusActivity.class, intent);
				break;
			case "Battery_Protect":
				openScreen(BatteryLimitsActivity.class, intent);
				break;
			case "dangerAlert":
				openScreen(BatteryStatusAlertActivity.class, intent);
				break;
			case "CautionTemperature":
				openScreen(BatteryTemperatureActivity.class, intent);
				break;
			case "poweroff":
				openScreen(ShowPowerOffActivity.class, intent);
				break;
			case "fastMode":
				// The fast-mode notice is posted with FLAG_NO_CLEAR; opening it is what takes it away.
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Cancels id 0 when the extra is absent.
				nm.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
				break;
			default:
				break;
		}
	}

	private void openScreen(Class<?> screen, Intent intent) {
		Intent screenIntent = new Intent(this, screen);
		screenIntent.putExtras(intent);
		// The senders put the health code in "batteryhs"; BatteryStatusAlertActivity reads it as "sHealth".
		if (intent.hasExtra("batteryhs")) {
			screenIntent.putExtra("sHealth", intent.getIntExtra("batteryhs", 0));
		}
		// CLEAR_TOP with SINGLE_TOP: an alert screen already open gets the new intent in
		// onNewIntent instead of a second copy stacking on it.
		screenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(screenIntent);
	}

	private void stopAlertMusic() {
		SharedPreferences.Editor editor = getSharedPreferences("PM_PREF", MODE_PRIVATE).edit();
		editor.putBoolean("nIsAlarm", false);
		editor.putString("action", "");
		editor.putString("sType", "");
		editor.putInt("ratio", 0);
		editor.putBoolean("isFastCharging", false);
		editor.putString("Temperature", "");
		editor.putString("TemperatureMsg", "");
		// commit() writes at once, so the state is cleared before the stop broadcast goes out.
		editor.commit();
		Intent stopIntent = new Intent("galtetia.mypowermanagement.STOP_MUSIC");
		// Bound to this package, so only this app's receivers get the stop broadcast.
		stopIntent.setPackage(getPackageName());
		sendBroadcast(stopIntent);
	}

	public void onChargeLogClicked(View view) {
		startActivity(new Intent(this, StaticMenuActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CompoundButton) findViewById(R.id.bfcmSwitch)).setChecked(getSharedPreferences("PM_PREF", MODE_PRIVATE).getBoolean("bfcm", false));
	}

	public void onSettingClicked(View v) {
		startActivity(new Intent(this, SettingActivity.class));
	}

	/** "bfcm" (full-charge countdown mode) is cleared at every unplug, so it is switched on per charge. */
	public void onBfcmClicked(View v) {
		PrefsActivity.saveSettingAsync(this, "bfcm", ((CompoundButton) v).isChecked() ? "1" : "0");
	}
}
