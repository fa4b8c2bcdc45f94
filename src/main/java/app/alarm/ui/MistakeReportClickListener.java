/*
 * Handles the mistake report button of the rating prompt. It opens a mail app with a subject made
 * of hyouka_miss, a space and app_name, then saves hyoukaFlg and the current time in the
 * activity's preferences and closes the dialog. BugReportClickListener follows the same steps with
 * a different subject.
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
 * Sends a mail to Globals.contactEmail, then records that the hyouka prompt was answered.
 */
public class MistakeReportClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public MistakeReportClickListener(MainActivity activity, AlertDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Intent mailIntent = new Intent();
        // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle email.
        mailIntent.setAction(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:" + Globals.contactEmail));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.hyouka_miss)+" "+activity.getString(R.string.app_name));
        // startActivity throws when no app handles the mailto intent. Catching the exception keeps
        // that case from ending the click with a crash.
        try {
            activity.startActivity(mailIntent);
        } catch (ActivityNotFoundException e) {
            // no mail app on the device
        }
        // Reached also when no app can send mail; each commit writes synchronously.
        activity.prefsEditor.putBoolean("hyoukaFlg", true);
        activity.prefsEditor.commit();
        activity.prefsEditor.putLong("hyoukaDate",
                Calendar.getInstance().getTimeInMillis());
        activity.prefsEditor.commit();
        // The dialog closes last, after both values are committed.
        dialog.dismiss();
    }
}
