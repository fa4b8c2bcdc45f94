/*
 * Dialog button listener whose click does nothing; the constructor takes an AlarmActivity but does
 * not store it.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class EmptyAlarmDialogListener implements DialogInterface.OnClickListener {

    public EmptyAlarmDialogListener(AlarmActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int btn) {}
}
