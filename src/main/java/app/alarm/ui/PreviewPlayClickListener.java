/*
 * Toggles a preview of the alarm on AlarmActivity. A click while testPlaying stops the sound and
 * resets the button; otherwise the listener sets the volume, starts looping playback of the chosen
 * sound and starts the talk sequence. The state it changes lives on the activity: audio manager,
 * player, prefs editor, talk counters and flags. Problems with the chosen sound are recorded in
 * two preference flags, strDefaultAlarmFlg and nonDefaultAlarmFlg. Both are reset first and read
 * back at the end to choose which dialog, if any, to show.
 */
package app.alarm.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.R;

import java.io.IOException;

public class PreviewPlayClickListener implements View.OnClickListener {

    public final AlarmActivity activity;

    public PreviewPlayClickListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        // initFlg makes a click ignored while this handler is still running; it is cleared at
        // the end.
        if(!activity.initFlg){
            activity.initFlg = true;
            if(activity.testPlaying){
                // Stop path: only the button icon and testPlaying change here; the activity's
                // stopAlarmSound does the stopping.
                activity.stopAlarmSound();
                activity.testPlayButton.setImageResource(R.drawable.play_icon);
                activity.testPlaying = false;
            }else {
                // Text-to-speech uses the same stream as the player, whose volume is set below.
                activity.ttsBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, activity.streamType);

                activity.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // Transient exclusive focus with a null listener: other audio is asked to pause,
                // and this code is not told if focus is later lost.
                activity.audioManager.requestAudioFocus(
                        null,
                        activity.streamType,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                // The current volume is saved as nowVolume before it is overwritten below.
                int nowVolume = activity.audioManager.getStreamVolume(activity.streamType);
                activity.prefsEditor.putInt("nowVolume", nowVolume);
                activity.prefsEditor.commit();
                int maxVolume = activity.audioManager.getStreamMaxVolume(activity.streamType);
                double progress = activity.volumeSeekBar.getProgress();
                double max = maxVolume;
                // Round the seek bar position to a whole percentage of the maximum volume
                activity.volumeLevel = (int) (max * (int) (progress / max * 100.0) / 100.0 + 0.5);
                // e.g. max 7 and progress 5: 5/7*100 = 71.4 becomes 71, 7*71/100 = 4.97, plus 0.5
                // is 5.47, cast to 5.
                activity.audioManager.setStreamVolume(activity.streamType, activity.volumeLevel, 0);
                // sp is read only at the end of the click, after the commits below, to choose
                // which dialog to show.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.storageContext);
                activity.prefsEditor.putBoolean("strDefaultAlarmFlg", false);
                activity.prefsEditor.commit();

                Uri alert = activity.alarmSoundUri;
                // Both fallback flags start false, so the check at the end reflects only this
                // preview attempt.
                activity.prefsEditor.putBoolean("strDefaultAlarmFlg", false);
                activity.prefsEditor.commit();
                activity.prefsEditor.putBoolean("nonDefaultAlarmFlg", false);
                activity.prefsEditor.commit();
                String strUri = activity.alarmSoundUri.toString();
                // An empty URI string skips playback, but the talk sequence below still starts.
                if(!strUri.equals("")) {
                    // For alarmType 1 on API 23 and later, a missing read permission
                    // (READ_EXTERNAL_STORAGE up to API 32, READ_MEDIA_AUDIO from 33) swaps in the
                    // system default alarm sound and sets strDefaultAlarmFlg.
                    if (activity.alarmType == 1 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                            ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 &&
                                    activity.checkSelfPermission(
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED) ||
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                            activity.checkSelfPermission(
                                                    Manifest.permission.READ_MEDIA_AUDIO
                                            ) != PackageManager.PERMISSION_GRANTED)
                            )) {
                        alert = RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_ALARM);
                        activity.prefsEditor.putBoolean("strDefaultAlarmFlg", true);
                        activity.prefsEditor.commit();
                    }

                    // If the source cannot be set, the default alarm sound is tried instead and
                    // nonDefaultAlarmFlg is recorded.
                    activity.mediaPlayer = new MediaPlayer();
                    activity.mediaPlayer.reset();
                    try {
                        activity.mediaPlayer.setDataSource(activity, alert);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Uri defaultUri = RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_ALARM);
                        activity.prefsEditor.putBoolean("nonDefaultAlarmFlg", true);
                        activity.prefsEditor.commit();
                        activity.mediaPlayer.reset();
                        try {
                            activity.mediaPlayer.setDataSource(activity, defaultUri);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The stream type and looping must be set before prepare. A sound that cannot
                    // be prepared, or a player left without a source, is not started.
                    activity.mediaPlayer.setAudioStreamType(activity.streamType);
                    activity.mediaPlayer.setLooping(true);
                    try {
                        activity.mediaPlayer.prepare();
                        activity.mediaPlayer.start();
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                // Talk sequence starts at phase 0 with 60 ticks of 1000 ms; handleMessage is
                // called directly with an empty Message for the first step, on the current thread.
                activity.talkPhase = 0;
                activity.talkTickCount = 60;
                activity.talkIntervalMillis = 1000L;
                activity.talkHandler.active = true;
                activity.talkHandler.handleMessage(
                        new Message()
                );

                // strDefaultAlarmFlg is checked first, so when both flags are set only the
                // permission dialog appears; up to API 32 its OK goes to
                // StoragePermissionListener, from 33 to PermissionDialogListener with a different
                // message.
                if(sp.getBoolean("strDefaultAlarmFlg", false)){
                    AlertDialog.Builder alertDialog;
                    DialogInterface.OnClickListener onClickListener;
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        alertDialog =
                                new AlertDialog.Builder(
                                        activity, R.style.Dialog);
                        alertDialog.setTitle(R.string.defaultAlarm_title);
                        alertDialog.setMessage(R.string.strDefaultAlarm_message);
                        onClickListener = new StoragePermissionListener(activity);
                    } else {
                        alertDialog =
                                new AlertDialog.Builder(
                                        activity, R.style.Dialog);
                        alertDialog.setTitle(R.string.defaultAlarm_title);
                        alertDialog.setMessage(R.string.strDefaultAlarm_message2);
                        onClickListener = new PermissionDialogListener(activity);
                    }
                    alertDialog.setPositiveButton(R.string.ok_name, onClickListener);
                    alertDialog.setNegativeButton(activity.getString(R.string.cancel_name),
                            null);
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }else if(sp.getBoolean("nonDefaultAlarmFlg", false)){
                    AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(
                                    activity, R.style.Dialog);
                    alertDialog.setTitle(R.string.defaultAlarm_title);
                    alertDialog.setMessage(R.string.nonDefaultAlarm_message);
                    alertDialog.setPositiveButton(R.string.ok_name, new EmptyAlarmDialogListener(
                            activity));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }


                // The stop icon and testPlaying are set even if playback failed or was skipped, so
                // the next click takes the stop path.
                activity.testPlayButton.setImageResource(R.drawable.stop_icon);
                activity.testPlaying = true;
            }
            activity.initFlg = false;
        }
    }
}
