/*
 * Works out which stored alarm should fire next and registers it with the system alarm clock.
 * schedule() reads the enabled and preview rows from alarm_table. It takes the first row as the
 * alarm and the second row's nextAlarm as a rival to a pending snooze, and turns them into two
 * times, alarmClockTime and alarmTriggerTime. It then cancels the earlier AlarmReceiver and
 * SnoozeReceiver broadcasts, stops SnoozeService and, outside the boot modes, AlarmService, and
 * sets two setAlarmClock entries. Mode flags are shared with the rest of the app through default
 * SharedPreferences, and the public fields keep the last call's values.
 */
package app.alarm.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;

import com.raltelio.talkalarmclock.AlarmReceiver;
import com.raltelio.talkalarmclock.AlarmService;
import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;
import com.raltelio.talkalarmclock.SnoozeReceiver;
import com.raltelio.talkalarmclock.SnoozeService;

import java.util.Calendar;

public class AlarmScheduler {

    // Resolves the next upcoming alarm/snooze trigger from the database,
    // cancels the pending alarm and snooze broadcasts, schedules them again
    // with setAlarmClock entries via AlarmManager, and stops the services
    // that are not needed.
    public AlarmScheduler() {}

    /**
     * _id of the first query row; it is passed to AlarmRecord.scheduleNext when a second alarm
     * comes before the snooze.
     */
    public Integer alarmId;
    public Context context;
    public Calendar nextAlarmTime;
    public Calendar nextSnoozeTime;
    /**
     * nextAlarm of the second query row, or epoch 0 when there is none; 0 is read as no second
     * alarm.
     */
    public Calendar secondAlarmTime;
    public Calendar nowTime;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public SQLiteDatabase database;
    public boolean hasAlarm;
    public Long alarmClockTime = 0L;
    /**
     * Boxed and null until an alarm is found; it is only read inside the hasAlarm branches.
     */
    public Long alarmTriggerTime;
    /**
     * True when the second row's alarm is scheduled in place of a pending snooze; it is saved as
     * alarmSecondFlg.
     */
    public boolean alarmSecondFlag;

    // Returns true when the database cannot be opened or no next alarm time could be computed
    public boolean schedule() {
        // Preferences and the database come from this context (device-protected storage from N
        // on), while broadcasts, activities and services always use Globals.appContext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = Globals.storageContext;
        } else {
            context = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
        // On failure the method returns before any cancel, so the broadcasts set by the previous
        // call stay registered.
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            return true;
        }

