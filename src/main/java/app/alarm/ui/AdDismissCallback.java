/*
 * Closes the owning settings screen once the user dismisses a full-screen ad, after the base
 * callback has run.
 */
package app.alarm.ui;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.raltelio.talkalarmclock.SettingActivity;

public class AdDismissCallback extends FullScreenContentCallback {

    public final SettingActivity owner;

    public AdDismissCallback(SettingActivity owner) {
        this.owner = owner;
    }

    /** Called when dismissed. */
    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();

        // Finishing only here keeps the settings screen open until the ad is gone.
        owner.finish();
    }
}
