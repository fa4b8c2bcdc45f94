/*
 * Backs the RecyclerView list of selectable sounds, where each row has a radio button and a play
 * or stop button. The chosen sound's uri and position are saved in the default SharedPreferences
 * under separate keys for the alarm type and the music type, and the constructor reads them back.
 * Row listeners call selectSound, playSound and stopSound, and they share the public flags
 * binding, playing and busy to tell user actions from automatic ones.
 */
package app.alarm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.io.IOException;
import java.util.ArrayList;

public class SoundListAdapter extends RecyclerView.Adapter {

    public ArrayList<SoundData> items;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public String alarmSoundUri;
    public String musicSoundUri;
    /**
     * True only while onBindViewHolder sets a row's views, so selectSound skips any listener calls
     * this triggers.
     */
    public boolean binding;
    public int alarmType;
    public int alarmPosition;
    public int musicPosition;
    public boolean playing = false;
    /**
     * Set by the play button listener for the length of its handling; while it is set, selectSound
     * does not stop playback.
     */
    public boolean busy = false;
    /**
     * Row index passed to the last playSound call; together with playing, it picks which row shows
     * the stop icon.
     */
    public int playingPosition;
    public int selectedIndex;

    public SoundListAdapter(ArrayList<SoundData> items) {
        this.items = items;
        playing = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(Globals.storageContext);
        prefsEditor = prefs.edit();
        alarmSoundUri = prefs.getString("alarmSound", "");
        musicSoundUri = prefs.getString("musicSound", "");
        alarmPosition = prefs.getInt("alarmPosition", 0);
        musicPosition = prefs.getInt("musicPosition", 0);
    }

    public class SoundViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public RadioButton radio;
        public TextView title;
        public ImageButton playButton;

        public SoundViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.row_layout);
            radio = itemView.findViewById(R.id.rb_sound);
            title = itemView.findViewById(R.id.t_sound_name);
            playButton = itemView.findViewById(R.id.ib_play);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.sound_row, parent, false);
        return new SoundViewHolder(itemView);
    }

    /**
     * Marks position as the chosen sound for the current type, moves the selected mark off the
     * previous row, saves the uri and position to preferences, and redraws every row. Example:
     * with type 0 and alarmPosition 2, tapping row 5 unmarks item 2, saves item 5's uri and 5, and
     * sets alarmPosition to 5.
     */
    public static void selectSound(SoundListAdapter adapter, int position) {
        if (!adapter.binding) {
            adapter.alarmType = adapter.prefs.getInt("alarmType", 0);   // アラームまたは音楽
            if (adapter.playing) {  // すでに再生中の場合
                if (!adapter.busy) {    // 再生アイテムがユーザーに選ばれたとき(自動処理以外)
                    // A user selection of a row other than the saved one stops the preview; the
                    // play button's own call arrives with busy set and skips this.
                    if ((adapter.alarmType == 0 ? adapter.alarmPosition : adapter.musicPosition) != position) {
                        adapter.stopSound();
                        adapter.playing = false;
                    }
                }
            }
            if (adapter.alarmType == 0) {
                adapter.items.get(adapter.alarmPosition).selected = false;
                adapter.alarmSoundUri = adapter.items.get(position).uri.toString();
                adapter.prefsEditor.putString("alarmSound", adapter.alarmSoundUri);
                adapter.prefsEditor.commit();
                adapter.alarmPosition = position;
                adapter.prefsEditor.putInt("alarmPosition", position);
                adapter.prefsEditor.commit();
            } else {
                adapter.items.get(adapter.musicPosition).selected = false;
                adapter.musicSoundUri = adapter.items.get(position).uri.toString();
                adapter.prefsEditor.putString("musicSound", adapter.musicSoundUri);
                adapter.prefsEditor.commit();
                adapter.musicPosition = position;
                adapter.prefsEditor.putInt("musicPosition", position);
                adapter.prefsEditor.commit();
            }
            adapter.items.get(position).selected = true;
            // Rebinding all rows updates the radio buttons and play icons; binding keeps the
            // setChecked calls from re-entering this method.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SoundViewHolder vh = (SoundViewHolder) holder;
        // setChecked below can fire the listener left on a recycled view from its earlier bind, so
        // binding is raised first to make selectSound ignore it.
        binding = true;
        vh.radio.setChecked(items.get(position).selected);
        vh.title.setText(items.get(position).title);
        // Play,停止ボタンの表示
        vh.playButton.setImageResource(playing && playingPosition == position ? R.drawable.stop_icon : R.drawable.play_icon);
        vh.layout.setOnClickListener(new SoundRowClickListener(this, position));
        vh.playButton.setOnClickListener(new PlaySoundClickListener(this, position));
        vh.radio.setOnCheckedChangeListener(new SoundCheckedChangeListener(this, position));
        binding = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void playSound(int position) {
        Uri soundUri = items.get(position).uri;
        // The stream volume is set to its own current value with FLAG_SHOW_UI, which shows the
        // system volume control without changing the level.
        AudioHolder.audioManager = (AudioManager) Globals.appContext.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = AudioHolder.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        AudioHolder.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);
        // Focus is requested with no listener; stopSound abandons it with the same null listener.
        AudioHolder.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        if (!soundUri.toString().equals("")) {    // 音なしの場合を除き
            AudioHolder.mediaPlayer = new MediaPlayer();
            AudioHolder.mediaPlayer.reset();
            try {
                AudioHolder.mediaPlayer.setDataSource(Globals.appContext, soundUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            AudioHolder.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping is on, so the sound repeats until the player is stopped and released.
            AudioHolder.mediaPlayer.setLooping(true);
            // A sound that cannot be opened or prepared is not started.
            try {
                AudioHolder.mediaPlayer.prepare();
                AudioHolder.mediaPlayer.start();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // playingPosition is set even for an empty uri, so that row shows the stop icon although
        // nothing sounds.
        playingPosition = position;
    }

    public void stopSound() {
        // Stopping, resetting and releasing in this order frees the player; the null check makes
        // repeated calls do nothing.
        if (AudioHolder.mediaPlayer != null) {
            if (AudioHolder.mediaPlayer.isPlaying()) {
                AudioHolder.mediaPlayer.stop();
            }
            AudioHolder.mediaPlayer.reset();
            AudioHolder.mediaPlayer.release();
            AudioHolder.mediaPlayer = null;
        }
        if (AudioHolder.audioManager != null) AudioHolder.audioManager.abandonAudioFocus(null);
    }

}
