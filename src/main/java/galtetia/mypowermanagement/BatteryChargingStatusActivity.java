/*
 * Full-screen activity shown over the lock screen that displays a battery percentage from its
 * launch intent, animates one of five bar buttons for that level and closes itself after a fixed
 * delay. onCreate sets the layout, starts the banner ad, sets the window flags and reads the
 * intent. It then calls updateBars, which picks the bar and schedules finishAfter. The ad view is
 * paused, resumed and destroyed along with the activity.
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryChargingStatusActivity extends Activity {
    Button bar1, bar2, bar3, bar4, bar5;
    TextView ratioText;
    private AdView adView;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Bands are 20 points wide. For example, 55 reaches the >= 40 branch, which clears the
     * backgrounds of bar5 and bar4 and animates bar3. Exactly 100 clears and animates nothing.
     * Values under 20, negative ones included, reach the last branch. Every path ends by
     * scheduling the finish 5.5 seconds later.
     */
    private void updateBars(int ratio) {

        if (ratio == 100)
        {}
        else if (ratio >= 80)
        { animateBar(bar5); }

        else if (ratio >= 60)
        {
            bar5.setBackground(null);
            animateBar(bar4);
        }

        else if (ratio >= 40)
        {
            bar5.setBackground(null);
            bar4.setBackground(null);
            animateBar(bar3);
        }
        else if (ratio >= 20)
        {
            bar5.setBackground(null);
            bar4.setBackground(null);
            bar3.setBackground(null);
            animateBar(bar2);
        }
        else if (ratio < 20)
        {
            bar5.setBackground(null);
            bar4.setBackground(null);
            bar3.setBackground(null);
            bar2.setBackground(null);
            animateBar(bar1);
        }
        finishAfter(5500);
    }

    private void animateBar(Button bar) {
        // loadAnimation returns a new instance on each call, so no two bars share an animation
        // object.
        bar.setAnimation(AnimationUtils.loadAnimation(BatteryChargingStatusActivity.this, R.anim.bar_fade));
    }

    /**
     * The task runs on the Timer's background thread, so finish() is still called if the activity
     * has already gone away; the Timer is then cancelled so its thread ends.
     */
    private void finishAfter(int msc) {
        // Each call creates its own Timer and so its own background thread, which only the task
        // refers to.
        java.util.Timer timer = new java.util.Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BatteryChargingStatusActivity.this.finish();
                timer.cancel();
            }
        }   ;
        timer.schedule(task, msc);
    }

    //광고
    public void initAds(){
        // The completion callback is empty, and the ad request goes out right after without
        // waiting for initialization to finish.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // Must run after setContentView, because the ad view is looked up in the layout set there.
        adView = (AdView) findViewById(R.id.adViewlock);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_status_lock_mode);
        initAds();

        // The same flags serve as value and mask, so only these bits change: show over the lock
        // screen, dismiss the keyguard and turn the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        bar1 = (Button) findViewById(R.id.bar1);
        bar2 = (Button) findViewById(R.id.bar2);
        bar3 = (Button) findViewById(R.id.bar3);
        bar4 = (Button) findViewById(R.id.bar4);
        bar5 = (Button) findViewById(R.id.bar5);
        ratioText = (TextView) findViewById(R.id.ratioTxt);


        // Any exception in this block is swallowed; the layout's defaults stay on screen and the
        // timed finish in updateBars is never scheduled.
        try{
            Intent intent = getIntent();
            String action = intent.getStringExtra("action");

            // The "action" extra only gates the update and its value is not used. A missing
            // "ratio" extra gives 0, shown as "0%" with bar1 animated.
            if(intent != null && action != null)
            {
                int ratio = intent.getIntExtra("ratio",0);
                ratioText.setText(String.valueOf(ratio) + '%');
                updateBars(ratio);
            }
        }
        catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        // adView is assigned only in initAds; the null check covers a layout lookup that found no
        // view.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
