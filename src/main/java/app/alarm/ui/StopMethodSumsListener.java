/*
 * Stop method option paired with StopMethodNumberListener, differing only in the second argument:
 * 3 here, 4 there. It writes neither stopMethod nor dataChanged.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Calls the activity's showQuestionDialog with 0 and 3, then closes this dialog.
 */
public class StopMethodSumsListener implements View.OnClickListener {

    public final AlarmActivity activity;
    public final AlertDialog dialog;

    public StopMethodSumsListener(AlarmActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.showQuestionDialog(0, 3);
        dialog.dismiss();
    }
}
