/*
 * Keeps an ongoing foreground notification that describes the state of the next alarm. Each
 * onStartCommand reads the first row of alarm_table that is switched on or previewing: previewing
 * rows first, then rows whose alarmFlg is "true", then by earliest nextAlarm. From that row it
 * picks StopActivity or MainActivity as the tap target and builds text showing either a summary or
 * the next alarm or snooze time. It then calls startForeground on the "general" or "alarm"
 * channel. onCreate sets up the preferences that onStartCommand reads and starts a TextToSpeech
 * engine, whose onInit callback chooses the language. onDestroy removes the notification and shuts
 * the engine down.
 */
package com.raltelio.talkalarmclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import app.common.util.helper.CommonUtils;
import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.TimeFormatter;

import java.util.Calendar;
import java.util.Locale;

public class AlarmService extends Service implements TextToSpeech.OnInitListener{

    public Context appContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public SQLiteDatabase database;

    /**
     * Copied from the first query row; either one being true routes a tap on the notification to
     * StopActivity.
     */
    public boolean alarmFlg;
    public boolean previewFlg;

    /**
     * Read from preferences on each start; together they choose the channel and whether a
     * full-screen intent and action buttons are added.
     */
    public boolean handsUpFlg;
    public boolean stopActivityOpenFlg;

    public Calendar nextAlarm;
    /**
     * Snooze time of the first row in epoch millis, 0 when none; with no rows it is set to now, so
     * no snooze button is added.
     */
    public Calendar nextSnooze;

    public boolean hasRows;

    public Intent targetIntent;
    public String notifyText;

    public NotificationCompat.Builder compatBuilder;
    public Notification notification;

    public Calendar now;

    public TextToSpeech tts;
    public boolean ttsEngineFlg;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // prefs is assigned in onCreate, which the system runs before the first onStartCommand.
        handsUpFlg = prefs.getBoolean("handsUpFlg", false);
        stopActivityOpenFlg = prefs.getBoolean(
                "stopActivityOpenFlg", false);

        hasRows = false;

        // If the database cannot be opened, the method returns at once and builds no notification
        // on that start.
        SQLiteOpenHelper dbHelper = new AlarmDatabaseHelper(appContext);
        try{
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return (START_STICKY);
        }

        // Sorting previewFlg DESC and then alarmFlg DESC works on the strings because "true" sorts
        // after "false". A previewing row therefore comes first, then a flagged one, then the
        // smallest nextAlarm.
        String sql =
                "select * from alarm_table "
                        + " where switch = 'true' "
                        + "or ( switch = 'false' and "
                        + "      previewFlg = 'true' "
                        +")"
                        + "order by  previewFlg DESC, "
                        + "alarmFlg DESC, nextAlarm";

        Cursor cursor = database.rawQuery(sql, null);

        // Only the first row is read; the rest of the result is ignored.
        if (cursor.moveToFirst()){
            hasRows = true;

            previewFlg = CommonUtils.getBooleanColumn(cursor,"previewFlg");

            alarmFlg = CommonUtils.getBooleanColumn(cursor,"alarmFlg");

            nextAlarm = Calendar.getInstance();
            nextAlarm.setTimeInMillis(
                    cursor.getLong(cursor.getColumnIndexOrThrow("nextAlarm"))
            );

            nextSnooze = Calendar.getInstance();
            nextSnooze.setTimeInMillis(
                    cursor.getLong(cursor.getColumnIndexOrThrow("nextSnooze"))
            );

        }
        cursor.close();
        database.close();

        if (hasRows) {
            //次のアラームがある場合、アラーム等が鳴っている場合
            if (alarmFlg || previewFlg) {
                targetIntent = new Intent(
                        this,
                        StopActivity.class);

            } else {
                targetIntent = new Intent(
                        this,
                        MainActivity.class);
            }
        } else {
            targetIntent = new Intent(
                    this,
                    MainActivity.class);

            nextSnooze = Calendar.getInstance();

        }

        TimeFormatter df = new TimeFormatter();
        now = Calendar.getInstance();

        // A pending snooze takes precedence over the alarm time. Example at 07:00: a nextSnooze of
        // 07:05 gives notify_time followed by the formatted 07:05, and a passed 06:58 gives the
        // summary. With no snooze, a preview or a nextAlarm at or before now also gives the
        // summary.
        if (hasRows) {
            if (nextSnooze.getTimeInMillis() != 0L) {
                if (nextSnooze.getTimeInMillis() <=
                        now.getTimeInMillis()){
                    notifyText = getString(R.string.notify_summary);
                } else {
                    notifyText = getString(R.string.notify_time)
                            + df.formatTime(nextSnooze,
                            false, true).trim();
                }

            } else if (previewFlg ||
                    nextAlarm.getTimeInMillis() <=
                            now.getTimeInMillis()){
                notifyText = getString(R.string.notify_summary);
            } else {
                notifyText = getString(R.string.notify_time)
                        + df.formatTime(nextAlarm,
                        false, false).trim();
            }
        }else{
            notifyText = getString(R.string.notify_summary);
        }

        // The incoming intent parameter is overwritten; the pending intent wraps a copy of
        // targetIntent.
        intent = new Intent(targetIntent);

