/*
 * OK handler of the talk word dialog. It turns the two checkbox states, set by the toggle
 * listeners, into talkAlarmNameFlg and talkDateFlg; until it runs, both flags keep their earlier
 * values.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

public class TalkWordOkListener implements DialogInterface.OnClickListener {
    public final AlarmActivity activity;

    public TalkWordOkListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Copies both checkbox states into the flags first, then refreshes the talk label and sets
        // dataChanged.
        activity.talkAlarmNameFlg = activity.talkAlarmNameCheck.isChecked();
        activity.talkDateFlg = activity.talkDateCheck.isChecked();
        activity.updateTalkWordLabel();
        activity.dataChanged = true;
    }
}
