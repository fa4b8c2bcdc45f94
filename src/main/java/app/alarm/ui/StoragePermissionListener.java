/*
 * Handles the storage-permission dialog button by either asking again for read access to external
 * storage or opening the app's system settings page.
 */
package app.alarm.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.raltelio.talkalarmclock.AlarmActivity;

public class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final AlarmActivity activity;

    public StoragePermissionListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Runtime permissions exist only from API 23, so on older devices the click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rationale check is true only when the user denied the permission before without
            // blocking further prompts; otherwise the code falls through to the settings screen.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The result comes back to the activity tagged with its ttsCheckRequestCode.
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, activity.ttsCheckRequestCode);
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The fixed package URI opens this app's own details page, where the permission
                // can be granted by hand.
                intent.setData(Uri.parse("package:com.raltelio.talkalarmclock"));
                activity.startActivity(intent);
            }
        }
    }
}
