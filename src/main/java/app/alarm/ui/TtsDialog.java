/*
 * Builds and shows the text-to-speech setup dialog. Settings are read from device-protected
 * storage on API 24 and later. The stored "ttsdialog_flg" preference is shown inverted as a
 * "checked" box. Message texts and link depend on API level and "tts_english_flg". Pressing OK
 * writes the checkbox's inverse back under the same key. The dialog is shown whatever the stored
 * flag says; the flag only sets the checkbox's starting state. Its width is fixed at 80% of the
 * screen after showing.
 */
package app.alarm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.R;

public class TtsDialog {
    public Context context;
    public SharedPreferences prefs;
    public boolean showDialogFlag;
    public boolean checkedFlag;
    public boolean englishFlag;
    public SharedPreferences.Editor editor;
    public CheckBox checkBox;
    public TextView msg1;
    public TextView msg3;
    public TextView msg5;
    public int sdkVersion;

    public void showTtsDialog(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage is used so the same preferences can be read before the user
            // unlocks the device.
            this.context = context.createDeviceProtectedStorageContext();
        } else {
            this.context = context;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();
        showDialogFlag = prefs.getBoolean("ttsdialog_flg", true);
        englishFlag = prefs.getBoolean("tts_english_flg", false);
        sdkVersion = Build.VERSION.SDK_INT;
        // The inflater comes from the context argument, not from the storage context kept in
        // this.context.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)        ;
        View ttsview = li.inflate(R.layout.tts_dialog,
                activity.findViewById(R.id.tts_layout));
        checkBox = ttsview.findViewById(R.id.tts_checkbox);
        // A checked box means the dialog is stored as not shown, so it starts as the inverse of
        // the saved flag.
        if(showDialogFlag){
            checkBox.setChecked(false);
        }else{
            checkBox.setChecked(true);
        }
        msg3 = ttsview.findViewById(R.id.tts_msg3);
        // Without LinkMovementMethod the anchor built below would show but not open when tapped.
        msg3.setMovementMethod(LinkMovementMethod.getInstance());
        // Below API 15, both msg1 and the link switch to the _2 strings; on newer versions msg1
        // keeps its layout text.
        if(sdkVersion<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            msg1 = ttsview.findViewById(R.id.tts_msg1);
            msg1.setText(R.string.tts_setmsg1_2);
            msg3.setText(
                    Html.fromHtml("<a href=\""+ context.getString(R.string.tts_setmsg3_2_url)+"\">"+
                            "<BIG>" + context.getString(R.string.tts_setmsg3_2) + "</BIG>" + "</a>"));
        }else{
            msg3.setText(
                    Html.fromHtml("<a href=\""+ context.getString(R.string.tts_setmsg3_1_url)+"\">"+
                            "<BIG>" + context.getString(R.string.tts_setmsg3_1) + "</BIG>" + "</a>"));
        }
        // The _2 text is set only when the English flag is false; otherwise msg5 keeps the
        // layout's text.
        if(!englishFlag) {
            msg5 = ttsview.findViewById(R.id.tts_msg5);
            msg5.setText(R.string.tts_setmsg5_2);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( context, R.style.Dialog);
        // Title, cancelable flag and content view of the dialog
        builder.setTitle(context.getString(R.string.tts_set));
        builder.setCancelable(true);
        builder.setView(ttsview);
        builder.setPositiveButton(context.getString(R.string.ok_name),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only OK saves the preference; closing the dialog any other way leaves the stored
                // flag as it was.
                checkedFlag = checkBox.isChecked();
                showDialogFlag = !checkedFlag;
                editor.putBoolean("ttsdialog_flg", showDialogFlag);
                editor.commit();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // For example, a screen 1080 px wide gives 1080 × 0.8 = 864 px.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        ttsview.findViewById(R.id.tts_layout).getLayoutParams().width = width;
        // requestLayout applies the new width, which is set only after the dialog is showing.
        ttsview.findViewById(R.id.tts_layout).requestLayout();
    }
}
