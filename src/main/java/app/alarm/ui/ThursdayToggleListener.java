/*
 * Inverts the activity's Thursday checkbox on each click. The box is read and then set to the
 * opposite, and dataChanged is not set here.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class ThursdayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public ThursdayToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips thursdayCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.thursdayCheck.isChecked()){
            activity.thursdayCheck.setChecked(false);
        } else {
            activity.thursdayCheck.setChecked(true);
        }
    }
}
