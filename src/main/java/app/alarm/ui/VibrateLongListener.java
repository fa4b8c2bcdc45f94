/*
 * Click listener that plays a one-shot vibration pattern; the activity passed to its constructor
 * is not kept.
 */
package app.alarm.ui;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.Globals;

public class VibrateLongListener implements View.OnClickListener {
    public VibrateLongListener(AlarmActivity activity) {
    }
    @Override
    public void onClick(View view) {
        Vibrator vibrator =
                (Vibrator) Globals
                        .appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The array alternates wait and vibrate times in milliseconds: 50 off, 400 on, 50 off, 500
        // on, or 1000 ms in all.
        long[] vibrations = {50, 400, 50, 500};
        // A repeat index of -1 plays the pattern once instead of looping.
        vibrator.vibrate(vibrations,-1);
    }
}
