/*
 * Click handler that opens the store URL held in Globals with ACTION_VIEW. It then sets hyoukaFlg
 * and stores the current time in hyoukaDate through MainActivity's editor, and dismisses the
 * dialog.
 */
package app.alarm.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;

import java.util.Calendar;

public class RateAppClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public RateAppClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Uri uri = Uri.parse(Globals.appPlayStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        // Saved after startActivity, which throws when no app can view the URI, so these values
        // are only stored once the intent was launched.
        activity.prefsEditor.putBoolean("hyoukaFlg", true);
        activity.prefsEditor.commit();
        activity.prefsEditor.putLong(
                "hyoukaDate", Calendar.getInstance().getTimeInMillis());
        activity.prefsEditor.commit();
        dialog.dismiss();
    }
}
