/*
 * Snoozes one alarm per start. onStartCommand takes a partial wake lock and opens the alarm
 * database through the storage context chosen in onCreate. It picks one row, stores a nextSnooze a
 * few minutes from now, sets the snoozeFlg preference and calls AlarmScheduler.schedule. Then it
 * stops itself, and onDestroy releases the wake lock. The platform calls onCreate before
 * onStartCommand, which matters because onCreate sets storageContext and the preference editor.
 */
package com.raltelio.talkalarmclock;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmScheduler;

import java.util.Calendar;

public class NotifySnoozeService extends Service {

    public ContentValues values;

    public Context storageContext;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public Calendar futureCalendar;

    public Integer alarmId;
    public Calendar nextSnoozeTime;
    public Calendar nextAlarmTime;
    public SQLiteDatabase db;
    public boolean snoozeUpdated;
    public int snoozeMinutes;
    public long updatedRows;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A lock from an earlier start is released before the field is replaced, so the old object
        // is not left held with no reference to release it.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Throwable th) {
                // ignored
            }
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag:NotifySnoozeService");
        // No timeout is given, so the lock stays held until onDestroy releases it.
        wakeLock.acquire();

        futureCalendar = Calendar.getInstance();
        futureCalendar.add(Calendar.YEAR, 2);

        final SQLiteOpenHelper dbHelper = new AlarmDatabaseHelper(storageContext);
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // If the database cannot be opened nothing is changed and the service stops; onDestroy
            // still releases the wake lock.
            stopSelf();
            return START_STICKY;
        }
        // 'true' sorts after 'false', so DESC puts previewing alarms first, then rows with
        // alarmFlg 'true', and within each group the earliest nextAlarm; only the first row is
        // used.
        Cursor cursor = db.rawQuery(
                "select * from alarm_table "
                        + " where switch = 'true' or ( switch = 'false'"
                        + " and       previewFlg = 'true' )"
                        + "order by  previewFlg DESC, alarmFlg DESC, nextAlarm", null);
        if (cursor.moveToFirst()) {
            alarmId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            nextAlarmTime = Calendar.getInstance();
            nextAlarmTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("nextAlarm")));
            nextSnoozeTime = Calendar.getInstance();
            nextSnoozeTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("nextSnooze")));
            snoozeMinutes = cursor.getInt(cursor.getColumnIndexOrThrow("snoozeTime"));
        } else {
            // With no alarm on or in preview there is nothing to snooze.
            cursor.close();
            db.close();
            stopSelf();
            return START_STICKY;
        }
        cursor.close();

        // The snooze counts from now and overwrites the stored nextSnooze just read; at 07:00 with
        // snoozeTime 5 it becomes 07:05.
        nextSnoozeTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        // A snoozeTime of 0 is treated as one minute, so the snooze never lands on the current
        // instant.
        if (snoozeMinutes == 0) {
            snoozeMinutes = 1;
        }
        nextSnoozeTime.add(Calendar.MINUTE, snoozeMinutes);

        values = new ContentValues();
        values.put("nextSnooze", nextSnoozeTime.getTimeInMillis());
        updatedRows = db.update("alarm_table", values, "_id = ?", new String[]{String.valueOf(alarmId)});
        db.close();
        // updatedRows is 0 if the row vanished after the query; the flag then stays unset, but
        // scheduling below still runs. commit writes synchronously, so the flag is stored before
        // the scheduler runs.
        if (updatedRows > 0) {
            snoozeUpdated = true;
            preferencesEditor.putBoolean("snoozeFlg", true).commit();
        }
        new AlarmScheduler().schedule();

        stopSelf();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Device-protected storage is readable before the user unlocks, and QuestionActivity opens
        // its preferences the same way, so both share one preference file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(storageContext);
        preferencesEditor = preferences.edit();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Throwable th) {
                // ignored
            }
        }
    }
}
