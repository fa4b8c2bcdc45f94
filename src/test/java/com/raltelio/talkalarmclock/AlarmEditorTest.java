/*
 * Robolectric tests that drive the alarm editor end to end from the main screen. Each test starts
 * MainActivity and clicks the add button or a list row. It then follows the started intent into a
 * freshly built AlarmActivity and works its dialogs through ShadowDialog. Checks cover the
 * editor's fields and labels, the alarm_table rows and the default preferences, all in
 * device-protected storage. The seeded data holds two alarms: the first list row at 07:00 on
 * weekdays and one at 09:00. Main is stopped while the editor runs, and backToList restarts it so
 * the list reloads.
 */
package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.alarm.ui.AlarmDatabaseHelper;

/** The alarm editor's jobs, each started from the main screen's + button or one of its rows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditorTest {

    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    /**
     * Reads go through device-protected storage, so the app's rows and flags checked here must be
     * written there.
     */
    private final Context storage = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(storage);

    /**
     * Runs before each test, so every test begins on a fresh main screen. Each data source reports
     * a 1000 ms length with zero preparation delay.
     */
    @Before
    public void startApp() {
        // Host content: the media player can open any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() takes the activity through create, start and resume; the idle after it runs the
        // startup work posted to the looper.
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        idle();
    }

    /**
     * Runs only tasks already due; the clock does not move, so delayed work such as the test
     * play's speech needs idleMainLooper with a duration.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * The + button starts the editor with an intent; editor() picks that intent up.
     */
    private AlarmActivity add() {
        main.findViewById(R.id.add_btn).performClick();
        return editor();
    }

    /**
     * row is the list child position; in the seeded list, position 0 is the 07:00 weekday alarm.
     */
    private AlarmActivity edit(int row) {
        list().getChildAt(row).performClick();
        return editor();
    }

    /** Follows the intent the main screen started, and answers the editor's TTS data check. */
    private AlarmActivity editor() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped first, as on a real switch to the editor, so backToList can
        // restart and resume it.
        mainCtl.pause().stop();
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // The editor asks for TTS data with startActivityForResult on launch. Answering PASS, then
        // SUCCESS to the last TextToSpeech's init listener, gives the editor a working speech
        // engine for the tests.
        Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return a;
    }

    /**
     * Restarting main and idling lets the list rebind from the database before its children are
     * read.
     */
    private RecyclerView backToList() {
        mainCtl.restart().resume();
        idle();
        return list();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.lv_alarm);
    }

    /**
     * row is the id of a clickable row in the editor. The latest dialog is returned, so the click
     * must open one, or an older dialog comes back.
     */
    private static AlertDialog open(AlarmActivity a, int row) {
        a.findViewById(row).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns whichever dialog is now latest: a follow-up such as a warning or confirmation, or
     * the pressed dialog itself if nothing new opened.
     */
    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(AlertDialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * android.R.id.message is the view an AlertDialog shows its message in.
     */
    private static String message(AlertDialog dialog) {
        return text(dialog, android.R.id.message);
    }

    /**
     * Types the name into the name dialog's field and confirms with OK.
     */
    private static void setName(AlarmActivity a, String name) {
        AlertDialog dialog = open(a, R.id.t_alarm_name);
        ((EditText) dialog.findViewById(R.id.et_alarm_name)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A new helper opens the database on each call; the assert fails the test when no row has that
     * _id.
     */
    private Cursor row(long id) {
        Cursor c = new AlarmDatabaseHelper(storage).getReadableDatabase()
                .rawQuery("select * from alarm_table where _id = ?", new String[]{String.valueOf(id)});
        assertTrue("row " + id, c.moveToFirst());
        return c;
    }

    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    /** The listeners vibrate through the application's vibrator. */
    private static long[] vibration() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    /**
     * Counts every alarm row; the seeded database holds 2.
     */
    private int rowCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(
                new AlarmDatabaseHelper(storage).getReadableDatabase(), "alarm_table");
    }

    @Test
    public void addStartsFromTemplateAndTheSavedAlarmShowsInTheList() {
        // A new alarm starts from the template the asserts below pin down, with the delete button
        // hidden.
        AlarmActivity a = add();
        assertEquals("07:00", text(a, R.id.t_time_value));
        assertEquals(" AM", text(a, R.id.t_ampm_value));
        assertEquals("On", text(a, R.id.t_repeatFlg_value));
        assertEquals("Mo, Tu, We, Th, Fr, Sa, Su", text(a, R.id.t_week_value));
        assertEquals("Current time, Alarm name, Date", text(a, R.id.t_talkWord_value));
        assertFalse(text(a, R.id.t_alarmSound_value).isEmpty());
        assertEquals("100%", text(a, R.id.t_volume_value));
        assertEquals("30 seconds", text(a, R.id.t_fadeIn_value));
        assertEquals("Strong", text(a, R.id.t_vibe_value));
        assertEquals("5 minutes", text(a, R.id.t_snoozeTime_value));
        assertEquals("Tap and confirm", text(a, R.id.t_stopMethod_value));
        assertEquals("Tap the button", text(a, R.id.t_snoozeMethod_value));
        assertEquals(View.GONE, a.findViewById(R.id.b_delete).getVisibility());

        AlertDialog time = open(a, R.id.t_time);
        // +10 moves the picker from 07:00 to 07:10.
        time.findViewById(R.id.t_plus10).performClick();
        press(time, DialogInterface.BUTTON_POSITIVE);
        setName(a, "Gym");
        a.findViewById(R.id.b_save).performClick();
        idle();
        // Saving finishes the editor and sets interAdFlg in preferences.
        assertTrue(a.isFinishing());
        assertTrue(prefs.getBoolean("interAdFlg", false));

        RecyclerView list = backToList();
        // Two seeded alarms plus the new one; the new alarm sits at position 0.
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("07:10", text(first, R.id.t_time));
        assertEquals("Gym", text(first, R.id.t_alarm_name));
        assertTrue(((CompoundButton) first.findViewById(R.id.sw_alarm)).isChecked());

        // alarmId holds the saved row's _id; nextAlarm is stored as epoch milliseconds.
        Cursor c = row(a.alarmId);
        assertEquals("true", col(c, "switch"));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("nextAlarm")));
        long ahead = next.getTimeInMillis() - System.currentTimeMillis();
        // Every day is on, so the next 07:10 is at most a day away: at 08:00 it falls tomorrow, 23
        // h 10 min ahead.
        assertTrue("next alarm within a day: " + next.getTime(), ahead > 0 && ahead <= 24 * 3600_000L);
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, next.get(Calendar.MINUTE));
    }

    @Test
    public void editLoadsTheRowAndSavesEachDialogsChoiceInPlace() {
        // The seeded first row repeats on weekdays and, being saved already, shows the delete
        // button.
        AlarmActivity a = edit(0);
        assertEquals("07:00", text(a, R.id.t_time_value));
        assertEquals("Mo, Tu, We, Th, Fr", text(a, R.id.t_week_value));
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_delete).getVisibility());

        // The repeat row toggles at once without a dialog, from On to Off.
        a.findViewById(R.id.t_repeatFlg).performClick();
        assertEquals("Off", text(a, R.id.t_repeatFlg_value));
        setName(a, "Gym");
        AlertDialog talk = open(a, R.id.t_talkWord);
        // Tapping the Date entry flips it, which drops Date from the summary.
        talk.findViewById(R.id.talkDate_layout).performClick();
        press(talk, DialogInterface.BUTTON_POSITIVE);
        AlertDialog fade = open(a, R.id.t_fadeIn);
        // The pickers are set through the activity's fields and OK reads them: fade-in 1 shows 1
        // second, and snooze 0 shows Off.
        a.fadeInPicker.setValue(1);
        press(fade, DialogInterface.BUTTON_POSITIVE);
        AlertDialog snooze = open(a, R.id.t_snooze);
        a.snoozePicker.setValue(0);
        press(snooze, DialogInterface.BUTTON_POSITIVE);
        // Each vibration choice vibrates its own pattern; OK keeps the last one.
        AlertDialog vibe = open(a, R.id.t_vibe);
        vibe.findViewById(R.id.rb_vibeLow).performClick();
        assertArrayEquals(new long[]{200, 100, 200, 100}, vibration());
        vibe.findViewById(R.id.rb_vibeHi).performClick();
        assertArrayEquals(new long[]{50, 400, 50, 500}, vibration());
        vibe.findViewById(R.id.rb_vibeMid).performClick();
        assertArrayEquals(new long[]{100, 200, 100, 300}, vibration());
        press(vibe, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Current time, Alarm name", text(a, R.id.t_talkWord_value));
        assertEquals("1 second", text(a, R.id.t_fadeIn_value));
        assertEquals("Off", text(a, R.id.t_snoozeTime_value));
        assertEquals("Medium", text(a, R.id.t_vibe_value));
        a.findViewById(R.id.b_save).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Editing updates the row in place, so the count stays at 2.
        assertEquals(2, rowCount());

        assertEquals("Gym", text(backToList().getChildAt(0), R.id.t_alarm_name));
        AlarmActivity b = edit(0);
        // Values come back from the database in a new editor; repeatFlg 1 goes with the Off label.
        assertEquals(1, b.repeatFlg);
        assertEquals("Off", text(b, R.id.t_repeatFlg_value));
        assertEquals("Gym", text(b, R.id.t_alarm_name_value));
        assertEquals("Current time, Alarm name", text(b, R.id.t_talkWord_value));
        assertEquals("1 second", text(b, R.id.t_fadeIn_value));
        assertEquals("Off", text(b, R.id.t_snoozeTime_value));
        assertEquals("Medium", text(b, R.id.t_vibe_value));
    }

    @Test
    public void timeStepsWrapAcrossMidnightAndOkStoresThePickedTime() {
        AlarmActivity a = add();
        AlertDialog dialog = open(a, R.id.t_time);
        // Each case is start hour, start minute, button, expected hour, expected minute. For
        // example, 23:55 +10 wraps to 00:05, 00:03 -5 goes back to 23:58, and 11:55 +5 reaches
        // 12:00.
        int[][] cases = {
                {23, 55, R.id.t_plus10, 0, 5}, {23, 57, R.id.t_plus5, 0, 2},
                {0, 3, R.id.t_minus5, 23, 58}, {0, 5, R.id.t_minus10, 23, 55},
                {11, 55, R.id.t_plus5, 12, 0}, {12, 30, R.id.t_minus10, 12, 20}};
        for (int[] t : cases) {
            a.timePicker.setCurrentHour(t[0]);
            a.timePicker.setCurrentMinute(t[1]);
            dialog.findViewById(t[2]).performClick();
            // Failure messages name the start time and the button's own text.
            String step = t[0] + ":" + t[1] + " " + text(dialog, t[2]);
            assertEquals(step, t[3], (int) a.timePicker.getCurrentHour());
            assertEquals(step, t[4], (int) a.timePicker.getCurrentMinute());
        }
        // The loop leaves minute 20 (12:30 -10), and hour 23 makes 23:20. It is stored as 23 and
        // 20 and shown as 11:20 PM.
        a.timePicker.setCurrentHour(23);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(23, a.hour);
        assertEquals(20, a.minute);
        assertEquals("11:20", text(a, R.id.t_time_value));
        assertEquals(" PM", text(a, R.id.t_ampm_value));
    }

    @Test
    public void daysDialogWarnsAndStaysOpenWhenNoDayIsChosen() {
        // The seeded first row has Monday to Friday on, so tapping those five rows clears every
        // day.
        AlarmActivity a = edit(0);
        AlertDialog days = open(a, R.id.t_week);
        for (int id : new int[]{R.id.monday_layout, R.id.tuesday_layout, R.id.wednesday_layout,
                R.id.thursday_layout, R.id.friday_layout}) {
            days.findViewById(id).performClick();
        }
        // OK with no day opens a separate warning. The days dialog stays open and nothing is
        // applied, so mondayFlag is still true.
        AlertDialog warning = press(days, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(days, warning);
        assertEquals("Select at least one day.", message(warning));
        assertTrue(days.isShowing());
        assertTrue(a.mondayFlag);
        press(warning, DialogInterface.BUTTON_POSITIVE);

        days.findViewById(R.id.wednesday_layout).performClick();
        days.findViewById(R.id.saturday_layout).performClick();
        days.findViewById(R.id.sunday_layout).performClick();
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertFalse(days.isShowing());
        // The summary lists the chosen days in week order.
        assertEquals("We, Sa, Su", text(a, R.id.t_week_value));
    }

    @Test
    public void methodDialogsSetMethodsAndQuestionDialogSetsDifficultyAndCount() {
        AlarmActivity a = add();
        AlertDialog stop = open(a, R.id.t_stopMethod);
        // The stop dialog hides method0, which the snooze dialog shows; choosing method4 closes
        // the stop dialog and opens the question dialog.
        assertEquals(View.GONE, stop.findViewById(R.id.method0_layout).getVisibility());
        stop.findViewById(R.id.method4_layout).performClick();
        idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(stop.isShowing());
        assertEquals("8 digits", text(question, R.id.t_difficulty));
        // For Type a number, progress 4 reads 10 digits; the question picker sets stopQuestion,
        // here 10.
        a.difficultySeekBar.setProgress(4);
        assertEquals("10 digits", text(question, R.id.t_difficulty));
        a.questionPicker.setValue(10);
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, a.stopMethod);
        assertEquals(4, a.stopDifficulty);
        assertEquals(10, a.stopQuestion);
        assertEquals("Type a number", text(a, R.id.t_stopMethod_value));

        AlertDialog snooze = open(a, R.id.t_snoozeMethod);
        snooze.findViewById(R.id.method3_layout).performClick();
        idle();
        question = (AlertDialog) ShadowDialog.getLatestDialog();
        // For Solve sums, the default reads 2 digits + 2 digits and progress 0 reads 1 digit + 1
        // digit.
        assertEquals("2 digits + 2 digits", text(question, R.id.t_difficulty));
        a.difficultySeekBar.setProgress(0);
        assertEquals("1 digit + 1 digit", text(question, R.id.t_difficulty));
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, a.snoozeMethod);
        assertEquals(0, a.snoozeDifficulty);
        assertEquals("Solve sums", text(a, R.id.t_snoozeMethod_value));

        snooze = open(a, R.id.t_snoozeMethod);
        assertEquals(View.VISIBLE, snooze.findViewById(R.id.method0_layout).getVisibility());
        // Method 1 needs no question dialog: the choice applies on the click itself, with no OK.
        snooze.findViewById(R.id.method1_layout).performClick();
        assertEquals(1, a.snoozeMethod);
        assertEquals("Tap and confirm", text(a, R.id.t_snoozeMethod_value));
        stop = open(a, R.id.t_stopMethod);
        stop.findViewById(R.id.method1_layout).performClick();
        assertEquals(1, a.stopMethod);
        assertEquals("Tap and confirm", text(a, R.id.t_stopMethod_value));
    }

    @Test
    public void volumeTestPlaySpeaksInTurnAndClosingStopsItAndRestoresVolume() {
        AlarmActivity a = add();
        setName(a, "Gym");
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The first start sets headphoneIgnoreFlg, so the alarm stream is the chosen one.
        int stream = AudioManager.STREAM_ALARM;
        // Starting at level 3 lets the test see that closing the dialog restores it.
        audio.setStreamVolume(stream, 3, 0);
        AlertDialog dialog = open(a, R.id.t_volume);
        assertEquals("100%", text(dialog, R.id.t_volume_percent));
        // Half of the bar's max, set before the preview starts.
        a.volumeSeekBar.setProgress(a.volumeSeekBar.getMax() / 2);

        // The preview plays alarmSoundUri on the alarm stream.
        dialog.findViewById(R.id.ib_testPlay).performClick();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(stream, shadowOf(a.mediaPlayer).getTheAudioStreamType());
        assertEquals(a.alarmSoundUri, shadowOf(a.mediaPlayer).getSourceUri());
        // The test play sounds at the level the alarm will ring at for the percent shown.
        assertEquals(ringLevel(audio, stream, dialog), audio.getStreamVolume(stream));
        // Moving the bar during the preview changes the stream level at once.
        a.volumeSeekBar.setProgress(a.volumeSeekBar.getMax() - 1);
        assertEquals(ringLevel(audio, stream, dialog), audio.getStreamVolume(stream));
        // Five seconds of clock let the queued speech run on the alarm stream. It says the time as
        // HH:MM AM or PM, then the name, then a date containing this year.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        List<String> spoken = shadowOf(a.tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.size() >= 3);
        assertTrue(spoken.get(0), spoken.get(0).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Gym", spoken.get(1));
        assertTrue(spoken.get(2), spoken.get(2).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals(stream, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // OK with the bar at 0 opens a confirmation instead of applying. Closing the dialog has
        // already released the player, put the level back to 3 and stopped further speech.
        a.volumeSeekBar.setProgress(0);
        AlertDialog confirm = press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(a.mediaPlayer);
        assertEquals(3, audio.getStreamVolume(stream));
        int said = spoken.size();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(said, shadowOf(a.tts).getSpokenTextList().size());
        // The summary keeps 100% until the 0% choice is confirmed.
        assertEquals("100%", text(a, R.id.t_volume_value));
        assertEquals("At 0% the alarm sound cannot be heard. Set the volume to 0% anyway?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, a.alarmVolume);
        assertEquals("0%", text(a, R.id.t_volume_value));
    }

    /** The level the ringing service sets for a stored percent: max * percent / 100, rounded. */
    private static int ringLevel(AudioManager audio, int stream, AlertDialog volumeDialog) {
        int percent = Integer.parseInt(text(volumeDialog, R.id.t_volume_percent).replace("%", ""));
        // Adding 0.5 before the int cast rounds half up: max 7 at 50% gives 3.5 + 0.5 = 4.0, so
        // level 4.
        return (int) (audio.getStreamMaxVolume(stream) * percent / 100.0 + 0.5);
    }

    @Test
    public void soundRowTakesSoundActivitysResultAndMusicWithoutPermissionPlaysDefaultTone() {
        AlarmActivity a = add();
        a.findViewById(R.id.t_alarmSound).performClick();
        // The sound row starts SoundActivity for result, and first writes the current sound to the
        // alarmSound preference.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SoundActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(a.alarmSoundUri.toString(), prefs.getString("alarmSound", null));
        Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The result is read back from preferences, not from the empty result intent. Here
        // alarmType 0 with the default tone stored comes back as an empty URI labelled Voice only.
        prefs.edit().putInt("alarmType", 0).putString("alarmSound", defaultTone.toString()).commit();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", a.alarmSoundUri.toString());
        assertEquals("Voice only", text(a, R.id.t_alarmSound_value));

        a.findViewById(R.id.t_alarmSound).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri music = Uri.parse("content://media/external/audio/media/5");
        // alarmType 1 takes the sound from the musicSound preference.
        prefs.edit().putInt("alarmType", 1).putString("musicSound", music.toString()).commit();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(1, a.alarmType);
        assertEquals(music, a.alarmSoundUri);

        AlertDialog dialog = open(a, R.id.t_volume);
        // Without permission to read the music file, the preview plays the default alarm tone and
        // shows a notice. The notice's OK opens this app's details settings.
        dialog.findViewById(R.id.ib_testPlay).performClick();
        idle();
        assertEquals(defaultTone, shadowOf(a.mediaPlayer).getSourceUri());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.strDefaultAlarm_message2), message(notice));
        press(notice, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.raltelio.talkalarmclock", settings.getData().toString());

        // When the default tone cannot be opened either, nothing plays but the preview goes on.
        dialog.findViewById(R.id.ib_testPlay).performClick();
        ShadowMediaPlayer.addException(DataSource.toDataSource(a, defaultTone), new IOException());
        // Later players emulate a real player's handling of wrong-state calls instead of silently
        // ignoring them.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        dialog.findViewById(R.id.ib_testPlay).performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        // testPlaying stays true even though no sound plays.
        assertTrue(a.testPlaying);
    }

    @Test
    public void sameTimeOnASharedDayWarnsNamingTheDaysAndSavesNothing() {
        AlarmActivity a = edit(0);
        AlertDialog time = open(a, R.id.t_time);
        // Row 0 moves to 09:00, with Monday off and Sunday on; the warning names Su as the one day
        // it shares with the other 09:00 alarm.
        a.timePicker.setCurrentHour(9);
        press(time, DialogInterface.BUTTON_POSITIVE);
        AlertDialog days = open(a, R.id.t_week);
        days.findViewById(R.id.monday_layout).performClick();
        days.findViewById(R.id.sunday_layout).performClick();
        press(days, DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.b_save).performClick();
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Another alarm is already set for this time on Su. Change the time or the days.",
                message(warning));
        assertFalse(a.isFinishing());
        // Nothing is saved: the row with _id 1 still holds hour 7, stored as text.
        assertEquals("7", col(row(1), "hour"));
    }

    @Test
    public void deleteRemovesTheRowAfterConfirming() {
        AlarmActivity a = edit(0);
        a.findViewById(R.id.b_delete).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this alarm?", message(confirm));
        // The row count stays at 2 until the confirmation is accepted.
        assertEquals(2, rowCount());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(prefs.getBoolean("interAdFlg", false));
        RecyclerView list = backToList();
        // Only the 09:00 alarm remains.
        assertEquals(1, list.getChildCount());
        assertEquals("09:00", text(list.getChildAt(0), R.id.t_time));
    }

    @Test
    public void cancelAndBackAskToConfirmOnlyAfterAChange() {
        AlarmActivity a = edit(0);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // With no change, back closes the editor at once: no new dialog appears, yet interAdFlg is
        // still set.
        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(prefs.getBoolean("interAdFlg", false));
        // Clearing the flag lets the second half check it again.
        prefs.edit().putBoolean("interAdFlg", false).commit();

        backToList();
        AlarmActivity b = add();
        setName(b, "Gym");
        b.findViewById(R.id.b_cancel).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close without saving your changes?", message(confirm));
        // Negative leaves the editor open; back then asks again, and positive closes it.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(b.isFinishing());
        b.onBackPressed();
        idle();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertTrue(prefs.getBoolean("interAdFlg", false));
        // Closing without saving leaves the row count at 2.
        assertEquals(2, rowCount());
    }
}
