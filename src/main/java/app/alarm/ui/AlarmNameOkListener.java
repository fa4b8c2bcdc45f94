/*
 * OK handler of the alarm name dialog. It reads the activity's input field and writes the result
 * back to the activity's name, label and change flag.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmNameOkListener implements DialogInterface.OnClickListener {
    /**
     * The handler reads and writes this activity's public fields directly and keeps no copy of
     * them.
     */
    public final AlarmActivity activity;
    public AlarmNameOkListener(AlarmActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Copies the input as typed, an empty string included, to alarmName and its label, and
        // marks data changed.
        activity.alarmName = activity.alarmNameInput.getText().toString();
        activity.alarmNameLabel.setText(activity.alarmName);
        activity.dataChanged = true;
    }
}
