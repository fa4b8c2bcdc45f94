/*
 * Button handler on the rating prompt. It records the prompt as answered in the activity's
 * preferences and closes the dialog.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.MainActivity;

import java.util.Calendar;

/**
 * Writes the same flag and time stamp as the rate button, but does not open the store page.
 */
public class DeclineRatingClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DeclineRatingClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.prefsEditor.putBoolean("hyoukaFlg", true);
        activity.prefsEditor.commit();
        // hyoukaDate is the current time in epoch milliseconds from Calendar. It is written with a
        // second commit, after the flag.
        activity.prefsEditor.putLong(
                "hyoukaDate", Calendar.getInstance().getTimeInMillis());
        activity.prefsEditor.commit();
        dialog.dismiss();
    }
}
