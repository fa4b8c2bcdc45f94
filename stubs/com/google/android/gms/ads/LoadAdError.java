// Stand-in for the Google Mobile Ads SDK's LoadAdError, which no registry serves: what a failed
// load reports. The stand-in loads never fail, so nothing here makes one.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    /**
     * Takes only a message, unlike the SDK's error.
     */
    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
