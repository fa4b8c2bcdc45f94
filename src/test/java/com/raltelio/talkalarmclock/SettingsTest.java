/*
 * Checks the settings screen as reached from the main screen: openSettings() starts MainActivity,
 * answers its speech-data check with pass or fail, opens settings from the menu and keeps the
 * paused main controller in main so a test can return to it. Stored values are read through
 * stored(), the default preferences of the device-protected storage context, and entries are
 * clicked through their list rows by click() so each entry's own click handling runs. The last
 * test compares InstallErrorException messages with the update library's InstallException.
 */
package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.install.error.InstallErrorException;

import com.google.android.play.core.install.InstallException;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings() and left paused and stopped, so a test can restart it to see the
     * effect of a changed setting.
     */
    private ActivityController<MainActivity> main;

    /** Starts the main screen, answers its speech-engine check, and opens settings from its menu. */
    private ActivityController<SettingActivity> openSettings(boolean engineFine) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // The main screen is expected to ask for the speech-data check as its first activity
        // started for a result.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // The pass path also marks the default locale as available and delivers init success; the
        // fail path sends only CHECK_VOICE_DATA_FAIL and never calls the init listener.
        if (engineFine) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
            shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
            shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        } else {
            shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        }
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // Paused and stopped like a screen left behind, before the settings activity is built from
        // the recorded Intent.
        main.pause().stop();
        return Robolectric.buildActivity(SettingActivity.class, started).setup();
    }

    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext());
    }

    /**
     * Registers the component so the package manager resolves it, as if that app were installed.
     */
    private static void install(String pkg, String cls) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(pkg, cls));
    }

    /** Clicks the entry's row in the settings list, as a finger would. */
    private static void click(SettingActivity settings, String key) {
        // Rows are matched by identity with the Preference object; the child at that position must
        // be laid out, and a key with no row fails the test.
        ListView list = settings.getListView();
        Preference pref = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row for " + key);
    }

    @Test
    public void settingsOpenWithTheEntriesThisDeviceNeeds() {
        // Both components are registered before settings open, yet the asserts below expect the
        // stopwatch and appOther entries to be absent.
        install("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.MainActivity");
        install("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        SettingActivity settings = openSettings(true).get();
        assertNotNull(settings.findPreference("jikan24_flg"));
        assertNotNull(settings.findPreference("headphoneIgnoreFlg"));
        assertNotNull(settings.findPreference("rockDisplayFlg"));
        // With a working engine the speech dialog entry is removed.
        assertNull(settings.findPreference("ttsdialog_open"));
        // The start-up manager entry is offered on API 26 to 29 only; this host is API 35.
        assertNull(settings.findPreference("batterydialog_open"));
        assertNull(settings.findPreference("consentForm_open"));
        assertNull(settings.findPreference("appOther"));
        assertNull(settings.findPreference("stopwatch"));
        assertEquals(Globals.versionName, settings.findPreference("version").getSummary().toString());
        assertEquals("1.0.8", Globals.versionName);
    }

    @Test
    public void speechEntryStaysWhenTheEngineFailsAndStoresItsBoxInverted() {
        SettingActivity settings = openSettings(false).get();
        // A failed check is stored as tts_engine_flg false.
        assertFalse(stored().getBoolean("tts_engine_flg", true));
        click(settings, "ttsdialog_open");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tts_checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Ticking the box and pressing OK stores ttsdialog_flg as false, the inverse of the box.
        assertFalse(stored().getBoolean("ttsdialog_flg", true));
    }

    @Test
    public void switchesAreCopiedOnLeavingAndTheMainListFollowsThe24HourChoice() {
        ActivityController<SettingActivity> controller = openSettings(true);
        SettingActivity settings = controller.get();
        assertFalse(stored().getBoolean("jikan24_flg", true));
        click(settings, "jikan24_flg");
        click(settings, "headphoneIgnoreFlg");
        click(settings, "rockDisplayFlg");
        // A full back key press, down then up, creates the interstitial ad and finishes the
        // screen.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(settings.interstitialAd);
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        // Read only after destroy, since the switch values are copied to stored preferences as the
        // screen is left.
        assertTrue(stored().getBoolean("jikan24_flg", false));
        assertFalse(stored().getBoolean("headphoneIgnoreFlg", true));
        assertFalse(stored().getBoolean("rockDisplayFlg", true));

        main.restart().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.get().findViewById(R.id.lv_alarm);
        // With jikan24_flg on, the first row reads 07:00 with an empty AM/PM field.
        assertEquals("07:00", ((TextView) list.getChildAt(0).findViewById(R.id.t_time)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.t_ampm)).getText().toString());
    }

    @Test
    public void linksRatingAndMailsStartTheirIntents() {
        SettingActivity settings = openSettings(true).get();
        click(settings, "stopwatch");
        assertEquals(Globals.stopwatchAppUrl, shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, "privacy_policy");
        assertEquals(Globals.driveLink, shadowOf(settings).getNextStartedActivity().getDataString());

        long before = System.currentTimeMillis();
        click(settings, "app_hyouka_open");
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Globals.appPlayStoreUrl, rate.getDataString());
        assertTrue(stored().getBoolean("hyoukaFlg", false));
        // Rating stores hyoukaFlg and a hyoukaDate at or after the time taken just before the
        // click.
        assertTrue(stored().getLong("hyoukaDate", 0) >= before);

        click(settings, "hyouka_miss_open");
        Intent miss = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, miss.getAction());
        assertEquals("mailto:" + Globals.contactEmail, miss.getDataString());
        assertEquals("Mistake report Talk Alarm Clock", miss.getStringExtra(Intent.EXTRA_SUBJECT));
        click(settings, "hyouka_fugu_open");
        Intent fugu = shadowOf(settings).getNextStartedActivity();
        assertEquals("mailto:" + Globals.contactEmail, fugu.getDataString());
        assertEquals("Bug report Talk Alarm Clock", fugu.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no mail app both entries leave the settings open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, "hyouka_miss_open");
        click(settings, "hyouka_fugu_open");
        assertFalse(settings.isFinishing());
    }

    @Test
    public void installErrorMessageMatchesTheUpdateLibrary() {
        // Each listed code must keep its status code and give the same message as
        // InstallException; -1 gives a fixed message of its own and 0 is refused with
        // IllegalArgumentException.
        for (int code : new int[] {-2, -3, -4, -5, -6, -7, -8, -9, -10, -100}) {
            InstallErrorException e = new InstallErrorException(code);
            assertEquals(code, e.getStatusCode());
            assertEquals(new InstallException(code).getMessage(), e.getMessage());
        }
        assertTrue(new InstallErrorException(-9).getMessage().endsWith("#ERROR_PLAY_STORE_NOT_FOUND)"));
        assertEquals("-1: Install Error(-1): ", new InstallErrorException(-1).getMessage());
        try {
            new InstallErrorException(0);
            fail("code 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
