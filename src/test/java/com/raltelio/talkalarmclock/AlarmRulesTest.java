/*
 * Checks, under Robolectric, the scheduling rules the ringing code relies on: AlarmRecord's search
 * for the next enabled day, its database-backed scheduleNext, AlarmScheduler's choice of which
 * row's times go to AlarmManager, how a pending snooze survives a reschedule, and the questions
 * QuestionActivity generates. The static helpers write straight into the seeded alarm_table rows
 * through AlarmDatabaseHelper on Globals.storageContext. They also read back what the shadow
 * AlarmManager holds. Each test sets rows or preferences first, then runs the code under test,
 * then inspects the table, the preferences or the scheduled alarms.
 */
package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmRecord;
import app.alarm.ui.AlarmScheduler;

/** The rules the ringing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /**
     * Each call builds a new AlarmDatabaseHelper on Globals.storageContext and returns its
     * writable database; nothing is cached between calls.
     */
    static SQLiteDatabase db() {
        return new AlarmDatabaseHelper(Globals.storageContext).getWritableDatabase();
    }

    static long nextAlarmOf(int id) {
        // Reads one row's stored nextAlarm in epoch milliseconds; the id is concatenated into the
        // SQL, and the row is expected to exist.
        try (Cursor c = db().rawQuery("select nextAlarm from alarm_table where _id = " + id, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Sets the seeded row id on (or off), every day enabled, with its next alarm and snooze times. */
    static void row(int id, String switchOn, long nextAlarm, long nextSnooze, String alarmFlg, String previewFlg) {
        ContentValues v = new ContentValues();
        // Every column in RingingTest.DAYS is set to "true", so any day qualifies and only the
        // times and flags decide what the scheduler picks.
        for (String d : RingingTest.DAYS) v.put(d, "true");
        v.put("switch", switchOn);
        v.put("nextAlarm", nextAlarm);
        v.put("nextSnooze", nextSnooze);
        v.put("alarmFlg", alarmFlg);
        v.put("previewFlg", previewFlg);
        db().update("alarm_table", v, "_id = " + id, null);
    }

    /**
     * Returns the trigger time of the first scheduled alarm whose PendingIntent targets the given
     * receiver, matched on the saved intent's component class name; -1 means no such alarm is set,
     * which the tests use to prove a cancel.
     */
    static long trigger(Class<?> receiver) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a.triggerAtTime;
            }
        }
        return -1;
    }

    /** Runs the day search from a fixed date with the given days (index 0 Sunday) on. */
    static Calendar advance(int year, int month, int day, boolean... days) {
        // Builds a bare AlarmRecord by hand: dayFlags receives the flags in the order passed, and
        // nextAlarmTime, dayOfWeek and dayOfMonth are filled in before advanceToEnabledDay moves
        // the calendar in place.
        AlarmRecord record = new AlarmRecord();
        for (boolean d : days) record.dayFlags.add(d);
        record.nextAlarmTime = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and only the date
        // and 07:00 are set.
        record.nextAlarmTime.clear();
        record.nextAlarmTime.set(year, month, day, 7, 0);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, while the flags passed in are
        // indexed from 0 for Sunday.
        record.dayOfWeek = record.nextAlarmTime.get(Calendar.DAY_OF_WEEK);
        record.dayOfMonth = day;
        record.advanceToEnabledDay();
        return record.nextAlarmTime;
    }

    static void assertDate(int year, int month, int day, Calendar actual) {
        assertEquals(year, actual.get(Calendar.YEAR));
        assertEquals(month, actual.get(Calendar.MONTH));
        assertEquals(day, actual.get(Calendar.DAY_OF_MONTH));
        // The hour is checked too, so a search that moves the date must leave the time of day at
        // 07:00.
        assertEquals(7, actual.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void nextOccurrenceCrossesWeekMonthAndYearEnds() {
        final boolean t = true, f = false;
        // Wed 31 Jan 2024, only Monday on: Monday 5 Feb
        assertDate(2024, Calendar.FEBRUARY, 5, advance(2024, Calendar.JANUARY, 31, f, t, f, f, f, f, f));
        // Sat 31 May 2025, only Sunday on: Sunday 1 June
        assertDate(2025, Calendar.JUNE, 1, advance(2025, Calendar.MAY, 31, t, f, f, f, f, f, f));
        // Sun 28 Dec 2025, only Saturday on: Saturday 3 Jan 2026
        assertDate(2026, Calendar.JANUARY, 3, advance(2025, Calendar.DECEMBER, 28, f, f, f, f, f, f, t));
        // Thu 29 Feb 2024, only Thursday on: a week later; no day on: a week later too
        assertDate(2024, Calendar.MARCH, 7, advance(2024, Calendar.FEBRUARY, 29, f, f, f, f, t, f, f));
        assertDate(2024, Calendar.MARCH, 7, advance(2024, Calendar.FEBRUARY, 29, f, f, f, f, f, f, f));
        // Fri 30 Aug 2024, Tuesday and Saturday on: the nearer Saturday
        assertDate(2024, Calendar.AUGUST, 31, advance(2024, Calendar.AUGUST, 30, f, f, t, f, f, f, t));

        // Through the database: the current minute counts as past, so the row moves to the next day
        // on; its ringing, preview and snooze state is cleared.
        Calendar now = Calendar.getInstance();
        ContentValues v = new ContentValues();
        for (String d : RingingTest.DAYS) v.put(d, "false");
        v.put(RingingTest.DAYS[(now.get(Calendar.DAY_OF_WEEK) + 7) % 7], "true");  // the day after tomorrow
        // The row's hour and minute are the present minute, so today's time counts as already
        // gone; with only the day after tomorrow on, the expected result is now plus two days at
        // the same minute.
        v.put("hour", now.get(Calendar.HOUR_OF_DAY));
        v.put("minute", now.get(Calendar.MINUTE));
        v.put("alarmFlg", "true");
        v.put("previewFlg", "true");
        // Non-zero flags and snooze are seeded so the checks at the end show that scheduleNext
        // reset them to false, false and 0.
        v.put("nextSnooze", 5L);
        db().update("alarm_table", v, "_id = 1", null);
        // One record serves two rows in turn; each row's own days count.
        ContentValues other = new ContentValues();
        for (String d : RingingTest.DAYS) other.put(d, "false");
        other.put(RingingTest.DAYS[(now.get(Calendar.DAY_OF_WEEK) + 6) % 7], "true");  // tomorrow
        db().update("alarm_table", other, "_id = 2", null);
        AlarmRecord record = new AlarmRecord();
        // Row 2 is scheduled first on the same record; if its tomorrow flag stayed in the record,
        // row 1 would land on tomorrow instead of two days on.
        record.scheduleNext(2);
        Calendar next = record.scheduleNext(1);
        Calendar expected = (Calendar) now.clone();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        // Day of year is compared, so the check holds across a month end; seconds must be zero and
        // the stored value must match the returned calendar to the millisecond.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(now.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        assertEquals(0, next.get(Calendar.SECOND));
        assertEquals(next.getTimeInMillis(), nextAlarmOf(1));
        try (Cursor c = db().rawQuery("select alarmFlg, previewFlg, nextSnooze from alarm_table where _id = 1", null)) {
            c.moveToFirst();
            assertEquals("false", c.getString(0));
            assertEquals("false", c.getString(1));
            assertEquals(0, c.getLong(2));
        }
    }

    @Test
    public void nextOccurrenceIsEpochZeroWhenTheDatabaseCannotOpen() {
        // A folder where the database file belongs makes opening it fail.
        assertTrue(Globals.storageContext.getDatabasePath("mydb.db").mkdirs());
        // When the database cannot open, scheduleNext returns a calendar at epoch 0 rather than
        // throwing.
        assertEquals(0, new AlarmRecord().scheduleNext(1).getTimeInMillis());
    }

    @Test
    public void schedulerPicksPreviewThenRingingThenEarliest() {
        long now = System.currentTimeMillis();
        // Both rows are on and neither is ringing or previewing, so the earliest one wins: row 2
        // at now plus 7,200,000 ms gets AlarmReceiver at plus 7,140,000 (60 s before) and
        // SnoozeReceiver at plus 7,170,000 (30 s before).
        row(1, "true", now + 3 * 3600000L, 0, "false", "false");
        row(2, "true", now + 2 * 3600000L, 0, "false", "false");
        new AlarmScheduler().schedule();
        assertEquals(now + 2 * 3600000L - 60000L, trigger(AlarmReceiver.class));
        assertEquals(now + 2 * 3600000L - 30000L, trigger(SnoozeReceiver.class));

        // Row 1 ringing outranks the earlier row 2, so the SnoozeReceiver time follows row 1's
        // three-hour mark.
        row(1, "true", now + 3 * 3600000L, 0, "true", "false");
        new AlarmScheduler().schedule();
        assertEquals(now + 3 * 3600000L - 30000L, trigger(SnoozeReceiver.class));

        // Row 2 is switched off but previewing, and it still wins over the ringing row 1, so a
        // preview is picked whatever its switch says.
        row(2, "false", now + 4 * 3600000L, 0, "false", "true");
        new AlarmScheduler().schedule();
        assertEquals(now + 4 * 3600000L - 30000L, trigger(SnoozeReceiver.class));

        // Due within 3 s: SnoozeReceiver goes 5 s ahead; with nothing on, nothing is set again
        row(2, "false", 0, 0, "false", "false");
        // Row 1 is due in 2 s, inside the 3 s window, so the SnoozeReceiver trigger is bounded by
        // the clock readings before and after the call, each plus 5000 ms.
        row(1, "true", System.currentTimeMillis() + 2000L, 0, "false", "false");
        long before = System.currentTimeMillis();
        new AlarmScheduler().schedule();
        long at = trigger(SnoozeReceiver.class);
        assertTrue(at >= before + 5000L && at <= System.currentTimeMillis() + 5000L);
        // With both rows off, a fresh schedule must leave neither receiver set, so schedule also
        // removes what the earlier runs set.
        row(1, "false", 0, 0, "false", "false");
        new AlarmScheduler().schedule();
        assertEquals(-1, trigger(SnoozeReceiver.class));
        assertEquals(-1, trigger(AlarmReceiver.class));
    }

    @Test
    public void pendingSnoozeIsKeptUnlessAnotherAlarmComesFirst() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.storageContext);
        // commit writes synchronously, so the scheduler reads the pending snooze flag at once.
        prefs.edit().putBoolean("snoozeFlg", true).commit();
        long now = System.currentTimeMillis();
        long snooze = now + 5 * 60000L;
        // Row 1 is ringing with its alarm a minute past and a snooze 5 min away; row 2 is due at
        // 10 min, after the snooze, so the snooze stays.
        row(1, "true", now - 60000L, snooze, "true", "false");
        row(2, "true", now + 10 * 60000L, 0, "false", "false");
        long before = System.currentTimeMillis();
        new AlarmScheduler().schedule();
        assertEquals(snooze - 30000L, trigger(SnoozeReceiver.class));
        // The ringing row's alarm time has passed, so AlarmReceiver is set for the present moment,
        // bounded by the clock before and after the call.
        long alarmAt = trigger(AlarmReceiver.class);
        assertTrue(alarmAt >= before && alarmAt <= System.currentTimeMillis());
        assertTrue(prefs.getBoolean("snoozeFlg", false));

        // Alarm 2 now falls before the snooze: the snooze is dropped and alarm 1 moves on
        row(2, "true", now + 2 * 60000L, 0, "false", "false");
        // At 2 min row 2 now comes before the 5 min snooze: both receivers follow row 2, snoozeFlg
        // is cleared, alarmSecondFlg is set and row 1 gets a future nextAlarm.
        new AlarmScheduler().schedule();
        assertEquals(now + 2 * 60000L - 30000L, trigger(SnoozeReceiver.class));
        assertEquals(now + 2 * 60000L - 60000L, trigger(AlarmReceiver.class));
        assertFalse(prefs.getBoolean("snoozeFlg", true));
        assertTrue(prefs.getBoolean("alarmSecondFlg", false));
        assertTrue(nextAlarmOf(1) > System.currentTimeMillis());
    }

    @Test
    public void questionGeneratorsStayInTheirRanges() {
        // For difficulties 0 to 4, the digit count of the first, second and third term, with 0
        // meaning the term is not checked; difficulty 4, for example, is a one-digit term times a
        // two-digit term plus a two-digit term.
        int[][] digits = {{1, 1, 0}, {2, 1, 0}, {2, 2, 0}, {2, 2, 2}, {1, 2, 2}};
        // Expected silent countdown for method 3 at each difficulty; the activity stores one less
        // than this count.
        int[] silence = {5, 5, 10, 20, 20};
        for (int difficulty = 0; difficulty <= 4; difficulty++) {
            QuestionActivity sums = start(3, difficulty);
            assertEquals(silence[difficulty], sums.silentCountdown + 1);
            QuestionActivity typing = start(4, difficulty);
            // Method 4 keeps a countdown of 5 at every difficulty.
            assertEquals(5, typing.silentCountdown + 1);
            // 200 rounds per difficulty sample the random generator; setting needsNewQuestion
            // makes showNextQuestion draw a fresh question.
            for (int i = 0; i < 200; i++) {
                sums.needsNewQuestion = true;
                sums.showNextQuestion();
                long[] terms = {sums.firstOperand, sums.secondOperand, sums.thirdOperand};
                for (int k = 0; k < 3; k++) {
                    if (digits[difficulty][k] > 0) {
                        // An exact length together with a positive value pins each term's range;
                        // two digits, for example, means 10 to 99.
                        assertEquals("difficulty " + difficulty + " term " + k + ": " + terms[k],
                                digits[difficulty][k], String.valueOf(terms[k]).length());
                        assertTrue(terms[k] > 0);
                    }
                }
                // Difficulty 4 expects a×b+c, difficulty 3 the sum of all three terms, and lower
                // difficulties the sum of the first two; for example, 3, 12 and 40 at difficulty 4
                // give 76.
                long expected = difficulty == 4 ? terms[0] * terms[1] + terms[2]
                        : terms[0] + terms[1] + (difficulty == 3 ? terms[2] : 0);
                assertEquals(expected, sums.expectedAnswer);

                typing.needsNewQuestion = true;
                typing.showNextQuestion();
                String number = String.valueOf(typing.expectedAnswer);
                // Typing answers have 2 + 2 × difficulty digits, from 2 at difficulty 0 to 10 at
                // difficulty 4, and no digit repeats the one before it.
                assertEquals(number, 2 + 2 * difficulty, number.length());
                for (int k = 1; k < number.length(); k++) {
                    assertTrue(number, number.charAt(k) != number.charAt(k - 1));
                }
            }
        }
    }

    /**
     * Starts QuestionActivity with the extras it reads and runs create, start and resume, so the
     * first question is already in place when the test touches it.
     */
    static QuestionActivity start(int method, int difficulty) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class)
                .putExtra("stopSnoozeFlg", 0).putExtra("method", method)
                .putExtra("difficulty", difficulty).putExtra("question", 1);
        return Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
    }
}
