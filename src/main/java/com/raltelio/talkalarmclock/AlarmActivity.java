/*
 * Lets the user view and edit one alarm's settings, then save, delete or leave them. onCreate
 * loads the fields from template_table in "add" mode, or from the alarm_table row named by the
 * "m_id" extra in "upd" mode. It refreshes each row label through the update*Label methods. Each
 * row opens a dialog, and the listener classes it installs receive this activity and change the
 * same public fields, while dataChanged records edits. Saving blocks alarms that share an hour,
 * minute and weekday with another row, writes buildContentValues, calls AlarmRecord.scheduleNext
 * and exits through finishWithAd. TalkHandler and the TextToSpeech engine drive the spoken preview
 * that stopAlarmSound ends.
 */
package com.raltelio.talkalarmclock;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.alarm.ui.AlarmCancelDialogListener;
import app.alarm.ui.SnoozeMethodTapListener;
import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmDismissListener;
import app.alarm.ui.AlarmNameEditorActionListener;
import app.alarm.ui.AlarmEmptyDialogListener;
import app.alarm.ui.SundayToggleListener;
import app.alarm.ui.WednesdayToggleListener;
import app.alarm.ui.SaturdayToggleListener;
import app.alarm.ui.TalkWordOkListener;
import app.alarm.ui.VibeRadioGroupListener;
import app.alarm.ui.AlarmRecord;
import app.alarm.ui.VibeTypeOkListener;
import app.alarm.ui.ThursdayToggleListener;
import app.alarm.ui.AlarmNameOkListener;
import app.alarm.ui.FridayToggleListener;
import app.alarm.ui.StopMethodTapListener;
import app.alarm.ui.StopMethodConfirmListener;
import app.alarm.ui.SnoozeMethodConfirmListener;
import app.alarm.ui.TalkAlarmNameToggleListener;
import app.alarm.ui.DateTimeFormatterHelper;
import app.alarm.ui.MondayToggleListener;
import app.alarm.ui.TuesdayToggleListener;
import app.alarm.ui.StopMethodSumsListener;
import app.alarm.ui.MinuteDecrement10Listener;
import app.alarm.ui.MinuteDecrement5Listener;
import app.alarm.ui.MinuteIncrement10Listener;
import app.alarm.ui.MinuteIncrement5Listener;
import app.alarm.ui.FadeInPickerChangeListener;
import app.alarm.ui.FadeInOkListener;
import app.alarm.ui.SnoozePickerChangeListener;
import app.alarm.ui.PreviewPlayClickListener;
import app.alarm.ui.SnoozeMethodNumberListener;
import app.alarm.ui.TalkDateToggleListener;
import app.alarm.ui.StopMethodNumberListener;
import app.alarm.ui.TimeChangeListener;
import app.alarm.ui.TimeFormatter;
import app.alarm.ui.SnoozeMethodSumsListener;
import app.alarm.ui.TimePickerDialogListener;
import app.alarm.ui.SnoozeTimeOkListener;
import app.alarm.ui.VibrateLongListener;
import app.alarm.ui.VibrateMediumListener;
import app.alarm.ui.VibrateShortListener;
import app.alarm.ui.VolumeConfirmListener;
import app.alarm.ui.VolumeSeekBarListener;
import app.alarm.ui.WeekCheckClickListener;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The public fields are the shared state for the many app.alarm.ui listener classes, which are all
 * constructed with this activity. Implementing TextToSpeech.OnInitListener routes the engine's
 * start-up result into onInit, which sets ttsReady and may set ttsFallback.
 */
