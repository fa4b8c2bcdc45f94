// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry serves: the request the
// screens build (with the "npa" extras when ads are not personalized) and hand to AdView.loadAd and
// InterstitialAd.load. The placeholder ads serve the same whatever the extras say.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /** The extras are accepted for the given adapter; the placeholder ads do not use them. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            // Drops the extras, which the SDK's builder keeps for the named adapter.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
