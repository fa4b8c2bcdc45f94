/*
 * Inverts talkDateCheck when its view is clicked. Only the box changes; TalkWordOkListener reads
 * it into talkDateFlg on OK.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Click handler that flips the activity's talkDateCheck box on every click.
 */
public class TalkDateToggleListener implements View.OnClickListener {

    public final AlarmActivity activity;

    public TalkDateToggleListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.talkDateCheck.setChecked(
                !activity.talkDateCheck.isChecked());
    }
}
