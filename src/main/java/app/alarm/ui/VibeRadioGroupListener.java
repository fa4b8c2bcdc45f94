/*
 * A radio-group change listener for the alarm editor; the vibration choice is applied by
 * VibeTypeOkListener when the dialog's OK is pressed.
 */
package app.alarm.ui;

import android.widget.RadioGroup;

import com.raltelio.talkalarmclock.AlarmActivity;

public class VibeRadioGroupListener implements RadioGroup.OnCheckedChangeListener {

    public VibeRadioGroupListener(AlarmActivity alarmActivity) {
    }

    /**
     * Ignores checked changes and keeps no reference to the activity.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    }
}
