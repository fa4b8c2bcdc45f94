/*
 * Commits the picker time as the alarm time, refreshes its label and marks the form as edited.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class TimePickerDialogListener implements DialogInterface.OnClickListener {

    public final AlarmActivity activity;

    public TimePickerDialogListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hour = activity.timePicker.getCurrentHour();
        activity.minute = activity.timePicker.getCurrentMinute();
        activity.updateTimeLabel();
        activity.dataChanged = true;
    }
}
