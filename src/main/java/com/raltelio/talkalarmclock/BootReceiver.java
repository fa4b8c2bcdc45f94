/*
 * Handles boot broadcasts. On the boot event it acts on, it creates the two notification channels
 * that AlarmService posts to and starts AlarmService and BootService. From Android 7 it acts only
 * on LOCKED_BOOT_COMPLETED, setting directBootFlg to true. The later BOOT_COMPLETED only sets
 * directBootFlg false and bootFlg true, then returns. Before Android 7 it acts on BOOT_COMPLETED.
 * A static partial wake lock covers the work and is released on both return paths.
 */
package com.raltelio.talkalarmclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    public Context appContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Static, so a lock from an earlier broadcast can be released before a new one is taken.
     */
    public static PowerManager.WakeLock wakeLock;


    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // True only for the single boot action that this Android version handles.
        boolean wantedAction;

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
                (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "tag:BootReceiver");
        wakeLock.acquire();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appContext = Globals.storageContext;
        } else {
            appContext = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();

        String action = intent.getAction();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // only the locked boot starts the services here; a later BOOT_COMPLETED just updates the flags
            wantedAction = Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action);
            if (wantedAction){
                // commit writes synchronously, so the flag is stored before onReceive goes on.
                prefsEditor.putBoolean("directBootFlg",true);
                prefsEditor.commit();
            }else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                prefsEditor.putBoolean("directBootFlg", false);
                prefsEditor.commit();

                // A separate synchronous commit; directBootFlg false and bootFlg true are each
                // written before the method returns.
                prefsEditor.putBoolean("bootFlg", true);
                prefsEditor.commit();
            }
        }else{
            wantedAction = Intent.ACTION_BOOT_COMPLETED.equals(action);
        }

        // Any other action, including BOOT_COMPLETED on Android 7 and later, ends here after the
        // lock is released.
        if (!wantedAction) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The ids "general" and "alarm" are the channel ids AlarmService passes to its
            // notification builder. Creating a channel that already exists updates its name and
            // description but keeps the user's settings, so this can repeat on each boot.
            String channelName =
                    Globals.appContext.getString(R.string.generalChannel_name);

            String channelDescription =
                    Globals.appContext.getString(R.string.generalChannel_description);

            // Low importance: used for the ordinary ongoing status notification.
            NotificationChannel channel =
                    new NotificationChannel(
                            "general",
                            channelName,
                            NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager =
                    Globals.appContext.getSystemService(
                            NotificationManager.class);

            notificationManager.createNotificationChannel(channel);

            channelName = Globals.appContext.getString(R.string.alarmChannel_name);
            channelDescription = Globals.appContext.getString(R.string.alarmChannel_description);

            // High importance allows heads-up display, which AlarmService relies on for its
            // full-screen alarm notification.
            channel = new NotificationChannel("alarm", channelName, NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager = Globals.appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }

        // From Android 8 startForegroundService requires the service to call startForeground
        // shortly after starting, which AlarmService does in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, AlarmService.class));
        } else {
            context.startService(new Intent(context, AlarmService.class));
        }

        // Bootサービスを起動
        context.startService(new Intent(context, BootService.class));

        // Final release; the lock only spans the channel setup and the service starts.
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
