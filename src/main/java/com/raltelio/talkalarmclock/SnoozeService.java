/*
 * Rings one alarm as a started service: onStartCommand picks the alarm row to ring from
 * alarm_table, works out how long until it is due, and starts a TickHandler loop that calls
 * ringAlarm. The first ringAlarm call only arms the service. The second starts sound, vibration
 * and AlarmService and sets the ringing flags in shared preferences. Every later call, once a
 * second, steps the volume and vibration fades, handles muting and speaks through TextToSpeech.
 * Fields carry this state from tick to tick, and onDestroy stops the loop, releases the player and
 * puts back the volume saved in preferences.
 */
package com.raltelio.talkalarmclock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import app.common.util.helper.CommonUtils;
import app.alarm.ui.DateTimeFormatterHelper;
import app.alarm.ui.AlarmDatabaseHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SnoozeService extends Service implements TextToSpeech.OnInitListener {

    public Context storageContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public Calendar now;
    public Calendar nextAlarmTime;
    public Calendar nextSnoozeTime;
    public Integer _id;
    /**
     * Created with the service, so its messages run on the looper of the thread that constructs
     * the service; this one instance drives every tick, across restarts of the command too.
     */
    public TickHandler mHandler =  new TickHandler();
    /**
     * Two-stage gate for ringAlarm: the first call sets started and the second sets ringing;
     * onStartCommand clears both, so each start begins unarmed.
     */
    public boolean started;
    public boolean ringing;

    public ContentValues values;
    public int alarmType;
    public String alarmName;
    public Uri alarmSound;
    public int volume;
    public int fadeInSecond;
    public int vibe;
    public boolean previewFlg;
    public boolean alarmFlg;

    /**
     * Counts idle ticks since the engine last spoke; onStartCommand sets it to 60 so the first
     * idle tick after the engine is ready speaks at once.
     */
    public int speakWaitCnt;
    public boolean talkNameFlg;
    public boolean talkDateFlg;
    /**
     * The phrase spoken last, cycling through 1, 2 and 3, with 0 before the first phrase.
     */
    public int talkMode;
    public String talkText;

    public SQLiteDatabase db;
    public MediaPlayer mediaPlayer;
    public boolean headphoneIgnoreFlg;
    public boolean silentFlg;
    public int vibeCnt;
    public int speakCnt;

    public int streamType;
    /**
     * Fade state: nowVolume is the level in use, targetVolume the level the fade climbs to,
     * volumeCnt the ticks taken so far and volumeStep the levels gained per tick.
     */
    public int nowVolume;
    public int targetVolume;
    public int volumeCnt;
    public double volumeStep;
    public boolean restoreVolumeFlg;
    public AudioManager audioManager;
    public int vibeFadeCnt;
    public double vibeStep;

    public TextToSpeech tts;
    public boolean ttsFallback;
    /**
     * Set only by onInit after the engine reports success; ringAlarm speaks only once it is true.
     */
    public boolean ttsFlg;
    public HashMap<String, String> extras = new HashMap<>();
    /**
     * Wait before the next tick: the time left until the alarm or snooze while the service is
     * armed, then 1000 ms once ringing has started.
     */
    public long delayMsec;
    public AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Speech parameters for tts.speak; ringAlarm puts the chosen stream here so speech plays on
     * the same stream as the sound.
     */
    public Bundle params = new Bundle();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Speech stays off until onInit reports a ready engine.
        ttsFlg = false;

        //音声合成を作成させる
        tts = new TextToSpeech(this, this);
        // From Android N, preferences and the database come from device-protected storage, so they
        // can be read before the user first unlocks the device after a reboot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor =prefs.edit();

        // Focus changes are ignored; the listener only serves as the key for requesting and
        // abandoning focus.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
            }
        };
    }

    @Override
    public void onDestroy() {

        // Clearing mActive ends the loop: a tick already queued still runs handleMessage, which
        // then neither rings nor reschedules.
        mHandler.mActive = false;
        if (tts != null) {
            tts.shutdown();
        }

        // The player, the focus request and the saved volume exist only if ringAlarm started
        // sound, which it does only for a volume above zero.
        if (volume > 0){
            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (audioManager != null) {
                audioManager.abandonAudioFocus(afChangeListener);
            }

            // "nowVolume" holds the stream volume saved before ringing; 999999 marks that it has
            // already been restored, or was never saved, so the volume is then left alone.
            int savedVolume = prefs.getInt("nowVolume", 999999);
            if(savedVolume != 999999){
                // The stream is chosen the same way as in ringAlarm, so the volume is put back on
                // the stream that was changed.
                if(prefs.getBoolean("headphoneIgnoreFlg", false)) {
                    streamType = AudioManager.STREAM_ALARM;
                } else {
                    streamType = AudioManager.STREAM_MUSIC;
                }
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(streamType, savedVolume, 0);

                prefsEditor.putInt("nowVolume", 999999);
                prefsEditor.commit();
            }
        }
        // soundFlg is cleared even when the alarm never rang.
        prefsEditor.putBoolean("soundFlg", false);
        prefsEditor.commit();

        if(db != null) {
            db.close();
        }

        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //値の取得

        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
            }
        }
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag:SnoozeService");

        // The partial lock has no timeout; it keeps the CPU running for the ticks until onDestroy
        // releases it.
        wakeLock.acquire();

        // Reset so the first phrase after ringing starts is spoken as soon as the engine is idle,
        // beginning at talkMode 1.
        speakWaitCnt = 60;
        talkMode = 0;
        SQLiteOpenHelper alarmDbHelper = new AlarmDatabaseHelper(storageContext);
        try {
            db = alarmDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // With the database unreadable, nothing rings on this start; START_STICKY asks the
            // system to restart the service if it is killed.
            return (START_STICKY);
        }

        // As text 'true' sorts after 'false', so DESC puts a previewed alarm first, then one
        // already ringing (alarmFlg), then the earliest nextAlarm. Only the first row is used: a
        // preview row wins over an enabled alarm due earlier.
        String sql = "select * from alarm_table  where switch = 'true' or ( switch = 'false' and       previewFlg = 'true' )order by  previewFlg DESC, alarmFlg DESC, nextAlarm";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            previewFlg = CommonUtils.getBooleanColumn(cursor,"previewFlg");
            alarmFlg = CommonUtils.getBooleanColumn(cursor,"alarmFlg");
            alarmName = cursor.getString(cursor.getColumnIndexOrThrow("alarm_name"));
            talkNameFlg = CommonUtils.getBooleanColumn(cursor,"talkAlarmNameFlg");
            talkDateFlg = CommonUtils.getBooleanColumn(cursor,"talkDateFlg");
            alarmType = cursor.getInt(cursor.getColumnIndexOrThrow("alarmType"));
            alarmSound = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("alarmSound")));
            volume = cursor.getInt(cursor.getColumnIndexOrThrow("volume"));
            fadeInSecond = cursor.getInt(cursor.getColumnIndexOrThrow("fadeIn"));
            vibe = cursor.getInt(cursor.getColumnIndexOrThrow("vibe"));

            nextAlarmTime = Calendar.getInstance();
            // Both times are epoch milliseconds; a nextSnooze of 0 means no snooze is pending.
            nextAlarmTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("nextAlarm")));

            nextSnoozeTime = Calendar.getInstance();
            nextSnoozeTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("nextSnooze")));
        } else {
            // With no alarm on or in preview there is nothing to ring.
            cursor.close();
            db.close();
            stopSelf();
            return (START_STICKY);
        }
        cursor.close();
        db.close();

        PreferenceManager.getDefaultSharedPreferences(storageContext);
        // A preview with no snooze rings after about one second. Otherwise the wait runs to the
        // snooze when one is set, else to the alarm; a time already past gives a negative delay.
        if (previewFlg && nextSnoozeTime.getTimeInMillis() == 0){
            // テスト用
            delayMsec = 1000;
        } else {
            now = Calendar.getInstance();
            if (nextSnoozeTime.getTimeInMillis() == 0) {
                delayMsec = nextAlarmTime.getTimeInMillis() - now.getTimeInMillis();
            } else {
                delayMsec = nextSnoozeTime.getTimeInMillis() - now.getTimeInMillis();
            }
        }

        started = false;
        ringing = false;
        // Due within a second: the first call only arms the service, and the second starts ringing
        // and sets delayMsec to 1000. Example: a delay of -5000 ms rings at once, while 60000 ms
        // leaves the start to the handler's first delayed tick.
        if (delayMsec <= 1000) {
            ringAlarm();
            ringAlarm();
        }

        // 繰り返し処理を開始
        mHandler.mActive = true;
        // Calling handleMessage directly runs one tick now. If ringing started above, this is the
        // first ongoing tick; otherwise it arms the service, and the next tick, delayMsec later,
        // starts ringing.
        mHandler.handleMessage(new Message());

        return (START_STICKY);
    }

    public class TickHandler extends Handler {
        public boolean mActive;
        @Override
        public void handleMessage(Message msg) {

            // Dropping queued ticks keeps a restart, which calls handleMessage directly, from
            // leaving two tick chains running.
            removeMessages(0);

            if (mActive) {
                ringAlarm();

                // delayMsec ミリ秒後に繰り返し
                sendMessageDelayed(obtainMessage(0), delayMsec);
            }
        }
    }

    public void ringAlarm() {
        // The arming call returns before anything rings.
        if(started == false) {
            started = true;
            return;
        }
        // Ring start runs once per start of the service; later calls take the else branch as
        // one-second ticks.
        if(ringing == false) {
            ringing = true;
            // A player still ringing from an earlier start is released first.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // The three fallback markers are cleared here and set again below only when the chosen
            // sound is replaced by the default alarm sound.
            prefsEditor.putBoolean("defaultAlarmFlg", false);
            prefsEditor.commit();
            prefsEditor.putBoolean("strDefaultAlarmFlg", false);
            prefsEditor.commit();
            prefsEditor.putBoolean("nonDefaultAlarmFlg", false);
            prefsEditor.commit();

            silentFlg = false;
            prefsEditor.putBoolean("silentFlg", false);
            prefsEditor.commit();
            if (volume > 0) {
                prefsEditor.putBoolean("soundFlg", true);
                prefsEditor.commit();
                speakCnt = 1;
                prefs.getBoolean("jikan24_flg", false);

                headphoneIgnoreFlg = prefs.getBoolean("headphoneIgnoreFlg", false);
                // With headphoneIgnoreFlg the alarm stream is used; otherwise the music stream.
                if (headphoneIgnoreFlg) {
                    streamType = AudioManager.STREAM_ALARM;
                } else {
                    streamType = AudioManager.STREAM_MUSIC;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
                }
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(afChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);

                // The user's level is saved before it is changed, so onDestroy can put it back.
                nowVolume = audioManager.getStreamVolume(streamType);
                prefsEditor.putInt("nowVolume", nowVolume);
                prefsEditor.commit();

                double maxVolume = audioManager.getStreamMaxVolume(streamType);
                // The percentage is scaled to the stream's steps and rounded: a maximum of 15 at
                // 50% gives 7.5 + 0.5, so 8.
                nowVolume = (int)(maxVolume * volume / 100 + 0.5);
                // With a fade the level starts at 1 and climbs toward targetVolume by volumeStep
                // per tick. Example: a target of 8 over 14 seconds gives a step of 0.5, so the
                // 14th tick reaches 8. A level of 0 or 1 does not fade.
                if ((fadeInSecond != 0) && (nowVolume > 1)) {
                    targetVolume = nowVolume;
                    nowVolume = 1;

                    volumeCnt = 0;
                    volumeStep = (targetVolume - 1.0) / fadeInSecond;
                }
                audioManager.setStreamVolume(streamType, nowVolume, 0);

                // direct boot設定に対応
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
                // An empty sound string creates no player; speech and vibration still run.
                if (!alarmSound.toString().equals("")) {
                    // With the direct boot setting, any sound other than the default alarm sound
                    // is swapped for it, and defaultAlarmFlg records the swap.
                    if (mPrefs.getBoolean("directBootFlg",false) && !alarmSound.toString().equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString())) {
                        alarmSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        prefsEditor.putBoolean("defaultAlarmFlg", true);
                        prefsEditor.commit();
                    } else if (alarmType == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                            alarmSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            prefsEditor.putBoolean("strDefaultAlarmFlg", true);
                            prefsEditor.commit();
                        }
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(this, alarmSound);
                    } catch (IOException e) {
                        e.printStackTrace();
                        alarmSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        prefsEditor.putBoolean("nonDefaultAlarmFlg", true);
                        prefsEditor.commit();
                        mediaPlayer.reset();
                        try {
                            mediaPlayer.setDataSource(this, alarmSound);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    mediaPlayer.setAudioStreamType(streamType);
                    // Looping keeps the sound going until onDestroy stops it.
                    mediaPlayer.setLooping(true);
                    // A sound that cannot be prepared is not started; speech and vibration go on.
                    try {
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                prefsEditor.putBoolean("soundFlg", false);
                prefsEditor.commit();
            }

            // Vibration fades the same way. Example: vibe 3 over 4 seconds gives a step of 0.5, so
            // the levels are 1, 2, 2 and 3 on calls 1 to 4, counting the ring start.
            vibeCnt = vibe;
            if ((fadeInSecond != 0) && (vibe > 1)) {
                vibeCnt = 1;

                vibeFadeCnt = 0;
                vibeStep = (vibe - 1.0) / fadeInSecond;
            }

            // A normal alarm is marked as ringing in the database; with alarmFlg set it sorts
            // ahead of other enabled alarms if the service is started again.
            if (!previewFlg && !alarmFlg) {
                SQLiteOpenHelper alarmDbHelper = new AlarmDatabaseHelper(storageContext);
                try {
                    db = alarmDbHelper.getWritableDatabase();
                } catch (SQLiteException ex) {
                    return;
                }
                values = new ContentValues();
                values.put("alarmFlg", "true");
                db.update("alarm_table", values,"_id = ?", new String[]{String.valueOf(_id)});
                db.close();
            }

            prefsEditor.putBoolean("snoozeFlg", false);
            prefsEditor.commit();

            // Before Android O the stop screen is opened here; from O on, only AlarmService is
            // started, as a foreground service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.StopActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            prefsEditor.putBoolean("handsUpFlg", true);
            prefsEditor.commit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, AlarmService.class));
            } else {
                startService(new Intent(this, AlarmService.class));
            }

            // From here on the loop ticks every second.
            delayMsec = 1000;
        } else {
            if (volume > 0) {
                // silentFlg is read from preferences on each tick, so a change to it takes effect
                // within a second.
                silentFlg = prefs.getBoolean("silentFlg", false);
                // While "silentFlg" is set the stream is muted; restoreVolumeFlg makes the next
                // non-silent tick restore nowVolume once.
                if (silentFlg) {
                    audioManager.setStreamVolume(streamType, 0, 0);
                    restoreVolumeFlg = true;
                } else {
                    speakCnt++;
                    // Fade step: volumeStep times the tick count, truncated, plus 1; it stops once
                    // nowVolume reaches targetVolume.
                    if ((fadeInSecond != 0) && (targetVolume > 1)) {
                        if (targetVolume > nowVolume) {
                            volumeCnt++;
                            nowVolume = (int)(volumeStep * volumeCnt) + 1;
                            audioManager.setStreamVolume(streamType, nowVolume, 0);
                        }
                    }
                    // speakCnt runs from 1 to 60, so every 59 ticks the stream level is checked
                    // and raised back to nowVolume if it was turned down; a higher level is left
                    // as it is.
                    if (speakCnt >= 60) {
                        int chkVolume = audioManager.getStreamVolume(streamType);
                        if (nowVolume > chkVolume) {
                            audioManager.setStreamVolume(streamType, nowVolume, 0);
                        }
                        speakCnt = 1;
                    } else {
                        if (restoreVolumeFlg) {
                            audioManager.setStreamVolume(streamType, nowVolume, 0);
                            restoreVolumeFlg = false;
                        }
                    }
                }
            }
        }
        // Speech runs on the ring start call and on every tick, once the engine is ready and sound
        // is on and not muted.
        if (volume > 0) {
            if(!silentFlg) {
                if (ttsFlg) {
                    // After the engine finishes speaking it must stay idle for one full tick
                    // before the next phrase, so phrases are at least a second apart.
                    if (tts.isSpeaking()) {
                        speakWaitCnt = 0;
                    } else if (speakWaitCnt < 1){
                        speakWaitCnt++;
                    } else {
                        speakWaitCnt = 0;
                        // talkMode cycles 1, 2, 3 and wraps after 3. Mode 2 is skipped without a
                        // spoken name or with an empty name, and mode 3 falls back to 1 without
                        // the date. Example: name off and date on gives 1, 3, 1, 3.
                        if (talkMode >= 3){
                            talkMode = 0;
                        }
                        talkMode++;
                        if ((talkMode == 2) && ((!talkNameFlg) || (alarmName.equals("")))){
                            talkMode++;
                        }
                        if ((talkMode == 3) && (!talkDateFlg)){
                            talkMode = 1;
                        }

                        DateTimeFormatterHelper dtf = new DateTimeFormatterHelper();
                        talkText = dtf.format(alarmName,talkNameFlg,talkDateFlg,ttsFallback,talkMode);
                        // QUEUE_FLUSH drops any phrase still queued, so only the newest one is
                        // spoken.
                        tts.speak(talkText, TextToSpeech.QUEUE_FLUSH,  params, null);
                    }
                }
            }
        }

        if(!silentFlg) {
            // Vibration fade step, on the same scheme as the volume fade.
            if ((fadeInSecond != 0) && (vibe > 1)) {
                if (vibe > vibeCnt) {
                    vibeFadeCnt++;
                    vibeCnt = (int) (vibeStep * vibeFadeCnt) + 1;
                }
            }
            Vibrator vibrator = (Vibrator) Globals.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Each pattern runs once (repeat -1) and lasts 600, 700 or 1000 ms, so it ends by the
            // next tick; a level outside 1 to 3 does not vibrate.
            switch (vibeCnt) {
                case 1:
                    vibrator.vibrate(new long[]{200, 100, 200, 100}, -1);
                    break;
                case 2:
                    vibrator.vibrate(new long[]{100, 200, 100, 300}, -1);
                    break;
                case 3:
                    vibrator.vibrate(new long[]{50, 400, 50, 500}, -1);
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    public void onInit(int status) {
        // ttsFallback becomes true only when the fallback to UK English is taken; it is passed to
        // the formatter as-is.
        ttsFallback = false;
        // On failure ttsFlg stays false and the alarm rings without speech.
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            String language = getString(R.string.language_str);
            // With the app set to English, a device locale in another language is replaced by UK
            // English.
            if (language.equals("english")){
                if (!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
                    locale = Locale.UK;
                }
            }
            int ret;
            // Before Lollipop, setLanguage does the check and also selects the locale; it returns
            // the same kind of result code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret = tts.isLanguageAvailable(locale);
            } else {
                ret = tts.setLanguage(locale);
            }
            if (ret >= TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(locale);
            } else {
                // An unavailable locale falls back to UK English when that is available; if it is
                // not, the engine keeps its current language.
                locale = Locale.UK;
                if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(locale);
                    ttsFallback = true;
                }
            }
            // Speech is enabled even when neither locale could be set.
            ttsFlg = true;
        }
    }
}
