package app.alarm.ui;

import android.content.DialogInterface;
import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.R;

/**
 * Handles confirming the weekday picker by copying the seven checkboxes into the activity's day
 * flags, then closing the picker.
 */
public class WeekCheckClickListener implements View.OnClickListener {

    public final AlarmActivity activity;
    public final b.b.c.g dialog;

    public WeekCheckClickListener(AlarmActivity activity, b.b.c.g dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // At least one day must stay selected. With none checked a warning is shown, the picker
        // stays open and the flags are left unchanged.
        if (!activity.mondayCheck.isChecked() && !activity.tuesdayCheck.isChecked() &&
                !activity.wednesdayCheck.isChecked() && !activity.thursdayCheck.isChecked() &&
                !activity.fridayCheck.isChecked() && !activity.saturdayCheck.isChecked() &&
                !activity.sundayCheck.isChecked()) {
            b.b.c.g.a_2 alertDialog =
                    new b.b.c.g.a_2(
                            activity, R.style.Dialog);
            alertDialog.g(R.string.week_title);
            alertDialog.b(R.string.week_message);
            alertDialog.e(R.string.ok_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                } });
            alertDialog.a.k = true;
            alertDialog.i();
        } else {
            activity.mondayFlag = activity.mondayCheck.isChecked();
            activity.tuesdayFlag = activity.tuesdayCheck.isChecked();
            activity.wednesdayFlag = activity.wednesdayCheck.isChecked();
            activity.thursdayFlag = activity.thursdayCheck.isChecked();
            activity.fridayFlag = activity.fridayCheck.isChecked();
            activity.saturdayFlag = activity.saturdayCheck.isChecked();
            activity.sundayFlag = activity.sundayCheck.isChecked();
            // The label is refreshed only after all seven flags are set, and dataChanged marks the
            // edit as unsaved.
            activity.updateWeekLabel();
            activity.dataChanged = true;
            dialog.dismiss();
        }
    }
}
