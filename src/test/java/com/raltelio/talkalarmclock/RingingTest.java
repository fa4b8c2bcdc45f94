/*
 * Drives the alarm's ringing paths under Robolectric from their first trigger to their visible
 * result: a list switch, a receiver broadcast, a notification action, the stop and question
 * screens, boot broadcasts and a preview. Each test edits seeded rows of alarm_table through
 * row(), then sends the click or broadcast, takes each started Intent from the shadow application
 * and builds that service or activity by hand, since Robolectric only records service starts.
 * Results are checked in database columns read by col(), in flags in the shared preferences, in
 * the AlarmManager entries found by scheduled(), and in stream volume, vibration patterns and
 * spoken text.
 */
package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmListAdapter;
import app.alarm.ui.TimeFormatter;

/** The ringing jobs, each run from its start: a switch, a broadcast, a notification, a screen. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * Day column names; row() writes "true" into each of them on every call, so any hour and
     * minute given has a next occurrence whatever the current weekday is.
     */
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /**
     * Assigned again before every test in setUp.
     */
    Application app;
    SharedPreferences prefs;
    AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Uses the same Globals.storageContext that db() opens the database through, so the
        // preferences and the rows checked here come from one storage area.
        prefs = PreferenceManager.getDefaultSharedPreferences(Globals.storageContext);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The host's default alarm tone, which the seeded rows and every fallback play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * A new helper is built on each call, and every read and write in these tests goes through it.
     */
    static SQLiteDatabase db() {
        return new AlarmDatabaseHelper(Globals.storageContext).getWritableDatabase();
    }

    /** Updates the seeded row id with key/value pairs; every day is switched on. */
    static void row(int id, Object... kv) {
        // kv alternates column name and value, for example row(1, "hour", 9, "minute", 30) writes
        // hour 9 and minute 30 plus the seven day columns; an odd-length kv fails on kv[i + 1],
        // and a value that is not Long or Integer is cast to String.
        ContentValues v = new ContentValues();
        for (String d : DAYS) v.put(d, "true");
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            // Long is checked first so millisecond times such as System.currentTimeMillis() +
            // 10000 stay 64-bit instead of taking the String branch.
            if (value instanceof Long) v.put((String) kv[i], (Long) value);
            else if (value instanceof Integer) v.put((String) kv[i], (Integer) value);
            else v.put((String) kv[i], (String) value);
        }
        // An update, not an insert: an id with no seeded row changes nothing, and the count
        // returned by update is ignored.
        db().update("alarm_table", v, "_id = " + id, null);
    }

    static String col(int id, String column) {
        // Every column comes back as text, so flags compare with "true" or "false" and times go
        // through Long.parseLong; with no matching row moveToFirst fails and getString throws.
        try (Cursor c = db().rawQuery("select " + column + " from alarm_table where _id = " + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Matches on the class name of the Intent saved in each alarm's PendingIntent and returns the
     * first hit; null means no such alarm is set, and callers that read triggerAtTime then throw.
     */
    ScheduledAlarm scheduled(Class<?> receiver) {
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    static void clickDialogOk() {
        // Idling first runs posted work so the dialog exists; idling after the click runs what the
        // click posted.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, the root itself included; returns the first view of the type or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The newest window: a shown popup menu. */
    static View topWindow() {
        // Reads the mViews list of the WindowManagerGlobal singleton by reflection and takes its
        // last entry, the most recently added window; an empty list throws.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                RingingTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        return views.get(views.size() - 1);
    }

    @Test
    public void switchingAnAlarmOnSchedulesItAndTheServiceShowsItsTime() throws Exception {
        // Two hours ahead; near midnight the date rolls over, which is still the next occurrence
        // because row() turns on every day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        row(1, "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE));
        // Zeroed only after row() because the row keeps just hour and minute; for example at
        // 10:15:42 the expected alarm is 12:15:00.000.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.lv_alarm);
        // The adapter's order is not assumed: the switch is clicked on child 0 if the first alarm
        // is id 1, otherwise on child 1.
        int position = ((AlarmListAdapter) list.getAdapter()).alarms.get(0).id == 1 ? 0 : 1;
        list.getChildAt(position).findViewById(R.id.sw_alarm).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("true", col(1, "switch"));
        assertEquals(at.getTimeInMillis(), Long.parseLong(col(1, "nextAlarm")));
        ScheduledAlarm alarm = scheduled(AlarmReceiver.class);
        ScheduledAlarm snooze = scheduled(SnoozeReceiver.class);
        // AlarmReceiver fires one minute (60000 ms) before the alarm and SnoozeReceiver 30 seconds
        // before it, so 12:15:00 gives 12:14:00 and 12:14:30.
        assertEquals(at.getTimeInMillis() - 60000L, alarm.triggerAtTime);
        assertEquals(at.getTimeInMillis() - 30000L, snooze.triggerAtTime);

        // Cleared so the next started service read is the one this alarm's PendingIntent starts.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification text is the notify_time string followed by the time formatted with both
        // flags false and trimmed.
        assertEquals(app.getString(R.string.notify_time) + new TimeFormatter().formatTime(at, false, false).trim(),
                shadowOf(n).getContentText().toString());
    }

    @Test
    public void snoozeReceiverRingsAtTheAlarmTimeAndFadesSpeaksAndFallsSilent() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 6 is the level that must return after a stop and stay after the early destroy
        // below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // The alarm is due in 10 seconds and fades in over 4.
        row(1, "switch", "true", "nextAlarm", System.currentTimeMillis() + 10000, "alarm_name", "Wake", "fadeIn", 4);

        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, SnoozeReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SnoozeService.class.getName(), started.getComponent().getClassName());
        // Stopped before it rings, as a reschedule does, it leaves the volume alone.
        Robolectric.buildService(SnoozeService.class, started).create().startCommand(0, 1).destroy();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ServiceController<SnoozeService> controller = Robolectric.buildService(SnoozeService.class, started).create();
        SnoozeService service = controller.get();
        TextToSpeech tts = service.tts;
        // The shadow engine never reports its init on its own, so success is delivered by hand
        // before the start command.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controller.startCommand(0, 1);
        assertFalse(service.ringing);

        // Advances the clock one second at a time for up to 15 seconds; ringing should begin once
        // nextAlarm, about 10 seconds ahead, is reached.
        for (int i = 0; i < 15 && !service.ringing; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.ringing);
        assertEquals("true", col(1, "alarmFlg"));
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.isLooping());
        // Ringing starts the fade at volume 1 and the short vibration pattern.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{200, 100, 200, 100}, shadowOf(vibrator).getPattern());
        // The stop screen is opened through AlarmService's full-screen notification
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmService alarmService = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(alarmService).getLastForegroundNotification();
        assertEquals(StopActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, n.actions.length);

        // After the 4 fadeIn seconds the volume is 15 and the vibration pattern has changed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertArrayEquals(new long[]{50, 400, 50, 500}, shadowOf(vibrator).getPattern());
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // Speech order is the time as hh:mm with AM or PM, then the alarm name, then a date text
        // holding the current year.
        assertTrue(spoken.get(0), spoken.get(0).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Wake", spoken.get(1));
        assertTrue(spoken.get(2).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // A question screen's silentFlg mutes it; stopping puts the volume back
        prefs.edit().putBoolean("silentFlg", true).commit();
        // One second of clock is enough for the service to see the flag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Destroying the service puts the volume back to the 6 set at the start.
        controller.destroy();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationSnoozeActionSetsTheSnoozeAndReschedules() throws Exception {
        long now = System.currentTimeMillis();
        // A due alarm one second past, with a snooze time of 0.
        row(1, "switch", "true", "alarmFlg", "true", "nextAlarm", now - 1000, "snoozeTime", 0);
        prefs.edit().putBoolean("handsUpFlg", true).commit();
        AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.snooze_name), n.actions[1].title.toString());

        shadowOf(app).clearStartedServices();
        // Sending the action's PendingIntent only records the start of NotifySnoozeService, which
        // is then built with that Intent.
        n.actions[1].actionIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotifySnoozeService.class, started).create().startCommand(0, 1);

        long snooze = Long.parseLong(col(1, "nextSnooze"));
        assertTrue(snooze >= now + 60000L && snooze <= System.currentTimeMillis() + 60000L);   // 0 counts as 1 minute
        assertTrue(prefs.getBoolean("snoozeFlg", false));
        // The snooze receiver is set 30 seconds before the snooze time, and the alarm receiver's
        // trigger time is already past.
        assertEquals(snooze - 30000L, scheduled(SnoozeReceiver.class).triggerAtTime);
        assertTrue(scheduled(AlarmReceiver.class).triggerAtTime <= System.currentTimeMillis());

        service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(snooze);
        // The snooze time is shown with formatTime's third argument true, where the plain alarm in
        // the first test used false.
        assertEquals(app.getString(R.string.notify_time) + new TimeFormatter().formatTime(at, false, true).trim(),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        // With every alarm off there is nothing to snooze: the service only stops.
        row(1, "switch", "false", "alarmFlg", "false", "nextSnooze", 0L);
        // The same recorded Intent again, with start id 2, against the switched-off row.
        NotifySnoozeService notify = Robolectric.buildService(NotifySnoozeService.class, started).create().startCommand(0, 2).get();
        assertTrue(shadowOf(notify).isStoppedBySelf());
        // Stopping itself leaves nextSnooze at the 0 just written.
        assertEquals("0", col(1, "nextSnooze"));
    }

    @Test
    public void stopScreenStopsRepeatingAndOneTimeAlarmsAndCountsTheDay() {
        // stopMethod 0 stops at one press with no dialog; repeatFlg 0 is the case that stays
        // switched on.
        row(1, "switch", "true", "alarmFlg", "true", "nextAlarm", System.currentTimeMillis() - 1000,
                "alarm_name", "Wake", "stopMethod", 0, "repeatFlg", 0);
        StopActivity stop = Robolectric.buildActivity(StopActivity.class).setup().get();
        View root = stop.getWindow().getDecorView();
        assertEquals("Wake", text(root, R.id.t_alarm_name));
        // The time shows as hh:mm with no AM or PM part.
        assertTrue(text(root, R.id.t_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(root, R.id.t_dateAndWeek).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        stop.findViewById(R.id.b_stop).performClick();
        assertTrue(stop.isFinishing());
        // A repeating alarm stays switched on, alarmFlg is cleared, the next alarm moves into the
        // future and hyoukaCnt rises from 0 to 1.
        assertEquals("true", col(1, "switch"));
        assertEquals("false", col(1, "alarmFlg"));
        assertTrue(Long.parseLong(col(1, "nextAlarm")) > System.currentTimeMillis());
        assertEquals(1, prefs.getInt("hyoukaCnt", 0));

        // One-time alarm, stopped after confirming: switched off, and the same day is not counted again
        row(1, "alarmFlg", "true", "nextAlarm", System.currentTimeMillis() - 1000, "stopMethod", 1, "repeatFlg", 1);
        stop = Robolectric.buildActivity(StopActivity.class).setup().get();
        stop.findViewById(R.id.b_stop).performClick();
        assertFalse(stop.isFinishing());
        clickDialogOk();
        assertTrue(stop.isFinishing());
        assertEquals("false", col(1, "switch"));
        // Still 1: a second stop on the same day does not add to the count.
        assertEquals(1, prefs.getInt("hyoukaCnt", 0));
    }

    @Test
    public void stopScreenSnoozeSavesTheTimeSwapsTheButtonsAndCountsDown() {
        // snoozeTime 5 means five minutes, 300000 ms.
        row(1, "switch", "true", "alarmFlg", "true", "nextAlarm", System.currentTimeMillis() - 1000,
                "snoozeMethod", 0, "snoozeTime", 5);
        StopActivity stop = Robolectric.buildActivity(StopActivity.class).setup().get();
        assertEquals(View.VISIBLE, stop.findViewById(R.id.b_snooze).getVisibility());
        assertEquals(View.GONE, stop.findViewById(R.id.t_announce).getVisibility());

        long before = System.currentTimeMillis();
        stop.findViewById(R.id.b_snooze).performClick();
        long snooze = Long.parseLong(col(1, "nextSnooze"));
        // For example a press at 08:00:00.000 must store a time from 08:05:00.000 up to five
        // minutes after the check.
        assertTrue(snooze >= before + 300000L && snooze <= System.currentTimeMillis() + 300000L);
        assertTrue(prefs.getBoolean("snoozeFlg", false));
        assertEquals(View.GONE, stop.findViewById(R.id.b_snooze).getVisibility());
        assertEquals(View.VISIBLE, stop.findViewById(R.id.t_announce).getVisibility());
        assertTrue(text(stop.getWindow().getDecorView(), R.id.t_announce)
                .matches(app.getString(R.string.alarm_announce) + "0[45]:\\d\\d"));
        assertFalse(stop.isFinishing());
        // The snooze receiver is set 30 seconds before the saved snooze time.
        assertEquals(snooze - 30000L, scheduled(SnoozeReceiver.class).triggerAtTime);
    }

    @Test
    public void questionScreenMutesTheAlarmAndItsLastAnswerStopsIt() {
        // stopMethod 3 sends the stop press to the question screen; stopQuestion 2 gives the 1/2
        // counter below, and repeatFlg 1 makes the final stop switch the alarm off.
        row(1, "switch", "true", "alarmFlg", "true", "nextAlarm", System.currentTimeMillis() - 1000,
                "stopMethod", 3, "stopDifficulty", 2, "stopQuestion", 2, "repeatFlg", 1);
        prefs.edit().putBoolean("soundFlg", true).commit();
        ActivityController<StopActivity> stopController = Robolectric.buildActivity(StopActivity.class).setup();
        StopActivity stop = stopController.get();
        stop.findViewById(R.id.b_stop).performClick();
        Intent asked = shadowOf(stop).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), asked.getComponent().getClassName());

        // The lifecycle follows a real screen change: the stop screen pauses, the question screen
        // comes up, then the stop screen stops, so coming back later goes through restart.
        stopController.pause();
        ActivityController<QuestionActivity> questionController =
                Robolectric.buildActivity(QuestionActivity.class, asked).setup();
        stopController.stop();
        QuestionActivity question = questionController.get();
        View root = question.getWindow().getDecorView();
        assertEquals(app.getString(R.string.questionCounter) + "1/2", text(root, R.id.t_questionCounter));
        // Opening the question screen sets silentFlg and starts a 10-second silence countdown.
        assertEquals(app.getString(R.string.silent_name) + "10", text(root, R.id.t_silentCountDown));
        assertTrue(prefs.getBoolean("silentFlg", false));

        // Three seconds in, any text change resets the countdown, so one more second later it
        // still reads 10.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        EditText answer = question.findViewById(R.id.et_anser);
        answer.setText("1");        // a key press restarts the countdown
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.silent_name) + "10", text(root, R.id.t_silentCountDown));

        // The expected answer is read from the activity's field; entering it moves on without any
        // button, first to 2/2 and then, on the last question, finishing the screen.
        answer.setText(String.valueOf(question.expectedAnswer));
        assertEquals(app.getString(R.string.questionCounter) + "2/2", text(root, R.id.t_questionCounter));
        answer.setText(String.valueOf(question.expectedAnswer));
        assertTrue(question.isFinishing());
        questionController.pause().stop().destroy();

        // The stop screen finishes only on its return, switching the row off.
        stopController.restart().resume();
        assertTrue(stop.isFinishing());
        assertEquals("false", col(1, "switch"));
    }

    @Test
    public void bootBroadcastsStartTheServicesAndBootServiceReschedules() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 3);
        // nextAlarm is two hours past, so BootService has to work out the time three hours ahead
        // from hour and minute.
        row(1, "switch", "true", "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE),
                "nextAlarm", System.currentTimeMillis() - 2 * 3600000L);
        shadowOf(app).clearStartedServices();
        // The locked-boot broadcast must set directBootFlg, create both channels, and start
        // AlarmService and then BootService, in that order.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertTrue(prefs.getBoolean("directBootFlg", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("general"));
        assertNotNull(nm.getNotificationChannel("alarm"));
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());

        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), Long.parseLong(col(1, "nextAlarm")));
        // Rescheduling again sets the snooze receiver 30 seconds before the new alarm.
        assertEquals(at.getTimeInMillis() - 30000L, scheduled(SnoozeReceiver.class).triggerAtTime);

        // The full boot broadcast sets bootFlg and clears directBootFlg.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("bootFlg", false));
        assertFalse(prefs.getBoolean("directBootFlg", true));

        // With no alarm on, BootService stops AlarmService
        row(1, "switch", "false");
        // Drains the stopped-service queue so the next read comes from this BootService run only.
        while (shadowOf(app).getNextStoppedService() != null) { }
        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void previewFromTheListRingsWithinASecondAndTheStopScreenEndsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.lv_alarm);
        // The first row's menu button opens a popup; its first entry asks for a confirmation, and
        // OK starts the preview.
        list.getChildAt(0).findViewById(R.id.ib_menu).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = find(topWindow(), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        clickDialogOk();
        assertEquals("true", col(1, "previewFlg"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SnoozeService.class.getName(), started.getComponent().getClassName());
        ServiceController<SnoozeService> ring = Robolectric.buildService(SnoozeService.class, started).create().startCommand(0, 1);
        SnoozeService service = ring.get();
        // A preview rings at once, with no clock advance, and leaves alarmFlg "false".
        assertTrue(service.ringing);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals("false", col(1, "alarmFlg"));
        // Started again while ringing, it rings with a new player and releases the old one.
        MediaPlayer first = service.mediaPlayer;
        // A second start command while ringing swaps players, and the shadow state END means the
        // first player was released.
        ring.startCommand(0, 2);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The ringing preview has started AlarmService, whose full-screen Intent opens the stop
        // screen.
        Intent alarmIntent = shadowOf(app).getNextStartedService();
        AlarmService alarmService = Robolectric.buildService(AlarmService.class, alarmIntent).create().startCommand(0, 1).get();
        Intent open = shadowOf(shadowOf(alarmService).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        StopActivity stop = Robolectric.buildActivity(StopActivity.class, open).setup().get();
        // Drains earlier stops so the next stopped service is the one caused by the confirmed back
        // press.
        while (shadowOf(app).getNextStoppedService() != null) { }
        stop.onBackPressed();
        assertFalse(stop.isFinishing());
        clickDialogOk();
        assertTrue(stop.isFinishing());
        assertEquals("false", col(1, "previewFlg"));
        assertEquals("false", col(1, "switch"));
        assertEquals(SnoozeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Ending the preview clears previewFlg, switches the row off, stops SnoozeService and sets
        // interAdFlg.
        assertTrue(prefs.getBoolean("interAdFlg", false));
    }
}
