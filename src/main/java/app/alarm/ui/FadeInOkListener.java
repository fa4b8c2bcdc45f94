/*
 * OK handler of the fade-in dialog that moves the picker's value into the activity's setting.
 * FadeInPickerChangeListener only redraws a label, so nothing is applied before OK.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class FadeInOkListener implements DialogInterface.OnClickListener {
    public final AlarmActivity activity;

    public FadeInOkListener(AlarmActivity activity) {
        this.activity = activity;
    }

    /**
     * Applies the picker value to fadeInSeconds, refreshes its label and marks the alarm as
     * changed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.fadeInSeconds = activity.fadeInPicker.getValue();
        activity.updateFadeInLabel();
        activity.dataChanged = true;
    }
}
