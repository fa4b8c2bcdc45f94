/*
 * Stop method option that asks the activity for a question dialog with 0 and 4; stopMethod and
 * dataChanged are not written here. The snooze options pass 1 with the same second values.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

public class StopMethodNumberListener implements android.view.View.OnClickListener {

    public final AlarmActivity activity;
    public final AlertDialog dialog;

    public StopMethodNumberListener(AlarmActivity activity,
                                     AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The question dialog opens before this one closes; each option listener passes its own
        // argument pair.
        activity.showQuestionDialog(0, 4);
        dialog.dismiss();
    }
}
