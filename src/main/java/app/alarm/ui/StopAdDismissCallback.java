/*
 * Attached to a loaded stop-screen interstitial and, on dismissal, sets StopActivity's ad field
 * back to null.
 */
package app.alarm.ui;

import com.google.android.gms.ads.FullScreenContentCallback;

public class StopAdDismissCallback extends FullScreenContentCallback {
    public final StopAdLoadCallback loadCallback;
    public StopAdDismissCallback(StopAdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }
    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        // The activity is reached through the load callback, which holds the only reference to it.
        this.loadCallback.activity.interstitialAd = null;
    }
}
