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
        activity.unusedQuestion = activity.pickerMinute - 5;
        // An hour is borrowed when the minute goes negative. For example, 0:03 gives hour -1,
        // which becomes 23, and minute -2, which becomes 58.
        if (activity.unusedQuestion < 0) {
            // 1時間戻す
            activity.unusedHour = activity.pickerHour - 1;
            // 0時より前なら前日の時刻にする
            if (activity.unusedHour < 0) activity.unusedHour = 24 + activity.unusedHour;
            activity.unusedQuestion = 60 + activity.unusedQuestion;
        } else {
            activity.unusedHour = activity.pickerHour;
        }
        activity.timePicker.setCurrentHour(activity.unusedHour);
        activity.timePicker.setCurrentMinute(activity.unusedQuestion);
    }

}
