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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.R;

/**
 * Offers the settings screen named below only on API 26 to 29; on other versions show2 does
 * nothing.
 */
public class BatteryOptimizationDialog {
    public Context context;
    public CheckBox dontShowCheckBox;
    public boolean batteryDialogShown = false;
    public Intent settingsIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public void show(Activity activity, Context context2){

        if(Build.VERSION.SDK_INT>=24) {
            context = context2.createDeviceProtectedStorageContext();
        } else {
            context = context2;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            boolean tmpflg;
            settingsIntent = new Intent().setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            // Returns without showing anything when that component cannot be resolved.
            if( (context2.getPackageManager().resolveActivity(settingsIntent, PackageManager.MATCH_ALL)!=null) &&
                    (context2.getPackageManager().queryIntentActivities(settingsIntent, PackageManager.MATCH_ALL).size()>0) ) {
                // batteryDialogFlg defaults to true, meaning show. settingActivityFlg forces one
                // more showing even after opting out, and is cleared right away.
                batteryDialogShown = prefs.getBoolean("batteryDialogFlg", true);
                tmpflg = prefs.getBoolean("settingActivityFlg", false);
            } else {
                return;
            }
            if(batteryDialogShown || tmpflg) {
                prefsEditor.putBoolean("settingActivityFlg", false);
                prefsEditor.commit();

                LayoutInflater inflater = (LayoutInflater) context2
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.battery_dialog, (ViewGroup) activity.findViewById(R.id.battery_layout));
                dontShowCheckBox = (CheckBox)layout.findViewById(R.id.battery_checkbox);
                // A ticked box means don't show again, hence the inversion.
                dontShowCheckBox.setChecked(!batteryDialogShown);
                final TextView messageView1 = (TextView)layout.findViewById(R.id.battery_msg1);
                final TextView messageView2 = (TextView)layout.findViewById(R.id.battery_msg2);
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(context2, R.style.Dialog);
                String title = context2.getString(R.string.battery_set);
                alertDialog.setTitle(title);
                alertDialog.setCancelable(true);
                alertDialog.setView(layout);

                // Both buttons save the checkbox choice; this one also opens settingsIntent.
                alertDialog.setPositiveButton(context2.getString(R.string.batteryRun), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context2.startActivity(settingsIntent);
                        batteryDialogShown = !dontShowCheckBox.isChecked();
                        prefsEditor.putBoolean("batteryDialogFlg", batteryDialogShown);
                        prefsEditor.commit();
                    }
                });

                alertDialog.setNegativeButton(context2.getString(R.string.cancel_name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        batteryDialogShown = !dontShowCheckBox.isChecked();
                        prefsEditor.putBoolean("batteryDialogFlg", batteryDialogShown);
                        prefsEditor.commit();
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();

                DisplayMetrics metrics = context2.getResources().getDisplayMetrics();
                // 80% of screen width, e.g. 720 px gives 576 px.
                int width = (int) (metrics.widthPixels * 0.8);

                layout.findViewById(R.id.battery_layout).getLayoutParams().width = width;

                layout.findViewById(R.id.battery_layout).requestLayout();
            }
        }
    }
}
