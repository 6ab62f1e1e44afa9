// Stand-in for the Google Mobile Ads SDK: the status handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

/**
 * Unlike the SDK's type, this has no getAdapterStatusMap.
 */
public class InitializationStatus {
}
