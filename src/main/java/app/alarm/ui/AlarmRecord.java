/*
 * Computes the next time an alarm should ring from its saved hour, minute and weekday switches,
 * and stores it in its database row. scheduleNext reads the row into the public fields and builds
 * today's candidate time. When that time has passed or today is switched off, it calls
 * advanceToEnabledDay, which reads the same fields and moves the date forward. The result is
 * written back with the ring, preview and snooze markers reset, so advanceToEnabledDay must only
 * run after scheduleNext has filled the fields.
 */
package app.alarm.ui;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltelio.talkalarmclock.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import app.common.util.helper.CommonUtils;

public class AlarmRecord {
    public SQLiteDatabase database;
    public long updateResult;
    public int hour, minute;
    public boolean mondayOn, tuesdayOn;
    public boolean wednesdayOn, thursdayOn;
    public boolean fridayOn, saturdayOn;
    public boolean sundayOn;
    public ArrayList<Boolean> dayFlags = new ArrayList<>();
    public Calendar now;
    public Calendar nextAlarmTime;
    public int currentHour, currentMinute;
    public int dayOfMonth, dayOfWeek;
    public int dayOffset, daysAhead;

    /**
     * Returns the next alarm time, or a Calendar at epoch zero when the database cannot be opened
     * or the update result is negative.
     */
    public Calendar scheduleNext(Integer alarmId) {
        SQLiteOpenHelper databaseHelper = new AlarmDatabaseHelper(Globals.storageContext);
        try {database = databaseHelper.getWritableDatabase();}
        catch (SQLiteException e) {
            nextAlarmTime = Calendar.getInstance();
            nextAlarmTime.setTimeInMillis(0);
            return nextAlarmTime;
        }

        String sql = "select * from alarm_table where _id = " + alarmId;

        Cursor cursor = database.rawQuery(sql, null);
        // Each matching row overwrites the fields, so the last one wins; with no row they keep
        // earlier values, false and zero on a new instance.
        if (cursor.moveToFirst()) {
            do {
                hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
                minute = cursor.getInt(cursor.getColumnIndexOrThrow("minute"));
                mondayOn = CommonUtils.getBooleanColumn(cursor, "monday");
                tuesdayOn = CommonUtils.getBooleanColumn(cursor, "tuesday");
                wednesdayOn = CommonUtils.getBooleanColumn(cursor, "wednesday");
                thursdayOn = CommonUtils.getBooleanColumn(cursor, "thursday");
                fridayOn = CommonUtils.getBooleanColumn(cursor, "friday");
                saturdayOn = CommonUtils.getBooleanColumn(cursor, "saturday");
                sundayOn = CommonUtils.getBooleanColumn(cursor, "sunday");
            } while(cursor.moveToNext());
        }
        cursor.close();
        // Sunday goes first so that Calendar's DAY_OF_WEEK (Sunday 1, Saturday 7) minus one
        // indexes that weekday's flag.
        dayFlags.clear();
        dayFlags.add(sundayOn);
        dayFlags.add(mondayOn);
        dayFlags.add(tuesdayOn);
        dayFlags.add(wednesdayOn);
        dayFlags.add(thursdayOn);
        dayFlags.add(fridayOn);
        dayFlags.add(saturdayOn);

        now = Calendar.getInstance();

        dayOfMonth = now.get(DAY_OF_MONTH);
        currentHour = now.get(HOUR_OF_DAY);
        currentMinute = now.get(MINUTE);
        now.get(SECOND);
        dayOfWeek = now.get(DAY_OF_WEEK);

        // nextAlarmTime and now are one object, so the setters below change now too.
        nextAlarmTime = now;

        nextAlarmTime.set(HOUR_OF_DAY, hour);
        nextAlarmTime.set(MINUTE, minute);
        nextAlarmTime.set(SECOND, 0);
        nextAlarmTime.set(MILLISECOND,0);

        // Compares at minute precision, so an alarm set for the current minute counts as passed; a
        // later time stays today only if today's flag is on.
        if (hour <= currentHour &&
                (hour != currentHour || minute <= currentMinute)) {
            advanceToEnabledDay();
        } else if (!dayFlags.get(dayOfWeek-1)) {
            advanceToEnabledDay();
        }

        ContentValues dbValues = new ContentValues();
        dbValues.put("nextAlarm", nextAlarmTime.getTimeInMillis());
        dbValues.put("alarmFlg", "false");
        dbValues.put("previewFlg", "false");
        dbValues.put("nextSnooze", 0);
        updateResult = database.update("alarm_table", dbValues,"_id = ?", new String[]{String.valueOf(alarmId)});
        database.close();
        if (updateResult < 0) {
            nextAlarmTime.setTimeInMillis(0);
            return nextAlarmTime;
        }

        return nextAlarmTime;
    }

    // move the alarm time ahead to the next enabled day
    public void advanceToEnabledDay() {
        // A daysAhead of zero also means "not found", so a match at offset zero, today, counts as
        // no match.
        daysAhead = 0;
        dayOffset = 1;
        // search the remaining days of this week
        while (((dayOfWeek + dayOffset) < 8) && (daysAhead == 0)) {
            if (dayFlags.get(dayOfWeek + dayOffset -1))
                daysAhead = dayOffset;
            dayOffset++;
        }
        // search from Sunday up to today
        if (daysAhead == 0) {
            // Wraps to the week's start: Thursday (5) tries offsets -4 for Sunday through 0 for
            // Thursday.
            dayOffset = 1 - dayOfWeek;
            while (dayOffset < 1 && daysAhead == 0) {
                if (dayFlags.get(dayOfWeek + dayOffset - 1))
                    daysAhead = dayOffset;
                dayOffset++;
            }
        }
        // Negative offsets gain 7: Thursday with only Monday on finds -3, giving 4 days; with no
        // other enabled day the alarm moves a full week ahead.
        if (daysAhead < 0)
            daysAhead = daysAhead + dayOfWeek + 7
                    - dayOfWeek;
        else if (daysAhead == 0)
            daysAhead = 7;
        // Calendar is lenient by default, so 30 January plus 4 rolls over to 3 February.
        nextAlarmTime.set(DAY_OF_MONTH, dayOfMonth + daysAhead);
    }
}
