/*
 * Inverts talkAlarmNameCheck when its view is clicked. TalkWordOkListener later copies the box
 * into talkAlarmNameFlg, so nothing is kept until that OK.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Click handler that flips the activity's talkAlarmNameCheck box on every click.
 */
public class TalkAlarmNameToggleListener implements View.OnClickListener {

    public final AlarmActivity activity;

    public TalkAlarmNameToggleListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.talkAlarmNameCheck.setChecked(
                !activity.talkAlarmNameCheck.isChecked());
    }
}
