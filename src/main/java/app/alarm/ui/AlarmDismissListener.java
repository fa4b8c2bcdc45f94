/*
 * When the dialog closes by any means, stops the alarm sound if a test playback is running, so the
 * preview does not outlast the dialog.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.AlarmActivity;

// ダイアログが閉じられた時、テスト再生中なら停止

public class AlarmDismissListener implements DialogInterface.OnDismissListener {

    public final AlarmActivity activity;

    public AlarmDismissListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.testPlaying) activity.stopAlarmSound();
    }

}
