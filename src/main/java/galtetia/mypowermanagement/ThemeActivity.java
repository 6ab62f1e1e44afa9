/*
 * Lets the user pick a theme from a radio group, stores the chosen index as "sTheme" in PM_PREF,
 * and then restarts itself. The stored value is the checked button's position among the group's
 * children, so loadTheme and the change listener both depend on the order of the buttons in the
 * layout. Leaving by the system back key or the back button finishes this screen and opens
 * SettingActivity again. A banner ad is requested once the view is set up.
 */
package galtetia.mypowermanagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import galtetia.mypowermanagement.common.BaseActivity;

public class ThemeActivity extends BaseActivity {
    RadioGroup themeGroup;
    private AdView adView;

    /**
     * Finishing first keeps this screen off the back stack behind the new settings screen.
     */
    private void returnToSettings() {
        this.finish();

        // 환경설정 화면 다시 열기
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
    }

    public void loadTheme(){
        SharedPreferences pref = this.getSharedPreferences("PM_PREF", MODE_PRIVATE);
        int currentTheme = pref.getInt("sTheme", 0);
        // The saved index picks the child by position; with nothing saved, index 0 checks the
        // first button.
        RadioButton radioBtn = (RadioButton) themeGroup.getChildAt(currentTheme);
        radioBtn.setChecked(true);
    }

    public void saveTheme( int themeNumber ) {
        SharedPreferences pref = this.getSharedPreferences("PM_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("sTheme", themeNumber);
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // restarted screen already reads the new value.
        editor.apply();
    }

    public void loadAds(){
        // No ad work is started for a screen that is already finishing.
        if( !this.isFinishing()) {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            // The ad is requested right after initialization is asked for; the completion callback
            // is empty.
            adView = (AdView)this.findViewById(R.id.adViewTheme);
            AdRequest req = new AdRequest.Builder().build();
            adView.loadAd(req);
        }
    }

    @Override
    public void onBackPressed() {
        returnToSettings();
    }


    // 버튼을 눌렀는지
    public void onBtnBackClicked( View view ){
        returnToSettings();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);


        themeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Runs before the listener is attached, so checking the saved button here does not trigger
        // a save and restart.
        loadTheme();
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId) {
                // GET the INDEX of this checked RADIO BUTTON
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // The position is saved rather than checkedId, because loadTheme looks the button
                // up with getChildAt.
                int index = group.indexOfChild(radioButton);

                // Storing the THEME NUMBER and restart this activity
                saveTheme(index);
                ThemeActivity.this.finish();
                // Relaunching with the same intent rebuilds the screen, which then reads the newly
                // saved value.
                startActivity( getIntent());
            }
        });

        // Loading the ADs
        loadAds();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
