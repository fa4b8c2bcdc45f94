/*
 * Handles a broadcast by taking a partial wake lock, starting SnoozeService, and releasing the
 * lock once startService returns. The lock lives in a static field shared across receiver
 * instances, so a lock left over from an earlier broadcast is released first.
 */
package com.raltelio.talkalarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class SnoozeReceiver extends BroadcastReceiver {

    public static PowerManager.WakeLock wakeLock;


    @Override
    public void onReceive(Context context, Intent intent) {

        // WakeLockを解除
        if(wakeLock != null) {
            // isHeld guards each release, and any Throwable is swallowed, so the receiver always
            // goes on to the next step.
            try{
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }
            }catch(Throwable th){}
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "tag:SnoozeReceiver");
        wakeLock.acquire();

        //ここで行いたい処理を実施
        context.startService(new Intent(context, SnoozeService.class));


        // WakeLockを解除
        if(wakeLock != null) {
            try{
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }
            }catch(Throwable th){}
        }
    }
}
