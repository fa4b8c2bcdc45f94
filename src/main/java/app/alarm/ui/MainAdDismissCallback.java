/*
 * Registered on each loaded main-screen interstitial and, on dismissal, clears the activity's ad
 * reference through the load callback that created it.
 */
package app.alarm.ui;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Clears the interstitial ad once it has been dismissed.
 */
public class MainAdDismissCallback extends FullScreenContentCallback {

    public final MainAdLoadCallback loadCallback;
    public MainAdDismissCallback(MainAdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }
    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        // Once this runs, the activity holds no ad until a later successful load stores another.
        this.loadCallback.activity.interstitialAd = null;
    }
}
