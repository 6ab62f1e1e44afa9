// Stand-in for a helper of the Google Mobile Ads SDK that the app calls: it does nothing.
package com.google.android.gms.ads.internal.util;

public class l_2 {
    public static void a() {
    }
}
