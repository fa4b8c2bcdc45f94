/*
 * Receives the interstitial load result for StopActivity, working the same way as the main-screen
 * callback. A loaded ad is stored and given a dismissal callback. A failure is logged and leaves
 * the field null.
 */
package app.alarm.ui;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.raltelio.talkalarmclock.StopActivity;

public class StopAdLoadCallback extends InterstitialAdLoadCallback {
    public final StopActivity activity;
    public StopAdLoadCallback(StopActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onAdLoaded(InterstitialAd ad) {
        activity.interstitialAd = ad;
        Log.i("StopActivity", "onAdLoaded");
        // StopAdLoadCallback.this is the same object as this here; the dismissal callback uses it
        // to reach this activity.
        activity.interstitialAd.setFullScreenContentCallback(new StopAdDismissCallback(StopAdLoadCallback.this));
    }
    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        Log.i("StopActivity", adError.getMessage());
        activity.interstitialAd = null;
    }
}
