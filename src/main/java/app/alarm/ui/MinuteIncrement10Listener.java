/*
 * Moves the alarm time picker forward by ten minutes from pickerHour and pickerMinute, carrying
 * into the next hour past 59 and wrapping hour 24 to 0. The result is stored in the activity's
 * value fields and then set on timePicker.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class MinuteIncrement10Listener implements View.OnClickListener {

    public final AlarmActivity activity;

    public MinuteIncrement10Listener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // 10分進める
        activity.pickerMinuteValue = activity.pickerMinute + 10;
        if (activity.pickerMinuteValue > 59) {
            // 1時間進める
            activity.pickerHourValue = activity.pickerHour + 1;
            // 23時を超えたら0時に戻す
            if (activity.pickerHourValue > 23) activity.pickerHourValue = activity.pickerHourValue - 24;
            // Example: 23:55 gives 65 minutes and hour 24, which become 0:05.
            activity.pickerMinuteValue = activity.pickerMinuteValue - 60;
        } else {
            activity.pickerHourValue = activity.pickerHour;
        }
        activity.timePicker.setCurrentHour(activity.pickerHourValue);
        activity.timePicker.setCurrentMinute(activity.pickerMinuteValue);
    }

}
