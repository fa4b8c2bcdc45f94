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

public class VibrateMediumListener implements View.OnClickListener {
    public VibrateMediumListener(AlarmActivity activity) {
    }
    @Override
    public void onClick(View view) {
        Vibrator vibrator =
                (Vibrator) Globals
                        .appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The array alternates wait and vibrate times in milliseconds: 100 off, 200 on, 100 off,
        // 300 on, or 700 ms in all.
        long[] vibrations = {100, 200, 100, 300};
        // A repeat index of -1 plays the pattern once instead of looping.
        vibrator.vibrate(vibrations,-1);
    }
}
