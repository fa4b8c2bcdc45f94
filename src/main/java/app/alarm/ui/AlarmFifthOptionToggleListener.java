package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmFifthOptionToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public AlarmFifthOptionToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips fifthOptionCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.fifthOptionCheck.isChecked()){
            activity.fifthOptionCheck.setChecked(false);
        } else {
            activity.fifthOptionCheck.setChecked(true);
        }
    }
}
