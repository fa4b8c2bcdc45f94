/*
 * Shows a dialog that can open the settings activity named in settingsIntent, and remembers in
 * preferences whether the user wants to see it again. show first picks the preference context. On
 * API 26 to 29 it checks that the activity resolves, and only then reads batteryDialogFlg and
 * settingActivityFlg. The dialog appears when either flag is true. Both buttons store the inverse
 * of the checkbox into batteryDialogFlg, and the positive button also starts the settings
 * activity.
 */
package app.alarm.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.R;

/**
 * Offers the settings screen named below only on API 26 to 29; on other versions show does
 * nothing.
 */
public class BatteryOptimizationDialog {
    public Context context;
    public CheckBox dontShowCheckBox;
    public boolean batteryDialogFlg = false;
    public Intent settingsIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public void show(Activity activity, Context context){

        // On API 24 and later the preferences live in device-protected storage, readable before
        // the user unlocks the device; older versions use the given context.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            this.context = context.createDeviceProtectedStorageContext();
        } else {
            this.context = context;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            boolean settingActivityFlg;
            // An explicit component intent, kept in a field because the positive button's listener
            // starts it later.
            settingsIntent = new Intent().setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            // Both a resolve and a query must find the activity; otherwise show returns with no
            // dialog and without reading either flag.
            if( (context.getPackageManager().resolveActivity(settingsIntent, PackageManager.MATCH_ALL)!=null) &&
                    (context.getPackageManager().queryIntentActivities(settingsIntent, PackageManager.MATCH_ALL).size()>0) ) {
                // batteryDialogFlg defaults to true, so the dialog shows on first use;
                // settingActivityFlg defaults to false.
                batteryDialogFlg = prefs.getBoolean("batteryDialogFlg", true);
                settingActivityFlg = prefs.getBoolean("settingActivityFlg", false);
            } else {
                return;
            }
            // A true settingActivityFlg shows the dialog even after the user opted out; it is
            // reset to false here, so it has that effect for one showing only.
            if(batteryDialogFlg || settingActivityFlg) {
                prefsEditor.putBoolean("settingActivityFlg", false);
                prefsEditor.commit();

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.battery_dialog, activity.findViewById(R.id.battery_layout));
                dontShowCheckBox = layout.findViewById(R.id.battery_checkbox);
                // The box starts checked when the user opted out earlier: batteryDialogFlg false
                // gives a checked box.
                dontShowCheckBox.setChecked(!batteryDialogFlg);
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(context, R.style.Dialog);
                String title = context.getString(R.string.battery_set);
                alertDialog.setTitle(title);
                alertDialog.setCancelable(true);
                alertDialog.setView(layout);

                alertDialog.setPositiveButton(context.getString(R.string.batteryRun), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(settingsIntent);
                        // Saved after starting the activity; an unchecked box stores true, so the
                        // dialog shows next time.
                        batteryDialogFlg = !dontShowCheckBox.isChecked();
                        prefsEditor.putBoolean("batteryDialogFlg", batteryDialogFlg);
                        prefsEditor.commit();
                    }
                });

                alertDialog.setNegativeButton(context.getString(R.string.cancel_name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel saves the same choice without opening the settings activity.
                        batteryDialogFlg = !dontShowCheckBox.isChecked();
                        prefsEditor.putBoolean("batteryDialogFlg", batteryDialogFlg);
                        prefsEditor.commit();
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Applied after show; the cast truncates, so a 1080-pixel-wide screen gives 864
                // and so does 1081 (864.8).
                int width = (int) (metrics.widthPixels * 0.8);

                layout.findViewById(R.id.battery_layout).getLayoutParams().width = width;

                // requestLayout makes the new width take effect, since changing the params object
                // alone starts no layout pass.
                layout.findViewById(R.id.battery_layout).requestLayout();
            }
        }
    }
}
