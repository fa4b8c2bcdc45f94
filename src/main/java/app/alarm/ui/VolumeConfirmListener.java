/*
 * When the volume dialog is confirmed, converts the seek bar position into a percent of maxVolume
 * and applies it to alarmVolume, the label and the dataChanged flag. A result of 0 percent first
 * asks for confirmation in a second dialog, which applies the same update only on OK.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.R;

// 音量設定した時
// 音量( 0 %)になるようなら警告メッセージ

public class VolumeConfirmListener implements DialogInterface.OnClickListener {

    public final AlarmActivity activity;

    public VolumeConfirmListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0%の場合は確認ダイアログを表示
        if ((int) ((double) activity.volumeSeekBar.getProgress() / (double) activity.maxVolume * 100.0) == 0) {
            // 確認ダイアログ
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity.activityContext, R.style.Dialog);
            dialogBuilder.setTitle(R.string.volume0_title);
            dialogBuilder.setMessage(R.string.volume0_message);
            dialogBuilder.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The seek bar is read again when OK is tapped, rather than reusing the value
                    // tested above.
                    activity.alarmVolume = (int) ((double) activity.volumeSeekBar.getProgress() / (double) activity.maxVolume * 100.0);
                    activity.volumeLabel = activity.findViewById(R.id.t_volume_value);
                    activity.volumeLabel.setText(activity.alarmVolume + activity.getString(R.string.percent));
                    activity.dataChanged = true;
                }
            });
            // Cancel, or dismissing the dialog, leaves alarmVolume and dataChanged unchanged.
            dialogBuilder.setNegativeButton(activity.getString(R.string.cancel_name), null);
            dialogBuilder.setCancelable(true);
            dialogBuilder.show();
        } else {
            activity.alarmVolume = (int) ((double) activity.volumeSeekBar.getProgress() / (double) activity.maxVolume * 100.0);
            activity.volumeLabel = activity.findViewById(R.id.t_volume_value);
            activity.volumeLabel.setText(activity.alarmVolume + activity.getString(R.string.percent));
            activity.dataChanged = true;
        }
    }

}
