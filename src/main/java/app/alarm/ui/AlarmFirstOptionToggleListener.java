package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmFirstOptionToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public AlarmFirstOptionToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips firstOptionCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.firstOptionCheck.isChecked()){
            activity.firstOptionCheck.setChecked(false);
        } else {
            activity.firstOptionCheck.setChecked(true);
        }
    }
}
