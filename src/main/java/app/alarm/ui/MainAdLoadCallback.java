/*
 * Receives the interstitial load result for MainActivity. On success it stores the ad in the
 * activity and attaches a dismissal callback. On failure it logs the error and clears the
 * activity's ad field.
 */
package app.alarm.ui;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.raltelio.talkalarmclock.MainActivity;

/**
 * Stores the interstitial ad once it has loaded.
 */
public class MainAdLoadCallback extends InterstitialAdLoadCallback{

    public final MainActivity activity;
    public MainAdLoadCallback(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onAdLoaded(InterstitialAd ad) {
        activity.interstitialAd = ad;
        Log.i("MainActivity", "onAdLoaded");
        // Passing this lets the dismissal callback reach the same activity and clear the field it
        // set here.
        activity.interstitialAd.setFullScreenContentCallback(new MainAdDismissCallback(this));
    }
    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        Log.i("MainActivity", adError.getMessage());
        // After a failed load the field is null, so it never keeps an ad from an earlier load.
        activity.interstitialAd = null;
    }
}
