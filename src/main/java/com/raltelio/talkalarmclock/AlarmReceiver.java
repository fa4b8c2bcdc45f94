/*
 * Handles an alarm broadcast by starting AlarmService: in the foreground from Android 8 on, as a
 * plain service before that. On Android 12 and later, the first broadcast after android12TargetFlg
 * is unset takes another path. It sets the flag and books an alarm-clock alarm two seconds ahead
 * that broadcasts back to this receiver, and the service is started on that second delivery. A
 * static partial wake lock is taken at the start of onReceive and released before it returns.
 */
package com.raltelio.talkalarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    public Context appContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Static, so a lock left by an earlier delivery can be released at the start of the next one;
     * each onReceive replaces it with a new lock.
     */
    public static PowerManager.WakeLock wakeLock;

    public Long alarmTimeMillis = 0L;

    public boolean android12Target;
    public Calendar calendar;

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any failure while releasing the old lock is swallowed so that it cannot stop the alarm
        // handling below.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
                // ignoring this exception
            }
        }

        PowerManager powerManager =
                (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "tag:AlarmReceiver");
        wakeLock.acquire();

        Intent svcIntent;

        // Selects which preferences file holds android12TargetFlg: Globals.storageContext from
        // Android 7, Globals.appContext before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appContext = Globals.storageContext;
        } else {
            appContext = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android12Target = prefs.getBoolean(
                        "android12TargetFlg", false);
                // The flag is committed synchronously before scheduling, so the delivery two
                // seconds later already sees it set and takes the service-start branch.
                if (!android12Target) {
                    prefsEditor.putBoolean("android12TargetFlg",
                            true);
                    prefsEditor.commit();

                    calendar = Calendar.getInstance();
                    // Example: received at 10:00:00.000, the alarm is set for 10:00:02.000.
                    alarmTimeMillis = calendar.getTimeInMillis()
                            + 2000L;

                    AlarmManager alarmManager;

                    alarmManager = (AlarmManager) Globals.appContext
                            .getSystemService(Context.ALARM_SERVICE);

                    Intent alarmIntent = new Intent(
                            Globals.appContext,
                            AlarmReceiver.class);

                    PendingIntent alarmPendingIntent =
                            PendingIntent.getBroadcast(
                                    Globals.appContext,
                                    0,
                                    alarmIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                            );

                    alarmIntent = new Intent(
                            Globals.appContext,
                            MainActivity.class);

                    // Show intent of the alarm clock: the system opens MainActivity with it when
                    // the user taps the upcoming-alarm indicator.
                    PendingIntent editPendingIntent = PendingIntent.getActivity(
                            Globals.appContext,
                            0,
                            alarmIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );

                    // An alarm-clock alarm fires even while the device is idle, and the system
                    // lists it as the next alarm.
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(
                                    alarmTimeMillis,
                                    editPendingIntent),
                            alarmPendingIntent);
                } else {
                    svcIntent = new Intent(context, AlarmService.class);
                    context.startForegroundService(svcIntent);
                }
            } else {
                svcIntent = new Intent(context, AlarmService.class);
                context.startForegroundService(svcIntent);
            }
        } else {
            svcIntent = new Intent(context, AlarmService.class);
            context.startService(svcIntent);
        }

        // The lock covers only this method: it is released as soon as the service start or
        // scheduling call returns.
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
