/*
 * Keeps the snooze minute label in step with the picker while it scrolls. snoozeTime itself is set
 * only when SnoozeTimeOkListener runs.
 */
package app.alarm.ui;

import android.widget.NumberPicker;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Refreshes the snooze minute label on every picker change; the old and new values are not used.
 */
public class SnoozePickerChangeListener implements NumberPicker.OnValueChangeListener {

    public final AlarmActivity activity;

    public SnoozePickerChangeListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        activity.updateSnoozeMinuteLabel();
    }
}