        // Selects rows that are switched on, or switched off but marked previewFlg. With DESC on
        // these string flags 'true' sorts before 'false', so preview rows come first, then
        // alarmFlg rows, then the earliest nextAlarm.
        Cursor cursor = database.rawQuery(
                "select * from " +
                        "alarm_table" + " " +
                        " where switch = 'true' or ( switch = 'false' and " +
                        "      previewFlg = 'true' )" +
                        "order by  previewFlg DESC, alarmFlg DESC, nextAlarm",
                null);
        if (cursor.moveToFirst()) {
            alarmId = cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                            "_id"));
            nextAlarmTime = Calendar.getInstance();
            nextAlarmTime.setTimeInMillis(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    "nextAlarm")));
            // A nextSnooze of 0 means no snooze is pending for this row.
            nextSnoozeTime = Calendar.getInstance();
            nextSnoozeTime.setTimeInMillis(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    "nextSnooze")));
            hasAlarm = true;
        } else {
            hasAlarm = false;
        }
        // Also false on an empty cursor, since moveToFirst already failed, so secondAlarmTime
        // becomes 0.
        if (cursor.moveToNext()) {
            secondAlarmTime = Calendar.getInstance();
            secondAlarmTime.setTimeInMillis(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    "nextAlarm")));
        } else {
            secondAlarmTime = Calendar.getInstance();
            secondAlarmTime.setTimeInMillis(0);
        }
        cursor.close();
        database.close();

        // Reset on each call because the fields outlive a call on the same instance.
        alarmSecondFlag = false;
        if (hasAlarm) {
            if (nextSnoozeTime.getTimeInMillis() != 0) {
                // A second alarm earlier than the snooze wins: the first row is advanced by
                // scheduleNext, snoozeFlg is cleared, and the times are taken from the second
                // alarm. Example: second alarm 7:00:00 and snooze 7:05:00 give a clock entry at
                // 6:59:00 and a trigger at 6:59:30.
                if ((secondAlarmTime.getTimeInMillis() != 0) &&
                        (secondAlarmTime.getTimeInMillis() <
                                nextSnoozeTime.getTimeInMillis())) {
                    AlarmRecord ar = new AlarmRecord();
                    // A result of 0 ends the call with true before anything is cancelled or
                    // rescheduled.
                    if ((nextAlarmTime = ar.scheduleNext(alarmId)).getTimeInMillis() == 0) {
                        return true;
                    } else {
                        alarmClockTime = secondAlarmTime.getTimeInMillis() - 60000L;
                        alarmTriggerTime = secondAlarmTime.getTimeInMillis() - 30000L;
                        alarmSecondFlag = true;
                        prefsEditor.putBoolean("snoozeFlg", false);
                        prefsEditor.commit();
                    }
                } else {
                    // Snooze only: the clock entry is set to now, so its broadcast is due at once,
                    // and the trigger is 30 s before the snooze; a snooze at 7:05:00 gives
                    // 7:04:30.
                    nowTime = Calendar.getInstance();
                    alarmClockTime = nowTime.getTimeInMillis();
                    alarmTriggerTime = nextSnoozeTime.getTimeInMillis() - 30000L;
                }
            } else {
                // Plain alarm: the clock entry is 60 s early and the trigger 30 s early, so
                // nextAlarm 7:00:00 gives 6:59:00 and 6:59:30.
                alarmClockTime = nextAlarmTime.getTimeInMillis() - 60000L;
                alarmTriggerTime = nextAlarmTime.getTimeInMillis() - 30000L;
            }
        }

        // Both broadcast PendingIntents use request code 0 and the same component intent on every
        // call, so cancel matches what an earlier call registered. FLAG_IMMUTABLE exists from M;
        // older versions pass no flags.
        Intent intentSnooze = new Intent(Globals.appContext, SnoozeReceiver.class);
        PendingIntent pendingIntentSnooze = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentSnooze = PendingIntent.getBroadcast(Globals.appContext,
                    0, intentSnooze, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentSnooze = PendingIntent.getBroadcast(Globals.appContext,
                    0, intentSnooze, 0);
        }
        AlarmManager am =
                (AlarmManager) Globals.appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelled even when no alarm was found, which leaves nothing scheduled in that case.
        am.cancel(pendingIntentSnooze);

        Intent intent = new Intent(Globals.appContext, AlarmReceiver.class);
        PendingIntent pendingIntentAlarm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentAlarm = PendingIntent.getBroadcast(Globals.appContext,
                    0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentAlarm = PendingIntent.getBroadcast(Globals.appContext,
                    0, intent, 0);
        }
        am.cancel(pendingIntentAlarm);

        Globals.appContext.stopService(new Intent(Globals.appContext, SnoozeService.class));

        // AlarmService is kept only while direct boot or the boot flag is active.
        boolean useDirectBoot = prefs.getBoolean("directBootFlg", false);
        boolean bootFlg = prefs.getBoolean("bootFlg", false);

        if ((!useDirectBoot) &&
                (!bootFlg)) {
            Globals.appContext.stopService(new Intent(Globals.appContext, AlarmService.class));
        }
        // Written once on S and later, and never cleared here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                (!prefs.getBoolean("android12TargetFlg", false))) {
            prefsEditor.putBoolean("android12TargetFlg", true);
            prefsEditor.commit();
        }

        if (hasAlarm) {
            nowTime = Calendar.getInstance();
            // untilAlarm is the time left until the alarm itself, as the trigger is 30 s early.
            // At 3 s or less, the trigger moves to 5 s from now so it does not fall in the past.
            Long untilAlarm = alarmTriggerTime - nowTime.getTimeInMillis() + 30000L;
            // Example: an alarm 2 s away puts alarmTriggerTime 28 s in the past; untilAlarm is
            // 2000, so the trigger becomes now plus 5 s.
            if (untilAlarm <= 3000L) {
                alarmTriggerTime = nowTime.getTimeInMillis() + 5000L;
            }

            // Tapping either system alarm clock entry opens MainActivity.
            Intent intentMA = new Intent(
                    Globals.appContext, MainActivity.class);
            PendingIntent pendingIntentMA = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentMA = PendingIntent.getActivity(
                        Globals.appContext,
                        0, intentMA,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentMA = PendingIntent.getActivity(
                        Globals.appContext,
                        0, intentMA, 0);
            }
            // AlarmReceiver is broadcast at alarmClockTime, and this entry is what the system
            // shows as the next alarm.
            AlarmManager.AlarmClockInfo info =
                    new AlarmManager.AlarmClockInfo(
                            alarmClockTime, pendingIntentMA);
            am.setAlarmClock(info, pendingIntentAlarm);

            // It has the same intent, request code and flags as pendingIntentMA, so it resolves to
            // the same PendingIntent.
            PendingIntent snoozeShowIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                snoozeShowIntent = PendingIntent.getActivity(
                        Globals.appContext,
                        0, intentMA,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                snoozeShowIntent = PendingIntent.getActivity(
                        Globals.appContext,
                        0, intentMA, 0);
            }
            // SnoozeReceiver is broadcast at alarmTriggerTime.
            AlarmManager.AlarmClockInfo infoSnooze =
                    new AlarmManager.AlarmClockInfo(
                            alarmTriggerTime, snoozeShowIntent);
            am.setAlarmClock(infoSnooze, pendingIntentSnooze);

            prefsEditor.putBoolean("alarmSecondFlg", alarmSecondFlag);
            prefsEditor.commit();
            // alarmReedFlg is only ever set to true here, never cleared.
            if (alarmSecondFlag) {
                prefsEditor.putBoolean("alarmReedFlg", true);
                prefsEditor.commit();
            }
        }
        nowTime = Calendar.getInstance();
        // With no alarm, alarmClockTime keeps its last value (0L on a new instance), which makes
        // untilAlarmClock negative.
        Long untilAlarmClock = alarmClockTime - nowTime.getTimeInMillis();
        // In a boot mode, the service is released when the clock entry is more than a minute away;
        // a clock entry at 6:59:00 checked at 6:50:00 leaves 540000 ms. In the snooze case
        // alarmClockTime is about now, so the service stays.
        if ((useDirectBoot || bootFlg) &&
                (untilAlarmClock > 60000L)) {
            if (bootFlg) {
                prefsEditor.putBoolean("bootFlg", false);
                prefsEditor.commit();
            }
            Globals.appContext.stopService(new Intent(Globals.appContext, AlarmService.class));
        }
        // With no alarm the gap above is negative, so only bootFlg is cleared here, and a later
        // call no longer keeps AlarmService for it.
        if ((!hasAlarm) && bootFlg) {
            prefsEditor.putBoolean("bootFlg", false);
            prefsEditor.commit();
        }
        // false means the schedule was set, or cleared when no alarm exists.
        return false;
    }
}
