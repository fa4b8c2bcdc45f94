/*
 * Dialog button handler for the music permission: it either requests READ_MEDIA_AUDIO again or
 * opens the system page with this app's details.
 */
package app.alarm.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.raltelio.talkalarmclock.AlarmActivity;

public class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final AlarmActivity activity;

    public PermissionDialogListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int btn) {
        // When the system reports that a rationale should be shown, the request is repeated with
        // the activity's musicRequestCode, so the result reaches that activity's permission
        // callback.
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO)) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                    activity.musicRequestCode);
        } else {
            // Permission was denied permanently: open the app's settings page
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI picks which app's details page opens.
            intent.setData(Uri.parse("package:com.raltelio.talkalarmclock"));
            activity.startActivity(intent);
        }
    }
}
