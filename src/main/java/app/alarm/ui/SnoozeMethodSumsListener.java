/*
 * Passes 1 and 3 to the activity's showQuestionDialog, then closes the dialog. The stop method
 * listeners pass 0 with the same second values.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SnoozeMethodSumsListener implements android.view.View.OnClickListener {

  public final AlarmActivity activity;
  public final AlertDialog dialog;

  public SnoozeMethodSumsListener(AlarmActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
      // The question dialog opens before this one closes.
      activity.showQuestionDialog(1, 3);
      dialog.dismiss();
  }
}
