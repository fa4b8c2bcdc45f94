/*
 * Confirms the weekday choice on AlarmActivity. With no day ticked it shows a warning and leaves
 * the weekday dialog open. Otherwise it copies all seven checkboxes into the activity's day flags,
 * refreshes the label, sets dataChanged and dismisses the dialog.
 */
package app.alarm.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;
import com.raltelio.talkalarmclock.R;

public class WeekCheckClickListener implements View.OnClickListener {

    public final AlarmActivity activity;
    public final AlertDialog dialog;

    public WeekCheckClickListener(AlarmActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // At least one day must be selected; the warning's OK listener is empty, so the weekday
        // dialog stays open for another choice.
        if (!activity.mondayCheck.isChecked() && !activity.tuesdayCheck.isChecked() &&
                !activity.wednesdayCheck.isChecked() && !activity.thursdayCheck.isChecked() &&
                !activity.fridayCheck.isChecked() && !activity.saturdayCheck.isChecked() &&
                !activity.sundayCheck.isChecked()) {
            AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(
                            activity, R.style.Dialog);
            alertDialog.setTitle(R.string.week_title);
            alertDialog.setMessage(R.string.week_message);
            alertDialog.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                } });
            alertDialog.setCancelable(true);
            alertDialog.show();
        } else {
            // Flags are copied only when the choice is accepted, so a rejected click leaves the
            // previous days in place.
            activity.mondayFlag = activity.mondayCheck.isChecked();
            activity.tuesdayFlag = activity.tuesdayCheck.isChecked();
            activity.wednesdayFlag = activity.wednesdayCheck.isChecked();
            activity.thursdayFlag = activity.thursdayCheck.isChecked();
            activity.fridayFlag = activity.fridayCheck.isChecked();
            activity.saturdayFlag = activity.saturdayCheck.isChecked();
            activity.sundayFlag = activity.sundayCheck.isChecked();
            activity.updateWeekLabel();
            activity.dataChanged = true;
            // Dismisses the weekday dialog passed in, only after the flags and label are updated.
            dialog.dismiss();
        }
    }
}
