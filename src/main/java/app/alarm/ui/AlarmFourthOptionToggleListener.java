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
        // Flips fourthOptionCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.fourthOptionCheck.isChecked()){
            activity.fourthOptionCheck.setChecked(false);
        } else {
            activity.fourthOptionCheck.setChecked(true);
        }
    }
}
