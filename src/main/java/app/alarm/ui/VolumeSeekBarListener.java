/*
 * Tracks the volume seek bar. Each change shows the new percent of maxVolume, and while a test
 * sound is playing it also sets that level on the activity's audio stream, so the level is heard
 * while dragging.
 */
package app.alarm.ui;

import android.widget.SeekBar;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.R;

// 音量の設定

public class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final AlarmActivity activity;
    public int startProgress;

    public VolumeSeekBarListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int volume = (int) ((double) activity.volumeSeekBar.getProgress() / (double) activity.maxVolume * 100.0);
        activity.volumePercentLabel.setText(volume + activity.getString(R.string.percent));
        // 音量のテスト
        if (activity.testPlaying) {
            // The percent is converted back into a stream level with rounding: maxVolume 15 and
            // progress 7 give 46 percent, then 15*46/100+0.5 = 7.4, so level 7.
            activity.volumeLevel = (int) ((double) activity.maxVolume * volume / 100.0 + 0.5);
            activity.audioManager.setStreamVolume(activity.streamType, activity.volumeLevel, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startProgress = activity.volumeSeekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.volumeSeekBar.getProgress();
    }

}
