package galtetia.mypowermanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.alerts.LocaleUtil;

/**
 * The home screen. Widgets, notifications and services open it with an "action" extra, which is handed on to
 * the screen that shows it; the extras go along.
 */
public class MainActivity extends Activity {

	@Override
	protected void attachBaseContext(Context newBase) {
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
		new galtetia.mypowermanagement.common.StartupReceiver().onReceive(this, getIntent());
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		route(intent);
	}

	private void route(Intent intent) {
		String action = intent.getStringExtra("action");
		if (action == null) {
			return;
		}
		switch (action) {
			default:
				break;
		}
	}

	public void onChargeLogClicked(View view) {
		startActivity(new Intent(this, StaticMenuActivity.class));
	}
}
