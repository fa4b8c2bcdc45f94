/*
 * Shows a dialog about another app, with a "don't show again" checkbox stored as
 * appOtherDialogFlg. show picks the preference context, builds a custom title view and the
 * app_other_dialog layout, then shows the dialog. After showing, it uses isStopwatchAppMissing to
 * pick which of two views is visible: a text when the app resolves, or a tappable row that opens
 * Globals.stopwatchAppUrl when it does not. The positive button and the row both save the inverse
 * of the checkbox; cancel saves nothing.
 */
package app.alarm.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

public class OtherAppDialog {
    public Context context;
    public CheckBox checkBox;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public void show(Activity activity, Context context){

        // Same device-protected storage choice as the battery dialog on API 24 and later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            this.context = context.createDeviceProtectedStorageContext();
        } else {
            this.context = context;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.app_other_dialog, activity.findViewById(R.id.app_other_layout));
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(context, R.style.Dialog);
        // A TextView replaces the standard title so its padding and size can be set: 10 dp at the
        // sides, 5 dp above and below, 20 sp text.
        TextView titleView = new TextView(context);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        // applyDimension converts dp to pixels for the screen density, e.g. at density 2.0, 10 dp
        // is 20 px and 5 dp is 10 px; the cast drops fractions.
        int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        titleView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        titleView.setText(context.getString(R.string.action_app));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        alertDialog.setCustomTitle(titleView);
        alertDialog.setView(layout);
        // Defaults to true, so on first use the box starts unchecked.
        boolean appOtherDialogFlg = prefs.getBoolean("appOtherDialogFlg", true);
        checkBox = layout.findViewById(R.id.app_other_checkbox);
        checkBox.setChecked(!appOtherDialogFlg);
        alertDialog.setPositiveButton(context.getString(R.string.closeName),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Stores true, meaning show again, when the box is unchecked.
                    prefsEditor.putBoolean("appOtherDialogFlg", !checkBox.isChecked());
                    prefsEditor.commit();
                }
            });
        // A null listener: cancel only dismisses and leaves the stored flag as it was.
        alertDialog.setNegativeButton(context.getString(R.string.cancel_name), null);
        alertDialog.setView(layout);
        AlertDialog alert = alertDialog.create();
        alert.show();
        // Set after show; allInstalledText and the stopwatch row are visible in opposite cases,
        // and each check calls isStopwatchAppMissing again.
        final TextView allInstalledText = layout.findViewById(R.id.t_allInstall);
        if(!isStopwatchAppMissing()) {
            allInstalledText.setVisibility(View.VISIBLE);
        } else {
            allInstalledText.setVisibility(View.GONE);
        }

        final LinearLayout stopwatch = layout.findViewById(R.id.t_stopwatch);
        if(!isStopwatchAppMissing()) {
            stopwatch.setVisibility(View.GONE);
        } else {
            stopwatch.setVisibility(View.VISIBLE);
        }
        // Set even when the row is GONE; a hidden view receives no taps.
        stopwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(Globals.stopwatchAppUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                // Saves the checkbox choice and dismisses the dialog itself, because this row is
                // not a dialog button and would not close it.
                prefsEditor.putBoolean("appOtherDialogFlg", !checkBox.isChecked());
                prefsEditor.commit();
                alert.dismiss();
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Same 80% width rule as the battery dialog: 1080 px gives 864.
        int width = (int) (metrics.widthPixels * 0.8);

        layout.findViewById(R.id.app_other_layout).getLayoutParams().width = width;

        layout.findViewById(R.id.app_other_layout).requestLayout();
    }

    /**
     * True when no activity resolves for the explicit component, so the other app's main activity
     * cannot be started.
     */
    public boolean isStopwatchAppMissing(){
        Intent stopwatchIntent = new Intent().setComponent(new ComponentName(
                "com.raltelio.talkstopwatch",
                "com.raltelio.talkstopwatch.MainActivity"));
        return Globals.appContext.getPackageManager().resolveActivity(
                stopwatchIntent, PackageManager.MATCH_ALL) == null;
    }
}
