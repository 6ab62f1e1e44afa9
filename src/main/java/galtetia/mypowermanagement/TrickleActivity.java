/*
 * Lets the user set the value stored under nTrickleTimes, shown with a unit string, by dragging a
 * seek bar or stepping it with minus and plus buttons that clamp it to 1 through 10. onCreate
 * restores the stored value before attaching the seek bar listener, so the restore is not written
 * back. After that, every progress change is saved through setIntPref. Leaving by the back key or
 * the back button returns RESULT_OK.
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alerts.PrefsActivity;

public class TrickleActivity extends PrefsActivity {

	SeekBar levelSeekBar;
	TextView levelText;

	private void finishWithResult() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Reads nTrickleTimes from "PM_PREF", defaulting to 10, and shows it followed by the
	 * cont_txt_16 unit text.
	 */
	public void restoreLevel() {
		SharedPreferences settings = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		int level = settings.getInt("nTrickleTimes", 10);
		levelSeekBar.setProgress(level);

		levelText.setText(String.valueOf(level) + " " + getResources().getString(R.string.cont_txt_16));
	}

	@Override
	public void onBackPressed() {
		finishWithResult();

	}

	public void onBtnBackClicked(View view) {
		finishWithResult();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.activity_trickle_charge);

		levelSeekBar = findViewById(R.id.triLvlSeekBar);

		levelText = findViewById(R.id.textlvl);

		restoreLevel();

		// This listener saves on every change without checking fromUser, so the buttons'
		// setProgress calls also pass through here.
		levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				levelText.setText(String.valueOf(progress) + " " + getResources().getString(R.string.cont_txt_16));

				setIntPref("nTrickleTimes", progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});



	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Floor of 1: progress 1 steps to 0 and is clamped back to 1.
	 */
	public void onMinusBtnClicked(View view) {
		int progress = levelSeekBar.getProgress() - 1;

		if (progress < 1) {
			progress = 1;
		}

		levelSeekBar.setProgress(progress);
		levelText.setText(String.valueOf(progress) + " " + getResources().getString(R.string.cont_txt_16));
		setIntPref("nTrickleTimes", progress);
	}

	@Override
	public void onPause() {

		super.onPause();

	}

	/**
	 * Ceiling of 10: progress 10 steps to 11 and is clamped back to 10.
	 */
	public void onPlusBtnClicked(View view) {
		int progress = levelSeekBar.getProgress() + 1;

		if (progress > 10) {
			progress = 10;
		}

		levelSeekBar.setProgress(progress);
		levelText.setText(String.valueOf(progress) + " " + getResources().getString(R.string.cont_txt_16));
		setIntPref("nTrickleTimes", progress);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
