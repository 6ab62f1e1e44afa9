/*
 * Shows a menu whose three click handlers each start a different charge-log screen, and whose back
 * handler finishes the menu. On API 33 and above, the base context is first wrapped by LocaleUtil
 * and the stored locale is applied.
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.alerts.LocaleUtil;

public class StaticMenuActivity extends Activity {

	private void closeMenu() {
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Below API 33, the context is passed through unchanged and LocaleUtil is not used.
		if (Build.VERSION.SDK_INT >= 33) {
			super.attachBaseContext(LocaleUtil.wrapContext(newBase));
			LocaleUtil.applyStoredLocale(newBase);
		} else
			super.attachBaseContext(newBase);
	}

	public void onAllClicked(View view) {
		Intent intent = new Intent(this, MonthChargeLogActivity.class);
		startActivity(intent);
	}

	public void onBtnBackClicked(View view) {
		closeMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_menu);
	}

	public void onDefaultClicked(View view) {
		Intent intent = new Intent(this, NewChargeLogActivity.class);
		startActivity(intent);
	}

	public void onLandscapeClicked(View view) {
		Intent intent = new Intent(this, ChargeLogActivity.class);
		startActivity(intent);
	}
}
