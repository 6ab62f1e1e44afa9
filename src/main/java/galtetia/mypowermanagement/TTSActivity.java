/*
 * Settings screen for low-battery alerts that reads its choices from the "PM_PREF" preferences.
 * onCreate binds the views, attaches the seek bar listener, loads stored values into the controls
 * through restoreSettings, and only then attaches the toggle and radio-group listeners, so
 * restoring does not write anything back. Each toggle saves a boolean flag through setBooleanPref.
 * The two radio groups save the checked child's index and switch which layouts are visible, and
 * the seek bar with its minus and plus buttons keeps a level from 1 to 50 percent. A picked
 * ringtone is stored as a URI string under "lbru" and shown by title, and a banner ad is loaded
 * after layout and follows the activity's pause, resume and destroy.
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.PrefsActivity;
import app.alerts.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every View field and prefs are set in onCreate, so restoreSettings, pickRingtone and
 * getRingtoneLabel must not run before it.
 */
public class TTSActivity extends PrefsActivity {

	SharedPreferences prefs;
	ToggleButton lowBatteryToggle, veryLowBatteryToggle, veryVeryLowBatteryToggle, firstBatteryToggle;
	TextView lowBatteryText,veryLowBatteryText,veryVeryLowBatteryText, firstBatteryText, ringtoneNameText, levelText;
	SeekBar levelSeekBar;
	LinearLayout firstLayout, secondLayout, thirdLayout, fourthLayout, customGaugeLayout;
	RadioGroup lowSelectGroup, lbModeGroup;
	LinearLayout ringtoneLayout;
	LinearLayout ringtoneLayout2;
	LinearLayout ttsSetLayout;
    Button lowButton;

	/**
	 * Created only when the posted loadAd runs, which is why the lifecycle callbacks check it for
	 * null.
	 */
	private AdView adView;
	private FrameLayout adContainer;




	/**
	 * Called by lowBatteryToggle. Turning it off leaves the label text unchanged.
	 */
	private void setLowBatteryMode(boolean _bSet) {

		// Turning on resets the label to its fixed string, then stores the flag under the key
		// restoreSettings reads back.
		if(_bSet) {
			lowBatteryText.setText(getResources().getString(R.string.content_txt_30));


			 setBooleanPref("nTTSModeLowBattery", true);
		}
		else {
			 setBooleanPref("nTTSModeLowBattery", false);
		}
	}

	/**
	 * Called by veryLowBatteryToggle.
	 */
	private void setVeryLowBatteryMode(boolean _bSet) {

		// Same pattern as the low-battery toggle, with its own label string and preference key.
		if(_bSet){
			veryLowBatteryText.setText(getResources().getString(R.string.content_txt_32));

			 setBooleanPref("nTTSModeVeryLowBattery", true);
			
		}else{
			 setBooleanPref("nTTSModeVeryLowBattery", false);
		}
	}
	

	/**
	 * Called by veryVeryLowBatteryToggle; switching on sets the label, and either way the flag is
	 * stored under nTTSModeVeryVeryLowBattery.
	 */
	private void setVeryVeryLowBatteryMode(boolean _bSet) {

		if(_bSet){
			veryVeryLowBatteryText.setText(getResources().getString(R.string.cont_txt_8));

			 setBooleanPref("nTTSModeVeryVeryLowBattery", true);
		}else{
			 setBooleanPref("nTTSModeVeryVeryLowBattery", false);
		}
	}

	  /**
	   * Called by firstBatteryToggle; switching off stores false and leaves firstBatteryText as it
	   * is.
	   */
	  private void setFirstBatteryMode(boolean _bSet){

	    if(_bSet){
	    	firstBatteryText.setText(getResources().getString(R.string.cont_txt_30_1));
	    	 setBooleanPref("nTTSModeFirstBattery", true);
	    }else{
	    	 setBooleanPref("nTTSModeFirstBattery", false);
	    }
	  }

