/*
 * Settings screen for choosing the alert sound. The radio buttons in soundGroup map by position to
 * the items returned by SoundListLoader. Checking one stores its index as "ser" in PM_PREF,
 * previews it through a reused MediaPlayer and shows a short confirmation dialog. The system
 * ringtone picker can store a tone URI instead and flip the isRingTone and isem flags, which
 * onCreate sets the other way each time the screen opens. An adaptive banner is sized after
 * layout, and the activity forwards its pause, resume and destroy to it.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.LocaleUtil;

import sounds.SoundListLoader;

import model.SoundItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class SoundEffectActivity extends Activity{
    /**
     * Loaded in onCreate and indexed by a radio button's position in soundGroup, so the list order
     * must match the button order.
     */
    private ArrayList soundItems = new ArrayList();
    /**
     * Defaults to "MAIN" but is replaced by the "parentview" extra in onCreate, which can leave it
     * null. The "SETTING".equals checks handle null without error.
     */
    private String parentView = "MAIN";
	 private FrameLayout adContainer;
	 private AdView adView;
	 RadioGroup soundGroup;
    /**
     * Created in onCreate with a completion listener. It is released and set to null on completion
     * or close, and playSound builds a new one when the field is null.
     */
    MediaPlayer previewPlayer;
    private int playMode;
    private void openLicenseScreen() {
        Intent licenseIntent = new Intent(SoundEffectActivity.this, WebviewActivity.class);
        licenseIntent.putExtra("ACTION", "LICENSE");
        startActivity(licenseIntent);
    }
		AudioManager audioManager = null;
   
   //------------------------------------------------------------------------------------------
	                               //AdSize 구하기 (배너광고 - 방법 1)
	private AdSize computeAdSize(FrameLayout parent) {
		
        // Converts the container width to dp for the adaptive banner. When the container has no
        // width yet, the screen width is used instead; for example, 1080 px at density 2.75 gives
        // 392 dp after the int cast.
        Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float density = outMetrics.density;

	    float adWidthPixels = parent.getWidth();

	    // 컨테이너 폭이 아직 없으면 화면 폭을 사용
	    if (adWidthPixels == 0) {
	      adWidthPixels = outMetrics.widthPixels;
	    }

	    int adWidth = (int) (adWidthPixels / density);
	    
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth);
}
	  						//미리 듣기 플레이어 해제
	 private void releasePreviewPlayer()
		{
			if (previewPlayer != null)
			{
				// Nulling the field after release lets playSound see that the player is gone and
				// build a new one.
				previewPlayer.release();
				previewPlayer = null;
			}
		}

	 //---------------------------------------------------------------------------------------
	 								//AdView Load (배너광고 - 방법 2)
	 
	 private void loadBannerAd() {
		 // The AdView is attached to the container before its size is computed, and each call
		 // replaces whatever the container held.
		 adView = new AdView(getApplicationContext());
		    adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		    adContainer.removeAllViews();
		    adContainer.addView(adView);
		    AdSize adSize = computeAdSize(adContainer);
		    adView.setAdSize(adSize);

		    // Start loading the ad.
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		  }
	
	/**
	 * Finds the banner container and posts the load to its queue, so the load runs after layout
	 * and computeAdSize normally sees a real width. Until then adView stays null, which the
	 * lifecycle methods check.
	 */
	public void setupAdContainer(){
		adContainer = findViewById(R.id.ad_view_container);

	// Add code to execute after layout has completed draw process.
	   adContainer.post(new Runnable() {
	      @Override
	      public void run() {
	        loadBannerAd();
	      }
	    });
	}
	//================================================================
	//                        Info Dislog.. 
	//================================================================
	
	public void showTimedGuideDialog(String sTitle, String sContent , int nTimeOut ){
		// Shows a transparent-background guide dialog with the given title and text and dismisses
		// it after nTimeOut milliseconds; the license button passes 20000. Nothing is shown if the
		// activity is already finishing, and any exception is swallowed.
		try{
			if( this.isFinishing()){
				return;
			}
		   final Dialog guideDialog = new Dialog(this);
	        guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        guideDialog.setContentView(R.layout.dialog_guide);
	        if( guideDialog.getWindow() != null ){
	            guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        }
                final TextView andr_content = (TextView) guideDialog.findViewById(R.id.txt_content);
                final TextView andr_title = (TextView) guideDialog.findViewById(R.id.txtTitle);
                andr_title.setText(sTitle);
                andr_content.setText(sContent);
                if( !this.isFinishing() && !guideDialog.isShowing() ){
                    guideDialog.show();
                }

                // The task cancels its own timer first, so the timer thread ends after this one
                // run. It dismisses only if the activity is not finishing and the dialog is still
                // showing.
                Timer guideTimer = new Timer();
                guideTimer.schedule(new TimerTask() {
                    public void run() {
                        guideTimer.cancel();
                        if( isFinishing() ){
                            return;
                        }
                        if (guideDialog != null && guideDialog.isShowing()) {
                            guideDialog.dismiss();
                        }
                    }
                }, nTimeOut);
        }catch(Exception e){
	    }	
	}
	/**
	 * Same dialog as showTimedGuideDialog, but with a fixed three-second timeout; any exception is
	 * swallowed.
	 */
	public void showInfoDialog(String sTitle, String sContent) {
		try{
			if (this.isFinishing()) {
				return;
			}
		   final Dialog guideDialog = new Dialog(this);
	        guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        guideDialog.setContentView(R.layout.dialog_guide);
	        guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        final TextView andr_content = (TextView) guideDialog.findViewById(R.id.txt_content);
	        final TextView andr_title = (TextView) guideDialog.findViewById(R.id.txtTitle);
	        andr_title.setText(sTitle);
	        andr_content.setText(sContent);
	        guideDialog.show();
	        Timer guideTimer = new Timer();
	        guideTimer.schedule(new TimerTask() {
	            public void run() {
	                guideTimer.cancel();
	                if( isFinishing() ){
                        return;
                    }
                    if (guideDialog != null && guideDialog.isShowing()) {
                        guideDialog.dismiss();
                    }
	            }
	        }, 3000 );
	    }catch(Exception e){
	    }
	}
	
	//-----------------------------------------------------------------------
	//                            라이센스
	//-----------------------------------------------------------------------
	
	public void openLicenseUrl() {
		try{
	         // Opens the CC BY 4.0 license page in a browser. If starting the intent throws, for
	         // instance when no app handles ACTION_VIEW, openLicenseScreen shows the license
	         // through WebviewActivity with ACTION set to LICENSE.
	         Intent browserIntent = new Intent(Intent.ACTION_VIEW,
	                    Uri.parse("https://creativecommons.org/licenses/by/4.0/"));
	         startActivity(browserIntent);

	    } catch (Exception e) {
	    	openLicenseScreen();
	    }
	}

	//-----------------------------------------------------------------------
	//                            선택값 복원
	//-----------------------------------------------------------------------
	
	public void restoreSelection(){
		// Checks the button at the stored "ser" position, defaulting to the first. An index past
		// the last child makes getChildAt return null, and the resulting exception is only
		// printed. onCreate calls this before attaching the change listener, so restoring does not
		// save, play or show a dialog.
		SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE );
		int  nSer = 0;
		try{
			nSer = prefs.getInt("ser", 0);
			RadioButton soundBtn = (RadioButton) soundGroup.getChildAt(nSer);
			soundBtn.setChecked(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	//-----------------------------------------------------------------------
	                        //소리 미리 듣기
	//-----------------------------------------------------------------------
	public void playSound(int nSer){
		try{
			
			// An index past the end of soundItems throws here, and the exception is only printed.
			SoundItem sndItem = (SoundItem)soundItems.get( nSer );
			if( previewPlayer == null ){
			    previewPlayer = new MediaPlayer();
			}
			// reset returns a reused player to the idle state, which setDataSource requires.
			// prepare is synchronous, so start can follow at once.
			previewPlayer.reset();
			previewPlayer.setDataSource( this, sndItem.getUri());
			previewPlayer.prepare();
			previewPlayer.start();			
		}catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	//-----------------------------------------------------------------------
	//                            선택값 저장
	//-----------------------------------------------------------------------

	public void saveSelection( int nSer ){
			SharedPreferences prefs = getSharedPreferences( "PM_PREF", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ser", nSer );
			// apply writes in the background, but later reads of PM_PREF in this process see the
			// new value at once.
			editor.apply();
	}

	   public void onBtnRingTone(final View v) { pickRingtone(); }

	private void pickRingtone( ) {
	        SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
	        try {
	            // The picker opens with the stored tone selected, offers the default entry but
	            // hides silent, and lists ringtones only. Request code 777 ties the result to
	            // onActivityResult.
	            Uri currentTone = Uri.parse(prefs.getString("ringToneUri",""));
	            final Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
	            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

	            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);

	            startActivityForResult(pickerIntent, 777);
	        }catch(Exception ex ){
	    		// If the picker cannot be launched, an info dialog reports it instead.
	    		showInfoDialog( getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24));
	        }
	    }

	   	 @Override
		    protected void attachBaseContext(Context newBase) {
		        if (Build.VERSION.SDK_INT >= 33) {
		            super.attachBaseContext(LocaleUtil.wrapContext(newBase));
		            LocaleUtil.applyStoredLocale(newBase);
		        } else {
		            super.attachBaseContext(newBase);
		        }
		    }
     //-----------------------------------------------------------------------
	 	//                           RingTone
	  //----------------------------------------------------------------------
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only an OK result for request 777 is handled; a null picked URI changes nothing.
	        if(resultCode == Activity.RESULT_OK && requestCode == 777){
	           Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	            if(uri == null){
	            }
	            else{
	                String uri_str = uri.toString();
	                SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
	                SharedPreferences.Editor se = prefs.edit();
	                // The URI is stored as a string, and isRingTone and isem are set opposite to
	                // what onCreate writes, so these values last only until the next onCreate
	                // resets them.
	                se.putString("ringToneUri", uri_str);
	                se.putBoolean("isRingTone", true );
	                se.putBoolean("isem", false);
	                se.apply();
					// A confirmation dialog is shown and dismissed after two seconds, with the
					// same timer pattern as showInfoDialog.
					final Dialog guideDialog = new Dialog(this);
					guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					guideDialog.setContentView(R.layout.dialog_guide);
					guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			        final TextView andr_content = (TextView) guideDialog.findViewById(R.id.txt_content);
			        final TextView andr_title = (TextView) guideDialog.findViewById(R.id.txtTitle);
			        andr_title.setText(R.string.info_info_text);
			        andr_content.setText(R.string.info_song_complete_text);
			        guideDialog.show();
	                Timer guideTimer = new Timer();
	                guideTimer.schedule(new TimerTask() {
	                    public void run() {
	                        guideTimer.cancel();
	                        if( isFinishing() ){
                                return;
                            }
                            if (guideDialog != null && guideDialog.isShowing()) {
                                guideDialog.dismiss();
                            }
	                    }
	                }, 2000 );
	            }
	        }
	    }

	//================================================================
	//                     종료
	//================================================================
	@Override
	public void onBackPressed() {

		// Releasing first stops any preview that is still sounding.
		releasePreviewPlayer();

		// The result is set before finish(), which hands it to the caller.
		if( "SETTING".equals(parentView) ){
            setResult(Activity.RESULT_OK);
		}
	    finish();
	}
	
    /**
     * Same steps as a back press.
     */
    public void onCloseBtnClicked(View view) {
    	releasePreviewPlayer();

		if( "SETTING".equals(parentView) ){
            setResult(Activity.RESULT_OK);
		}
	    finish();
    }
    
	//================================================================
	//                     On Create
	//================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sounds);

		Intent intent = getIntent();
		if( intent != null ){
			// getStringExtra returns null when the extra is missing, replacing the "MAIN" default.
			parentView = intent.getStringExtra("parentview");
		}
        soundGroup = (RadioGroup) findViewById(R.id.radioGroups);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        setupAdContainer();
        RadioButton radio_0 = (RadioButton)findViewById( R.id.radioBtn0 );
		RadioButton radio_1 = (RadioButton)findViewById( R.id.radioBtn1 );
		RadioButton radio_2 = (RadioButton)findViewById( R.id.radioBtn2 );
		RadioButton radio_3 = (RadioButton)findViewById( R.id.radioBtn3 );
		RadioButton radio_4 = (RadioButton)findViewById( R.id.radioBtn4 );
		RadioButton radio_5 = (RadioButton)findViewById( R.id.radioBtn5 );
        RadioButton radio_6 = (RadioButton)findViewById( R.id.radioBtn6 );
        RadioButton radio_7 = (RadioButton)findViewById( R.id.radioBtn7 );
        RadioButton radio_8 = (RadioButton)findViewById( R.id.radioBtn8 );
        RadioButton radio_9 = (RadioButton)findViewById( R.id.radioBtn9 );
        RadioButton radio_10 = (RadioButton)findViewById( R.id.radioBtn10 );
        RadioButton radio_11 = (RadioButton)findViewById( R.id.radioBtn11 );
        RadioButton radio_12 = (RadioButton)findViewById( R.id.radioBtn12 );
        RadioButton radio_13 = (RadioButton)findViewById( R.id.radioBtn13 );
        RadioButton radio_14 = (RadioButton)findViewById( R.id.radioBtn14 );
        RadioButton radio_15 = (RadioButton)findViewById( R.id.radioBtn15 );

        // Every button gets the same tint colour.
        radio_0.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
		radio_1.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
		radio_2.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
		radio_3.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
		radio_4.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
		radio_5.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_6.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_7.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_8.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_9.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_10.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_11.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_12.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_13.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_14.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        radio_15.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor( this , R.color.colorxml_color_49)));
        // 이전 선택값 복원
    	restoreSelection();
    	// LICENCE 내용 보기
    	findViewById(R.id.buttonAttribution).setOnClickListener( new View.OnClickListener(){ 
    		  // Text shown for twenty seconds by the attribution button through
    		  // showTimedGuideDialog.
    		  String licenseText =
    		  "\nLicence: License: Attribution 4.0 International (CC BY 4.0)\n"+
    		  "\n\"Free Sounds Library\"\n(Free Sound Effects Site)\n"+
    		  "Date Accessed : 2023, May 16\n"+
    		  "\nhttp://www.freesoundslibrary.com\n"+
    		  "Creator : SAMPLEMAKER\n";
    
    		  public void onClick(View v)
    		  {
                  showTimedGuideDialog("License",licenseText, 20000);
    		  }
    		});
        
        findViewById(R.id.buttonCC).setOnClickListener( new View.OnClickListener(){
        	  public void onClick(View v)
        	  { 
        		  openLicenseUrl();
        	  }
        	});        

        // The checked button's position within the group is the index that is saved, played and
        // later restored by restoreSelection.
        soundGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId ) {
				 int nSer = group.indexOfChild( ( RadioButton) group.findViewById( checkedId ) );
				 saveSelection( nSer );

				playSound(nSer);

                showInfoDialog( getResources().getString(R.string.info_info_text), getResources().getString(R.string.info_song_complete_text) );
			}
		});
               
		// Only this player gets the completion listener. With playMode 1 it restarts from the
		// beginning; otherwise it is released. A player that playSound creates after such a
		// release has no listener and is reused through reset.
		previewPlayer = new MediaPlayer();
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 반복 재생 모드
				if( playMode == 1 )
				{
					previewPlayer.seekTo(0);
					previewPlayer.start();
				}
				else 
				{
					releasePreviewPlayer();
				}
			}
		});

		// 소리 map
        SoundListLoader	sndLoader = new SoundListLoader( this );
	    // Loaded after the listener is attached. This is safe because nothing plays until the user
	    // checks a button.
	    soundItems = sndLoader.load();

	    // Each time the screen opens, asp, asn and aiu are cleared in PM_PREF, isRingTone is set
	    // false and isem true. onActivityResult sets the two flags back when a ringtone is picked.
	    SharedPreferences prefs = getSharedPreferences( "PM_PREF" , Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRingTone", false);
        editor.putString("asp","");
        editor.putString("asn","");
        editor.putString("aiu","");
        editor.putBoolean("isem", true);
        editor.apply();

    }


    @Override
    protected void onDestroy() {
        // adView stays null until the posted load runs, so each lifecycle forward checks it first.
        if (adView != null) {
            adView.destroy();
        }
        releasePreviewPlayer();
        super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    
}
