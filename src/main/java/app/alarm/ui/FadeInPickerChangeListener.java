/*
 * Gives a live preview for the fade-in picker: the activity's label is redrawn while the user
 * scrolls. The value becomes fadeInSeconds only when FadeInOkListener runs.
 */
package app.alarm.ui;

import android.widget.NumberPicker;

import com.raltelio.talkalarmclock.AlarmActivity;

public class FadeInPickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final AlarmActivity activity;

    public FadeInPickerChangeListener(AlarmActivity activity) {
        this.activity = activity;
    }

    /**
     * Refreshes the label on every scroll; fadeInSeconds is left unchanged.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        activity.updateFadeInSecondsLabel();
    }
}
