/*
 * Handles taps on a row's play button by starting, switching or stopping the preview through the
 * adapter, then selecting that row. The adapter's busy flag blocks a second tap while one is being
 * handled. Because busy is still set when selectSound runs, it also keeps selectSound from
 * stopping the sound that was just started.
 */
package app.alarm.ui;

import android.view.View;

// 各行の「PLAY」ボタンのOnClickListener

public class PlaySoundClickListener implements View.OnClickListener {

    public final SoundListAdapter adapter;
    public final int position;

    public PlaySoundClickListener(SoundListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (!adapter.busy) {
            adapter.busy = true;
            adapter.alarmType = adapter.prefs.getInt("alarmType", 0);
            // The comparison uses the saved selection for the current type (alarmPosition for type
            // 0, otherwise musicPosition), not playingPosition.
            adapter.selectedIndex = (adapter.alarmType == 0 ? adapter.alarmPosition : adapter.musicPosition);
            if (adapter.playing) {
                if (adapter.selectedIndex != position) {
                    if (AudioHolder.mediaPlayer != null) {
                        if (AudioHolder.mediaPlayer.isPlaying()) {
                            AudioHolder.mediaPlayer.stop();
                        }
                        // Switching rows releases the old player here without abandoning audio
                        // focus, and playing stays true.
                        AudioHolder.mediaPlayer.reset();
                        AudioHolder.mediaPlayer.release();
                        AudioHolder.mediaPlayer = null;
                    }
                    adapter.playSound(position);
                } else {
                    adapter.stopSound();
                    adapter.playing = false;
                }
            } else {
                adapter.playSound(position);
                adapter.playing = true;
            }
            SoundListAdapter.selectSound(adapter, position);
            adapter.busy = false;
        }
    }

}
