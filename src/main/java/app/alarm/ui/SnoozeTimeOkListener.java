/*
 * Works with SnoozePickerChangeListener. That listener only redraws a label, so snoozeTime changes
 * only when this handler runs.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * On confirm, copies the picker value into snoozeTime, refreshes its label and marks the alarm
 * as edited.
 */
public class SnoozeTimeOkListener implements DialogInterface.OnClickListener {

    public final AlarmActivity activity;

    public SnoozeTimeOkListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int btn) {
        activity.snoozeTime = activity.snoozePicker.getValue();
        activity.updateSnoozeTimeLabel();
        activity.dataChanged = true;
    }
}
