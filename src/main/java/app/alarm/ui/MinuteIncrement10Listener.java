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
        activity.unusedQuestion = activity.pickerMinute + 10;
        // An hour carries past 59. For example, 23:55 gives 65, so the hour becomes 24, which
        // wraps to 0, and the minute becomes 5.
        if (activity.unusedQuestion > 59) {
            // 1時間進める
            activity.unusedHour = activity.pickerHour + 1;
            // 23時を超えたら0時に戻す
            if (activity.unusedHour > 23) activity.unusedHour = activity.unusedHour - 24;
            activity.unusedQuestion = activity.unusedQuestion - 60;
        } else {
            activity.unusedHour = activity.pickerHour;
        }
        activity.timePicker.setCurrentHour(activity.unusedHour);
        activity.timePicker.setCurrentMinute(activity.unusedQuestion);
    }

}
