/*
 * Option button of the snooze method dialog that sets the activity's snoozeMethod to 1.
 * SnoozeMethodTapListener sets 0, while the number and sums options open a question dialog
 * instead.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SnoozeMethodConfirmListener implements android.view.View.OnClickListener {

    public final AlarmActivity activity;
    public final AlertDialog dialog;

    public SnoozeMethodConfirmListener(AlarmActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The label is refreshed before the dialog closes, and dataChanged marks the edit as not
        // yet saved.
        activity.snoozeMethod = 1;
        activity.updateSnoozeMethodLabel();
        activity.dataChanged = true;
        dialog.dismiss();
    }
}
