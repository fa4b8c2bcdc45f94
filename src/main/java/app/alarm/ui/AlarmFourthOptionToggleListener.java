package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmFourthOptionToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public AlarmFourthOptionToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips saturdayCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.saturdayCheck.isChecked()){
            activity.saturdayCheck.setChecked(false);
        } else {
            activity.saturdayCheck.setChecked(true);
        }
    }
}
