/*
 * Inverts the activity's Monday checkbox on each click. Only the box state changes here, and the
 * activity's dataChanged flag is left as it is.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class MondayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public MondayToggleListener(AlarmActivity activity) {
        this.activity = activity;
    }

    /**
     * Flips mondayCheck, so a tap on this view works like a tap on the box.
     */
    @Override
    public void onClick(View v) {
        if(activity.mondayCheck.isChecked())
            activity.mondayCheck.setChecked(false);
        else
            activity.mondayCheck.setChecked(true);
    }
}
