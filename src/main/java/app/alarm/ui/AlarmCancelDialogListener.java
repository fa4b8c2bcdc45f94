/*
 * Dialog click listener whose constructor discards the given activity and whose onClick does
 * nothing of its own.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmCancelDialogListener implements DialogInterface.OnClickListener {
    public AlarmCancelDialogListener(AlarmActivity activity) {
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
