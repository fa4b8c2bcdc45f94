/*
 * Stop method option that stores 0; StopMethodConfirmListener stores 1 instead. The label is
 * refreshed before the dismiss, so it already shows the new choice when the dialog closes.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Sets stopMethod to 0, refreshes its label, marks the alarm as edited and closes the dialog.
 */
public class StopMethodTapListener implements View.OnClickListener {

    public final AlarmActivity activity;
    public final AlertDialog dialog;

    public StopMethodTapListener(AlarmActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.stopMethod = 0;
        activity.updateStopMethodLabel();
        activity.dataChanged = true;
        dialog.dismiss();
    }
}
