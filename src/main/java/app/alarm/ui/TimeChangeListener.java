/*
 * Copies the time picker's hour and minute into the activity's fields on each change.
 */
package app.alarm.ui;

import android.widget.TimePicker;

import com.raltelio.talkalarmclock.AlarmActivity;

public class TimeChangeListener implements TimePicker.OnTimeChangedListener {

    public final AlarmActivity activity;

    public TimeChangeListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Reads the values from the activity's own picker rather than from the callback's
        // arguments.
        activity.pickerHour = activity.timePicker.getCurrentHour();
        activity.pickerMinute = activity.timePicker.getCurrentMinute();
    }
}
