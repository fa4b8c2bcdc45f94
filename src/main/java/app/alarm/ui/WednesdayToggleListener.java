/*
 * Click listener holding the alarm editor; each click inverts activity.wednesdayCheck from checked
 * to unchecked and back, touching no other state.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class WednesdayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public WednesdayToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips wednesdayCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.wednesdayCheck.isChecked()){
            // setChecked notifies the checkbox's own change listener, if one is set, whenever the
            // state actually changes.
            activity.wednesdayCheck.setChecked(false);
        } else {
            activity.wednesdayCheck.setChecked(true);
        }
    }
}
