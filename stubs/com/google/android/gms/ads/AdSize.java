// Stand-in for the Google Mobile Ads SDK: a banner size, which no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * Unlike the SDK, the returned size has no width or height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
