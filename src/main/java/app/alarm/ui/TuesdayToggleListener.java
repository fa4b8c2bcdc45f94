/*
 * Inverts the activity's Tuesday checkbox on each click. Only the box state changes here, and
 * dataChanged is left as it is.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class TuesdayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public TuesdayToggleListener(AlarmActivity activity) {
        this.activity = activity;
    }

    /**
     * Flips tuesdayCheck, so a tap on this view works like a tap on the box.
     */
    @Override
    public void onClick(View v) {
        if(activity.tuesdayCheck.isChecked())
            activity.tuesdayCheck.setChecked(false);
        else
            activity.tuesdayCheck.setChecked(true);
    }
}
