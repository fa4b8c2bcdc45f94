/*
 * Drives MainActivity under Robolectric. It covers the alarm list built from alarm_table with its
 * order, formatting and countdown text; the on/off switch and the alarms it sets; the row popup
 * menu; the hand-off to StopActivity; and the options menu. It also covers the speech-engine and
 * notification-permission dialogs, the in-app update and rating prompts, and the ads. Helpers
 * insert rows and read columns through AlarmDatabaseHelper and the default SharedPreferences on
 * Globals.storageContext, start the activity and drain the main looper, and find rows, dialogs and
 * scheduled alarms through Robolectric shadows. Each test writes its data before start or before a
 * pause and resume, because it relies on those points to reload.
 */
package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.UpdateInProgressListener;
import app.alarm.ui.UpdateAvailableListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Sunday-first column names, so an index is Calendar.DAY_OF_WEEK minus 1, the convention
     * insert's days argument uses.
     */
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper after setup runs whatever the activity posted, so the list and
        // the announce text are filled before any assertion.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static SQLiteDatabase db() {
        return new AlarmDatabaseHelper(Globals.storageContext).getWritableDatabase();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Globals.storageContext);
    }

    /** Adds an alarm row on the given days (Calendar.DAY_OF_WEEK - 1); returns its id. */
    private static long insert(int hour, int minute, String name, boolean on, int... days) {
        ContentValues v = new ContentValues();
        v.put("switch", String.valueOf(on));
        v.put("hour", hour);
        v.put("minute", minute);
        v.put("alarm_name", name);
        // All seven day columns are written false first, then the listed days true; day % 7 lets a
        // caller pass today + 2 without wrapping it, so Saturday 6 + 2 = 8 becomes Monday 1.
        for (String day : DAYS) {
            v.put(day, "false");
        }
        for (int day : days) {
            v.put(DAYS[day % 7], "true");
        }
        // nextAlarm, the flags and the snooze start at 0 or false, and volume starts at 40, a
        // value the template test reads back.
        v.put("nextAlarm", 0);
        v.put("alarmFlg", "false");
        v.put("previewFlg", "false");
        v.put("nextSnooze", 0);
        v.put("volume", 40);
        // Returns the new row id; the list test relies on the first inserted row getting id 3,
        // after the two seeded rows.
        return db().insert("alarm_table", null, v);
    }

    private static String column(String table, long id, String column) {
        // The id is bound as an argument, and the column may be any SQL expression, as the
        // template test's concatenation shows; null comes back when no row matches, which the
        // delete test uses.
        Cursor c = db().rawQuery("select " + column + " from " + table + " where _id = ?", new String[]{String.valueOf(id)});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * Searches only the RecyclerView's current children, the rows laid out on screen, and fails
     * the test when none has the name.
     */
    private static View rowNamed(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.lv_alarm);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.t_alarm_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String announce(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.t_announce);
    }

    /** The countdown text for an alarm at next as seen at now: a started minute counts whole. */
    private static String countdown(long next, long now) {
        // A minute is added before splitting, so any started minute counts as whole: 90 s to go
        // gives 150,000 ms, which shows as "Rings in 2 min". 26 h 10 min 30 s gives 94,290,000 ms,
        // which shows as "Rings in 1 d 2 h 11 min". Zero days and zero hours are left out.
        long millis = next - now + 60000;
        long d = millis / 86400000, h = millis % 86400000 / 3600000, m = millis % 3600000 / 60000;
        return "Rings in " + (d > 0 ? d + " d " : "") + (h > 0 ? h + " h " : "") + m + " min";
    }

    private static void assertCountdown(MainActivity activity, long next, long before) {
        String shown = announce(activity);
        // Both the time before the action and the current time are tried, because the minute can
        // turn between the screen write and this check.
        String late = countdown(next, System.currentTimeMillis());
        assertTrue(shown, shown.equals(countdown(next, before)) || shown.equals(late));
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Globals.appContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static long alarmClockFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                // Returns the AlarmClockInfo trigger time, so these alarms are expected to be set
                // as alarm clocks; no match fails the test.
                return alarm.getAlarmClockInfo().getTriggerTime();
            }
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    /** Long-presses the row, picks the popup menu item and confirms with OK. */
    private static void rowMenu(MainActivity activity, View row, int item) {
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        // The popup opened by the long press is the last view added to the window manager, and its
        // item list is found by a depth-first search.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView items = findList(windows.get(windows.size() - 1));
        // The index serves as both position and id; the tests use item 0 to preview, 1 to save as
        // a template and 2 to delete.
        items.performItemClick(items.getChildAt(item), item, item);
        // The item opens a confirmation dialog, which is then accepted with its positive button.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition also stops at leaf views, which have no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog, so a test can assert that a click closed
        // it.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void startShowsTheTwoSeededAlarms() {
        // The fresh database holds two seeded rows, 07:00 on weekdays and 09:00 at the weekend,
        // both off, so the announce line reports that no alarm is on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.lv_alarm);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("07:00", text(first, R.id.t_time));
        assertEquals("Mo, Tu, We, Th, Fr", text(first, R.id.t_week));
        assertEquals("09:00", text(second, R.id.t_time));
        assertEquals("Sa, Su", text(second, R.id.t_week));
        assertFalse(((CompoundButton) first.findViewById(R.id.sw_alarm)).isChecked());
        assertFalse(((CompoundButton) second.findViewById(R.id.sw_alarm)).isChecked());
        assertEquals("No alarm is on", text(activity.getWindow().getDecorView(), R.id.t_announce));
    }

    @Test
    public void listPutsOnAlarmsFirstFormatsPerSettingGreysOffRowsAndTicksTheCountdown() {
        // Index of today in DAYS; Gym is on two days from now, so its countdown is over a day and
        // the text contains " d ".
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        insert(13, 30, "Gym", true, today + 2);
        insert(20, 5, "Late", false, 1, 3);
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.lv_alarm);
        // Four rows: Gym is first because it is on, and Late, which is off, ends fourth behind the
        // seeded rows.
        assertEquals(4, list.getChildCount());
        View gym = list.getChildAt(0);
        assertEquals("Gym", text(gym, R.id.t_alarm_name));
        // Without the 24-hour preference, the time and AM/PM views together read as 12-hour text;
        // Late's days 1 and 3 show as "Mo, We".
        assertEquals("01:30 PM", text(gym, R.id.t_time) + text(gym, R.id.t_ampm));
        assertEquals("07:00", text(list.getChildAt(1), R.id.t_time));
        assertEquals("08:05 PM", text(list.getChildAt(3), R.id.t_time) + text(list.getChildAt(3), R.id.t_ampm));
        assertEquals("Mo, We", text(list.getChildAt(3), R.id.t_week));
        // Rows that are on use font_color and rows that are off use grayOutColor.
        int on = activity.getResources().getColor(R.color.font_color);
        int off = activity.getResources().getColor(R.color.grayOutColor);
        assertEquals(on, ((TextView) gym.findViewById(R.id.t_time)).getCurrentTextColor());
        assertEquals(off, ((TextView) list.getChildAt(3).findViewById(R.id.t_week)).getCurrentTextColor());
        // Gym is row 3, the first inserted after the seeded rows, and its stored nextAlarm drives
        // the expected countdown.
        long next = Long.parseLong(column("alarm_table", 3, "nextAlarm"));
        assertCountdown(activity, next, before);
        assertTrue(announce(activity), announce(activity).contains(" d "));

        // The countdown is written again at the next full minute.
        ((TextView) activity.findViewById(R.id.t_announce)).setText("");
        before = System.currentTimeMillis();
        // The text was blanked so only a rewrite can make it match again, and 61 s of looper time
        // always crosses one full minute boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertCountdown(activity, next, before);

        // With 24-hour time chosen in the settings, the reload shows it without AM/PM.
        prefs().edit().putBoolean("jikan24_flg", true).putBoolean("alarmReedFlg", true).commit();
        // Pause and resume reload the list so the new setting applies; Late is then found by name
        // rather than by position.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        View late = rowNamed(activity, "Late");
        assertEquals("20:05", text(late, R.id.t_time));
        assertEquals("", text(late, R.id.t_ampm));
    }

    @Test
    public void switchingARowOnSchedulesItAndSwitchingItOffCancels() {
        Calendar now = Calendar.getInstance();
        Calendar expected = (Calendar) now.clone();
        // The expected time is the top of the hour six hours on. When that wraps past midnight to
        // an hour already gone today, it moves to tomorrow: at 20:15, hour 2 gives 02:00 today,
        // which is past, so the alarm falls at 02:00 tomorrow. Every day is on, so that date is
        // always allowed.
        expected.set(Calendar.HOUR_OF_DAY, (now.get(Calendar.HOUR_OF_DAY) + 6) % 24);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (!expected.after(now)) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        long id = insert(expected.get(Calendar.HOUR_OF_DAY), 0, "Run", false, 0, 1, 2, 3, 4, 5, 6);
        MainActivity activity = start().get();
        // A row that is off sets no alarm at start.
        assertTrue(alarms().isEmpty());

        long before = System.currentTimeMillis();
        // Turning the switch on writes switch and nextAlarm and sets two alarm clocks,
        // AlarmReceiver 60 s and SnoozeReceiver 30 s before the alarm.
        rowNamed(activity, "Run").findViewById(R.id.sw_alarm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("true", column("alarm_table", id, "switch"));
        long next = expected.getTimeInMillis();
        assertEquals(String.valueOf(next), column("alarm_table", id, "nextAlarm"));
        assertEquals(2, alarms().size());
        assertEquals(next - 60000, alarmClockFor(AlarmReceiver.class));
        assertEquals(next - 30000, alarmClockFor(SnoozeReceiver.class));
        assertCountdown(activity, next, before);
        // Once on, Run sorts to the top of the list.
        View run = ((RecyclerView) activity.findViewById(R.id.lv_alarm)).getChildAt(0);
        assertEquals("Run", text(run, R.id.t_alarm_name));
        assertTrue(((CompoundButton) run.findViewById(R.id.sw_alarm)).isChecked());

        // Switching it off clears both alarms, since no other row is on.
        run.findViewById(R.id.sw_alarm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("false", column("alarm_table", id, "switch"));
        assertTrue(alarms().isEmpty());
        assertEquals("No alarm is on", announce(activity));
    }

    @Test
    public void tappingARowOpensItsEditorAndThePlusButtonOpensANewOne() {
        MainActivity activity = start().get();
        ((RecyclerView) activity.findViewById(R.id.lv_alarm)).getChildAt(1).performClick();
        // A row click starts AlarmActivity in mode upd, with m_id set to that row's id, which is 2
        // for the second seeded row here.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("upd", edit.getStringExtra("mode"));
        assertEquals(2, edit.getIntExtra("m_id", 0));

        // The add button starts the same activity in mode add.
        activity.findViewById(R.id.add_btn).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("mode"));
    }

    @Test
    public void rowMenuPreviewsSavesAsTemplateAndDeletesKeepingTheScroll() {
        long[] ids = new long[6];
        // Six rows, n0 to n5, at 20:00 to 20:05 on Wednesday make the list long enough to scroll;
        // Gym is on Tuesday and Thursday.
        for (int i = 0; i < 6; i++) {
            ids[i] = insert(20, i, "n" + i, false, 3);
        }
        long gym = insert(6, 15, "Gym", false, 2, 4);
        MainActivity activity = start().get();

        // Item 0 previews the row: previewFlg goes true and SnoozeService is started.
        rowMenu(activity, rowNamed(activity, "Gym"), 0);
        assertEquals("true", column("alarm_table", gym, "previewFlg"));
        assertEquals(SnoozeService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // Item 1 copies the row into template_table as its first row: hour 6, minute 15, Tuesday
        // and Thursday true, the other days false, volume 40. Switch is stored true although the
        // row is off, and the name is stored empty.
        rowMenu(activity, rowNamed(activity, "Gym"), 1);
        assertEquals("6 15 true false true false 40 true",
                column("template_table", 1, "hour || ' ' || minute || ' ' || tuesday || ' ' || wednesday || ' '"
                        + " || thursday || ' ' || sunday || ' ' || volume || ' ' || switch"));
        assertEquals("", column("template_table", 1, "alarm_name"));

        RecyclerView list = activity.findViewById(R.id.lv_alarm);
        // Scrolling to position 6 moves the first visible row off position 0, so the delete can
        // prove the scroll position is kept.
        list.scrollToPosition(6);
        ShadowLooper.idleMainLooper();
        int firstShown = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(firstShown > 0);
        // Item 2 deletes n1: nine rows become eight, n2 takes its place and the first visible
        // position stays the same.
        rowMenu(activity, rowNamed(activity, "n1"), 2);
        assertNull(column("alarm_table", ids[1], "_id"));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("n2", text(list.getChildAt(1), R.id.t_alarm_name));
        assertEquals(firstShown, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void handsOverToStopActivityWhileAnAlarmRingsOrAPreviewRuns() {
        // A row marked ringing through alarmFlg makes start hand over to StopActivity and finish
        // MainActivity.
        long ringing = insert(7, 30, "Ring", true, 1);
        ContentValues flag = new ContentValues();
        flag.put("alarmFlg", "true");
        db().update("alarm_table", flag, "_id = ?", new String[]{String.valueOf(ringing)});
        MainActivity activity = start().get();
        assertEquals(StopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With ringing cleared and the row off, the activity stays open; a preview from the row
        // menu then sets previewFlg, and the next resume hands over in the same way.
        flag.put("alarmFlg", "false");
        flag.put("switch", "false");
        db().update("alarm_table", flag, "_id = ?", new String[]{String.valueOf(ringing)});
        ActivityController<MainActivity> controller = start();
        activity = controller.get();
        assertFalse(activity.isFinishing());
        rowMenu(activity, rowNamed(activity, "Ring"), 0);
        // Started activities are cleared so the next one read is the one the resume started.
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        assertEquals(StopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsRatesAndShowsTheOtherAppEntryOnlyWhileMissing() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // action_settings opens SettingActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        long before = System.currentTimeMillis();
        // app_hyouka opens the store URL and records the rating as done, together with the time it
        // was done.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.app_hyouka));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Globals.appPlayStoreUrl, store.getDataString());
        assertTrue(prefs().getBoolean("hyoukaFlg", false));
        assertTrue(prefs().getLong("hyoukaDate", 0) >= before);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // action_app is visible while the other app is not installed, and its dialog shows
        // t_stopwatch.
        assertTrue(menu.findItem(R.id.action_app).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_app));
        Dialog other = shownDialog();
        assertNotNull(other);
        assertEquals(View.VISIBLE, other.findViewById(R.id.t_stopwatch).getVisibility());

        // Registering the other app's main activity with the shadow package manager and then
        // resuming hides the entry.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.MainActivity"));
        controller.pause().resume();
        assertFalse(menu.findItem(R.id.action_app).isVisible());
    }

    @Test
    public void speechEngineNoticeShowsWhenTheEngineCheckFails() {
        MainActivity activity = start().get();
        assertNull(shownDialog());
        ShadowActivity.IntentForResult check;
        // The activity may start other activities for a result first, so the queue is read until
        // the speech-data check comes up.
        do {
            check = shadowOf(activity).getNextStartedActivityForResult();
        } while (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction()));
        // Answering with CHECK_VOICE_DATA_FAIL brings up the notice with its checkbox, while a
        // TextToSpeech instance still exists.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        ShadowLooper.idleMainLooper();
        Dialog notice = shownDialog();
        assertNotNull(notice);
        assertNotNull(notice.findViewById(R.id.tts_checkbox));
        assertNotNull(activity.tts);

        ((CompoundButton) notice.findViewById(R.id.tts_checkbox)).setChecked(true);
        ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ticking the checkbox and pressing OK stores ttsdialog_flg as false.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("ttsdialog_flg", true));
    }

    @Test
    public void notificationPermissionIsAskedAndADenialOffersTheSettingsAtMostThreeTimes() {
        MainActivity activity = start().get();
        // Start asks for POST_NOTIFICATIONS alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(activity).clearNextStartedActivities();
        // Four denials in a row: rounds 0 and 2 accept the dialog and open this app's details
        // settings, round 1 declines and opens nothing, and round 3 shows no dialog, so the offer
        // is made at most three times.
        for (int i = 0; i < 4; i++) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) shownDialog();
            if (i == 3) {
                assertNull(dialog);
                break;
            }
            dialog.getButton(i == 1 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            if (i == 1) {
                assertNull(settings);
            } else {
                // The settings intent targets this package through a package: URI.
                assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
                assertEquals("package:com.raltelio.talkalarmclock", settings.getDataString());
            }
        }
    }

    @Test
    public void updateOffersFollowAvailabilityStalenessAndWifiThenADeclineLeadsToTheRatingPrompt() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // hyoukaCnt 7 lets the rating prompt appear whenever no update flow starts.
        prefs().edit().putInt("hyoukaCnt", 7).commit();

        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // An update with availability 2 and 40 staleness days starts no immediate flow while there
        // is no Wi-Fi, so the rating prompt shows instead.
        store.setUpdateAvailable(2);
        store.setClientVersionStalenessDays(40);
        activity.appUpdateManager = store;
        store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
        ShadowLooper.idleMainLooper();
        assertFalse(store.isImmediateFlowVisible());
        assertNotNull(shownDialog().findViewById(R.id.hyouka_button));
        shownDialog().dismiss();

        // 40 days is stale enough on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is added to the shadow ConnectivityManager; after the resume
        // the same offer starts the immediate flow and no dialog shows.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().resume();
        // The fake is set again after the resume, before the listener runs.
        activity.appUpdateManager = store;
        store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
        ShadowLooper.idleMainLooper();
        assertTrue(store.isImmediateFlowVisible());
        assertNull(shownDialog());

        // The check at each resume offers nothing for availability 2: that is left to the staleness rule.
        FakeAppUpdateManager offer = new FakeAppUpdateManager(activity);
        offer.setUpdateAvailable(2);
        activity.appUpdateManager = offer;
        offer.getAppUpdateInfo().addOnSuccessListener(new UpdateInProgressListener(activity));
        ShadowLooper.idleMainLooper();
        assertFalse(offer.isImmediateFlowVisible());

        // A cancelled result for request code 2 brings up a dialog whose positive button opens the
        // store URL.
        activity.onActivityResult(2, android.app.Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        AlertDialog update = (AlertDialog) shownDialog();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Globals.appPlayStoreUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // A second cancel followed by a resume leads to the rating prompt instead.
        activity.onActivityResult(2, android.app.Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(shownDialog().findViewById(R.id.hyouka_button));
    }

    @Test
    public void ratingPromptButtonsEachDoTheirPartAndTheOtherAppDialogFollowsADayLater() {
        MainActivity activity = start().get();
        shadowOf(activity).clearNextStartedActivities();
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        activity.appUpdateManager = store;
        // Each button is tried from cleared preferences with hyoukaCnt 7. Each result string
        // records the started action with its subject or data, then hyoukaFlg, hyoukaCnt and
        // whether hyoukaDate is set.
        int[] buttons = {R.id.hyouka_button, R.id.atode_button, R.id.no_button, R.id.fugu_button, R.id.miss_button};
        List<String> results = new ArrayList<>();
        for (int button : buttons) {
            prefs().edit().clear().putInt("hyoukaCnt", 7).commit();
            store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
            ShadowLooper.idleMainLooper();
            shownDialog().findViewById(button).performClick();
            assertNull(shownDialog());
            Intent started = shadowOf(activity).getNextStartedActivity();
            results.add((started == null ? "-" : started.getAction() + " " + (started.hasExtra(Intent.EXTRA_SUBJECT)
                    ? started.getStringExtra(Intent.EXTRA_SUBJECT) : started.getDataString()))
                    + " " + prefs().getBoolean("hyoukaFlg", false) + " " + prefs().getInt("hyoukaCnt", -1)
                    + " " + (prefs().getLong("hyoukaDate", 0) > 0));
        }
        // hyouka_button opens the store and marks the rating as done; atode_button closes with
        // nothing marked and resets the count to 0; no_button marks it done. fugu_button and
        // miss_button send mail-to intents with a bug or mistake subject and mark it done.
        assertEquals(Arrays.asList(
                Intent.ACTION_VIEW + " " + Globals.appPlayStoreUrl + " true 7 true",
                "-" + " false 0 false",
                "-" + " true 7 true",
                Intent.ACTION_SENDTO + " Bug report Talk Alarm Clock true 7 true",
                Intent.ACTION_SENDTO + " Mistake report Talk Alarm Clock true 7 true"), results);

        // With no mail app the two report buttons still close the prompt, which counts as answered.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity nothing can handle throws, as when no mail
        // app is installed; the prompt still closes and hyoukaFlg is still set.
        for (int button : new int[]{R.id.fugu_button, R.id.miss_button}) {
            prefs().edit().clear().putInt("hyoukaCnt", 7).commit();
            store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
            ShadowLooper.idleMainLooper();
            shownDialog().findViewById(button).performClick();
            assertNull(shownDialog());
            assertTrue(prefs().getBoolean("hyoukaFlg", false));
        }

        // Rated today: nothing; rated yesterday: the other-app dialog.
        store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
        // The last loop left hyoukaDate at today, so the listener shows nothing; moved back one
        // day, the same listener shows the other-app dialog with its app_other_checkbox.
        ShadowLooper.idleMainLooper();
        assertNull(shownDialog());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        prefs().edit().putLong("hyoukaDate", yesterday.getTimeInMillis()).commit();
        store.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(activity));
        ShadowLooper.idleMainLooper();
        assertNotNull(shownDialog().findViewById(R.id.app_other_checkbox));
    }

    @Test
    public void bannerSitsBelowTheAddButtonAndAnInterstitialShowsOnTheResumeAfterAnEdit() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The banner container holds an AdView and has height, its bottom lines up with the
        // content root's bottom, and the add button ends at or above the banner's top.
        ViewGroup container = activity.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(container.getHeight() > 0);
        View root = activity.findViewById(android.R.id.content);
        int[] ad = new int[2];
        container.getLocationInWindow(ad);
        int[] content = new int[2];
        root.getLocationInWindow(content);
        assertEquals(content[1] + root.getHeight(), ad[1] + container.getHeight());
        View add = activity.findViewById(R.id.add_btn);
        int[] fab = new int[2];
        add.getLocationInWindow(fab);
        assertTrue(fab[1] + add.getHeight() <= ad[1]);

        // Stopping the activity leaves an interstitial loaded.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.interstitialAd);
        // With interAdFlg set, the next restart shows the interstitial, which clears the field and
        // resets the flag to false.
        prefs().edit().putBoolean("interAdFlg", true).commit();
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNull(activity.interstitialAd);
        assertFalse(prefs().getBoolean("interAdFlg", true));
    }
}
