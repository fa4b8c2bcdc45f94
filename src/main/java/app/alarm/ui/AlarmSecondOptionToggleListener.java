package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmSecondOptionToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public AlarmSecondOptionToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips secondOptionCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.secondOptionCheck.isChecked()){
            activity.secondOptionCheck.setChecked(false);
        } else {
            activity.secondOptionCheck.setChecked(true);
        }
    }
}
