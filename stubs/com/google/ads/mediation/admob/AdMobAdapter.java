// Stand-in for the Google Mobile Ads SDK's AdMobAdapter, which no registry serves: the screens only
// name its class, as the key of the "npa" extras in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

/**
 * Holds no adapter code here, unlike the SDK's class.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
