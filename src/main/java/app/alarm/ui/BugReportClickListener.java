/*
 * Handles the bug report button of the rating prompt. It opens a mail app addressed to
 * Globals.contactEmail with a preset subject, records in the activity's preferences that the
 * prompt was answered, then dismisses the dialog passed in.
 */
package app.alarm.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;
import com.raltelio.talkalarmclock.R;

import java.util.Calendar;

/**
 * Same flow as MistakeReportClickListener; only the subject prefix differs, taken from hyouka_fugu.
 */
public class BugReportClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public BugReportClickListener(MainActivity activity, AlertDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Intent mailIntent = new Intent();
        mailIntent.setAction(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:" + Globals.contactEmail));
        // The subject is hyouka_fugu, a space, then app_name.
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.hyouka_fugu)+" "+activity.getString(R.string.app_name));
        try {
            activity.startActivity(mailIntent);
        } catch (ActivityNotFoundException e) {
            // no mail app on the device
        }
        // hyoukaFlg and hyoukaDate (epoch milliseconds) are saved even when no app can send mail.
        activity.prefsEditor.putBoolean("hyoukaFlg", true);
        // Each put is followed by its own commit. commit writes synchronously and returns a
        // success flag, which is not checked here.
        activity.prefsEditor.commit();
        activity.prefsEditor.putLong("hyoukaDate",
                Calendar.getInstance().getTimeInMillis());
        activity.prefsEditor.commit();
        // Dismissal runs last, after the mail intent has been sent and both values have been
        // committed.
        dialog.dismiss();
    }
}
