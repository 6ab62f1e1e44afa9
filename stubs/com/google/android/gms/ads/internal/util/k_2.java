// Stand-in for a helper of the Google Mobile Ads SDK that the app calls: it creates a notification channel.
package com.google.android.gms.ads.internal.util;

import android.app.NotificationChannel;

public class k_2 {
    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
