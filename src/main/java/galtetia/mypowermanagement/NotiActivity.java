/*
 * Runs the notification settings screen for a battery status notification. It reads and writes one
 * SharedPreferences file, "PM_PREF": the keys "enableNoti", "sBatteryStatus", "bsd" and "sbi" hold
 * the on/off toggle, the two radio group choices and a swatch number from 1 to 19. Each setting
 * change is saved first and then restarts a battery service, so the service starts again with the
 * new values. Which service it uses, and whether it runs as a foreground service, depends on the
 * API level. A dialog of 19 swatches picks the colour, and an adaptive banner ad is loaded into a
 * container once that container has been laid out.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.PrefsActivity;

/**
 * The screen reuses the parent class's setBooleanPref to write "enableNoti". Every other key is
 * written here directly through prefs.edit() and apply(). The apply() call saves in the
 * background, so the in-memory value can be read again right away, before it reaches disk.
 */
public class NotiActivity extends PrefsActivity{

    /**
     * Shown only below API 26 (see onCreate). Its checked state comes from "enableNoti", which
     * restoreSettings reads. User taps reach setNotiEnable through a click listener, not a
     * checked-change listener, so calling setChecked from code never starts or stops a service.
     */
    ToggleButton enableToggle;
    /**
     * Both groups are read and written by child position, not by view id. The position of the
     * checked child is what gets stored under "sBatteryStatus" and "bsd". If the radio buttons in
     * either layout are reordered, a value saved earlier will select a different button.
     */
    RadioGroup sBatteryStatus_rg, rg_size;
    /**
     * Bound in onCreate before restoreSettings runs. Every method that reads or writes a setting
     * depends on this field, so none of them may be called before onCreate has set it.
     */
    SharedPreferences prefs;
    private FrameLayout adContainer;
    /**
     * Stays null until loadBanner runs, and that happens in a posted runnable after onCreate. This
     * is why the lifecycle methods check it for null before calling pause, resume or destroy.
     */
    private AdView mAdView;
    /**
     * The swatch picked in the open colour dialog. Zero means no swatch has been tapped yet, and 1
     * to 19 name a swatch. It is reset to 0 each time the dialog opens, so the confirm action does
     * nothing until a swatch is tapped in that session.
     */
    int SelectedColor;
    /**
     * A preview view whose background shows the stored swatch. applySavedColor and setSwatchColor
     * both write to it.
     */
    ImageView imgV;
    /**
     * Works out the width for the adaptive banner in density-independent pixels. If the container
     * has not been measured yet, its width is 0 and the full screen width is used instead.
     * Example: a 1080 px screen at density 2.75 gives 1080 / 2.75 = 392.7, which truncates to 392
     * dp.
     */
    private AdSize getAdSize(FrameLayout layout) {
        // getDefaultDisplay and getMetrics are older display APIs. Here they only provide the
        // screen width in pixels and the density.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        float adWidthPixels = layout.getWidth();
        // A view reports width 0 until its first layout pass. setupAdContainer posts loadBanner so
        // the container is usually measured by then, and this check covers the case where it is
        // not.
        if (adWidthPixels == 0) {
            adWidthPixels = widthPixels;
        }

        // The cast to int truncates toward zero. The requested width can therefore be slightly
        // narrower than the container, but never wider.
        int adWidth = (int) (adWidthPixels / density);

        // Asks the ads library for an anchored adaptive size for the current orientation at that
        // width. The library picks the height.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a new banner view each time it is called and puts it into adContainer. Any earlier
     * children are removed first, so the container holds one ad view at most.
     */
    private void loadBanner(){
        // The application context is used instead of the activity for the ad view. The activity
        // still controls the view's lifecycle through onPause, onResume and onDestroy.
        mAdView = new AdView(getApplicationContext());
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // Removing the old children before adding means a repeated call replaces the banner rather
        // than stacking a second one.
        adContainer.removeAllViews();
        adContainer.addView(mAdView);

        // The size is computed after the view has been added. getAdSize reads the width of the
        // container, not of the new ad view.
        AdSize adSize = getAdSize(adContainer);
        mAdView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads asynchronously. Nothing here waits for it or checks whether it loaded.
        mAdView.loadAd(adRequest);

    }

    /**
     * Applies a change of the on/off toggle. With b true, it stores "enableNoti" true and restarts
     * the battery service for this API level, but only if the system allows this app to post
     * notifications. With b false, it stores false and stops the service, then starts it again
     * using the same API-level rules as restartBatteryService.
     */
    private void setNotiEnable(boolean b){
        if(b) {
            // NotificationManager.areNotificationsEnabled was added in API 24 (N). Below that the
            // check cannot be made, so the else branch enables the setting directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // This reflects the app-level notification switch in system settings. If it is
                // off, nothing is saved and the user is sent to the prompt instead.
                if (notificationManager.areNotificationsEnabled()) {
                    // The preference is written before the service is started, so it already holds
                    // true when the service comes up.
                    setBooleanPref("enableNoti", true);
                    // From API 33 a different service class is used. Because 33 is above 26,
                    // startForegroundService is available on this branch.
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Android 13 (API 33) and above
                        stopService(new Intent(this, AndroidQBatteryManageService.class));
                        // Stopping the service first makes the start that follows begin a fresh
                        // run of the service, not just deliver one more start to an instance that
                        // is already running.
                        startForegroundService(new Intent(this, AndroidQBatteryManageService.class));
                    } else {
                        // Below Android 13 (API 33)
                        stopService(new Intent(this, BatteryManageService.class));
                        // startForegroundService exists from API 26 (O). Below that, the older
                        // startService call is the only choice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8.0 (O) and above
                            startForegroundService(new Intent(this, BatteryManageService.class));
                        } else {
                            // Below Android 8.0 (O)
                            startService(new Intent(this, BatteryManageService.class));
                        }
                    }
                } else {
                    // Notifications not enabled show settings prompt; the toggle goes back off, as
                    // "enableNoti" stays.
                    enableToggle.setChecked(false);
                    // showNotificationSettingsPrompt checks the notification state again itself,
                    // so calling it here repeats a check that has just failed. It shows a dialog
                    // only while the activity is not finishing.
                    showNotificationSettingsPrompt();
                }
            } else {
                // Runs only below API 24. No permission check is possible there, so the toggle is
                // trusted as it stands.
                setBooleanPref("enableNoti", true);
                // Stop-then-start again here. Below API 24 there can be no foreground-service
                // call, so the plain startService is used.
                stopService(new Intent(this, BatteryManageService.class));
                startService(new Intent(this, BatteryManageService.class));
            }
        } else {
            // The setting is stored as false before any service call. The same writer,
            // setBooleanPref, is used as in the enabling branch.
            setBooleanPref("enableNoti", false);
            // The same API-33 split as when enabling, so the service that gets stopped is the one
            // that would have been started for this device.
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13 (API 33) and above
                stopService(new Intent(this, AndroidQBatteryManageService.class));
            } else {
                // Below Android 13 (API 33)
                stopService(new Intent(this, BatteryManageService.class));
            }
            // After the stop, the service for this API level is started again. The branching here
            // is the same as in restartBatteryService, except that there is no "enableNoti" check
            // below API 26.
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13 (API 33) and above
                startForegroundService(new Intent(this, AndroidQBatteryManageService.class));
            } else {
                // On API 26 to 32, BatteryManageService is started as a foreground service. Below
                // 26 the plain start further down is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, BatteryManageService.class));
                } else {
                    // Pre-Oreo device start the service as usual
                    startService(new Intent(this, BatteryManageService.class));
                }
            }
        }
    }

    /**
     * Opens the 19-swatch picker dialog. Tapping a swatch enlarges it and records its number in
     * SelectedColor. linearLayout3 closes the dialog without saving, and linearLayout4 saves the
     * recorded swatch through setSwatchColor and then closes. The View argument is not read.
     */
    public void callColorPickerDialog(View v) {
        // A fresh Dialog is built on every call. Its listeners capture this exact instance through
        // the final local variable.
        final Dialog dialog = new Dialog(this)
        ;
        // requestWindowFeature must be called before setContentView. After content is set, the
        // window no longer accepts feature requests.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_color_picker);
        // getWindow() is checked for null before the background and animation style are set.
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background shape show without
            // the default dialog frame behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The animation style is written straight into the window attributes. It has to be set
            // before show() to affect the enter animation.
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation3;
        }

        // bannerLayout is looked up but not used in the rest of this method.
        LinearLayout bannerLayout = (LinearLayout) dialog.findViewById(R.id.bannerLayout);
        final ImageView color1 = (ImageView) dialog.findViewById(R.id.color1);
        final ImageView color2 = (ImageView) dialog.findViewById(R.id.color2);
        final ImageView color3 = (ImageView) dialog.findViewById(R.id.color3);
        final ImageView color4 = (ImageView) dialog.findViewById(R.id.color4);
        final ImageView color5 = (ImageView) dialog.findViewById(R.id.color5);
        final ImageView color6 = (ImageView) dialog.findViewById(R.id.color6);
        final ImageView color7 = (ImageView) dialog.findViewById(R.id.color7);
        final ImageView color8 = (ImageView) dialog.findViewById(R.id.color8);
        final ImageView color9 = (ImageView) dialog.findViewById(R.id.color9);
        final ImageView color10 = (ImageView) dialog.findViewById(R.id.color10);
        final ImageView color11 = (ImageView) dialog.findViewById(R.id.color11);
        final ImageView color12 = (ImageView) dialog.findViewById(R.id.color12);
        final ImageView color13 = (ImageView) dialog.findViewById(R.id.color13);
        final ImageView color14 = (ImageView) dialog.findViewById(R.id.color14);
        final ImageView color15 = (ImageView) dialog.findViewById(R.id.color15);
        final ImageView color16 = (ImageView) dialog.findViewById(R.id.color16);
        final ImageView color17 = (ImageView) dialog.findViewById(R.id.color17);
        final ImageView color18 = (ImageView) dialog.findViewById(R.id.color18);
        final ImageView color19 = (ImageView) dialog.findViewById(R.id.color19);

        // Resetting to 0 clears any swatch left from an earlier opening. Otherwise confirm could
        // save a swatch the user has not tapped in this dialog.
        SelectedColor = 0;

        // The 19 listeners below all follow one pattern: resize the swatches through
        // highlightColor, then record the tapped swatch's number. A listener is attached to only
        // one view, so its switch always matches its own id.
        color1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view is the swatch this listener was attached to, so view.getId() always equals
                // R.id.color1 and the case always runs.
                switch (view.getId()) {
                    case R.id.color1:
                        // The resize runs before SelectedColor is updated. highlightColor does not
                        // read SelectedColor, so swapping these two lines would not change the
                        // result.
                        highlightColor(dialog, 1);
                        // Stores 1 so that confirm can pass it to setSwatchColor, which saves it
                        // as "sbi" and maps it to drawable color_xml_1.
                        SelectedColor = 1;
                        break;

                }
            }
        });
        // Same as the first swatch listener, for swatch 2. Tapping it sets SelectedColor to 2 and
        // leaves swatch 2 as the only enlarged one.
        color2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color2:
                        highlightColor(dialog, 2);
                        SelectedColor = 2;
                        break;

                }
            }
        });
        color3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color3:
                        highlightColor(dialog, 3);
                        SelectedColor = 3;
                        break;

                }
            }
        });
        color4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color4:
                        highlightColor(dialog, 4);
                        SelectedColor = 4;
                        break;

                }
            }
        });
        color5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color5:
                        highlightColor(dialog, 5);
                        SelectedColor = 5;
                        break;

                }
            }
        });
        color6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color6:
                        highlightColor(dialog, 6);
                        SelectedColor = 6;
                        break;

                }
            }
        });
        color7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color7:
                        highlightColor(dialog, 7);
                        SelectedColor = 7;
                        break;

                }
            }
        });
        color8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color8:
                        highlightColor(dialog, 8);
                        SelectedColor = 8;
                        break;

                }
            }
        });
        color9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color9:
                        highlightColor(dialog, 9);
                        SelectedColor = 9;
                        break;

                }
            }
        });
        // Swatch 10. From here on the numbers have two digits, but the mapping is unchanged: the
        // tap stores 10, and applySavedColor later maps 10 to color_xml_10.
        color10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color10:
                        highlightColor(dialog, 10);
                        SelectedColor = 10;
                        break;

                }
            }
        });
        color11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color11:
                        highlightColor(dialog, 11);
                        SelectedColor = 11;
                        break;

                }
            }
        });
        color12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color12:
                        highlightColor(dialog, 12);
                        SelectedColor = 12;
                        break;

                }
            }
        });
        color13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color13:
                        highlightColor(dialog, 13);
                        SelectedColor = 13;
                        break;

                }
            }
        });
        color14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color14:
                        highlightColor(dialog, 14);
                        SelectedColor = 14;
                        break;

                }
            }
        });
        color15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color15:
                        highlightColor(dialog, 15);
                        SelectedColor = 15;
                        break;

                }
            }
        });
        color16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color16:
                        highlightColor(dialog, 16);
                        SelectedColor = 16;
                        break;

                }
            }
        });
        color17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color17:
                        highlightColor(dialog, 17);
                        SelectedColor = 17;
                        break;

                }
            }
        });
        color18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color18:
                        highlightColor(dialog, 18);
                        SelectedColor = 18;
                        break;

                }
            }
        });
        // The last swatch. 19 is the highest value that highlightColor and applySavedColor know
        // about. Adding a twentieth swatch would mean a new case in both methods and a new
        // listener here.
        color19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.color19:
                        highlightColor(dialog, 19);
                        SelectedColor = 19;
                        break;

                }
            }
        });

        // The cancel area. It closes the dialog and leaves "sbi" as it was, so a swatch tapped
        // before cancelling is dropped.
        LinearLayout ln1 = (LinearLayout) dialog.findViewById(R.id.linearLayout3);
        ln1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.linearLayout3:
                        // isFinishing guards against dismissing a dialog whose activity window is
                        // being torn down.
                        if(!isFinishing()) {
                            // dismiss is called only while the dialog is still on screen, so a
                            // second tap during the dismiss animation does nothing more.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                }
            }
        });

        // The confirm area. It saves the tapped swatch, but only if one was tapped during this
        // opening.
        LinearLayout ln2 = (LinearLayout) dialog.findViewById(R.id.linearLayout4);
        ln2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.linearLayout4:
                        // With SelectedColor at 0, meaning nothing tapped since the dialog opened,
                        // confirm is ignored and the dialog stays open.
                        if(SelectedColor > 0) {
                            if(!isFinishing()) {
                                if (dialog != null && dialog.isShowing()) {
                                    // The swatch is saved and the service restarted before the
                                    // dialog closes. setSwatchColor does not depend on the dialog,
                                    // so this order only decides what happens first on screen.
                                    setSwatchColor(SelectedColor);
                                    dialog.dismiss();
                                }
                            }
                        }
                }
            }
        });

        // The dialog is shown only if the activity is not finishing. Showing a dialog for an
        // activity that is going away can throw a window token error.
        if(!isFinishing())
            dialog.show();
    }

    /**
     * Marks one swatch as selected by size. Swatch x is set to 50 dp square and the other 18 to 40
     * dp square, each followed by requestLayout so the new size takes effect. A value of x outside
     * 1 to 19 matches no case and changes nothing.
     */
    private void highlightColor(Dialog dialog, int x){
        // 40 dp converted to pixels for the current density, then truncated. Example: at density
        // 2.0 this gives 80 px, and at 2.75 it gives 110 px.
        int def = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        // The enlarged size, 50 dp. At density 2.0 that is 100 px, and at 2.75 it is 137.5, which
        // truncates to 137 px.
        int selectedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        // The swatches are looked up again on every call rather than passed in, so any dialog with
        // the dialog_color_picker content will work.
        ImageView color1 = (ImageView) dialog.findViewById(R.id.color1);
        ImageView color2 = (ImageView) dialog.findViewById(R.id.color2);
        ImageView color3 = (ImageView) dialog.findViewById(R.id.color3);
        ImageView color4 = (ImageView) dialog.findViewById(R.id.color4);
        ImageView color5 = (ImageView) dialog.findViewById(R.id.color5);
        ImageView color6 = (ImageView) dialog.findViewById(R.id.color6);
        ImageView color7 = (ImageView) dialog.findViewById(R.id.color7);
        ImageView color8 = (ImageView) dialog.findViewById(R.id.color8);
        ImageView color9 = (ImageView) dialog.findViewById(R.id.color9);
        ImageView color10 = (ImageView) dialog.findViewById(R.id.color10);
        ImageView color11 = (ImageView) dialog.findViewById(R.id.color11);
        ImageView color12 = (ImageView) dialog.findViewById(R.id.color12);
        ImageView color13 = (ImageView) dialog.findViewById(R.id.color13);
        ImageView color14 = (ImageView) dialog.findViewById(R.id.color14);
        ImageView color15 = (ImageView) dialog.findViewById(R.id.color15);
        ImageView color16 = (ImageView) dialog.findViewById(R.id.color16);
        ImageView color17 = (ImageView) dialog.findViewById(R.id.color17);
        ImageView color18 = (ImageView) dialog.findViewById(R.id.color18);
        ImageView color19 = (ImageView) dialog.findViewById(R.id.color19);

        // Every case sets all 19 swatches, not only the new and old selection. So the result never
        // depends on which swatch was enlarged before.
        switch (x){
            // Swatch 1 enlarged, swatches 2 to 19 set back to the default size.
            case 1: color1.getLayoutParams().width = selectedSize;
                color1.getLayoutParams().height = selectedSize;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 2 enlarged. Swatch 1 goes back to 40 dp, together with the others.
            case 2: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = selectedSize;
                color2.getLayoutParams().height = selectedSize;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 3 enlarged. The layout params object is changed in place, which is why
            // requestLayout has to follow each change.
            case 3: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = selectedSize;
                color3.getLayoutParams().height = selectedSize;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 4 enlarged, all others at the default size.
            case 4: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = selectedSize;
                color4.getLayoutParams().height = selectedSize;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 5 enlarged. A tap on swatch 5 reaches this case, and then SelectedColor
            // becomes 5.
            case 5: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = selectedSize;
                color5.getLayoutParams().height = selectedSize;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 6 enlarged, the other 18 at 40 dp.
            case 6: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = selectedSize;
                color6.getLayoutParams().height = selectedSize;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 7 enlarged. At density 2.0 that is 100 px against 80 px for the rest.
            case 7: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = selectedSize;
                color7.getLayoutParams().height = selectedSize;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 8 enlarged, all others reset.
            case 8: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = selectedSize;
                color8.getLayoutParams().height = selectedSize;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 9 enlarged, the others back to the default size.
            case 9: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = selectedSize;
                color9.getLayoutParams().height = selectedSize;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 10 enlarged, reached from the color10 listener.
            case 10: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = selectedSize;
                color10.getLayoutParams().height = selectedSize;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 11 enlarged, all others at 40 dp.
            case 11: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = selectedSize;
                color11.getLayoutParams().height = selectedSize;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 12 enlarged, the rest reset.
            case 12: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = selectedSize;
                color12.getLayoutParams().height = selectedSize;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 13 enlarged, all others at the default size.
            case 13: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = selectedSize;
                color13.getLayoutParams().height = selectedSize;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 14 enlarged, the other 18 reset.
            case 14: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = selectedSize;
                color14.getLayoutParams().height = selectedSize;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 15 enlarged, all others at 40 dp.
            case 15: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = selectedSize;
                color15.getLayoutParams().height = selectedSize;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 16 enlarged, the others reset.
            case 16: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = selectedSize;
                color16.getLayoutParams().height = selectedSize;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 17 enlarged, all others at the default size.
            case 17: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = selectedSize;
                color17.getLayoutParams().height = selectedSize;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 18 enlarged, the other 18 reset.
            case 18: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = selectedSize;
                color18.getLayoutParams().height = selectedSize;
                color18.requestLayout();
                color19.getLayoutParams().width = def;
                color19.getLayoutParams().height = def;
                color19.requestLayout();
                break;
            // Swatch 19, the last case. Any larger x falls past the switch and leaves every swatch
            // at its current size.
            case 19: color1.getLayoutParams().width = def;
                color1.getLayoutParams().height = def;
                color1.requestLayout();
                color2.getLayoutParams().width = def;
                color2.getLayoutParams().height = def;
                color2.requestLayout();
                color3.getLayoutParams().width = def;
                color3.getLayoutParams().height = def;
                color3.requestLayout();
                color4.getLayoutParams().width = def;
                color4.getLayoutParams().height = def;
                color4.requestLayout();
                color5.getLayoutParams().width = def;
                color5.getLayoutParams().height = def;
                color5.requestLayout();
                color6.getLayoutParams().width = def;
                color6.getLayoutParams().height = def;
                color6.requestLayout();
                color7.getLayoutParams().width = def;
                color7.getLayoutParams().height = def;
                color7.requestLayout();
                color8.getLayoutParams().width = def;
                color8.getLayoutParams().height = def;
                color8.requestLayout();
                color9.getLayoutParams().width = def;
                color9.getLayoutParams().height = def;
                color9.requestLayout();
                color10.getLayoutParams().width = def;
                color10.getLayoutParams().height = def;
                color10.requestLayout();
                color11.getLayoutParams().width = def;
                color11.getLayoutParams().height = def;
                color11.requestLayout();
                color12.getLayoutParams().width = def;
                color12.getLayoutParams().height = def;
                color12.requestLayout();
                color13.getLayoutParams().width = def;
                color13.getLayoutParams().height = def;
                color13.requestLayout();
                color14.getLayoutParams().width = def;
                color14.getLayoutParams().height = def;
                color14.requestLayout();
                color15.getLayoutParams().width = def;
                color15.getLayoutParams().height = def;
                color15.requestLayout();
                color16.getLayoutParams().width = def;
                color16.getLayoutParams().height = def;
                color16.requestLayout();
                color17.getLayoutParams().width = def;
                color17.getLayoutParams().height = def;
                color17.requestLayout();
                color18.getLayoutParams().width = def;
                color18.getLayoutParams().height = def;
                color18.requestLayout();
                color19.getLayoutParams().width = selectedSize;
                color19.getLayoutParams().height = selectedSize;
                color19.requestLayout();
                break;
        }
    }

    /**
     * Saves the chosen swatch number, from 1 to 19, as "sbi". It then redraws the preview from the
     * stored value and restarts the service. Called only from the confirm handler, with a
     * SelectedColor above 0.
     */
    private void setSwatchColor(int swatchIndex){
        // The number itself is passed as a colour int here. applySavedColor, a few lines down,
        // then replaces this background with the drawable for that number.
        imgV.setBackgroundColor(swatchIndex);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("sbi",swatchIndex);
        // apply() updates the in-memory copy at once. That is why applySavedColor, on the next
        // line, already reads the new "sbi" even though the disk write may not be done.
        edit.apply();
        applySavedColor();
        // The restart comes after the write, so the service starts once the new value is already
        // in prefs.
        restartBatteryService();
    }

    /**
     * Restarts the battery service after a setting change, choosing the service class and start
     * call for this API level. On API 33 and up it always restarts AndroidQBatteryManageService.
     * On API 26 to 32 it always restarts BatteryManageService as a foreground service. Below 26 it
     * restarts only while "enableNoti" is true.
     */
    private void restartBatteryService() {
        // Read before the API check, but only the pre-O branch below uses it.
        boolean enabled = prefs.getBoolean("enableNoti", false);
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13 (API 33) and above
            stopService(new Intent(this, AndroidQBatteryManageService.class));
            // On API 33 and up, "enableNoti" is not checked here, so a setting change restarts the
            // service even while the toggle is stored as off.
            startForegroundService(new Intent(this, AndroidQBatteryManageService.class));
            // The early return keeps the lower-API paths below from also acting on
            // BatteryManageService.
            return;
        }
        // Below Android 8.0 (O) the service is only restarted while notifications are enabled
        if (!enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // With notifications off below API 26, the setting is saved but no service is stopped
            // or started.
            return;
        }
        // Reached on API 26 to 32, and below 26 only while enabled. The service is stopped first
        // so the start below begins a fresh run.
        stopService(new Intent(this, BatteryManageService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 to 32 this happens whatever "enableNoti" says.
            startForegroundService(new Intent(this, BatteryManageService.class));
        } else {
            startService(new Intent(this, BatteryManageService.class));
        }
    }

    /**
     * Finds the banner container and delays loading until it has been laid out. Without the post,
     * getAdSize would read a width of 0 and fall back to the screen width.
     */
    public void setupAdContainer(){
        adContainer = (FrameLayout)findViewById(R.id.ad_view_container);
        // post queues the runnable on the view's message queue. It runs after the layout pass that
        // is already pending, so the container's width is known by then.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });
    }

    /**
     * Moves the stored settings into the views. The two radio groups are restored by child
     * position, the toggle from "enableNoti", and the preview from "sbi". A missing key gives 0
     * for the groups and false for the toggle, so the first child is checked and the toggle is
     * off.
     */
    public void restoreSettings(){
        int status = prefs.getInt("sBatteryStatus", 0);
        // getChildAt returns null if the stored index is past the last child. The stored values
        // must therefore stay within the group's child count, and they do as long as the layout
        // still has as many buttons as when they were saved.
        RadioButton rb = (RadioButton) sBatteryStatus_rg.getChildAt(status);
        // The checked-change listeners are attached only after this runs in onCreate. So restoring
        // a value here does not save it again or restart the service.
        rb.setChecked(true);

        // The status variable is reused for the second group's index, stored under "bsd".
        status = prefs.getInt("bsd", 0);
        RadioButton sizeButton = (RadioButton) rg_size.getChildAt(status);
        sizeButton.setChecked(true);

        boolean en = prefs.getBoolean("enableNoti", false);
        // setChecked does not fire the toggle's click listener, so restoring the state does not
        // call setNotiEnable.
        enableToggle.setChecked(en);

        // The preview is set last. It reads "sbi" with a default of 1, so a fresh install shows
        // color_xml_1.
        applySavedColor();
    }

    /**
     * Stores the index of the checked child in the first radio group and restarts the service.
     * Example: checking the third button stores 2.
     */
    public void saveBatteryStatus(int n){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("sBatteryStatus", n);
        edit.apply();
        // The restart follows the apply, so the service starts after the new "sBatteryStatus" is
        // in memory.
        restartBatteryService();
    }

    /**
     * The same pattern for the second radio group, which is stored under "bsd".
     */
    public void saveBsdSelection(int n){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bsd", n);
        edit.apply();
        restartBatteryService();
    }

    /**
     * Tied to a back button in the layout. It behaves exactly like the system back key.
     */
    public void onBtnBackClicked(View v) {
        finishWithResult();
    }

    /**
     * System back is sent through the same path, so the caller gets RESULT_OK whichever way the
     * screen is left.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The result is set before finish, because a result set after finish would not reach the
     * caller.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sets the preview to the drawable for the stored swatch, color_xml_1 to color_xml_19. With no
     * stored value the default is 1. A stored number outside 1 to 19 matches no case, so the
     * current background stays.
     */
    private void applySavedColor() {
        try {
            // SharedPreferences.getInt throws ClassCastException if "sbi" holds a non-int value.
            // The catch below handles that by falling back to the first swatch.
            int k = prefs.getInt("sbi", 1);
            switch (k) {
                case 1: imgV.setBackgroundResource(R.drawable.color_xml_1); break;
                case 2: imgV.setBackgroundResource(R.drawable.color_xml_2); break;
                case 3: imgV.setBackgroundResource(R.drawable.color_xml_3); break;
                case 4: imgV.setBackgroundResource(R.drawable.color_xml_4); break;
                case 5: imgV.setBackgroundResource(R.drawable.color_xml_5); break;
                case 6: imgV.setBackgroundResource(R.drawable.color_xml_6); break;
                case 7: imgV.setBackgroundResource(R.drawable.color_xml_7); break;
                case 8: imgV.setBackgroundResource(R.drawable.color_xml_8); break;
                case 9: imgV.setBackgroundResource(R.drawable.color_xml_9); break;
                case 10: imgV.setBackgroundResource(R.drawable.color_xml_10); break;
                case 11: imgV.setBackgroundResource(R.drawable.color_xml_11); break;
                case 12: imgV.setBackgroundResource(R.drawable.color_xml_12); break;
                case 13: imgV.setBackgroundResource(R.drawable.color_xml_13); break;
                case 14: imgV.setBackgroundResource(R.drawable.color_xml_14); break;
                case 15: imgV.setBackgroundResource(R.drawable.color_xml_15); break;
                case 16: imgV.setBackgroundResource(R.drawable.color_xml_16); break;
                case 17: imgV.setBackgroundResource(R.drawable.color_xml_17); break;
                case 18: imgV.setBackgroundResource(R.drawable.color_xml_18); break;
                case 19: imgV.setBackgroundResource(R.drawable.color_xml_19); break;
            }
        } catch (Exception e){
            // The fallback uses the same drawable as the default for a missing key, so a bad
            // stored value looks the same as no value.
            imgV.setBackgroundResource(R.drawable.color_xml_1);
        }
    }

    /**
     * Shows a confirm dialog with the string cont_45, but only while the app's notifications are
     * disabled. Its button closes the dialog and opens the system notification settings for this
     * app. The try covers building and showing the dialog, so any failure there just means no
     * prompt appears.
     */
    private void showNotificationSettingsPrompt() {
        // The state is checked again through NotificationManagerCompat, which gives a usable
        // answer on every API level. Callers that have already checked are not trusted for it.
        if(!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            try {
                // A dialog can't be shown for an activity that is finishing, so nothing is built
                // in that case.
                if (!this.isFinishing()) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The same no-title, transparent-background setup as the colour picker, but
                    // with the generic dialog_confirm layout and its text filled in below.
                    dialog.setContentView(R.layout.dialog_confirm);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    TextView txtContent = (TextView) dialog.findViewById(R.id.txtContent);
                    txtContent.setText(getResources().getString(R.string.cont_45));
                    Button buttonConfirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                    buttonConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener is attached only to buttonConfirm, so this case always
                            // matches.
                            switch (view.getId()) {
                                case R.id.buttonConfirm:
                                    if (!NotiActivity.this.isFinishing()) {
                                        if (dialog != null && dialog.isShowing()) {
                                            // The dialog closes before the settings screen opens,
                                            // so it is not left behind when the user comes back.
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            // From API 26 the public extra
                                            // Settings.EXTRA_APP_PACKAGE names the app.
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                            } else {
                                                // The else branch uses the same action with the
                                                // string extras "app_package" and "app_uid".
                                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra("app_package", getPackageName());
                                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                            }
                                            // Started with startActivity, not for a result. Coming
                                            // back from this screen does not reach
                                            // onActivityResult.
                                            startActivity(intent);
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                    // Checked again just before show, and show is skipped if the dialog is already
                    // visible.
                    if (!this.isFinishing()){
                        if(!dialog.isShowing())
                            dialog.show();
                    }
                }
            } catch (Exception ignored) { }
        }
    }


    /**
     * Sets up the screen in a fixed order: bind the preview and prefs, pick the layout for this
     * API level, tint the radio buttons, restore the saved state, and only then attach listeners
     * and schedule the banner. Attaching the listeners after restoreSettings means the first
     * display never writes preferences or restarts a service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti);

        // The field is reset here as well. Its real reset happens each time callColorPickerDialog
        // opens.
        SelectedColor = 0;

        imgV = (ImageView) findViewById(R.id.currentColor);
        // The private preferences file "PM_PREF". It must be bound before restoreSettings, which
        // runs further down.
        prefs = getSharedPreferences("PM_PREF",MODE_PRIVATE);

        // Below API 26 there are no notification channels, so the in-app toggle and the options
        // section are shown. From 26 on, those views are hidden and a button opens the system
        // channel settings instead.
        if(Build.VERSION.SDK_INT < 26) {
            findViewById(R.id.togleLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.btmlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the system settings for the channel with id "b_channel_bar". This
                        // action exists from API 26, which is the only branch that reaches it.
                        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "b_channel_bar");
                        // Request code 1111 is the one that onActivityResult reacts to.
                        startActivityForResult(intent, 1111);
                    } catch (Exception d) {
                        // If no activity can handle the intent, startActivityForResult throws. The
                        // catch turns that into a toast with string cont_24.
                        Toast.makeText(NotiActivity.this,getResources().getString(R.string.cont_24),Toast.LENGTH_LONG).show();
                    }
                }
            });
            // On API 26 and up the toggle is hidden. Its state is still restored from prefs, but
            // it cannot be tapped.
            findViewById(R.id.togleLayout).setVisibility(View.GONE);
            findViewById(R.id.btmlayout).setVisibility(View.GONE);
        }

        enableToggle = (ToggleButton)findViewById(R.id.top_toggle);
        sBatteryStatus_rg = (RadioGroup)findViewById(R.id.radioGroup);
        rg_size = (RadioGroup)findViewById(R.id.radioGroup2);
        RadioButton radioBtn1 = (RadioButton)findViewById(R.id.radioBtn1);
        RadioButton radioBtn2 = (RadioButton)findViewById(R.id.radioBtn2);
        RadioButton radioBtn3 = (RadioButton)findViewById(R.id.radioBtn3);
        RadioButton radioBtn4 = (RadioButton)findViewById(R.id.radioBtn4);

        RadioButton radioBtn12 = (RadioButton)findViewById(R.id.radioBtn12);
        RadioButton radioBtn13 = (RadioButton)findViewById(R.id.radioBtn13);
        RadioButton radioBtn5 = (RadioButton)findViewById(R.id.radioBtn5);

        // All seven radio buttons get the same tint from colorxml_color_49. setButtonTintList is
        // an API 21 method on CompoundButton.
        radioBtn1.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
        radioBtn2.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
        radioBtn3.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
        radioBtn4.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));

        radioBtn12.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
        radioBtn13.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));
        radioBtn5.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorxml_color_49)));

        // Must come before the listeners below. Otherwise setting the restored buttons as checked
        // would fire them and save the values again.
        restoreSettings();

        sBatteryStatus_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Converts the checked button's view id to its position in the group. Example: the
                // second child gives 1. That position is what restoreSettings later passes to
                // getChildAt.
                int radioId = radioGroup.indexOfChild(radioGroup.findViewById(i));
                saveBatteryStatus(radioId);

            }
        });
        rg_size.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The same id-to-position conversion for the second group, saved under "bsd".
                int radioId = radioGroup.indexOfChild(radioGroup.findViewById(i));
                saveBsdSelection(radioId);
            }
        });

        // A click listener rather than a checked-change listener. Only user taps reach
        // setNotiEnable; calls to setChecked from code, such as the ones in setNotiEnable and
        // restoreSettings, do not.
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the toggle has already flipped. So isChecked gives the
                // new state the user asked for.
                if (enableToggle.isChecked()) {
                    setNotiEnable(true);
                }
                else {
                    // Turned off notification
                    setNotiEnable(false);
                }
            }
        });

        // Runs last. The banner is loaded from a posted runnable once the view tree has been laid
        // out.
        setupAdContainer();

    }

    /**
     * Runs when the user returns from the channel settings opened with request 1111. If app
     * notifications are now allowed, it stores "enableNoti" true and starts the service for this
     * API level. Otherwise it shows the prompt. Unlike setNotiEnable, it does not stop the service
     * before starting it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1111 is started only by the settings button, and that button is wired only on
        // API 26 and up.
        if (requestCode == 1111) {
            // Request 1111 only comes from API 26 and up, so this API 24 check always passes here.
            // It is there to guard the areNotificationsEnabled call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.areNotificationsEnabled()) {
                    // Coming back with notifications allowed turns the setting on, even if it was
                    // stored as off before.
                    setBooleanPref("enableNoti", true);
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Android 13 (API 33) and above
                        startForegroundService(new Intent(this, AndroidQBatteryManageService.class));
                    } else {
                        // Below Android 13 (API 33)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8.0 (O) and above
                            startForegroundService(new Intent(this, BatteryManageService.class));
                        } else {
                            // Below Android 8.0 (O)
                            startService(new Intent(this, BatteryManageService.class));
                        }
                    }
                } else {
                    // Notifications not enabled show settings prompt
                    showNotificationSettingsPrompt();
                }
            }
        }
    }

    /**
     * The banner is destroyed before super.onDestroy, while the activity is still valid, so the ad
     * view releases its resources.
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause. This is the reverse of onResume, which calls
        // super first.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity. */
    @Override
    public void onResume() {
        // super runs first so the activity is fully resumed before the ad view starts again.
        // mAdView may still be null if the posted load has not run yet.
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
