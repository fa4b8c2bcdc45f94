/*
 * Robolectric tests drive the alarm editor's sound row into the sound picker and back, against a
 * fake media provider registered under the media authority. setUp registers that provider and
 * gives every ShadowMediaPlayer source default media info, then builds a fresh editor in add mode.
 * Each test opens the picker through openPicker, which keeps the intent the editor sent so that
 * pressOk can hand the picker's result back to the editor. Other helpers read the list rows, the
 * play icons and the search item. The tests share two pieces of state: AudioHolder.mediaPlayer,
 * the single preview player, and the default preferences of Globals.storageContext, where the
 * choices are saved.
 */
package com.raltelio.talkalarmclock;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.AudioHolder;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The sound picker's jobs, from the alarm editor's sound row. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    /**
     * Ids follow insertion order in FakeMedia, counted per table: Beep and Chime get _id 1 and 2
     * in the internal table, and Morning Song and Evening Song get 1 and 2 in the external one.
     */
    static final String BEEP = "content://media/internal/audio/media/1";
    static final String CHIME = "content://media/internal/audio/media/2";
    static final String MORNING = "content://media/external/audio/media/1";
    static final String EVENING = "content://media/external/audio/media/2";
    /** The host's MediaStore: ringtones on the internal volume, music on the external one. */
    public static class FakeMedia extends ContentProvider {
        /**
         * In-memory database from create(null), with one table per volume; query picks the table
         * from the URI's first path segment.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Both tables share one schema, and mime_type and the flags have defaults, so add sets
            // only title, title_key and is_alarm.
            for (String volume : new String[]{"internal", "external"}) {
                db.execSQL("create table " + volume + " (_id integer primary key, title text, title_key text,"
                        + " mime_type text default 'audio/ogg', is_ringtone int default 0,"
                        + " is_notification int default 0, is_alarm int default 0)");
            }
            // Only the two internal rows are flagged is_alarm=1. The three external rows are
            // music, and the music tab lists them in id order: Morning Song, Evening Song, Rain.
            add("internal", "Beep", 1);
            add("internal", "Chime", 1);
            add("external", "Morning Song", 0);
            add("external", "Evening Song", 0);
            add("external", "Rain", 0);
            return true;
        }

        /**
         * title_key is the lower-cased title, so "Morning Song" gives "morning song".
         */
        void add(String volume, String title, int alarm) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            v.put("title_key", title.toLowerCase());
            v.put("is_alarm", alarm);
            db.insert(volume, null, v);
        }

        /**
         * A URI whose last segment is all digits, such as .../audio/media/2, becomes a single-row
         * query: "_id = ?" is joined to the caller's selection with AND, and the id goes first
         * among the args to match the placeholder order. For any other URI, such as
         * .../audio/media, the caller's selection runs unchanged.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = uri.getLastPathSegment();
            if (id.matches("\\d+")) {
                selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
                args = args == null ? new String[]{id} : DatabaseUtils.appendSelectionArgs(new String[]{id}, args);
            }
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        /**
         * Only query is backed by the database; these methods change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * editor is rebuilt in every setUp. pickerIntent and picker hold the latest openPicker's
     * intent and controller, which pressOk and picker.pause() act on.
     */
    AlarmActivity editor;
    Intent pickerIntent;
    ActivityController<SoundActivity> picker;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        // ShadowMediaPlayer looks up media info for each source it is given. This provider answers
        // every source with a default MediaInfo, so any URI the picker sets can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // setup() takes the editor through create, start and resume.
        editor = Robolectric.buildActivity(AlarmActivity.class, new Intent().putExtra("mode", "add")).setup().get();
    }

    /** Taps the editor's sound row and starts the picker with the intent it sent. */
    SoundActivity openPicker() {
        // Empties the editor's queue of activities started for a result. The one read below is
        // then the one this click starts, even on a second openPicker in the same test.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) { }
        editor.findViewById(R.id.t_alarmSound).performClick();
        pickerIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker is built from the exact intent the editor sent, with whatever extras it
        // carries.
        picker = Robolectric.buildActivity(SoundActivity.class, pickerIntent).setup();
        // Runs work posted to the main looper during setup before the tests inspect the screen.
        ShadowLooper.idleMainLooper();
        return picker.get();
    }

    /** Presses OK and hands the picker's result back to the editor; returns the result code. */
    int pressOk(SoundActivity activity) {
        activity.findViewById(R.id.b_ok).performClick();
        // OK has to finish the picker; only after that are its result code and intent read.
        assertTrue(activity.isFinishing());
        int code = shadowOf(activity).getResultCode();
        // Delivers the result to the editor against the intent it was started with, as if the
        // picker had returned it; this is what lets label() change.
        shadowOf(editor).receiveResult(pickerIntent, code, shadowOf(activity).getResultIntent());
        return code;
    }

    /**
     * Selects the tab in code, then idles the looper so the work posted by the tab switch runs.
     */
    void selectTab(SoundActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reports whether the toolbar's search item is visible; the tests expect it to be visible on
     * the music tab only.
     */
    static boolean searchShown(SoundActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.search_menu_search_view).isVisible();
    }

    /** The list's rows, the marked one with a leading "*". */
    static List<String> rows(RecyclerView list) {
        // Idles first so that pending adapter updates are laid out. Only attached children are
        // read, so rows that are not laid out are not listed.
        ShadowLooper.idleMainLooper();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The checked rb_sound marks the row; for example, after Chime is picked the list
            // reads "Voice only", "Beep", "*Chime".
            rows.add((((CompoundButton) row.findViewById(R.id.rb_sound)).isChecked() ? "*" : "")
                    + ((TextView) row.findViewById(R.id.t_sound_name)).getText());
        }
        return rows;
    }

    /**
     * Returns the resource id the play button's drawable was created from, such as
     * R.drawable.stop_icon while that row plays.
     */
    static int playIcon(RecyclerView list, int row) {
        ShadowLooper.idleMainLooper();
        ImageButton button = list.getChildAt(row).findViewById(R.id.ib_play);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * row indexes attached children, so on the ringtone tab row 1 is Beep, after Voice only.
     */
    static void tapPlay(RecyclerView list, int row) {
        ShadowLooper.idleMainLooper();
        list.getChildAt(row).findViewById(R.id.ib_play).performClick();
    }

    /** Drops the activities started so far (the host's permission dialog). */
    static void drainStarted(SoundActivity activity) {
        // Reads and drops started activities until the queue is empty, so the settings intent is
        // the first one read afterwards.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /**
     * Choices are read from the default preferences of Globals.storageContext, not from the
     * activity's own preferences.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Globals.storageContext);
    }

    static String label(AlarmActivity editor) {
        return ((TextView) editor.findViewById(R.id.t_alarmSound_value)).getText().toString();
    }

    /**
     * The ringtone list starts with Voice only at row 0, followed by the internal alarm rows.
     * Tapping row 2 saves Chime's URI as alarmSound and 2 as alarmPosition, a row index that
     * counts Voice only.
     */
    @Test
    public void ringtoneTabListsVoiceOnlyThenRingtonesAndTheChoiceIsSavedReturnedAndMarked() {
        SoundActivity activity = openPicker();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Ringtones", tabs.getTabAt(0).getText().toString());
        assertEquals("Music", tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(searchShown(activity));
        RecyclerView list = activity.findViewById(R.id.lv_alarmSound);
        assertEquals(asList("*Voice only", "Beep", "Chime"), rows(list));

        list.getChildAt(2).performClick();
        assertEquals(asList("Voice only", "Beep", "*Chime"), rows(list));
        assertEquals(CHIME, prefs().getString("alarmSound", null));
        assertEquals(2, prefs().getInt("alarmPosition", -1));

        assertEquals(RESULT_OK, pressOk(activity));
        assertEquals("Chime", label(editor));
        // A fresh picker, opened after OK, still opens on tab 0 with Chime marked.
        SoundActivity again = openPicker();
        assertEquals(0, ((TabLayout) again.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(asList("Voice only", "Beep", "*Chime"), rows(again.findViewById(R.id.lv_alarmSound)));
    }

    /**
     * Tapping another row swaps the player, and the first player stops. Tapping the playing row
     * again stops the preview and sets AudioHolder.mediaPlayer to null.
     */
    @Test
    public void playButtonLoopsTheRowsSoundSwitchesStopsAndLeavingStopsIt() {
        SoundActivity activity = openPicker();
        RecyclerView list = activity.findViewById(R.id.lv_alarmSound);
        tapPlay(list, 1);
        // Keeps the first player so the test can check later that switching rows stopped it.
        MediaPlayer player = AudioHolder.mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(Uri.parse(BEEP), shadowOf(player).getSourceUri());
        assertEquals(R.drawable.stop_icon, playIcon(list, 1));

        tapPlay(list, 2);
        assertTrue(AudioHolder.mediaPlayer.isPlaying());
        assertEquals(Uri.parse(CHIME), shadowOf(AudioHolder.mediaPlayer).getSourceUri());
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_icon, playIcon(list, 1));
        assertEquals(R.drawable.stop_icon, playIcon(list, 2));

        tapPlay(list, 2);
        assertNull(AudioHolder.mediaPlayer);
        assertEquals(R.drawable.play_icon, playIcon(list, 2));

        // A tone that cannot be opened is not started, and the screen goes on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(CHIME)), new IOException());
        // addException makes setting Chime as a source throw IOException. With EMULATE, every
        // player created from here on handles calls made in a wrong state as a device would,
        // instead of failing the test.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        tapPlay(list, 2);
        // The failed player stays in AudioHolder without playing; the next tap on that row still
        // counts as stop and sets the holder to null.
        assertFalse(AudioHolder.mediaPlayer.isPlaying());
        tapPlay(list, 2);
        assertNull(AudioHolder.mediaPlayer);

        // A preview left playing on the ringtone tab stops when the music tab is selected.
        tapPlay(list, 1);
        selectTab(activity, 1);
        assertNull(AudioHolder.mediaPlayer);

        selectTab(activity, 0);
        tapPlay(list, 1);
        assertTrue(AudioHolder.mediaPlayer.isPlaying());
        // Pausing the picker stops a running preview as well.
        picker.pause();
        assertNull(AudioHolder.mediaPlayer);
    }

    @Test
    public void musicWithoutPermissionShowsTheTextAsksAndOkAsksAgainThenDenialOpensSettings() {
        SoundActivity activity = openPicker();
        // No permission is granted in this test, so opening the picker already requests
        // READ_MEDIA_AUDIO.
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.READ_MEDIA_AUDIO), asList(first.requestedPermissions));
        drainStarted(activity);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A first denial starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without permission, the music tab shows search and the musicPermission2 text.
        selectTab(activity, 1);
        assertTrue(searchShown(activity));
        TextView text = activity.findViewById(R.id.t_musicPermission);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(activity.getString(R.string.musicPermission2), text.getText().toString());

        // OK without permission requests again instead of finishing; assertNotSame checks that a
        // new request was made.
        activity.findViewById(R.id.b_ok).performClick();
        assertFalse(activity.isFinishing());
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        drainStarted(activity);
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A second denial opens this app's details screen in system settings, with data
        // package:com.raltelio.talkalarmclock.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.raltelio.talkalarmclock", settings.getDataString());

        // Granted in the settings: back on the screen the music list appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Pausing and resuming the picker stands for coming back from settings. After that the
        // music rows appear, with the first one marked.
        picker.pause().resume();
        assertEquals(asList("*Morning Song", "Evening Song", "Rain"), rows(activity.findViewById(R.id.lv_musicSound)));

        activity.findViewById(R.id.b_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void musicListFollowsTheSearchMarksAndSavesTheTrack() {
        // Permission is granted before the picker opens, so the music tab loads at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        SoundActivity activity = openPicker();
        selectTab(activity, 1);
        assertEquals(asList("*Morning Song", "Evening Song", "Rain"), rows(activity.findViewById(R.id.lv_musicSound)));
        // Showing the music tab marks Morning Song and saves its URI as musicSound before any tap.
        assertEquals(MORNING, prefs().getString("musicSound", null));

        // Choosing another track than the one playing stops the preview.
        RecyclerView music = activity.findViewById(R.id.lv_musicSound);
        tapPlay(music, 1);
        assertEquals(R.drawable.stop_icon, playIcon(music, 1));
        // Row 0 is chosen while row 1 plays, so the preview stops and row 1 shows the play icon
        // again.
        music.getChildAt(0).performClick();
        assertNull(AudioHolder.mediaPlayer);
        assertEquals(R.drawable.play_icon, playIcon(music, 1));

        activity.searchView.setIconified(false);
        // The query "Song" keeps the two titles that contain it and drops Rain; the list view is
        // looked up again before it is read.
        activity.searchView.setQuery("Song", false);
        music = activity.findViewById(R.id.lv_musicSound);
        assertEquals(asList("*Morning Song", "Evening Song"), rows(music));
        // In the filtered list, row 1 is Evening Song, so EVENING is the value saved.
        music.getChildAt(1).performClick();
        assertEquals(asList("Morning Song", "*Evening Song"), rows(music));
        assertEquals(EVENING, prefs().getString("musicSound", null));

        assertEquals(RESULT_OK, pressOk(activity));
        assertEquals("Evening Song", label(editor));

        // Reopened, the picker starts on the music tab with the saved track marked.
        SoundActivity again = openPicker();
        assertEquals(1, ((TabLayout) again.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertTrue(searchShown(again));
        assertEquals(asList("Morning Song", "*Evening Song", "Rain"), rows(again.findViewById(R.id.lv_musicSound)));

        // A search that finds nothing leaves OK without a result.
        again.searchView.setQuery("zzz", false);
        assertEquals(asList(), rows(again.findViewById(R.id.lv_musicSound)));
        // Nothing is marked, so OK returns RESULT_CANCELED and the editor's label stays Evening
        // Song.
        assertEquals(RESULT_CANCELED, pressOk(again));
        assertEquals("Evening Song", label(editor));
    }
}
