// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, which no registry serves:
// told by InterstitialAd.show when the ad has been dismissed. The screens extend it and call super.
package com.google.android.gms.ads;

/**
 * Only the dismissed hook exists here; the SDK's class has others.
 */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