	/**
	 * Opens the system text-to-speech settings by action name in a new task; if starting it
	 * throws, for example because no activity handles the action, a long toast is shown instead.
	 */
	public void callTTSettingClicked(View view) {
		String settingTTS = "com.android.settings.TTS_SETTINGS";

		try {
			Intent myIntent = new Intent();
			myIntent.setAction(settingTTS);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);

		} catch (Exception e) {

			Toast.makeText(this, getResources().getString(R.string.cont_24), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts_setting);


		lowBatteryToggle = findViewById(R.id.toggle1);
		veryLowBatteryToggle = findViewById(R.id.toggle2);
		veryVeryLowBatteryToggle = findViewById(R.id.toggle3);
		firstBatteryToggle = findViewById(R.id.toggle4);
		lowBatteryText = findViewById(R.id.textView15);
		veryLowBatteryText = findViewById(R.id.textView19);
		veryVeryLowBatteryText = findViewById(R.id.textView20);
		firstBatteryText = findViewById(R.id.txtview30);
		ringtoneLayout =  findViewById(R.id.nsLayout);
		ttsSetLayout =  findViewById(R.id.tts_set_layout);
		ringtoneLayout2 =  findViewById(R.id.nsLayout2);
		lbModeGroup = findViewById(R.id.radioGrouplb);
		lowSelectGroup = findViewById(R.id.radioGroups);
		firstLayout = findViewById(R.id.linefirstLayout);
		secondLayout = findViewById(R.id.linLayout0);
		thirdLayout = findViewById(R.id.linLayout3);
		fourthLayout = findViewById(R.id.linLayout4);
		customGaugeLayout = findViewById(R.id.gageLayout);
		levelSeekBar = findViewById(R.id.seekBar2);

		levelText = findViewById(R.id.textView4);
		ringtoneNameText = findViewById(R.id.ringtoneName);
		lowButton = findViewById(R.id.lowbtn);
		// The low button opens the ringtone picker, whose result comes back through
		// onActivityResult.
		lowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 pickRingtone();
            }
        });
		
		
		prefs = this.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		
		// seekbar range 0 to 50
		levelSeekBar.setMax(50);

		// tint setting for radio button
		RadioButton rbttl = findViewById(R.id.rbttl);
		RadioButton rbringtone = findViewById(R.id.rbringtone);
		RadioButton rbbas = findViewById(R.id.rbbas);
		RadioButton rbcust = findViewById(R.id.rbcust);
		rbttl.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
		rbringtone.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
		rbbas.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
		rbcust.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
		
		// seekbar listener ;
		levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Example: dragging to 0 shows 1% and saves 1, so the seek bar never stores a level
			// below 1.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The level stays at 1 or more, as the minus button holds it; only the user's own
				// drag saves it, not the restore when the screen opens.
				int level = Math.max(1, seekBar.getProgress());
				levelText.setText(
						String.format(getResources().getString(R.string.cont_35),String.valueOf(level) + "%"));
				if (fromUser) saveLevel(level);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		// restore saved settings into the controls
		restoreSettings();
		// low battery mode setting

		lowBatteryToggle.setOnClickListener(new View.OnClickListener() {			
			// These toggles react to clicks, not to setChecked, so restoreSettings setting their
			// state stores nothing.
			@Override
			public void onClick(View v) {
				if(lowBatteryToggle.isChecked()) {
					setLowBatteryMode(true);
				}
				else {
					setLowBatteryMode(false);
				}
			}
		});
		
		veryLowBatteryToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(veryLowBatteryToggle.isChecked()) {
					setVeryLowBatteryMode(true);
				}
				else {
					setVeryLowBatteryMode(false);
				}
			}
		});
		
		veryVeryLowBatteryToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(veryVeryLowBatteryToggle.isChecked()) {
					setVeryVeryLowBatteryMode(true);
				}
				else {
					setVeryVeryLowBatteryMode(false);
				}
			}
		});
		
		
		firstBatteryToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(firstBatteryToggle.isChecked()) {
					setFirstBatteryMode(true);
				}
				else {
					setFirstBatteryMode(false);
				}
			}
		});
		
		
		// The value saved is the checked button's position in the group, which restoreSettings
		// maps back with getChildAt.
		lowSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = group.findViewById(checkedId);

				int selectTabIdx = lowSelectGroup.indexOfChild(rb);
				saveLowSelection(selectTabIdx);

				// Only rbbas and rbcust change the layout; for any other id, only the index is
				// stored.
				switch(checkedId) {

					case R.id.rbbas:

						firstLayout.setVisibility(View.VISIBLE);
						secondLayout.setVisibility(View.VISIBLE);
						thirdLayout.setVisibility(View.VISIBLE);
						fourthLayout.setVisibility(View.VISIBLE);
						customGaugeLayout.setVisibility(View.GONE);
						break;
					case R.id.rbcust:

						firstLayout.setVisibility(View.GONE);
						secondLayout.setVisibility(View.GONE);
						thirdLayout.setVisibility(View.GONE);
						fourthLayout.setVisibility(View.GONE);
						customGaugeLayout.setVisibility(View.VISIBLE);

				}
			}
		});
		// low battery mode notification setting
		lbModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Like the group above, this stores the child index first and then switches between
			// the ringtone rows and the text-to-speech row.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = group.findViewById(checkedId);

				int selectTabIdx = lbModeGroup.indexOfChild(rb);
				saveLbMode(selectTabIdx);
				
				switch(checkedId) {

				case R.id.rbringtone:

					ringtoneLayout.setVisibility(View.VISIBLE);
					ringtoneLayout2.setVisibility(View.VISIBLE);
					ttsSetLayout.setVisibility(View.GONE);
						break;
				case R.id.rbttl:

					ringtoneLayout.setVisibility(View.GONE);
					ringtoneLayout2.setVisibility(View.GONE); 
					ttsSetLayout.setVisibility(View.VISIBLE);					
						break;
				}
			}
		});
		// Loading is posted to the ad container's queue, so it runs after onCreate has returned.
		loadAdWhenReady();

	}

	@Override
	protected void onDestroy() {
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Starts the system ringtone picker with request code 777, which onActivityResult matches; the
	 * silent entry is hidden and the default entry is shown. If building or starting the intent
	 * throws, a guide dialog with the error text is shown for 2000 ms.
	 */
	private void pickRingtone() {
		try {
			// If nothing is saved this parses an empty string. The picker opens on the tone saved
			// under "lbru", where its result is stored.
			Uri existingUri = Uri.parse(prefs.getString("lbru",""));

			final Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
			pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
			startActivityForResult(pickIntent, 777);
		}
		catch(Exception e) {
			showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24), 2000);
		}
	}

	/**
	 * Only a reply to request 777 that carries data and a non-null picked URI changes anything.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 777 && data != null) {
			final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if(uri != null) {
				final String uriString = uri.toString();
				// commit writes synchronously before the label is rebuilt from the stored "lbru"
				// value.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("lbru", uriString);
				edit.commit();
				ringtoneNameText.setText(getRingtoneLabel());
			}
		}
	}
	/**
	 * System back and the on-screen back button both leave through finishWithResult, so the caller
	 * gets RESULT_OK either way.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public void onPause() {
		if(adView != null){
			adView.pause();
		}
		super.onPause();
	}

	public void onBtnBackClicked(View view) {
		finishWithResult();
	}

	/**
	 * Steps the level down by one with a floor of 1; for example, progress 1 gives 0, which is
	 * clamped back to 1. setProgress fires the seek bar listener with fromUser false, and that
	 * listener only updates the label, so the value is saved here explicitly.
	 */
	public void onMinusBtnClicked(View view) {
		int progress = levelSeekBar.getProgress() - 1;

		if (progress < 1) {
			progress = 1;
		}

		levelSeekBar.setProgress(progress);
		levelText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(progress) + "%"));
		saveLevel(progress);
	}

	/**
	 * Steps up with a ceiling of 50, the seek bar maximum; for example, 50 gives 51, which is
	 * clamped to 50. The value is saved explicitly for the same reason as in the minus handler.
	 */
	public void onPlusBtnClicked(View view) {
		int progress = levelSeekBar.getProgress() + 1;

		if (progress > 50) {
			progress = 50;
		}

		levelSeekBar.setProgress(progress);
		levelText.setText(String.format(getResources().getString(R.string.cont_35), String.valueOf(progress) + "%"));
		saveLevel(progress);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView != null){
			adView.resume();
		}
	}

	/**
	 * Builds the banner on the application context, replaces whatever the container holds with it,
	 * sizes it from the container width, and requests an ad.
	 */
	private void loadAd() {
		// Create an ad.
		adView = new AdView(getApplicationContext());
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adContainer.removeAllViews();
		adContainer.addView(adView);

		AdSize adSize = computeAdSize(adContainer);
		adView.setAdSize(adSize);
		AdRequest adRequest = new AdRequest.Builder().build();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}
	/**
	 * Converts the container width to density-independent pixels for an anchored adaptive banner
	 * in the current orientation; for example, 1080 px at density 3.0 gives 360.
	 */
	private AdSize computeAdSize(FrameLayout adContainer){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;
		float adWidthPixels = adContainer.getWidth();

		// If the ad hasn't been laid out, default to the full screen width
		if (adWidthPixels == 0f) {
			adWidthPixels = outMetrics.widthPixels;
		}
		// The cast truncates: 1000 px at density 2.625 is 380.95, which is passed as 380.
		int adwidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, adwidth);
	}

	/**
	 * Posting the load delays it until the container's queued work has run, which gives
	 * computeAdSize a chance to read a measured width.
	 */
	public void loadAdWhenReady() {
		adContainer = findViewById(R.id.ad_view_container);
		adContainer.post(new Runnable() {
			@Override
			public void run() {
				loadAd();
			}
		});
	}

	/**
	 * Shows a title and text in an untitled dialog with a transparent background and dismisses it
	 * after time milliseconds. Nothing is shown once the activity is finishing, and any exception
	 * while building the dialog is swallowed.
	 */
	public void showGuideDialog(final String title,final String content,final  int time){

		try {
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_guide);

				if (dialog.getWindow() != null) {

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				TextView txtContent = dialog.findViewById(R.id.txt_content);
				TextView txtTitle = dialog.findViewById(R.id.txtTitle);
				txtTitle.setText(title);
				txtContent.setText(content);
				dialog.show();
				// dismiss the dialog automatically after the given time
				Timer timer = new Timer();
				// The timer runs its task on its own thread. The task cancels the timer, then
				// dismisses the dialog only if the activity is not finishing and the dialog is
				// still showing.
				timer.schedule(new TimerTask() {
					@Override public void run() {
						timer.cancel();
						if(!isFinishing()){
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}
				}, time);
			}
		} catch (Exception e){}
	}
	

	
	
	
	/**
	 * Runs before the radio-group listeners are attached, so checking a button here fires none of
	 * them; that is why this method sets the layout visibility itself.
	 */
	public void restoreSettings() {
		
		// low battery mode notification restore settings
		lowBatteryToggle.setChecked(prefs.getBoolean("nTTSModeLowBattery", false));
		veryLowBatteryToggle.setChecked(prefs.getBoolean("nTTSModeVeryLowBattery", false));
		veryVeryLowBatteryToggle.setChecked(prefs.getBoolean("nTTSModeVeryVeryLowBattery", false));
		firstBatteryToggle.setChecked(prefs.getBoolean("nTTSModeFirstBattery", false));
		
		// An index with no matching child gives null, and the selection is skipped. Index 0 keeps
		// the layout's own visibility, while any higher index shows the custom gauge in place of
		// the four basic rows.
		int prefSelect = prefs.getInt("lowsel", 0);
		RadioButton selectButton = (RadioButton) lowSelectGroup.getChildAt(prefSelect);

		if(selectButton != null) {
			selectButton.setChecked(true);

			if(prefSelect > 0) {

				firstLayout.setVisibility(View.GONE);
				secondLayout.setVisibility(View.GONE);
				thirdLayout.setVisibility(View.GONE);
				fourthLayout.setVisibility(View.GONE);
				customGaugeLayout.setVisibility(View.VISIBLE);
			}
		}
		// Default 5. setProgress triggers the seek bar listener with fromUser false, so nothing is
		// saved, and the label is then set from the stored value.
		int prefLevel = prefs.getInt("nClvl", 5);
		levelSeekBar.setProgress(prefLevel);
		levelText.setText(String.format(getResources().getString(R.string.cont_35),String.valueOf(prefLevel) + "%"));

		// low battery mode notification restore settings
		int prefLbMode = prefs.getInt("lowbMode", 0);
		// Same rule as the selection above: a missing child is skipped, and an index above 0 shows
		// the ringtone rows and hides the text-to-speech row.
		RadioButton lbButton = (RadioButton) lbModeGroup.getChildAt(prefLbMode);

		if(lbButton != null) {
			lbButton.setChecked(true);

			if(prefLbMode>0){
				ringtoneLayout.setVisibility(View.VISIBLE);
				ringtoneLayout2.setVisibility(View.VISIBLE);
				ttsSetLayout.setVisibility(View.GONE);
			}
		}
		ringtoneNameText.setText(getRingtoneLabel());
		
	}
	
	/**
	 * Stores the level under nClvl and also writes 0 to nTCust; apply saves in the background.
	 */
	public void saveLevel(int _level) {
		SharedPreferences pref = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("nClvl", _level);
		edit.putInt("nTCust", 0);
		edit.apply();
	}

	public void saveLbMode(int lbMode) {
		SharedPreferences pref = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("lowbMode", lbMode);
		edit.apply();
	}

	/**
	 * Stores the threshold selection index under lowsel and, like saveLevel, writes 0 to nTCust.
	 */
	public void saveLowSelection(int _modeNum) {
		SharedPreferences pref = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("lowsel", _modeNum);
		edit.putInt("nTCust", 0);
		edit.apply();
	}

	/**
	 * setResult runs before finish(), which hands the result to the caller.
	 */
	private void finishWithResult() {
		setResult(Activity.RESULT_OK);
		finish();
	}


	/**
	 * Builds the text for ringtoneNameText: the content_txt_49 string, a line break, then either a
	 * fixed default name when "lbru" is empty or the stored tone's title. Any exception, for
	 * example from getRingtone returning null, yields an empty label.
	 */
	private String getRingtoneLabel() {
		try {
			if (StringUtil.isEmpty(prefs.getString("lbru", ""))) {
				return getResources().getString(R.string.content_txt_49)+"\n"+"Default music(frog)";
			} else {
				final Uri uri = Uri.parse(prefs.getString("lbru", ""));
				final RingtoneManager manager = new RingtoneManager(this);
				final Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				return getResources().getString(R.string.content_txt_49)+"\n"+ringtone.getTitle(this);
			}
		} catch (final Exception e) {
			return "";
		}
	}

}
