// Stand-in for the app-open ad manager on the Google Mobile Ads SDK: no ad ever loads, so none is shown.
package ads;

import android.app.Activity;
import android.app.Application;

public class AppOpenAdManager {
    public AppOpenAdManager(Application application) {
    }

    public void loadAd() {
    }

    public void showAdIfAvailable(Activity activity) {
    }
}
