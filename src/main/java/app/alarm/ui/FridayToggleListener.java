/*
 * Inverts the activity's Friday checkbox on each click. Only the box state changes here; no other
 * field is set and dataChanged is not touched.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class FridayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public FridayToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips fridayCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.fridayCheck.isChecked()){
            activity.fridayCheck.setChecked(false);
        } else {
            activity.fridayCheck.setChecked(true);
        }
    }
}
