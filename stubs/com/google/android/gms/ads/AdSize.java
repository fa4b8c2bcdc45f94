// Stand-in for the Google Mobile Ads SDK's AdSize, which no registry serves: the anchored adaptive
// banner size for a width in dp. Its height scales the 320 x 50 dp banner to the width, kept
// between 50 and 90 dp: 320 dp gives 50 dp, 411 dp gives 64 dp (168 px at density 2.625).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * The context is ignored here; the SDK also uses it to read the device.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.round(width * 50f / 320f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }

    /** The height in pixels at the context's display density; AdView sizes its placeholder so. */
    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
