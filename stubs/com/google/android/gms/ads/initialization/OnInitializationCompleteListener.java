// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, which no registry
// serves: told by MobileAds.initialize that the SDK is ready.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
