/*
 * Resumes an immediate update the app had already started, once the store's update info arrives,
 * by relaunching the flow through the activity's appUpdateManager with the activity as host.
 */
package app.alarm.ui;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.raltelio.talkalarmclock.MainActivity;

public final class UpdateInProgressListener implements OnSuccessListener<AppUpdateInfo> {

    /**
     * Supplies both the update manager and the Activity the flow runs over.
     */
    public final MainActivity activity;

    public UpdateInProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(AppUpdateInfo updateInfo) {
        int updateStatus = updateInfo.updateAvailability();
        // Only an update already in progress is resumed; any other status does nothing.
        if (updateStatus == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // Uses the IMMEDIATE type and request code 2, matching the call
            // UpdateAvailableListener makes for a fresh update.
            try {
                // Failing to send the intent is only logged; no fallback runs.
                activity.appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, activity, 2);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

}
