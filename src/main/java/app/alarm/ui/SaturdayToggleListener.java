/*
 * Inverts the activity's Saturday checkbox on each click. The box is read and then set to the
 * opposite, so two clicks leave it as it was. dataChanged is not touched here.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SaturdayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public SaturdayToggleListener(AlarmActivity alarmActivity) {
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
