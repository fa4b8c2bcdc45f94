/*
 * Shares one static MediaPlayer and AudioManager; instances hold no state.
 */
package app.alarm.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioHolder {

    public static  MediaPlayer mediaPlayer;
    public static AudioManager audioManager;

    public AudioHolder() {

    }
}
