package app.alarm.ui;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.raltelio.talkalarmclock.MainActivity;

import java.util.Objects;

public final class UpdateInProgressListener implements OnSuccessListener {

    public final MainActivity activity;

    public UpdateInProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object obj) {
        MainActivity activity = this.activity;
        // The task result is an AppUpdateInfo, so the cast holds for this listener.
        AppUpdateInfo updateInfo = (AppUpdateInfo) obj;
        Objects.requireNonNull(activity);

        int updateStatus = updateInfo.updateAvailability();
        // Only availability status 3 starts the flow here; any other status does nothing.
        if (updateStatus == 3) {
            try {
                // Failing to send the intent is only logged; no fallback runs.
                activity.appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 2);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

}
