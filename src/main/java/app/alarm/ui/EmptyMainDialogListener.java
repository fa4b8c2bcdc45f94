/*
 * Dialog button listener whose click does nothing; the constructor takes a MainActivity but does
 * not store it.
 */
package app.alarm.ui;

import android.content.DialogInterface;

import com.raltelio.talkalarmclock.MainActivity;

public class EmptyMainDialogListener implements DialogInterface.OnClickListener {

    public EmptyMainDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int btn) {}
}
