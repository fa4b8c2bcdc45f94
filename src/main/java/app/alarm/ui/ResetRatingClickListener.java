/*
 * Click handler that sets hyoukaCnt and hyoukaDate back to 0 through MainActivity's shared editor
 * and closes the dialog.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.MainActivity;

public class ResetRatingClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public ResetRatingClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Each value is committed synchronously before the dialog is dismissed.
        activity.prefsEditor.putInt("hyoukaCnt", 0);
        activity.prefsEditor.commit();
        activity.prefsEditor.putLong("hyoukaDate", 0L);
        activity.prefsEditor.commit();
        dialog.dismiss();
    }
}
