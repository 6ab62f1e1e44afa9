/*
 * Process-wide setup: it starts the Mobile Ads SDK, loads an app-open ad, and shows that ad each
 * time the process comes to the foreground, over the activity tracked through the activity
 * lifecycle callbacks. Below API 33, attachBaseContext applies the saved language from the
 * "PM_PREF" preferences to the application resources. It also turns on Crashlytics collection and
 * calls SdkSetup.configure(false).
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AppOpenAdManager;

import app.alerts.SdkSetup;
import app.alerts.StringUtil;

import java.util.Locale;

public class PowerManagementApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

  /**
   * Set when any activity starts or resumes, and cleared only when that same activity is
   * destroyed; onStart reads it to choose where the app-open ad appears.
   */
  private Activity currentActivity;
  private AppOpenAdManager appOpenAdManager;
  private boolean localeChecked = false;

  /**
   * "zh-rTW" maps to Locale.TRADITIONAL_CHINESE, "pt-br" to Portuguese of Brazil, and any other
   * value is lower-cased and used as a language code. On every API level it is written into the
   * application's resources, as LanguageActivity does.
   */
  private void applyLocale(String lng) {
    // A null lng throws here, and that exception is swallowed like any other, so the resources
    // keep their current locale.
    try {
      Locale locale = lng.equals("zh-rTW") ? Locale.TRADITIONAL_CHINESE
          : lng.equals("pt-br") ? new Locale("pt", "BR") : new Locale(lng.toLowerCase());

      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();

      configuration.setLocale(locale);

      resources.updateConfiguration(configuration, displayMetrics);
    } catch (Exception ex) {

    }
  }

  @Override
  public void onResume(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onResume(owner);
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Preferences and resources are read only after super.attachBaseContext, because they need the
    // base context to be attached first.
    super.attachBaseContext(base);
    try{
      MultiDex.install(this);
    } catch(Exception ex){

    }

    int deviceAPI = Build.VERSION.SDK_INT;

    // Below API 33, the "sLanguage" value is applied when it is not empty, and nothing changes
    // when it is empty. The "sBaseLng" value is tried only if that step throws.
    if(deviceAPI < 33){
      try {
        if (!StringUtil.isEmpty(getLanguage())) {
          applyLocale(getLanguage());
        }
      } catch (Exception ex) {
        try {
          applyLocale(getBaseLanguage());
        } catch(Exception exx){

        }
      }

    }


  }

  @Override
  public void onCreate(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onCreate(owner);
  }

  @Override
  public void onPause(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onPause(owner);
  }

  @Override
  public void onStop(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStop(owner);
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onDestroy(owner);
  }

  @Override
  public void onStart(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStart(owner);

    // Show the app open ad over the current activity, if there is one.
    if(currentActivity != null) {
      appOpenAdManager.showAdIfAvailable(currentActivity);
    }
  }

  /**
   * Returns "" for a missing key and for any failure, OutOfMemoryError included, so callers
   * receive a string rather than an exception.
   */
  public String getPref(String key) {
    try {

      SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);

      return prefs.getString(key, "");
    } catch (OutOfMemoryError ex) {
    } catch (Exception ex) {
    }
    return "";
  }

  public String getBaseLanguage() {
    return getPref("sBaseLng");
  }

  public String getLanguage() {
    return getPref("sLanguage");
  }

  /**
   * ActivityLifecycleCallback methods.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {
    // The reference is cleared only if the destroyed activity is the one being tracked, so
    // destroying an older activity does not lose the current one.
    currentActivity = (currentActivity == activity) ? null : currentActivity;
  }

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override
  public void onActivityStarted(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onCreate() {
    super.onCreate();

    // Registering first means the activities that start from now on are tracked for the ad
    // display.
    registerActivityLifecycleCallbacks(this);

    // Initialize the Mobile Ads SDK.
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {}
    });

    // The manager is created and starts loading before the process observer is added below, so
    // onStart always finds appOpenAdManager non-null.
    appOpenAdManager = new AppOpenAdManager(this);
    appOpenAdManager.loadAd();

    // The app registers as a process-wide lifecycle observer. Its callbacks forward to the interface defaults, and onStart
    // additionally shows the app-open ad.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


    try {
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    } catch(Exception ex) {

    }

    SdkSetup.configure(false);

  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }
}
