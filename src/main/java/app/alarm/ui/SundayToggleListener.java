/*
 * Inverts the activity's Sunday checkbox on each click. The box is read and then set to the
 * opposite, and no other field of the activity is changed here.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SundayToggleListener implements View.OnClickListener {
    public final AlarmActivity activity;

    public SundayToggleListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override
    public void onClick(View view) {
        // Flips sundayCheck whatever view was clicked, so the attached view works as a tap
        // target for it.
        if (activity.sundayCheck.isChecked()){
            activity.sundayCheck.setChecked(false);
        } else {
            activity.sundayCheck.setChecked(true);
        }
    }
}
