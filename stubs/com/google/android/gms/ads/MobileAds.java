// Stand-in for the Google Mobile Ads SDK's MobileAds, which no registry serves: initialize has
// nothing to set up here, so it reports completion to its listener straight away.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Runs inside initialize itself, whereas the SDK calls back after its adapters start.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