        // Request code 0 on every start, so the same pending-intent slot is reused: it is mutable
        // from Android 6, and before that FLAG_UPDATE_CURRENT updates an existing one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                PendingIntent.FLAG_MUTABLE :
                                PendingIntent.FLAG_UPDATE_CURRENT);

        // Before Android 8 no channel is needed: the notification is posted under id
        // R.string.app_name and marked ongoing, and startForeground uses the same id with a second
        // build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            compatBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), (String) null);
            compatBuilder.setTicker(
                    getString(R.string.app_name));
            compatBuilder.setSmallIcon(
                    R.mipmap.ic_sb_talkalarmclock);

            compatBuilder.setContentTitle(
                    getString(R.string.app_name));
            compatBuilder.setContentText(notifyText);
            compatBuilder.setWhen(System.currentTimeMillis());

            compatBuilder.setContentIntent(contentIntent);

            notification = compatBuilder.build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;
            NotificationManager notificationManager =
                    (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.string.app_name, notification);

            startForeground(R.string.app_name, compatBuilder.build());
        } else {

            String channelId;
            // The "alarm" channel, created with high importance in BootReceiver, is used only when
            // a heads-up was requested and the stop screen is not open; otherwise the
            // low-importance "general" channel is used.
            if (handsUpFlg && !stopActivityOpenFlg){
                channelId = "alarm";
            }else{
                channelId = "general";
            }
            // This local builder shadows the compatBuilder field, which this branch leaves
            // unchanged.
            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this, channelId);

            compatBuilder.setSmallIcon(
                    R.mipmap.ic_sb_talkalarmclock);
            compatBuilder.setContentTitle(
                    getString(R.string.app_name));
            compatBuilder.setContentText(notifyText);
            compatBuilder.setAutoCancel(false);
            compatBuilder.setWhen(System.currentTimeMillis());

            // Heads-up form: full-screen intent, high priority, alarm category and a button that
            // opens the tap target; no content intent is set in this case.
            if (handsUpFlg && !stopActivityOpenFlg) {
                compatBuilder.setFullScreenIntent(contentIntent, true);
                compatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                compatBuilder.setCategory(
                        NotificationCompat.CATEGORY_ALARM);

                compatBuilder.addAction(
                        0,
                        getString(R.string.stopActivityOpen_name),
                        contentIntent);

                // The snooze button is added only when no snooze is pending; it starts
                // NotifySnoozeService through a pending intent that is immutable from Android 6.
                if (nextSnooze.getTimeInMillis() == 0) {
                    Intent intentSnooze = new Intent(
                            this,
                            NotifySnoozeService.class);
                    PendingIntent contentIntentSnooze =
                            PendingIntent.getService(
                                    this,
                                    0,
                                    intentSnooze,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                            PendingIntent.FLAG_IMMUTABLE :
                                            PendingIntent.FLAG_CANCEL_CURRENT
                            );

                    compatBuilder.addAction(
                            0,
                            getString(R.string.snooze_name),
                            contentIntentSnooze);
                }
            } else {
                compatBuilder.setContentIntent(contentIntent);
            }
            notification = compatBuilder.build();

            // Foreground id 1 for a heads-up request and 2 otherwise; stopForeground(true) in
            // onDestroy removes whichever is showing.
            if (handsUpFlg) {
                startForeground(1, notification);
            } else {
                startForeground(2, notification);
            }
        }

        // The heads-up request is used up on each start, so the next start uses the "general"
        // channel unless the flag is set again.
        prefsEditor.putBoolean("handsUpFlg", false);
        prefsEditor.commit();

        return (START_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // From Android 7 the preferences are read from device-protected storage, which is readable
        // before the first unlock after boot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appContext = createDeviceProtectedStorageContext();
        } else {
            appContext = this;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();

        // The engine initializes asynchronously and calls onInit on this service when ready.
        tts = new TextToSpeech(this, this);
        ttsEngineFlg = prefs.getBoolean("tts_engine_flg", false);

    }

    @Override
    public void onDestroy() {

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
        stopForeground(true);

        if (tts != null){
            tts.shutdown();
        }

    }

    /**
     * When language_str is "english" and the device language is not English, UK English is used.
     * If the chosen locale is unsupported, UK English is set when any level of support exists.
     */
    @Override
    public void onInit(int status) {
        // If initialization fails, no language is set.
        if (status == TextToSpeech.SUCCESS) {
            String language;
            Locale locale = Locale.getDefault();
            language = getString(R.string.language_str);
            if (language.equals("english")){
                if (!locale.getLanguage().equals(
                        Locale.ENGLISH.getLanguage())){
                    locale = Locale.UK;
                }
            }
            switch (tts.isLanguageAvailable(locale)) {
                case TextToSpeech.LANG_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    tts.setLanguage(locale);
                    break;
                default:
                    locale = Locale.UK;
                    // isLanguageAvailable returns negative codes for missing data or unsupported
                    // languages, so a result of LANG_AVAILABLE or higher means UK English has some
                    // support.
                    if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE){
                        tts.setLanguage(locale);
                    }
                    break;
            }
        }
    }
}
