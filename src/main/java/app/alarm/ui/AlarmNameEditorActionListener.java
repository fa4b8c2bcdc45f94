/*
 * Swallows every editor action from the field it is attached to. The activity passed to the
 * constructor is not kept, so the listener holds no state and changes nothing.
 */
package app.alarm.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.raltelio.talkalarmclock.AlarmActivity;

public class AlarmNameEditorActionListener implements TextView.OnEditorActionListener {
    public AlarmNameEditorActionListener(AlarmActivity alarmActivity) {
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Reports every editor action as handled, so TextView's default handling of the action is
        // skipped.
        return true;
    }
}
