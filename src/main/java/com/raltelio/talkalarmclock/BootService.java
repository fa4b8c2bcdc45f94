/*
 * Works out from alarm_table whether any switched-on alarm is due, then either calls
 * AlarmScheduler.schedule() or stops AlarmService, and stops itself at the end of each start. If
 * the first switched-on row, ordered by alarmFlg DESC then nextAlarm, is flagged, its snooze time
 * or else its alarm time is taken. Otherwise each switched-on row is visited, and a nextAlarm more
 * than an hour in the past is recomputed through AlarmRecord.scheduleNext. Any time earlier than
 * the current earliest, which starts two years ahead, marks the run as scheduled. A partial wake
 * lock is held from onStartCommand until onDestroy.
 */
package com.raltelio.talkalarmclock;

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
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.common.util.helper.CommonUtils;
import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmRecord;
import app.alarm.ui.AlarmScheduler;

import java.util.Calendar;

public class BootService extends Service {

    // アラームをDBからアラームをセットするサービス
    public Context appContext;
    public SharedPreferences prefs;

    public SQLiteDatabase database;

    public boolean hasRows;
    public boolean alarmFlg;
    public Calendar nextAlarm;
    public Calendar nextSnooze;

    /**
     * Set when a flagged row exists or when some alarm time falls before the two-year ceiling; it
     * decides between scheduling and stopping AlarmService.
     */
    public boolean scheduled;
    public Calendar earliestAlarm; // アラームリクエストの最小時刻

    public PowerManager powerManager;
    /**
     * An instance field, unlike the receivers' static locks; onDestroy releases it.
     */
    public PowerManager.WakeLock wakeLock;

    public BootService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        // Releases a lock left by an earlier start of this instance before acquiring a new one.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
                // ignoring this exception
            }
        }

        powerManager =
                (PowerManager) (getSystemService(Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "tag:BootService");
        wakeLock.acquire();

        // Ceiling of now plus two years: only a time before it can replace earliestAlarm. An alarm
        // three days away replaces it; if no time falls under it, scheduled stays false.
        earliestAlarm = Calendar.getInstance();
        earliestAlarm.add(Calendar.YEAR, 2);
        scheduled = false;

        hasRows = false;

        // appContext comes from onCreate, so this opens the database through device-protected
        // storage on Android 7 and later.
        SQLiteOpenHelper dbHelper = new AlarmDatabaseHelper(appContext);
        try{
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // The service stops itself when the database cannot be opened; onDestroy then releases
            // the lock.
            stopSelf();
            return (START_STICKY);
        }

        // alarmFlg DESC puts a "true" row first, since "true" sorts after "false"; ties go to the
        // smallest nextAlarm.
        Cursor cursor =
                database.rawQuery(
                        "select * from alarm_table "
                                + " where switch = 'true'"
                                + "order by "
                                + " alarmFlg DESC, nextAlarm",
                        null
                );

        //次のアラーム時刻を求める
        if (cursor.moveToFirst()){
            hasRows = true;
            alarmFlg = CommonUtils.getBooleanColumn(cursor,"alarmFlg");

            nextAlarm = Calendar.getInstance();
            nextAlarm.setTimeInMillis(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow("nextAlarm")));

            nextSnooze = Calendar.getInstance();
            nextSnooze.setTimeInMillis(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow("nextSnooze")));
        }
        cursor.close();

        if (hasRows){

            // アラートが鳴っている場合
            if (alarmFlg) {
                // For a flagged row, a non-zero snooze time takes precedence over the alarm time.
                earliestAlarm = (nextSnooze.getTimeInMillis() == 0L)
                        ? nextAlarm :
                        nextSnooze;
                scheduled = true;
            } else {

                // Reads every row; switched-off rows are skipped by the switch check below.
                cursor = database.rawQuery(
                        "select * from alarm_table order by"
                                + " switch DESC, "
                                + "hour,minute,"
                                + "monday DESC,tuesday DESC,wednesday DESC,"
                                + "thursday DESC,friday DESC,saturday DESC,"
                                + "sunday DESC",
                        null);

                if (cursor.moveToFirst()) {

                    do {
                        Integer alarmId = cursor.getInt(
                                cursor.getColumnIndexOrThrow("_id"));
                        if (CommonUtils.getBooleanColumn(cursor, "switch")) {
                            nextAlarm = Calendar.getInstance();
                            nextAlarm.setTimeInMillis(cursor.getLong(
                                    cursor.getColumnIndexOrThrow("nextAlarm")));

                            // A time more than an hour past is recomputed by scheduleNext(alarmId); a
                            // later one is kept. Example at 08:00: 06:59 is recomputed, while
                            // 07:30 is kept and can become the earliest.
                            Calendar oneHourAgo = Calendar.getInstance();
                            oneHourAgo.add(Calendar.HOUR_OF_DAY, -1);
                            if (nextAlarm.compareTo(oneHourAgo) < 0) {
                                nextAlarm = new AlarmRecord().scheduleNext(
                                        alarmId);
                            }
                            // Strict comparison: a time equal to the current earliest does not
                            // replace it, and a recomputed time is compared in the same way.
                            if (nextAlarm.compareTo(earliestAlarm) < 0) {
                                earliestAlarm = nextAlarm;
                                scheduled = true;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        }
        // Closed only after both passes, so the scheduleNext calls inside the loop run while the
        // database is still open.
        database.close();

        // When nothing fell under the ceiling, AlarmService and its notification are stopped
        // instead of scheduling.
        if (scheduled) {
            new AlarmScheduler().schedule();
        }else{
            stopService(new Intent(
                this,AlarmService.class));
        }

        // The service stops after a single pass even though START_STICKY is returned.
        stopSelf();

        return (START_STICKY);
    }

    @Override
    public void onCreate(){

        // From Android 7 preferences and the database are reached through device-protected
        // storage, available before the first unlock after boot.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            appContext = createDeviceProtectedStorageContext();
        }else {
            appContext = this;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

    }

    @Override
    public void onDestroy(){
        // Releases the lock taken in onStartCommand, including after the early stop when the
        // database fails to open.
        if (wakeLock  != null){
            try{
                if (wakeLock.isHeld()){
                    wakeLock.release();
                }
            }catch(Throwable th){
                // ignoring this exception
            }
        }
    }

}
