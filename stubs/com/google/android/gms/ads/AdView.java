// Stand-in for the Google Mobile Ads SDK's AdView, which no registry serves: a banner view that,
// on loadAd, shows a plain grey "Ad" placeholder of its AdSize's height, so the ad frame gets a
// real height and the screens' layout listeners that record it run.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Like the SDK, refuses to load before the ad unit id and the size are set. */
    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // The SDK fetches an ad asynchronously; this stub adds a fixed placeholder at once, within
        // the call.
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                adSize.getHeightInPixels(getContext())));
    }
}
