/*
 * Chooses between forcing an immediate update and showing the rating prompt once the store's
 * update info arrives. The immediate flow starts only when three things hold: an update is
 * available, its staleness in days is known and past a limit set by the activity's wifiConnected
 * flag, and the immediate type is allowed. Every other outcome goes to the activity's
 * checkRatingPrompt.
 */
package app.alarm.ui;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.raltelio.talkalarmclock.MainActivity;

public final class UpdateAvailableListener implements OnSuccessListener<AppUpdateInfo> {

    public final MainActivity activity;

    public UpdateAvailableListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(AppUpdateInfo updateInfo) {

        int updateStatus = updateInfo.updateAvailability();
        // Within this branch the staleness Integer is unboxed by the > comparisons, so the null
        // check must come first. Because && binds tighter than ||, the rule reads (Wi-Fi and over
        // 31 days) or (no Wi-Fi and over 46 days), so 40 stale days starts the update on Wi-Fi but
        // not off it.
        if (updateStatus == UpdateAvailability.UPDATE_AVAILABLE) {
            // A null staleness means no day count is known, which leads to the rating prompt.
            if (updateInfo.clientVersionStalenessDays() != null &&
                    (activity.wifiConnected && updateInfo.clientVersionStalenessDays() > 31
                            || !activity.wifiConnected && updateInfo.clientVersionStalenessDays() > 46)) {
                // The flow starts only if the store allows this update type.
                if (updateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
                    try {
                        // Request code 2 is the same one UpdateInProgressListener passes when it
                        // resumes the flow.
                        activity.appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, activity, 2);
                    } catch (IntentSender.SendIntentException e) {
                        // A failed launch is only printed; no rating prompt follows on this path.
                        e.printStackTrace();
                    }
                } else {
                    // Every path that does not start the update checks the rating prompt.
                    activity.checkRatingPrompt();
                }
            } else {
                activity.checkRatingPrompt();
            }
        } else {
            this.activity.checkRatingPrompt();
        }
    }

}
