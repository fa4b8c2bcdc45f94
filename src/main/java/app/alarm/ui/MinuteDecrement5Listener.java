/*
 * Moves the alarm time picker back by five minutes, borrowing an hour when the minutes fall below
 * zero and wrapping hour 0 back to 23. The result goes into pickerHourValue and pickerMinuteValue
 * and then onto timePicker.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class MinuteDecrement5Listener implements View.OnClickListener {

    public final AlarmActivity activity;

    public MinuteDecrement5Listener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // 5分戻す
        activity.pickerMinuteValue = activity.pickerMinute - 5;
        if (activity.pickerMinuteValue < 0) {
            // 1時間戻す
            activity.pickerHourValue = activity.pickerHour - 1;
            // 0時より前なら前日の時刻にする
            if (activity.pickerHourValue < 0) activity.pickerHourValue = 24 + activity.pickerHourValue;
            // Example: 0:03 gives -2 minutes and hour -1, which become 23 and 58, that is 23:58.
            activity.pickerMinuteValue = 60 + activity.pickerMinuteValue;
        } else {
            activity.pickerHourValue = activity.pickerHour;
        }
        activity.timePicker.setCurrentHour(activity.pickerHourValue);
        activity.timePicker.setCurrentMinute(activity.pickerMinuteValue);
    }

}
