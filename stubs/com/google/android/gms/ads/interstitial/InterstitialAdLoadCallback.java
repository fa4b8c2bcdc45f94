// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback, which no registry serves:
// told by InterstitialAd.load whether the ad loaded.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Both callback methods are abstract in this stub, so a subclass must override both, unlike the
 * SDK, where they are inherited from AdLoadCallback with empty bodies.
 */
public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd interstitialAd);

    public abstract void onAdFailedToLoad(LoadAdError loadAdError);
}