public class AlarmActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Context used for preferences and every AlarmDatabaseHelper. It is device-protected storage
     * on API 24 and later, and the activity itself before that. All reads and writes must go
     * through it so they reach the same files.
     */
    public Context storageContext;

    /**
     * repeatFlg is inverted relative to the switch: 0 means repeat on and any other value means
     * off. Both updateRepeatLabel and the switch listener keep this mapping. autoStopValue is only
     * copied from the "autoStop" column and written back unchanged.
     */
    public int hour, minute, repeatFlg, autoStopValue;
    /**
     * Weekday selections for this alarm, read from the text columns "monday" to "sunday" and
     * written back as "true" or "false".
     */
    public boolean mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag;
    /**
     * Set only during a save. A day is true when this alarm has that day set and another
     * alarm_table row with the same hour and minute also has it. These flags also build the
     * conflict message.
     */
    public boolean mondayFound, tuesdayFound, wednesdayFound, thursdayFound, fridayFound, saturdayFound, sundayFound;
    /**
     * Checkboxes of the current week dialog. They are refilled each time the dialog opens, so they
     * point at views of the last dialog shown.
     */
    public CheckBox mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, sundayCheck;
    public Switch repeatSwitch;

    public TextView alarmSoundLabel, alarmNameLabel, volumeLabel, fadeInLabel, volumePercentLabel;
    public EditText alarmNameInput;
    public RadioGroup vibeRadioGroup;

    /**
     * tableName is "template_table" for a new alarm and "alarm_table" for an edit. It is chosen in
     * onCreate before the read. The four labels are cached vibration texts that updateVibeLabel
     * uses for values 0 to 3.
     */
    public String alarmName, tableName, offLabel, lowLabel, midLabel, hiLabel;

    public boolean talkAlarmNameFlg, talkDateFlg;
    public CheckBox talkAlarmNameCheck, talkDateCheck;

    /**
     * An empty URI string means voice only. onActivityResult also turns the default alarm ringtone
     * into this empty value.
     */
    public Uri alarmSoundUri;

    /**
     * alarmType 0 means alarmSoundUri is a ringtone and any other value means a music URI.
     * alarmVolume is a percentage, and fadeInSeconds runs 0 to 60 with 0 shown as off.
     */
    public int alarmType, alarmVolume, fadeInSeconds;

    /**
     * Method numbers run 0 to 4, difficulties 0 to 4 from the seek bar, and question counts 1 to
     * 10 from the picker in showQuestionDialog. Any other method number is labelled like method 0.
     */
    public int stopMethod, stopDifficulty, stopQuestion, snoozeMethod, snoozeDifficulty, snoozeQuestion;
    /**
     * Generic op0 to op9 and opA to opJ column values. They are read in onCreate and stored again
     * unchanged by buildContentValues, so they survive an edit.
     */
    public int opValue0, opValue1, opValue2, opValue3, opValue4, opValue5, opValue6, opValue7, opValue8, opValue9;
    public String opStringA, opStringB, opStringC, opStringD, opStringE, opStringF, opStringG, opStringH, opStringI, opStringJ;

    // ad
    public Button deleteButton;
    public FrameLayout adContainer;
    public AdView adView;
    /**
     * Banner slot height in pixels. It is restored from "ad_view_waku_height" and rewritten
     * whenever the ad container lays out with a non-zero height.
     */
    public int adHeight;
    public AdRequest adRequest;

    /**
     * The three pieces of the formatted alarm time, filled by updateTimeLabel from TimeFormatter's
     * space-separated output.
     */
    public String gozengogoText, timeText, ampmText;
    public boolean initFlg = false;
    public TextView stopMethodLabel, snoozeMethodLabel, snoozeTimeLabel, snoozeMinuteLabel, fadeInSecondLabel, difficultyLabel;
    public NumberPicker questionPicker, snoozePicker, fadeInPicker;
    /**
     * alarmIdFromIntent is the "m_id" extra, defaulting to 0. alarmId is the _id of the row last
     * read, or the row found after an insert, and is used for delete, update and scheduling.
     */
    public Integer alarmId, alarmIdFromIntent;
    public CustomTimePicker timePicker;
    /**
     * Working copy of the time while the time dialog is open. It is seeded from the picker when
     * the dialog opens.
     */
    public int pickerHour, pickerHourValue, pickerMinute, pickerMinuteValue;
    public SeekBar difficultySeekBar, volumeSeekBar;
    /**
     * Working values for the open question dialog. They are copied into the stop or snooze fields
     * only when that dialog's OK is pressed.
     */
    public int difficultyProgress, questionCount;
    /**
     * snoozeTime is in minutes, 0 to 60, with 0 shown as off.
     */
    public int snoozeTime, volumeLevel;

    /**
     * Holds the last write outcome: the deleted or updated row count, or the row id from insert
     * (-1 on failure). Both the delete dialog and the save handler test it afterwards.
     */
    public long writeResult;
    public SQLiteDatabase database;
    public ContentValues contentValues;
    public Context activityContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * dataChanged decides whether leaving asks for confirmation. is24HourFormat comes from the
     * "jikan24_flg" preference and sets the time picker view. headphoneIgnoreFlg switches volume
     * handling from the music stream to the alarm stream.
     */
    public boolean dataChanged, is24HourFormat, headphoneIgnoreFlg;

    /**
     * mode is the "mode" intent extra, "add" or "upd". onCreate calls mode.equals on it, so the
     * extra must be present.
     */
    public String mode, weekText;
    /**
     * soundRequestCode and musicRequestCode share the value 2, so onActivityResult can only tell
     * the sound picker apart from the TTS data check, which uses 1. vibeType runs 0 (off) to 3
     * (high).
     */
    public int soundRequestCode = 2, ttsCheckRequestCode = 1, musicRequestCode = 2, vibeType;
    public TextToSpeech tts;
    /**
     * ttsReady becomes true once onInit sees SUCCESS; TalkHandler waits on it before speaking.
     * ttsFallback is true only when the engine had to fall back to UK English.
     */
    public boolean ttsReady = false, ttsFallback = false;
    public HashMap<String, String> ttsParams = new HashMap<String, String>();
    public Bundle ttsBundle = new Bundle();
    /**
     * Single handler instance for the spoken preview. Its active flag is cleared by stopAlarmSound
     * to end the loop.
     */
    public TalkHandler talkHandler = new TalkHandler();
    /**
     * Delay between TalkHandler ticks. A new phrase needs two consecutive silent ticks, so a pause
     * lasts between one and two intervals.
     */
    public long talkIntervalMillis;
    public int talkTickCount;
    /**
     * Speech phase 1 to 3, passed to DateTimeFormatterHelper.format. onResume resets it to 0 so
     * the next phrase starts at phase 1.
     */
    public int talkPhase;
    public String lastSpokenText;
    /**
     * True while the volume dialog's preview is playing. onPause uses it to stop playback and
     * reset the play icon.
     */
    public boolean testPlaying;
    public ImageButton testPlayButton;
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    /**
     * maxVolume is the chosen stream's maximum index and sets the volume seek bar's range.
     * streamType is the music stream, or the alarm stream when headphones are ignored.
     */
    public int maxVolume, streamType;
    /**
     * Formats hour and minute through TimeFormatter and splits the result on single spaces into
     * prefix, time and suffix. A non-empty prefix gets a trailing space and a non-empty suffix a
     * leading space, so the three labels read as one phrase. The formatter output must contain
     * exactly two spaces.
     */
    @SuppressWarnings("deprecation")
    public final void updateTimeLabel() {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are replaced on today's calendar; the date and seconds stay
        // current, which does not matter because only the time is shown.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        final TimeFormatter tf = new TimeFormatter();
        String timeStr = tf.formatTime(calendar, false, false);

        // The -1 limit keeps trailing empty pieces. For example, " 7:30 " splits into "", "7:30"
        // and "", so parts[2] exists. Without -1 the trailing "" would be dropped and parts[2]
        // would throw.
        final String[] parts = timeStr.split(" ", -1);
        gozengogoText = parts[0];
        if (!gozengogoText.equals("")) {
            gozengogoText += " ";
        }
        timeText = parts[1];
        ampmText = parts[2];
        if (!ampmText.equals("")) {
            ampmText = " " + ampmText;
        }

        TextView gozengogoLabel = findViewById(R.id.t_gozengogo_value);
        TextView timeLabel = findViewById(R.id.t_time_value);
        TextView ampmLabel = findViewById(R.id.t_ampm_value);

        gozengogoLabel.setText(gozengogoText);
        timeLabel.setText(timeText);
        ampmLabel.setText(ampmText);
    }
    /**
     * Shows repeatFlg on the switch and its text label. Once the switch's change listener is
     * registered, setChecked with a new state fires it, and that listener calls this method again;
     * the second call sets the same state and so stops there.
     */
    @SuppressWarnings("deprecation")
    public final void updateRepeatLabel() {
        repeatSwitch = findViewById(R.id.sw_repeatFlg);
        final TextView repeatLabel = findViewById(R.id.t_repeatFlg_value);

        if (repeatFlg == 0) {
            repeatSwitch.setChecked(true);
            repeatLabel.setText(getString(R.string.on));
        } else {
            repeatSwitch.setChecked(false);
            repeatLabel.setText(getString(R.string.off));
        }
    }
    @SuppressWarnings("deprecation")
    public final void updateWeekLabel() {
        // dayNameLength is both the number of leading characters kept from each day name and the number
        // of characters trimmed at the end. The comma resource must therefore be exactly that
        // long: two characters for English and one otherwise. Example in English with Monday and
        // Wednesday set: the text is built as "Mo" + comma + "We" + comma, and the last two
        // characters are then cut off.
        final int dayNameLength;
        if (getString(R.string.language_str).equals("english")) dayNameLength = 2;
        else dayNameLength = 1;

        // 曜日名の先頭を区切り文字付きで連結する
        weekText = "";
        // Days are always listed Monday to Sunday whatever order they were ticked in. Each chosen
        // day adds its short name plus the separator.
        if (mondayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.monday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (tuesdayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.tuesday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (wednesdayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.wednesday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (thursdayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.thursday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (fridayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.friday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (saturdayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.saturday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        if (sundayFlag) {
            final StringBuilder sb = new StringBuilder(weekText);
            sb.append(getString(R.string.sunday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
            weekText = sb.toString();
        }
        // No day selected leaves weekText empty, and this guard keeps substring from getting a
        // negative end index. For example, with only Friday in Japanese, the text is one character
        // plus a one-character comma, and one character is removed.
        if (weekText.length() > 0) {
            weekText = weekText.substring(0, weekText.length() - dayNameLength);
        }

        final TextView weekLabel = findViewById(R.id.t_week_value);
        weekLabel.setText(weekText);
    }
    /**
     * Empty URI text shows the voice-only string. Any other URI, ringtone or music, is titled
     * through RingtoneManager.getRingtone, so the same path serves both alarmType values.
     * alarmSoundUri must be set before this call.
     */
    @SuppressWarnings("deprecation")
    public final void updateAlarmSoundLabel() {
        alarmSoundLabel = findViewById(R.id.t_alarmSound_value);
        if (alarmSoundUri.toString().equals("")) {
            alarmSoundLabel.setText(getString(R.string.voiceOnly));
        } else {
            final Ringtone ringtone = RingtoneManager.getRingtone(this, alarmSoundUri);
            alarmSoundLabel.setText(ringtone.getTitle(this));
        }
    }
    @SuppressWarnings("deprecation")
    public final void updateTalkWordLabel() {
        String talkWordLabelText = getString(R.string.talkNowTime_name) + getString(R.string.comma);
        if (talkAlarmNameFlg) talkWordLabelText += getString(R.string.alarm_name) + getString(R.string.comma);
        if (talkDateFlg) talkWordLabelText += getString(R.string.talkDate_name) + getString(R.string.comma);

        // The trailing separator is removed one character at a time: one character in every
        // language, plus one more in English, where the comma resource is two characters long. For
        // example, time and date in English give "Time, Date, " before trimming and "Time, Date"
        // after.
        if (talkWordLabelText.length() > 0) {
            talkWordLabelText = talkWordLabelText.substring(0, talkWordLabelText.length() - 1);
            if (getString(R.string.language_str).equals("english"))
                talkWordLabelText = talkWordLabelText.substring(0, talkWordLabelText.length() - 1);
        }
        final Locale locale = Locale.getDefault();
        // When the app text is English but the device language is not, talkWord_EnglishOnly is
        // appended. This matches onInit, which speaks UK English in that case.
        if (getString(R.string.language_str).equals("english") && !locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) talkWordLabelText += getString(R.string.talkWord_EnglishOnly);

        ((TextView) findViewById(R.id.t_talkWord_value)).setText(talkWordLabelText);
    }
    /**
     * 0 seconds shows the off text. In English, values above 1 get a plural "s": 1 gives "1" plus
     * the second resource, and 5 gives "5" plus the second resource plus "s".
     */
    @SuppressWarnings("deprecation")
    public final void updateFadeInLabel() {
        fadeInLabel = findViewById(R.id.t_fadeIn_value);
        if (fadeInSeconds == 0) {
            fadeInLabel.setText(getString(R.string.off));
        } else {
            String fadeInLabelText = fadeInSeconds + getString(R.string.second);
            if (getString(R.string.language_str).equals("english") && fadeInSeconds > 1)
                fadeInLabelText += "s";
            fadeInLabel.setText(fadeInLabelText);
        }
    }
    /**
     * Maps vibeType 0 to 3 to the cached off, low, mid and high labels from onCreate.
     */
    @SuppressWarnings("deprecation")
    public void updateVibeLabel() {
        final TextView vibeLabel = findViewById(R.id.t_vibe_value);
        switch (vibeType) {
            case 1:
                vibeLabel.setText(lowLabel);
                break;
            case 2:
                vibeLabel.setText(midLabel);
                break;
            case 3:
                vibeLabel.setText(hiLabel);
                break;
            case 0:
                vibeLabel.setText(offLabel);
                break;
            default:
                vibeRadioGroup.check(R.id.rb_vibeOff);
                break;
        }
    }
    @SuppressWarnings("deprecation")
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: labels and prefs must exist before the database read, because
        // the read calls each update*Label method. The read also runs before the repeat switch
        // listener is registered, so setting the switch from stored data does not mark the alarm
        // as changed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Kept for dialogs built inside listeners, where this refers to the listener rather than
        // the activity.
        activityContext = this;
        // Cleared before the read so that loading stored values never counts as an edit. The
        // readDb guard below therefore always runs the read during onCreate.
        dataChanged = false;

        // On API 24 and later, prefs and the database are opened through device-protected storage
        // so they can be read before the user first unlocks after a reboot. Every helper below
        // uses storageContext so that all of them share that storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else storageContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor = prefs.edit();

        // ad waku
        final AdRequest.Builder adBuilder;
        // Ads are personalised unless "adPersonalFlg" is false. In that case the "npa" extra is
        // set to "1", which the AdMob adapter treats as a request for non-personalised ads.
        if (prefs.getBoolean("adPersonalFlg", true)) adBuilder = new AdRequest.Builder();
        else {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adRequest = adBuilder.build();
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final int viewWidth = outMetrics.widthPixels;
        // Reserves the banner's space before the ad loads, using the height saved from an earlier
        // layout. With none saved, the slot is 15.5% of the screen width, rounded up: 1080 px
        // gives ceil(167.4) = 168 px.
        adHeight = prefs.getInt("ad_view_waku_height", 0);
        if (adHeight <= 0) {
            adHeight = (int) Math.ceil(viewWidth * 0.155);
        }
        findViewById(R.id.ad_view_waku).getLayoutParams().height = adHeight;
        findViewById(R.id.ad_view_waku).requestLayout();

        // ad view
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(Globals.alarmBannerAdUnitId);
        adContainer.addView(adView);
        final DisplayMetrics bannerMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(bannerMetrics);
        // Adaptive banner sizes take the width in dp, so pixels are divided by density. For
        // example, 1080 px at density 2.625 gives 411 dp after truncation.
        final int adWidth = (int) (bannerMetrics.widthPixels / bannerMetrics.density);
        final AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        // Once the container has a real height, the reserved slot switches to WRAP_CONTENT so it
        // follows the banner. The measured height is committed to preferences so the next launch
        // reserves the right space.
        adContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adHeight = adContainer.getHeight();
                if (adHeight != 0) {
                    findViewById(R.id.ad_view_waku).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    adHeight = adContainer.getHeight();
                    prefsEditor.putInt("ad_view_waku_height", adHeight);
                    prefsEditor.commit();
                }
            }
        });

        is24HourFormat = prefs.getBoolean("jikan24_flg", false);
        headphoneIgnoreFlg = prefs.getBoolean("headphoneIgnoreFlg", false);

        // mode selects "add" or "upd"; m_id defaults to 0 when the extra is absent.
        final Intent i = getIntent();
        mode = i.getStringExtra("mode");
        alarmIdFromIntent = i.getIntExtra("m_id", 0);

        // Asks the TTS engine to check its voice data. The engine itself is created in
        // onActivityResult under ttsCheckRequestCode, or right here if no activity can handle the
        // check.
        final Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try{
            startActivityForResult(checkIntent, ttsCheckRequestCode);
        }
        catch (ActivityNotFoundException e){
            tts = new TextToSpeech(this, this);
        }

        offLabel = getString(R.string.off);
        lowLabel = getString(R.string.low_name);
        midLabel = getString(R.string.mid_name);
        hiLabel = getString(R.string.hi_name);

        deleteButton = findViewById(R.id.b_delete);
        // Only an existing alarm can be deleted, so the delete button is hidden in add mode.
        if (mode.equals("upd")) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // A new alarm starts from the template row's settings; an edit loads its own alarm_table
        // row.
        if (mode.equals("add")) tableName = "template_table";
        else tableName = "alarm_table";

        // DB取得処理(Read)
        readDb:
        if (!dataChanged) {
            final SQLiteOpenHelper helper = new AlarmDatabaseHelper(storageContext);
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                break readDb;
            }
            // For template_table every row is selected. The do/while loop then overwrites the
            // fields once per row, so the last row in cursor order supplies the values shown.
            String sql = "select * from '" + tableName + "'";
            if (tableName.equals("alarm_table")) {
                sql += " where _id = " + alarmIdFromIntent;
            }
            final Cursor c = database.rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    alarmId = c.getInt(c.getColumnIndexOrThrow("_id"));

                    Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("switch")));

                    hour = c.getInt(c.getColumnIndexOrThrow("hour"));
                    minute = c.getInt(c.getColumnIndexOrThrow("minute"));

                    // Each label update comes right after the columns it needs are read, because
                    // updateTimeLabel, updateWeekLabel and the others read the fields rather than
                    // the cursor.
                    this.updateTimeLabel();
                    repeatFlg = c.getInt(c.getColumnIndexOrThrow("repeatFlg"));
                    this.updateRepeatLabel();

                    autoStopValue = c.getInt(c.getColumnIndexOrThrow("autoStop"));
                    // Booleans are stored as text. Boolean.valueOf gives true only for "true" (in
                    // any case), so a null or any other value reads as false.
                    mondayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("monday")));
                    tuesdayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("tuesday")));
                    wednesdayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("wednesday")));
                    thursdayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("thursday")));
                    fridayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("friday")));
                    saturdayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("saturday")));
                    sundayFlag = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("sunday")));
                    this.updateWeekLabel();
                    alarmName = c.getString(c.getColumnIndexOrThrow("alarm_name"));
                    talkAlarmNameFlg = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("talkAlarmNameFlg")));
                    talkDateFlg = Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("talkDateFlg")));
                    this.updateTalkWordLabel();
                    alarmNameLabel = findViewById(R.id.t_alarm_name_value);
                    alarmNameLabel.setText(alarmName);

                    alarmType = c.getInt(c.getColumnIndexOrThrow("alarmType"));
                    // The sound column holds URI text. An empty string parses to an empty URI,
                    // which updateAlarmSoundLabel shows as voice only.
                    alarmSoundUri = Uri.parse(c.getString(c.getColumnIndexOrThrow("alarmSound")));
                    this.updateAlarmSoundLabel();

                    alarmVolume = c.getInt(c.getColumnIndexOrThrow("volume"));
                    fadeInSeconds = c.getInt(c.getColumnIndexOrThrow("fadeIn"));
                    this.updateFadeInLabel();
                    vibeType = c.getInt(c.getColumnIndexOrThrow("vibe"));
                    this.updateVibeLabel();
                    volumeLabel = findViewById(R.id.t_volume_value);
                    // The stored percent is shown directly here. The volume dialog recomputes a
                    // percent from the rounded seek bar step, so it can differ slightly from this
                    // label.
                    volumeLabel.setText(alarmVolume + getString(R.string.percent));

                    snoozeTime = c.getInt(c.getColumnIndexOrThrow("snoozeTime"));
                    this.updateSnoozeTimeLabel();
                    stopMethod = c.getInt(c.getColumnIndexOrThrow("stopMethod"));
                    stopDifficulty = c.getInt(c.getColumnIndexOrThrow("stopDifficulty"));
                    stopQuestion = c.getInt(c.getColumnIndexOrThrow("stopQuestion"));
                    this.updateStopMethodLabel();
                    snoozeMethod = c.getInt(c.getColumnIndexOrThrow("snoozeMethod"));
                    snoozeDifficulty = c.getInt(c.getColumnIndexOrThrow("snoozeDifficulty"));
                    snoozeQuestion = c.getInt(c.getColumnIndexOrThrow("snoozeQuestion"));
                    this.updateSnoozeMethodLabel();

                    // The op columns are held only so buildContentValues can write them back
                    // unchanged on save.
                    opValue0 = c.getInt(c.getColumnIndexOrThrow("op0"));
                    opValue1 = c.getInt(c.getColumnIndexOrThrow("op1"));
                    opValue2 = c.getInt(c.getColumnIndexOrThrow("op2"));
                    opValue3 = c.getInt(c.getColumnIndexOrThrow("op3"));
                    opValue4 = c.getInt(c.getColumnIndexOrThrow("op4"));
                    opValue5 = c.getInt(c.getColumnIndexOrThrow("op5"));
                    opValue6 = c.getInt(c.getColumnIndexOrThrow("op6"));
                    opValue7 = c.getInt(c.getColumnIndexOrThrow("op7"));
                    opValue8 = c.getInt(c.getColumnIndexOrThrow("op8"));
                    opValue9 = c.getInt(c.getColumnIndexOrThrow("op9"));

                    opStringA = c.getString(c.getColumnIndexOrThrow("opA"));
                    opStringB = c.getString(c.getColumnIndexOrThrow("opB"));
                    opStringC = c.getString(c.getColumnIndexOrThrow("opC"));
                    opStringD = c.getString(c.getColumnIndexOrThrow("opD"));
                    opStringE = c.getString(c.getColumnIndexOrThrow("opE"));
                    opStringF = c.getString(c.getColumnIndexOrThrow("opF"));
                    opStringG = c.getString(c.getColumnIndexOrThrow("opG"));
                    opStringH = c.getString(c.getColumnIndexOrThrow("opH"));
                    opStringI = c.getString(c.getColumnIndexOrThrow("opI"));
                    opStringJ = c.getString(c.getColumnIndexOrThrow("opJ"));
                } while (c.moveToNext());
            }
            // Cursor and database are closed straight away. Every later operation opens a fresh
            // connection through a new AlarmDatabaseHelper on storageContext.
            c.close();
            database.close();
        }

        final LinearLayout timeLayout = findViewById(R.id.t_time);
        // Opens a time dialog with a CustomTimePicker set to 24-hour or 12-hour view from
        // is24HourFormat. The time is only applied by TimePickerDialogListener on OK. Cancel has
        // no listener, so hour and minute stay as they were.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.time_dialog, findViewById(R.id.time_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // dp values are converted to pixels and truncated. At density 2.0, the title
                // padding is 20 px left and right and 10 px top and bottom. Every dialog in this
                // class builds the same 20sp custom title this way.
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.time_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                timePicker = layout.findViewById(R.id.tm_picker);

                if (is24HourFormat) timePicker.setIs24HourView(true);
                else timePicker.setIs24HourView(false);

                // The picker is seeded from the fields, and pickerHour and pickerMinute take the
                // picker's own readback. The change listener and the -10/-5/+5/+10 step buttons
                // all receive this activity, so they share these working values.
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                pickerHour = timePicker.getCurrentHour();
                pickerMinute = timePicker.getCurrentMinute();

                builder.setPositiveButton(getString(R.string.ok_name), new TimePickerDialogListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final Dialog alertDialog = builder.create();
                alertDialog.show();

                // Listeners are attached after show so they act on the views of the visible
                // dialog.
                timePicker.setOnTimeChangedListener(new TimeChangeListener(AlarmActivity.this));

                final TextView minus10Button = layout.findViewById(R.id.t_minus10);
                minus10Button.setOnClickListener(new MinuteDecrement10Listener(AlarmActivity.this));

                final TextView minus5Button = layout.findViewById(R.id.t_minus5);
                minus5Button.setOnClickListener(new MinuteDecrement5Listener(AlarmActivity.this));

                final TextView plus5Button = layout.findViewById(R.id.t_plus5);
                plus5Button.setOnClickListener(new MinuteIncrement5Listener(AlarmActivity.this));

                final TextView plus10Button = layout.findViewById(R.id.t_plus10);
                plus10Button.setOnClickListener(new MinuteIncrement10Listener(AlarmActivity.this));
            }
        });

        final LinearLayout repeatLayout = findViewById(R.id.t_repeatFlg);
        repeatSwitch = findViewById(R.id.sw_repeatFlg);
        // Tapping the whole row flips the switch and stores the inverted flag. setChecked also
        // fires the switch listener below, which derives the same repeatFlg from the new state.
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (repeatSwitch.isChecked()) {
                    repeatSwitch.setChecked(false);
                    repeatFlg = 1;
                } else {
                    repeatSwitch.setChecked(true);
                    repeatFlg = 0;
                }
                dataChanged = true;
                AlarmActivity.this.updateRepeatLabel();
            }
        });
        // Fires for both direct taps on the switch and programmatic changes made after this point.
        // Checked means repeatFlg 0, unchecked means 1.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (repeatSwitch.isChecked()) {
                    repeatFlg = 0;
                } else {
                    repeatFlg = 1;
                }
                dataChanged = true;
                AlarmActivity.this.updateRepeatLabel();
            }
        });

        final LinearLayout weekLayout = findViewById(R.id.t_week);
        // Opens the weekday dialog. Its checkboxes are seeded from the current flags, and each day
        // row toggles its own day through a dedicated listener.
        weekLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.week_dialog, findViewById(R.id.week_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.week_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                // OK is created without a listener, and its click handler is replaced after show.
                // Clicks then reach WeekCheckClickListener instead of the default handler that
                // would dismiss the dialog, so that listener decides whether the dialog closes; it
                // receives the dialog for that purpose.
                builder.setPositiveButton(getString(R.string.ok_name), null);
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new WeekCheckClickListener(AlarmActivity.this, alertDialog));

                // Stored in fields so the toggle listeners and WeekCheckClickListener can read and
                // change the boxes of this dialog.
                mondayCheck = layout.findViewById(R.id.cb_monday);
                tuesdayCheck = layout.findViewById(R.id.cb_tuesday);
                wednesdayCheck = layout.findViewById(R.id.cb_wednesday);
                thursdayCheck = layout.findViewById(R.id.cb_thursday);
                fridayCheck = layout.findViewById(R.id.cb_friday);
                saturdayCheck = layout.findViewById(R.id.cb_saturday);
                sundayCheck = layout.findViewById(R.id.cb_sunday);

                mondayCheck.setChecked(mondayFlag);
                tuesdayCheck.setChecked(tuesdayFlag);
                wednesdayCheck.setChecked(wednesdayFlag);
                thursdayCheck.setChecked(thursdayFlag);
                fridayCheck.setChecked(fridayFlag);
                saturdayCheck.setChecked(saturdayFlag);
                sundayCheck.setChecked(sundayFlag);

                final LinearLayout mondayLayout = layout.findViewById(R.id.monday_layout);
                mondayLayout.setOnClickListener(new MondayToggleListener(AlarmActivity.this));
                final LinearLayout tuesdayLayout = layout.findViewById(R.id.tuesday_layout);
                tuesdayLayout.setOnClickListener(new TuesdayToggleListener(AlarmActivity.this));
                final LinearLayout wednesdayLayout = layout.findViewById(R.id.wednesday_layout);
                wednesdayLayout.setOnClickListener(new WednesdayToggleListener(AlarmActivity.this));
                final LinearLayout thursdayLayout = layout.findViewById(R.id.thursday_layout);
                thursdayLayout.setOnClickListener(new ThursdayToggleListener(AlarmActivity.this));
                final LinearLayout fridayLayout = layout.findViewById(R.id.friday_layout);
                fridayLayout.setOnClickListener(new FridayToggleListener(AlarmActivity.this));
                final LinearLayout saturdayLayout = layout.findViewById(R.id.saturday_layout);
                saturdayLayout.setOnClickListener(new SaturdayToggleListener(AlarmActivity.this));
                final LinearLayout sundayLayout = layout.findViewById(R.id.sunday_layout);
                sundayLayout.setOnClickListener(new SundayToggleListener(AlarmActivity.this));
            }
        });

        final LinearLayout alarmNameLayout = findViewById(R.id.t_alarm_name);
        // Opens a text dialog with both the row label and the input seeded from alarmName. The
        // cursor is placed after the last character so typing appends. The name is applied by
        // AlarmNameOkListener on OK, or by AlarmNameEditorActionListener on the keyboard's action
        // key.
        alarmNameLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.alarm_name_dialog, findViewById(R.id.alarm_name_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.alarm_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                alarmNameLabel = findViewById(R.id.t_alarm_name_value);
                alarmNameInput = layout.findViewById(R.id.et_alarm_name);

                alarmNameLabel.setText(alarmName);
                alarmNameInput.setText(alarmName);
                alarmNameInput.setSelection(alarmNameInput.getText().length());

                builder.setPositiveButton(getString(R.string.ok_name), new AlarmNameOkListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final Dialog alertDialog = builder.create();
                alertDialog.show();

                alarmNameInput.setOnEditorActionListener(new AlarmNameEditorActionListener(AlarmActivity.this));

                // ダイアログのオープン時にキーボードを表示する方法
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // Widens the dialog content to 80% of the screen width, truncated: 1080 px gives
                // 864 px.
                final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
                layout.findViewById(R.id.alarm_name_layout).getLayoutParams().width = width;
                layout.findViewById(R.id.alarm_name_layout).requestLayout();
            }
        });

        final LinearLayout talkWordLayout = findViewById(R.id.t_talkWord);
        // Opens the spoken-items dialog. Its two checkboxes mirror talkAlarmNameFlg and
        // talkDateFlg, and each row toggles its box through a listener. TalkWordOkListener applies
        // them on OK.
        talkWordLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.talkword_dialog, findViewById(R.id.talkWord_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.talkWord_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                builder.setPositiveButton(getString(R.string.ok_name), new TalkWordOkListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final Dialog alertDialog = builder.create();
                alertDialog.show();

                talkAlarmNameCheck = layout.findViewById(R.id.cb_talkAlarmName);
                talkAlarmNameCheck.setChecked(talkAlarmNameFlg);

                talkDateCheck = layout.findViewById(R.id.cb_talkDate);
                talkDateCheck.setChecked(talkDateFlg);

                final LinearLayout talkAlarmNameLayout = layout.findViewById(R.id.talkAlarmName_layout);
                talkAlarmNameLayout.setOnClickListener(new TalkAlarmNameToggleListener(AlarmActivity.this));
                final LinearLayout talkDateLayout = layout.findViewById(R.id.talkDate_layout);
                talkDateLayout.setOnClickListener(new TalkDateToggleListener(AlarmActivity.this));
            }
        });

        final LinearLayout alarmSoundLayout = findViewById(R.id.t_alarmSound);
        // Hands the current selection to SoundActivity through preferences rather than intent
        // extras. The URI goes into "alarmSound" or "musicSound" by alarmType, the other key is
        // cleared, and both list positions restart at 0. onActivityResult reads the choice back
        // from the same keys.
        alarmSoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putInt("alarmType", alarmType);
                prefsEditor.commit();
                if (alarmType == 0) {
                    prefsEditor.putString("alarmSound", alarmSoundUri.toString());
                    prefsEditor.commit();
                    prefsEditor.putString("musicSound", "");
                } else {
                    prefsEditor.putString("alarmSound", "");
                    prefsEditor.commit();
                    prefsEditor.putString("musicSound", alarmSoundUri.toString());
                }
                prefsEditor.commit();
                prefsEditor.putInt("alarmPosition", 0);
                prefsEditor.commit();
                prefsEditor.putInt("musicPosition", 0);
                prefsEditor.commit();

                final Intent intent = new Intent();
                // Starts SoundActivity by explicit package and class name; its result arrives
                // under soundRequestCode.
                intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.SoundActivity");
                startActivityForResult(intent, soundRequestCode);
            }
        });

        final LinearLayout volumeLayout = findViewById(R.id.t_volume);
        // Opens the volume dialog. The seek bar's range is the real index range of the stream that
        // will be played, and a preview button plays the sound. AlarmDismissListener runs whenever
        // the dialog closes, by OK, cancel or back.
        volumeLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.volume_dialog, findViewById(R.id.volume_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.volume_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                // The music stream is the default. headphoneIgnoreFlg selects the alarm stream,
                // matching the choice in stopAlarmSound.
                streamType = AudioManager.STREAM_MUSIC;
                if (headphoneIgnoreFlg) streamType = AudioManager.STREAM_ALARM;

                volumeSeekBar = layout.findViewById(R.id.sb_volume);
                volumePercentLabel = layout.findViewById(R.id.t_volume_percent);
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                maxVolume = audioManager.getStreamMaxVolume(streamType);
                volumeSeekBar.setMax(maxVolume);
                // The stored percent becomes a stream index rounded to the nearest step. With max
                // 15 and 50%, 15 × 50 / 100 + 0.5 = 8.0, giving 8.
                volumeSeekBar.setProgress((int) ((double) maxVolume * (double) alarmVolume / 100.0 + 0.5));
                // The percent shown is recomputed from the rounded index and truncated. With the
                // numbers above, 8 / 15 × 100 = 53.3, shown as 53% even though 50 was stored.
                final int percent = (int) ((double) volumeSeekBar.getProgress() / (double) maxVolume * 100.0);
                volumePercentLabel.setText(percent + getString(R.string.percent));

                builder.setPositiveButton(getString(R.string.ok_name), new VolumeConfirmListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setOnDismissListener(new AlarmDismissListener(AlarmActivity.this));
                builder.setView(layout);
                final Dialog alertDialog = builder.create();
                alertDialog.show();

                volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AlarmActivity.this));

                // Every new volume dialog starts with the preview stopped and the play icon shown,
                // matching testPlaying.
                testPlaying = false;
                testPlayButton = layout.findViewById(R.id.ib_testPlay);
                testPlayButton.setImageResource(R.drawable.play_icon);
                testPlayButton.setOnClickListener(new PreviewPlayClickListener(AlarmActivity.this));

                final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
                layout.findViewById(R.id.volume_layout).getLayoutParams().width = width;
                layout.findViewById(R.id.volume_layout).requestLayout();
            }
        });

        final LinearLayout fadeInLayout = findViewById(R.id.t_fadeIn);
        // Opens a 0 to 60 picker for fade-in seconds in which value 0 is displayed as the off
        // text. The unit label beside it follows the wheel through FadeInPickerChangeListener, and
        // FadeInOkListener applies the choice on OK.
        fadeInLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.fade_in_dialog, findViewById(R.id.fadeIn_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.fadeIn_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                fadeInPicker = layout.findViewById(R.id.np_fadeIn);
                final String[] strings = new String[61];
                strings[0] = getString(R.string.off);
                for (int value = 1; value <= 60; value++) strings[value] = String.valueOf(value);
                fadeInPicker.setMinValue(0);
                fadeInPicker.setMaxValue(60);
                fadeInPicker.setDisplayedValues(strings);
                // Finds the framework's own text field inside NumberPicker by its system id
                // "numberpicker_input" so typed entry uses the numeric keyboard.
                int resourceId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
                final EditText editText = fadeInPicker.findViewById(resourceId);
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                fadeInPicker.setValue(fadeInSeconds);

                builder.setPositiveButton(getString(R.string.ok_name), new FadeInOkListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final Dialog alertDialog = builder.create();
                alertDialog.show();

                // updateFadeInSecondsLabel needs both fadeInPicker and fadeInSecondLabel, so the
                // label view is looked up before that call.
                fadeInSecondLabel = layout.findViewById(R.id.t_fadeInSecond);
                AlarmActivity.this.updateFadeInSecondsLabel();

                fadeInPicker.setOnValueChangedListener(new FadeInPickerChangeListener(AlarmActivity.this));
            }
        });

        final LinearLayout vibeLayout = findViewById(R.id.t_vibe);
        // Opens the vibration dialog with the radio button that matches vibeType; unknown values
        // select off. The low, mid and high buttons each get a listener for that vibration
        // strength. VibeTypeOkListener receives the layout so it can read the group on OK.
        vibeLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.vibe_dialog, findViewById(R.id.vibe_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.vibe_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                vibeRadioGroup = layout.findViewById(R.id.rg_vibe);
                switch (vibeType) {
                    case 0:
                        vibeRadioGroup.check(R.id.rb_vibeOff);
                        break;
                    case 1:
                        vibeRadioGroup.check(R.id.rb_vibeLow);
                        break;
                    case 2:
                        vibeRadioGroup.check(R.id.rb_vibeMid);
                        break;
                    case 3:
                        vibeRadioGroup.check(R.id.rb_vibeHi);
                        break;
                    default:
                        vibeRadioGroup.check(R.id.rb_vibeOff);
                        break;
                }

                builder.setPositiveButton(getString(R.string.ok_name), new VibeTypeOkListener(AlarmActivity.this, layout));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                final RadioButton radioVibeLow = layout.findViewById(R.id.rb_vibeLow);
                radioVibeLow.setOnClickListener(new VibrateShortListener(AlarmActivity.this));

                final RadioButton radioVibeMid = layout.findViewById(R.id.rb_vibeMid);
                radioVibeMid.setOnClickListener(new VibrateMediumListener(AlarmActivity.this));

                final RadioButton radioVibeHi = layout.findViewById(R.id.rb_vibeHi);
                radioVibeHi.setOnClickListener(new VibrateLongListener(AlarmActivity.this));

                vibeRadioGroup.setOnCheckedChangeListener(new VibeRadioGroupListener(AlarmActivity.this));
            }
        });

        final LinearLayout snoozeTimeLayout = findViewById(R.id.t_snooze);
        // Same pattern as the fade-in dialog, for snooze minutes 0 to 60 with 0 shown as off.
        // SnoozePickerChangeListener keeps the unit label current, and SnoozeTimeOkListener
        // applies the value on OK.
        snoozeTimeLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.snoozetime_dialog, findViewById(R.id.snooze_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.snooze_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                snoozePicker = layout.findViewById(R.id.np_snoozeTime);
                final String[] strings = new String[61];
                strings[0] = getString(R.string.off);
                for (int value = 1; value <= 60; value++) strings[value] = String.valueOf(value);
                snoozePicker.setMinValue(0);
                snoozePicker.setMaxValue(60);
                snoozePicker.setDisplayedValues(strings);
                final int resourceId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
                final EditText editText = snoozePicker.findViewById(resourceId);
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                snoozePicker.setValue(snoozeTime);

                builder.setPositiveButton(getString(R.string.ok_name), new SnoozeTimeOkListener(AlarmActivity.this));
                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                snoozeMinuteLabel = layout.findViewById(R.id.t_snoozeMinute);
                AlarmActivity.this.updateSnoozeMinuteLabel();

                snoozePicker.setOnValueChangedListener(new SnoozePickerChangeListener(AlarmActivity.this));
            }
        });

        final LinearLayout stopMethodLayout = findViewById(R.id.t_stopMethod);
        // Opens the shared method_dialog layout for the stop method. The dialog has no OK button:
        // each method row's listener receives the dialog and handles the choice itself.
        stopMethodLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.method_dialog, findViewById(R.id.method_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.stopMethod_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                final LinearLayout method0Layout = layout.findViewById(R.id.method0_layout);
                // Method 0's row is hidden for stopping, so it is offered only in the snooze
                // method dialog below.
                method0Layout.setVisibility(View.GONE);
                method0Layout.setOnClickListener(new StopMethodTapListener(AlarmActivity.this, alertDialog));

                final LinearLayout method1Layout = layout.findViewById(R.id.method1_layout);
                method1Layout.setOnClickListener(new StopMethodConfirmListener(AlarmActivity.this, alertDialog));

                final LinearLayout method3Layout = layout.findViewById(R.id.method3_layout);
                method3Layout.setOnClickListener(new StopMethodSumsListener(AlarmActivity.this, alertDialog));

                final LinearLayout method4Layout = layout.findViewById(R.id.method4_layout);
                method4Layout.setOnClickListener(new StopMethodNumberListener(AlarmActivity.this, alertDialog));
            }
        });

        final LinearLayout snoozeMethodLayout = findViewById(R.id.t_snoozeMethod);
        // Same layout and flow as the stop method dialog, but method 0's row is visible and each
        // row's listener writes the snooze settings.
        snoozeMethodLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.method_dialog, findViewById(R.id.method_layout));

                final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

                final TextView customTitleText = new TextView(AlarmActivity.this);
                customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
                customTitleText.setText(getString(R.string.snoozeMethod_name));
                customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                builder.setCustomTitle(customTitleText);

                builder.setView(layout);

                builder.setNegativeButton(getString(R.string.cancel_name), null);

                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                final LinearLayout method0Layout = layout.findViewById(R.id.method0_layout);
                method0Layout.setVisibility(View.VISIBLE);
                method0Layout.setOnClickListener(new SnoozeMethodTapListener(AlarmActivity.this, alertDialog));

                final LinearLayout method1Layout = layout.findViewById(R.id.method1_layout);
                method1Layout.setOnClickListener(new SnoozeMethodConfirmListener(AlarmActivity.this, alertDialog));

                final LinearLayout method3Layout = layout.findViewById(R.id.method3_layout);
                method3Layout.setOnClickListener(new SnoozeMethodSumsListener(AlarmActivity.this, alertDialog));

                final LinearLayout method4Layout = layout.findViewById(R.id.method4_layout);
                method4Layout.setOnClickListener(new SnoozeMethodNumberListener(AlarmActivity.this, alertDialog));
            }
        });

        deleteButton = findViewById(R.id.b_delete);
        // Deletes this alarm after a confirmation dialog. On success it sets "alarmReedFlg" and
        // finishes. If no row was removed, it shows the database error dialog instead.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.Dialog);
                builder.setTitle(R.string.delete_title);
                builder.setMessage(R.string.delete_message);
                builder.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DELETE実行
                        final SQLiteOpenHelper helper = new AlarmDatabaseHelper(storageContext);
                        deleteRow:
                        {
                            try {
                                database = helper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                break deleteRow;
                            }
                            // Deletes by alarmId, the _id of the row loaded in onCreate.
                            // writeResult receives the number of rows removed.
                            writeResult = database.delete("alarm_table", "_id = ?", new String[]{String.valueOf(alarmId)});
                            database.close();
                        }
                        if (writeResult < 1) {
                            AlarmActivity.showDbErrorDialog(AlarmActivity.this);
                        } else {
                            prefsEditor.putBoolean("alarmReedFlg", true);
                            prefsEditor.commit();
                            finishWithAd();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_name), null);
                builder.setCancelable(true);
                builder.show();
            }
        });

        final Button cancelButton = findViewById(R.id.b_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        final Button saveButton = findViewById(R.id.b_save);
        // Save first looks for clashing alarms, and only writes when none is found. A clash shows
        // a message naming the shared days and leaves the activity open.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean doubleFlg = false;
                final SQLiteOpenHelper helper = new AlarmDatabaseHelper(storageContext);
                // 同じ時刻・曜日のアラームが既にあるか確認する
                checkDouble:
                {
                    try {
                        database = helper.getWritableDatabase();
                    } catch (SQLiteException e) {
                        break checkDouble;
                    }
                    // Matches other rows with the same hour and minute that share at least one
                    // weekday with this alarm. Each pair of conditions holds only when the row's
                    // day is 'true' and this alarm's flag also prints as true. For example, a
                    // Monday and Wednesday 7:00 alarm matches a Wednesday and Friday 7:00 row
                    // through Wednesday alone.
                    String sql = "select * from "
                            + "alarm_table "
                            + " where hour = " + hour
                            + " and minute = " + minute
                            + " and ("
                            + " ( monday    = 'true' and monday    = '" + mondayFlag + "')"
                            + " or( tuesday   = 'true' and tuesday   = '" + tuesdayFlag + "')"
                            + " or( wednesday = 'true' and wednesday = '" + wednesdayFlag + "')"
                            + " or( thursday  = 'true' and thursday  = '" + thursdayFlag + "')"
                            + " or( friday    = 'true' and friday    = '" + fridayFlag + "')"
                            + " or( saturday  = 'true' and saturday  = '" + saturdayFlag + "')"
                            + " or( sunday    = 'true' and sunday    = '" + sundayFlag + "')"
                            + "  )";
                    // When editing, the alarm's own row is excluded so it cannot clash with
                    // itself.
                    if (mode.equals("upd")) sql += " and _id <> " + alarmId;
                    sql += " order by monday DESC,tuesday DESC,wednesday DESC,thursday DESC,friday DESC,saturday DESC,sunday DESC";

                    final Cursor c = database.rawQuery(sql, null);

                    // Found flags are reset on each save. A day is set only when this alarm has it
                    // and some matched row also has it; once set, the day is not checked again.
                    mondayFound = false;
                    tuesdayFound = false;
                    wednesdayFound = false;
                    thursdayFound = false;
                    fridayFound = false;
                    saturdayFound = false;
                    sundayFound = false;
                    if (c.moveToFirst()) {
                        do {
                            if (mondayFlag && !mondayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("monday"))))
                                    mondayFound = true;
                            }
                            if (tuesdayFlag && !tuesdayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("tuesday"))))
                                    tuesdayFound = true;
                            }
                            if (wednesdayFlag && !wednesdayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("wednesday"))))
                                    wednesdayFound = true;
                            }
                            if (thursdayFlag && !thursdayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("thursday"))))
                                    thursdayFound = true;
                            }
                            if (fridayFlag && !fridayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("friday"))))
                                    fridayFound = true;
                            }
                            if (saturdayFlag && !saturdayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("saturday"))))
                                    saturdayFound = true;
                            }
                            if (sundayFlag && !sundayFound) {
                                if (Boolean.valueOf(c.getString(c.getColumnIndexOrThrow("sunday"))))
                                    sundayFound = true;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                    database.close();
                    // If the database could not be opened, the break skips this, doubleFlg stays
                    // false and the save goes on to the write below.
                    if (mondayFound || tuesdayFound || wednesdayFound || thursdayFound || fridayFound || saturdayFound || sundayFound)
                        doubleFlg = true;
                }

                if (doubleFlg) {
                    // A local weekText shadows the field, so building the clash message does not
                    // change the week row label. It is built the same way as in updateWeekLabel,
                    // but from the Found flags.
                    String weekText = "";
                    int dayNameLength = 1;
                    if (getString(R.string.language_str).equals("english")) dayNameLength = 2;

                    if (mondayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.monday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (tuesdayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.tuesday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (wednesdayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.wednesday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (thursdayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.thursday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (fridayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.friday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (saturdayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.saturday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (sundayFound) {
                        final StringBuilder sb = new StringBuilder(weekText);
                        sb.append(getString(R.string.sunday_name).substring(0, dayNameLength)).append(getString(R.string.comma));
                        weekText = sb.toString();
                    }
                    if (weekText.length() > 0) {
                        weekText = weekText.substring(0, weekText.length() - dayNameLength);
                    }

                    final String sentence = getString(R.string.double_message1) + weekText + getString(R.string.double_message2);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.Dialog);
                    builder.setTitle(R.string.double_title);
                    builder.setMessage(sentence);
                    // OK only runs AlarmCancelDialogListener; nothing is written for a clashing
                    // alarm.
                    builder.setPositiveButton(R.string.ok_name, new AlarmCancelDialogListener(AlarmActivity.this));
                    builder.setCancelable(true);
                    builder.show();
                } else {
                    writeDb:
                    {
                        // An edit updates the row in place. update returns the number of rows
                        // changed, which is stored in writeResult.
                        if (mode.equals("upd")) {
                            // DB取得処理(Read)
                            final SQLiteOpenHelper writeHelper = new AlarmDatabaseHelper(storageContext);
                            try {
                                database = writeHelper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                break writeDb;
                            }
                            // DB更新処理(Update)
                            buildContentValues();
                            // buildContentValues runs right before each write, so the row always
                            // reflects the fields at save time.
                            writeResult = database.update("alarm_table", contentValues, "_id = ?", new String[]{String.valueOf(alarmId)});
                            database.close();
                        } else {
                            // insert処理です(Insert)
                            final SQLiteOpenHelper writeHelper = new AlarmDatabaseHelper(storageContext);
                            insertRow:
                            {
                                try {
                                    database = writeHelper.getWritableDatabase();
                                } catch (SQLiteException e) {
                                    break insertRow;
                                }
                                buildContentValues();
                                // insert returns the new row id, or -1 on failure, in writeResult.
                                writeResult = database.insert("alarm_table", null, contentValues);
                                database.close();
                            }

                            // After a successful insert, alarmId is looked up again by matching
                            // hour, minute and all seven day columns exactly. If several rows
                            // match, the last one in cursor order wins.
                            if (writeResult > -1) {
                                // DB取得処理(Read)
                                final SQLiteOpenHelper readHelper = new AlarmDatabaseHelper(storageContext);
                                try {
                                    database = readHelper.getWritableDatabase();
                                } catch (SQLiteException e) {
                                    break writeDb;
                                }
                                final String sql = "select * from "
                                        + "alarm_table "
                                        + " where hour = " + hour
                                        + " and minute = " + minute
                                        + " and monday    = '" + mondayFlag + "'" + " and tuesday   = '" + tuesdayFlag + "'" + " and wednesday = '" + wednesdayFlag + "'" + " and thursday  = '" + thursdayFlag + "'" + " and friday    = '" + fridayFlag + "'" + " and saturday  = '" + saturdayFlag + "'" + " and sunday    = '" + sundayFlag + "'";
                                final Cursor c = database.rawQuery(sql, null);

                                if (c.moveToFirst()) {
                                    do {
                                        alarmId = c.getInt(c.getColumnIndexOrThrow("_id"));
                                    } while (c.moveToNext());
                                }
                                c.close();
                                database.close();
                            }
                        }
                    }
                    // In add mode, the time returned by scheduleNext does not affect the outcome.
                    // In upd mode, a returned time of 0 ms falls through to the database error
                    // dialog instead of closing, as does an update that changed no row.
                    if (writeResult > 0) {
                        // Schedules the saved alarm by id. Success sets "alarmReedFlg" and
                        // "saveFlg" for other screens, then finishes. The return keeps the
                        // database error dialog below from also appearing.
                        final Calendar calendar = new AlarmRecord().scheduleNext(alarmId);

                        if (!mode.equals("upd") || calendar.getTimeInMillis() != 0) {
                            prefsEditor.putBoolean("alarmReedFlg", true);
                            prefsEditor.commit();
                            prefsEditor.putBoolean("saveFlg", true);
                            prefsEditor.commit();
                            finishWithAd();
                            return;
                        }
                    }
                    AlarmActivity.showDbErrorDialog(AlarmActivity.this);
                }
            }
        });
    }
    /**
     * Maps stopMethod 0 to 4 to its method name; any other value shows method 0's name.
     */
    public final void updateStopMethodLabel() {
        stopMethodLabel = findViewById(R.id.t_stopMethod_value);
        String methodLabelText;
        switch (stopMethod) {
            case 0:
                methodLabelText = getString(R.string.method0_name);
                break;
            case 1:
                methodLabelText = getString(R.string.method1_name);
                break;
            case 2:
                methodLabelText = getString(R.string.method2_name);
                break;
            case 3:
                methodLabelText = getString(R.string.method3_name);
                break;
            case 4:
                methodLabelText = getString(R.string.method4_name);
                break;
            default:
                methodLabelText = getString(R.string.method0_name);
                break;
        }
        stopMethodLabel.setText(methodLabelText);
    }
    /**
     * Same mapping as updateStopMethodLabel, applied to snoozeMethod.
     */
    public final void updateSnoozeMethodLabel() {
        snoozeMethodLabel = findViewById(R.id.t_snoozeMethod_value);
        String snoozeMethodLabelText;
        switch (snoozeMethod) {
            case 0:
                snoozeMethodLabelText = getString(R.string.method0_name);
                break;
            case 1:
                snoozeMethodLabelText = getString(R.string.method1_name);
                break;
            case 2:
                snoozeMethodLabelText = getString(R.string.method2_name);
                break;
            case 3:
                snoozeMethodLabelText = getString(R.string.method3_name);
                break;
            case 4:
                snoozeMethodLabelText = getString(R.string.method4_name);
                break;
            default:
                snoozeMethodLabelText = getString(R.string.method0_name);
                break;
        }
        snoozeMethodLabel.setText(snoozeMethodLabelText);
    }
    /**
     * 0 shows off. Other values show minutes, with an English plural above 1: 3 gives "3" plus the
     * minute resource plus "s".
     */
    public final void updateSnoozeTimeLabel() {
        snoozeTimeLabel = findViewById(R.id.t_snoozeTime_value);
        if (snoozeTime == 0) {
            snoozeTimeLabel.setText(getString(R.string.off));
        } else {
            String snoozeTimeLabelText = snoozeTime + getString(R.string.minute);
            if (getString(R.string.language_str).equals("english") && snoozeTime > 1)
                snoozeTimeLabelText += "s";
            snoozeTimeLabel.setText(snoozeTimeLabelText);
        }
    }
    /**
     * Reads the picker, not fadeInSeconds, so the unit follows the wheel before OK. The value 0
     * leaves the label empty because the wheel itself shows off; in English, 1 gives the singular
     * unit and 2 or more add "s".
     */
    public final void updateFadeInSecondsLabel() {
        String labelText = "";
        if (fadeInPicker.getValue() != 0) labelText = getString(R.string.second);
        final String eigoStr = getString(R.string.language_str);
        if (eigoStr.equals("english") && fadeInPicker.getValue() > 1) labelText += "s";
        fadeInSecondLabel.setText(labelText);
    }
    /**
     * Same rule as updateFadeInSecondsLabel, applied to the snooze picker and the minute unit.
     */
    public final void updateSnoozeMinuteLabel() {
        String minuteLabelText = "";
        if (snoozePicker.getValue() != 0) minuteLabelText = getString(R.string.minute);
        final String eigoStr = getString(R.string.language_str);
        if (eigoStr.equals("english") && snoozePicker.getValue() > 1) minuteLabelText += "s";
        snoozeMinuteLabel.setText(minuteLabelText);
    }
    /**
     * Method 3 and method 4 each have five difficulty texts, picked by difficultyProgress 0 to 4,
     * with other progress values falling back to text 0. Any other method leaves the label
     * unchanged. difficultyLabel must already point at the open question dialog's view.
     */
    public void updateDifficultyLabel(final int method) {
        switch (method) {
            case 1:
                break;
            case 3:
                switch (difficultyProgress) {
                    case 0:
                        difficultyLabel.setText(getString(R.string.method3_difficulty0));
                        break;
                    case 1:
                        difficultyLabel.setText(getString(R.string.method3_difficulty1));
                        break;
                    case 2:
                        difficultyLabel.setText(getString(R.string.method3_difficulty2));
                        break;
                    case 3:
                        difficultyLabel.setText(getString(R.string.method3_difficulty3));
                        break;
                    case 4:
                        difficultyLabel.setText(getString(R.string.method3_difficulty4));
                        break;
                    default:
                        difficultyLabel.setText(getString(R.string.method3_difficulty0));
                        break;
                }
                break;
            case 4:
                switch (difficultyProgress) {
                    case 0:
                        difficultyLabel.setText(getString(R.string.method4_difficulty0));
                        break;
                    case 1:
                        difficultyLabel.setText(getString(R.string.method4_difficulty1));
                        break;
                    case 2:
                        difficultyLabel.setText(getString(R.string.method4_difficulty2));
                        break;
                    case 3:
                        difficultyLabel.setText(getString(R.string.method4_difficulty3));
                        break;
                    case 4:
                        difficultyLabel.setText(getString(R.string.method4_difficulty4));
                        break;
                    default:
                        difficultyLabel.setText(getString(R.string.method4_difficulty0));
                        break;
                }
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resets the spoken cycle so TalkHandler's next phrase is phase 1, because it increments
        // before speaking.
        talkPhase = 0;
    }
    /**
     * target 0 edits the stop settings, and any other value edits the snooze settings. method is the
     * method number, 2 to 4, and is used for the title and the difficulty texts. Any other number
     * gets the method 2 title.
     */
    public void showQuestionDialog(final int target, final int method) {
        final LayoutInflater layoutInflater = (LayoutInflater) AlarmActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = layoutInflater.inflate(R.layout.question_dialog, findViewById(R.id.question_layout));

        final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this, R.style.Dialog);

        final TextView customTitleText = new TextView(AlarmActivity.this);
        customTitleText.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int _10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        final int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        customTitleText.setPadding(_10dp, _5dp, _10dp, _5dp);
        int strId;
        switch (method) {
            case 2:
                strId = R.string.method2_name;
                break;
            case 3:
                strId = R.string.method3_name;
                break;
            case 4:
                strId = R.string.method4_name;
                break;
            default:
                strId = R.string.method2_name;
                break;
        }
        customTitleText.setText(getString(strId));
        customTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        builder.setCustomTitle(customTitleText);

        builder.setView(layout);

        difficultySeekBar = layout.findViewById(R.id.sb_difficulty);
        difficultyLabel = layout.findViewById(R.id.t_difficulty);

        // Working values come from the stop or snooze settings chosen by target. The seek bar,
        // label and picker are seeded from them, and nothing is stored until OK.
        if (target == 0) {
            difficultyProgress = stopDifficulty;
            questionCount = stopQuestion;
        } else {
            difficultyProgress = snoozeDifficulty;
            questionCount = snoozeQuestion;
        }
        difficultySeekBar.setProgress(difficultyProgress);
        AlarmActivity.this.updateDifficultyLabel(method);

        questionPicker = layout.findViewById(R.id.np_question);
        // The question count is limited to 1 to 10 by the picker.
        questionPicker.setMinValue(1);
        questionPicker.setMaxValue(10);
        questionPicker.setValue(questionCount);

        // OK stores the method together with the chosen difficulty and count on the stop or snooze
        // side. It refreshes that row's label and marks the alarm changed. Cancel discards
        // everything.
        builder.setPositiveButton(getString(R.string.ok_name), new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                if (target == 0) {
                    stopMethod = method;
                    stopDifficulty = difficultySeekBar.getProgress();
                    stopQuestion = questionPicker.getValue();
                    AlarmActivity.this.updateStopMethodLabel();
                } else {
                    snoozeMethod = method;
                    snoozeDifficulty = difficultySeekBar.getProgress();
                    snoozeQuestion = questionPicker.getValue();
                    AlarmActivity.this.updateSnoozeMethodLabel();
                }
                dataChanged = true;
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_name), null);

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Keeps difficultyProgress and the difficulty text in step with the bar while it moves,
        // using the method captured when the dialog was opened.
        difficultySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int startProgress;
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                difficultyProgress = difficultySeekBar.getProgress();
                AlarmActivity.this.updateDifficultyLabel(method);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                startProgress = difficultySeekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                difficultySeekBar.getProgress();
            }
        });

        // ダイアログサイズ設定
        final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        layout.findViewById(R.id.question_layout).getLayoutParams().width = width;
        layout.findViewById(R.id.question_layout).requestLayout();
    }
    /**
     * Static so listeners holding only the activity can show the same database error. OK runs
     * AlarmEmptyDialogListener.
     */
    public static void showDbErrorDialog(final AlarmActivity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog);
        builder.setTitle(R.string.db_err_title);
        builder.setMessage(R.string.db_err_message);
        builder.setPositiveButton(R.string.ok_name, new AlarmEmptyDialogListener(activity));
        builder.setCancelable(true);
        builder.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sound picker's result arrives through the same preference keys written before it
        // started. A result other than RESULT_OK leaves the sound and dataChanged unchanged.
        if (requestCode == soundRequestCode) {
            if (resultCode == RESULT_OK) {
                alarmType = prefs.getInt("alarmType", 0);
                if (alarmType == 0) {
                    final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    alarmSoundUri = Uri.parse(prefs.getString("alarmSound", ""));
                    // Choosing the system default alarm ringtone is stored as an empty URI.
                    // updateAlarmSoundLabel shows that empty value as the voice-only text.
                    if (alarmSoundUri.toString().equals(defaultRingtoneUri.toString())) {
                        alarmSoundUri = Uri.parse("");
                    }
                } else {
                    alarmSoundUri = Uri.parse(prefs.getString("musicSound", ""));
                }
                AlarmActivity.this.updateAlarmSoundLabel();
                dataChanged = true;
            }
        }

        // The engine is created whatever the TTS data check in onCreate reports.
        if (requestCode == ttsCheckRequestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                tts = new TextToSpeech(this, this);
            }
        }
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onInit(final int status) {
        // The device locale is used, except that English app text on a non-English device asks for
        // UK English. Results of isLanguageAvailable of 0 or more mean the language is available;
        // negative codes mean missing or unsupported data. In that case UK English is tried and
        // ttsFallback is set.
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            if (getString(R.string.language_str).equals("english") && !locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
                locale = Locale.UK;
            final int result = tts.isLanguageAvailable(locale);
            if (result >= 0) {
                tts.setLanguage(locale);
            } else {
                final Locale fallback = Locale.UK;
                if (tts.isLanguageAvailable(fallback) >= 0) {
                    tts.setLanguage(fallback);
                    ttsFallback = true;
                }
            }
            // Set on any successful start, even when neither language could be selected.
            ttsReady = true;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the engine's connection. tts may still be null if the activity closes before
        // the engine was created.
        if (this.tts != null) tts.shutdown();
    }
    public final void buildContentValues() {
        // A fresh ContentValues is built for every write. Booleans are stored as the text "true"
        // or "false", which is the form the read and the clash query expect.
        contentValues = new ContentValues();
        // A saved alarm is always switched on, and its next-alarm, next-snooze and flag columns
        // are reset so that only scheduleNext, called after the write, sets them again.
        contentValues.put("switch", "true");
        contentValues.put("hour", hour);
        contentValues.put("minute", minute);
        contentValues.put("repeatFlg", repeatFlg);
        contentValues.put("autoStop", autoStopValue);
        contentValues.put("monday", String.valueOf(mondayFlag));
        contentValues.put("tuesday", String.valueOf(tuesdayFlag));
        contentValues.put("wednesday", String.valueOf(wednesdayFlag));
        contentValues.put("thursday", String.valueOf(thursdayFlag));
        contentValues.put("friday", String.valueOf(fridayFlag));
        contentValues.put("saturday", String.valueOf(saturdayFlag));
        contentValues.put("sunday", String.valueOf(sundayFlag));
        contentValues.put("nextAlarm", 0);
        contentValues.put("alarmFlg", "false");
        contentValues.put("previewFlg", "false");
        contentValues.put("nextSnooze", 0);
        contentValues.put("alarmType", alarmType);
        contentValues.put("alarmSound", alarmSoundUri.toString());
        contentValues.put("alarm_name", alarmName);
        contentValues.put("talkAlarmNameFlg", String.valueOf(talkAlarmNameFlg));
        contentValues.put("talkDateFlg", String.valueOf(talkDateFlg));
        contentValues.put("volume", alarmVolume);
        contentValues.put("fadeIn", fadeInSeconds);
        contentValues.put("vibe", vibeType);
        contentValues.put("snoozeTime", snoozeTime);
        contentValues.put("stopMethod", stopMethod);
        contentValues.put("stopDifficulty", stopDifficulty);
        contentValues.put("stopQuestion", stopQuestion);
        contentValues.put("snoozeMethod", snoozeMethod);
        contentValues.put("snoozeDifficulty", snoozeDifficulty);
        contentValues.put("snoozeQuestion", snoozeQuestion);

        contentValues.put("op0", opValue0);
        contentValues.put("op1", opValue1);
        contentValues.put("op2", opValue2);
        contentValues.put("op3", opValue3);
        contentValues.put("op4", opValue4);
        contentValues.put("op5", opValue5);
        contentValues.put("op6", opValue6);
        contentValues.put("op7", opValue7);
        contentValues.put("op8", opValue8);
        contentValues.put("op9", opValue9);

        contentValues.put("opA", opStringA);
        contentValues.put("opB", opStringB);
        contentValues.put("opC", opStringC);
        contentValues.put("opD", opStringD);
        contentValues.put("opE", opStringE);
        contentValues.put("opF", opStringF);
        contentValues.put("opG", opStringG);
        contentValues.put("opH", opStringH);
        contentValues.put("opI", opStringI);
        contentValues.put("opJ", opStringJ);
    }
    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button, so unsaved edits ask for confirmation.
        confirmCancel();
    }
    public void finishWithAd() {
        // Every exit path (save, delete and cancel) sets "interAdFlg" before finishing.
        prefsEditor.putBoolean("interAdFlg", true);
        prefsEditor.commit();
        finish();
    }
    @SuppressWarnings("deprecation")
    public void confirmCancel() {
        // Asks for confirmation only when something was edited; otherwise it finishes at once.
        if (dataChanged) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.Dialog);
            builder.setTitle(R.string.cancel_title);
            builder.setMessage(R.string.cancel_message);
            builder.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 終了
                    finishWithAd();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel_name), null);
            builder.setCancelable(true);
            builder.show();
        } else {
            // 終了
            finishWithAd();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops a running preview and resets the play button so that the icon
        // and testPlaying agree.
        if (testPlaying) {
            stopAlarmSound();
            testPlayButton.setImageResource(R.drawable.play_icon);
            testPlaying = false;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    public void stopAlarmSound() {
        // Clearing active ends the TalkHandler loop at its next message. tts must already exist
        // here, because isSpeaking is called without a null check.
        talkHandler.active = false;
        if (tts.isSpeaking()) tts.stop();
        // The player is stopped if needed, reset, released and cleared, so a later preview has to
        // create a new one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) audioManager.abandonAudioFocus(null);
        // nowVolume is the stream volume saved before a preview. The value 999999 means nothing
        // needs restoring. After restoring, the key is set back to 999999, so repeated calls leave
        // the volume alone.
        final int nowVolume = prefs.getInt("nowVolume", 0);
        if (nowVolume != 999999) {
            streamType = AudioManager.STREAM_MUSIC;
            if (prefs.getBoolean("headphoneIgnoreFlg", false)) streamType = AudioManager.STREAM_ALARM;

            // A local AudioManager is used here, so this works even when the field was never set.
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(streamType, nowVolume, 0);
            prefsEditor.putInt("nowVolume", 999999);
            prefsEditor.commit();
        }
    }
    /**
     * Drives the spoken preview with message 0. Each tick removes any queued tick and returns at
     * once when inactive. When TTS is not ready it just reschedules. Otherwise it speaks only
     * after two consecutive silent ticks, so a pause of one to two intervals follows each phrase.
     */
    public class TalkHandler extends Handler {
        public boolean active;
        @Override
        public void handleMessage(final Message msg) {
            removeMessages(0);
            if (!active) return;
            if (!ttsReady) {
                sendMessageDelayed(obtainMessage(0), talkIntervalMillis);
                return;
            }
            // Any tick that finds the engine speaking resets the silence count, so timing starts
            // again from the end of the utterance.
            if (tts.isSpeaking()) {
                talkTickCount = 0;
            } else if (talkTickCount < 1) {
                talkTickCount++;
            } else {
                talkTickCount = 0;
                // Phases cycle 1, 2, 3. Phase 2 is skipped when the name is off or empty, and
                // phase 3 wraps to 1 when the date is off. For example, with the name on and the
                // date off the order is 1, 2, 1, 2; with both off it stays at 1.
                if (talkPhase >= 3) talkPhase = 0;
                talkPhase++;
                if (talkPhase == 2 && (!talkAlarmNameFlg || alarmName.equals("")))
                    talkPhase++;
                if (talkPhase == 3 && !talkDateFlg) talkPhase = 1;
                // The phrase for this phase comes from DateTimeFormatterHelper, which also
                // receives ttsFallback. It is kept in lastSpokenText.
                String text = new DateTimeFormatterHelper().format(alarmName, talkAlarmNameFlg, talkDateFlg, ttsFallback, talkPhase);
                lastSpokenText = text;
                // QUEUE_FLUSH drops anything still queued, so only the current phrase plays.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsBundle, null);
            }
            // Every path that did not return reschedules the next tick after talkIntervalMillis.
            sendMessageDelayed(obtainMessage(0), talkIntervalMillis);
        }
    }
}
